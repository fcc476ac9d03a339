/*
 * Holds a country code and two coordinates, each possibly null, and converts them to and from one
 * comma-separated string, with value equality over all three parts.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Geographic location of a server or organisation. In the database it is stored as text in the
 * "coordinates" column, in the form "countryCode,latitude,longitude" (e.g. "BE,51.0362,3.7341").
 * Any of the three parts may be empty.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class Location {
    private final String countryCode;
    private final Double latitude;
    private final Double longitude;

    @JsonCreator
    public Location(@JsonProperty("countryCode") String countryCode,
                    @JsonProperty("latitude") Double latitude,
                    @JsonProperty("longitude") Double longitude) {
        this.countryCode = countryCode;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @JsonProperty
    public String getCountryCode() {
        return countryCode;
    }

    @JsonProperty
    public Double getLatitude() {
        return latitude;
    }

    @JsonProperty
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Reads the text form written by encodeToString. Parts are trimmed, and an empty part gives
     * null. Text that does not have three parts, or a non-numeric coordinate, throws
     * IllegalArgumentException.
     */
    public static Location decodeFromString(String text) {
        // The limit -1 keeps trailing empty parts: "BE,," splits into three parts, while the
        // default split would drop them and leave one, which the length check would reject.
        String[] parts = text.split(",", -1);
        // A part that contains a comma adds a part, so a country code with a comma cannot be read
        // back: encoding ("B,E", 1.0, 2.0) gives "B,E,1.0,2.0", which has four parts.
        if (parts.length != 3)
            throw new IllegalArgumentException("Location must be \"countryCode,latitude,longitude\", not \"" + text + "\"");
        String countryCode = parts[0].trim().isEmpty() ? null : parts[0].trim();
        return new Location(countryCode, parseDouble(parts[1]), parseDouble(parts[2]));
    }

    private static Double parseDouble(String part) {
        // Trimming allows spaces around numbers, e.g. " 51.0362 " gives 51.0362. Double.valueOf
        // also accepts forms such as "1e3" and "NaN".
        return part.trim().isEmpty() ? null : Double.valueOf(part.trim());
    }

    /**
     * The text form stored in the "coordinates" column. Null parts are written as empty.
     */
    public String encodeToString() {
        // Double.toString gives text that Double.valueOf reads back to the same value, so
        // decodeFromString(encodeToString()) equals the original as long as the country code has
        // no comma and no surrounding spaces, since those are trimmed or blank codes become null.
        return (countryCode == null ? "" : countryCode) + ","
                + (latitude == null ? "" : latitude.toString()) + ","
                + (longitude == null ? "" : longitude.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Location location = (Location) o;
        return Objects.equals(countryCode, location.countryCode) &&
                Objects.equals(latitude, location.latitude) &&
                Objects.equals(longitude, location.longitude);
    }

    @Override
    public int hashCode() {
        return Objects.hash(countryCode, latitude, longitude);
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
