/*
 * Immutable JSON-LD schedule object with an integer primary id, built by Jackson through the boxed
 * constructor or by FrequencyBuilder. name, cron and never are all nullable so that minimized
 * copies can drop them, and NON_NULL then leaves them out of the JSON. isNever turns the
 * three-state flag into a plain boolean for code, while getNever keeps null for serialization.
 * Equality covers the three fields plus the parent's comparison.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * How often a test instance runs: a cron line without the seconds field (e.g. "*&#47;5 * * * *"),
 * or "never".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "frequency",
        builderClass = FrequencyBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Frequency extends PrimaryIdObject<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(Frequency.class);

    private final String name;
    private final String cron;
    /**
     * Boxed so that an absent flag and false differ in JSON: null is left out on output, while
     * false is written.
     */
    private final Boolean never;

    @JsonCreator
    Frequency(@JsonProperty("id") Integer id,
              @JsonProperty("name") String name,
              @JsonProperty("cron") String cron,
              @JsonProperty("never") Boolean never,
              @JsonProperty("@id") URI uri) {
        // Jackson-made objects take their embedded-serialization choice from the metadata helper,
        // while builders pass their own.
        this(id, name, cron, never, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    Frequency(Integer id, String name, String cron, Boolean never, URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.cron = cron;
        this.never = never;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public String getCron() {
        return cron;
    }

    @JsonProperty
    public Boolean getNever() {
        return never;
    }

    /**
     * A missing flag counts as false: the cron line decides.
     */
    @JsonIgnore
    public boolean isNever() {
        // Example: null and FALSE both give false; only TRUE gives true. The method is hidden from
        // Jackson so it is not written next to the raw never property.
        return Boolean.TRUE.equals(never);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        Frequency that = (Frequency) o;
        // Null-safe comparisons, because minimized copies hold nulls. A null never is not equal to
        // FALSE here, even though isNever treats the two alike.
        return Objects.equals(name, that.name) &&
                Objects.equals(cron, that.cron) &&
                Objects.equals(never, that.never);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, cron, never);
    }

    @Override
    public String toString() {
        // Pretty-prints with a new default ObjectMapper on each call. JSON errors are logged and
        // returned as text, so toString never throws.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Frequency " + getId() + " to JSON", e);
            return "Exception converting Frequency " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
