// Stand-in for the maker's client library (util.common): RFC 3339 date text.
package be.zalbera.ilabt.jfed.util.common;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class RFC3339Util {
    /** Reads "2020-09-13T12:26:40Z" or "2020-09-13T14:26:40.5+02:00" (any offset, optional fraction). */
    public static Date iso8601StringToDate(String text) throws ParseException {
        try {
            return Date.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            throw new ParseException(e.getMessage(), e.getErrorIndex());
        }
    }

    /** Writes the date in UTC, e.g. "2020-09-13T12:26:40.123Z". */
    public static String dateToRFC3339String(Date date) {
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }
}
