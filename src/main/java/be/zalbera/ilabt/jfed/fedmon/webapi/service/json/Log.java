/*
 * Describes one test log as an immutable JSON-LD object with a primary Long id, its media type,
 * live and complete flags, start and stop times, size, content link and the task and result it
 * belongs to. LogBuilder's create and createMinimized call the package-private constructor that
 * takes the serialize-as-embedded flag. Jackson uses the annotated creator, which asks
 * JsonLdObjectsMetaData for that flag. Null fields are left out of the JSON, timestamps use the
 * RFC 3339 serializer and deserializer, and LogMediaType maps HTTP Content-Type values to a stored
 * type.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A log that a test writes while it runs. Its content is appended separately and served at the
 * "content" URI with the log's media type.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "log",
        builderClass = LogBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Log extends PrimaryIdObject<Long> {
    private static final Logger LOG = LoggerFactory.getLogger(Log.class);

    /**
     * The media types a log can have. The names are stored in the database.
     */
    public enum LogMediaType {
        TEXT("text/plain"),
        JSON("application/json"),
        XML("application/xml"),
        HTML("text/html"),
        BINARY("application/octet-stream");

        /**
         * The exact lower-case type without parameters, which byHttpMediaType compares against
         * after normalizing its input.
         */
        private final String httpMediaType;

        LogMediaType(String httpMediaType) {
            this.httpMediaType = httpMediaType;
        }

        /**
         * The log media type of an HTTP Content-Type such as "text/plain; charset=UTF-8":
         * parameters and letter case are ignored. Null for null or an unsupported type.
         */
        @Nullable
        public static LogMediaType byHttpMediaType(@Nullable String contentType) {
            if (contentType == null)
                return null;
            // Cuts at the first semicolon: "Text/HTML; charset=UTF-8" has ';' at index 9, leaving
            // "Text/HTML", which trims and lower-cases to "text/html" and matches HTML.
            final int paramStart = contentType.indexOf(';');
            // Locale.ROOT keeps lower-casing independent of the default locale. In a Turkish
            // locale, for example, "I" would become a dotless i and the match would fail.
            final String type = (paramStart < 0 ? contentType : contentType.substring(0, paramStart)).trim().toLowerCase(Locale.ROOT);
            for (LogMediaType logMediaType : values()) {
                if (logMediaType.httpMediaType.equals(type))
                    return logMediaType;
            }
            // Types such as "image/png", or an empty string, match no constant and give null, so
            // callers must handle a missing type.
            return null;
        }
    }

    private final String name;
    private final LogMediaType mediaType;
    private final Boolean live;
    private final Boolean complete;
    private final Timestamp startTime;
    private final Timestamp stopTime;
    private final Long size;
    private final URI content;
    private final Long taskId;
    private final Long resultId;

    @JsonCreator
    Log(@JsonProperty("id") Long id,
        @JsonProperty("name") String name,
        @JsonProperty("mediaType") LogMediaType mediaType,
        @JsonProperty("live") Boolean live,
        @JsonProperty("complete") Boolean complete,
        @JsonProperty("startTime") Timestamp startTime,
        @JsonProperty("stopTime") Timestamp stopTime,
        @JsonProperty("size") Long size,
        @JsonProperty("content") URI content,
        @JsonProperty("taskId") Long taskId,
        @JsonProperty("resultId") Long resultId,
        @JsonProperty("@id") URI uri) {
        this(id, name, mediaType, live, complete, startTime, stopTime, size, content, taskId, resultId, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Takes the embedding flag explicitly so LogBuilder can choose it for each create or
     * minimization. All values are stored as given, without copies.
     */
    Log(Long id, String name, LogMediaType mediaType, Boolean live, Boolean complete, Timestamp startTime,
        Timestamp stopTime, Long size, URI content, Long taskId, Long resultId, URI uri,
        boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.mediaType = mediaType;
        this.live = live;
        this.complete = complete;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.size = size;
        this.content = content;
        this.taskId = taskId;
        this.resultId = resultId;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public LogMediaType getMediaType() {
        return mediaType;
    }

    @JsonProperty
    public Boolean getLive() {
        return live;
    }

    @JsonProperty
    public Boolean getComplete() {
        return complete;
    }

    /**
     * A missing flag counts as not complete.
     */
    @JsonIgnore
    public boolean isComplete() {
        // @JsonIgnore keeps this derived boolean out of the JSON, so only the nullable complete
        // value from getComplete is written.
        return Boolean.TRUE.equals(complete);
    }

    /**
     * Both timestamps use the RFC 3339 serializer and deserializer instead of Jackson's default
     * numeric form for java.sql.Timestamp.
     */
    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getStartTime() {
        return startTime;
    }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getStopTime() {
        return stopTime;
    }

    /**
     * The content size in bytes.
     */
    @JsonProperty
    public Long getSize() {
        return size;
    }

    /**
     * Where the content can be read.
     */
    @JsonProperty
    public URI getContent() {
        return content;
    }

    @JsonProperty
    public Long getTaskId() {
        return taskId;
    }

    @JsonProperty
    public Long getResultId() {
        return resultId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The cast below relies on super.equals having returned false for null and for objects of
        // another class.
        if (!super.equals(o)) return false;
        Log that = (Log) o;
        return Objects.equals(name, that.name) &&
                mediaType == that.mediaType &&
                Objects.equals(live, that.live) &&
                Objects.equals(complete, that.complete) &&
                Objects.equals(startTime, that.startTime) &&
                Objects.equals(stopTime, that.stopTime) &&
                Objects.equals(size, that.size) &&
                Objects.equals(content, that.content) &&
                Objects.equals(taskId, that.taskId) &&
                Objects.equals(resultId, that.resultId);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, plus the base hash, so equal logs get equal
        // hashes.
        return Objects.hash(super.hashCode(), name, mediaType, live, complete, startTime, stopTime, size, content, taskId, resultId);
    }

    @Override
    public String toString() {
        // Renders the log as pretty-printed JSON through its Jackson annotations, using a new
        // ObjectMapper on each call. A serialization failure is logged and described in the
        // returned string instead of being thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Log " + getId() + " to JSON", e);
            return "Exception converting Log " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
