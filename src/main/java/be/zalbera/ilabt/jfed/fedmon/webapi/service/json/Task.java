/*
 * Holds one run of a test instance as an immutable JSON-LD object, with its lifecycle state, run
 * info, start, deadline and stop times, and a linked result. Jackson builds it through the
 * JsonCreator constructor and TaskBuilder through the full one. The timestamps pass through RFC
 * 3339 converters in both directions, and null fields are left out of the JSON. The test instance
 * and the result have package-private getters, used for JSON and by TaskBuilder, while public
 * callers get only their ids. The two deadline constants are plain millisecond durations that
 * nothing in this class applies.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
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
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One scheduled run of a test instance. It is created open (CREATED), must be picked up before its
 * deadline, and ends FINISHED (with a result), CANCELLED or EXPIRED.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "task",
        builderClass = TaskBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Task extends PrimaryIdObject<Long> {
    private static final Logger LOG = LoggerFactory.getLogger(Task.class);

    /**
     * The state is stored exactly as given. TaskBuilder.useImplicitState treats CREATED, RUNNING
     * and CANCELLING as open and turns them into EXPIRED once the deadline has passed; CANCELLED,
     * FINISHED and EXPIRED are left alone.
     */
    public enum State {
        CREATED, RUNNING, CANCELLING, CANCELLED, FINISHED, EXPIRED
    }

    /**
     * A newly created task expires when it has not ended one hour after its start.
     */
    public static final long CREATED_TASK_DEADLINE_MILLIS = 60L * 60L * 1000L;
    /**
     * Stress test tasks are created many at once for one instance, so they get a longer deadline:
     * six hours.
     */
    public static final long STRESSTEST_CREATED_TASK_DEADLINE_MILLIS = 6L * 60L * 60L * 1000L;

    private final TestInstance testInstance;
    private final State state;
    private final String runInfo;
    private final Timestamp start;
    private final Timestamp deadline;
    private final Timestamp stop;
    private final Result result;

    /**
     * Jackson entry point. The JSON carries no embed flag, so it is taken from
     * mustSerializeAsEmbeddedObjectForJacksonConstructor.
     */
    @JsonCreator
    Task(@JsonProperty("id") Long id,
         @JsonProperty("testInstance") TestInstance testInstance,
         @JsonProperty("state") State state,
         @JsonProperty("runInfo") String runInfo,
         @JsonProperty("start") Timestamp start,
         @JsonProperty("deadline") Timestamp deadline,
         @JsonProperty("stop") Timestamp stop,
         @JsonProperty("result") Result result,
         @JsonProperty("@id") URI uri) {
        this(id, testInstance, state, runInfo, start, deadline, stop, result, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    Task(Long id, TestInstance testInstance, State state, String runInfo, Timestamp start, Timestamp deadline,
         Timestamp stop, Result result, URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.testInstance = testInstance;
        this.state = state;
        this.runInfo = runInfo;
        this.start = start;
        this.deadline = deadline;
        this.stop = stop;
        this.result = result;
    }

    /**
     * Package-private, so public callers see only getTestInstanceId. JSON goes through the custom
     * serializer and deserializer named here, not through default bean handling.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    TestInstance getTestInstance() {
        return testInstance;
    }

    @JsonIgnore
    public Integer getTestInstanceId() {
        // Null when there is no test instance. equals and hashCode use this id rather than the
        // object.
        return testInstance == null ? null : testInstance.getId();
    }

    @JsonProperty
    public State getState() {
        return state;
    }

    @JsonProperty
    public String getRunInfo() {
        return runInfo;
    }

    /**
     * The start, deadline and stop times are written and read through the RFC 3339 classes named
     * here. A null timestamp is left out of the JSON.
     */
    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getStart() {
        return start;
    }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getDeadline() {
        return deadline;
    }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getStop() {
        return stop;
    }

    /**
     * Package-private like the test instance getter. Public callers get only getResultId, and JSON
     * uses the custom link classes named here.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    Result getResult() {
        return result;
    }

    @JsonIgnore
    public Long getResultId() {
        return result == null ? null : result.getId();
    }

    /**
     * The test instance and the result are compared by id only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        Task that = (Task) o;
        return Objects.equals(getTestInstanceId(), that.getTestInstanceId()) &&
                state == that.state &&
                Objects.equals(runInfo, that.runInfo) &&
                Objects.equals(start, that.start) &&
                Objects.equals(deadline, that.deadline) &&
                Objects.equals(stop, that.stop) &&
                Objects.equals(getResultId(), that.getResultId());
    }

    @Override
    public int hashCode() {
        // Uses the two ids so that hashing agrees with equals. A task holding a full result and
        // one holding an id-only result with the same id hash alike.
        return Objects.hash(super.hashCode(), getTestInstanceId(), state, runInfo, start, deadline, stop, getResultId());
    }

    @Override
    public String toString() {
        // A new mapper is made on each call. A failure is logged and turned into a message string,
        // so toString never throws.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Task " + getId() + " to JSON", e);
            return "Exception converting Task " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
