/*
 * Holds one monitoring outcome as an immutable JSON-LD object: links to a task, a test instance
 * and a test definition, creation and expiry timestamps, log locations, a status summary string
 * and a sorted map of named sub-results. Jackson builds it through the annotated constructor,
 * which hands off to the full constructor; ResultBuilder also calls that full constructor. The
 * three linked objects are written as links, and the results map is written only when it is
 * non-empty. Typed accessors convert sub-result values when read and throw RuntimeException for
 * incompatible types; the nested accessors walk maps inside maps along a key path.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.jfed.util.common.TextUtil;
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

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "result",
        builderClass = ResultBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class Result  extends PrimaryIdObject<Long> {
    private static final Logger LOG = LoggerFactory.getLogger(Result.class);

    /**
     * Statuses ranked by worseScore, where a higher score is worse;
     * ResultBuilder.setSummaryIfWorse uses this ranking to keep the worst status it has seen.
     */
    public static enum ResultStatus{
        SUCCESS(1),
        WARNING(2),
        FAILURE(3),

        CANCELLED(5);

        private final int worseScore;
        ResultStatus(int worseScore) {
            this.worseScore = worseScore;
        }

        /**
         * Strict comparison, so a status is never worse than itself. For example FAILURE(3)
         * against WARNING(2) gives true, and CANCELLED(5) is worse than all the others.
         */
        public boolean isWorseThan(ResultStatus other) {
            return this.worseScore > other.worseScore;
        }
    }
    private final Task task;
    private final TestInstance testInstance;
    private final TestDefinition testDefinition;
    private final Timestamp created;
    private final Timestamp expire;
    private final String logFile;
    private final String logUrl;
    private final String summary;
    /**
     * Either null or an unmodifiable view; getResults and getResultsForJson decide how null and
     * empty are exposed.
     */
    private final SortedMap<String, Object> results;

    @JsonCreator
    Result(@JsonProperty("id")Long id,
           @JsonProperty("task")Task task,
           @JsonProperty("created")Timestamp created,
           @JsonProperty("expire")Timestamp expire,
           @JsonProperty("logFile")String logFile,
           @JsonProperty("logUrl")String logUrl,
           @JsonProperty("summary")String summary,
           @JsonProperty("results")SortedMap<String, Object> results,
           @JsonProperty("testInstance")TestInstance testInstance,
           @JsonProperty("testDefinition")TestDefinition testDefinition,
           @JsonProperty(value="@id") URI uri) {
        // The embedding flag comes from JsonLdObjectsMetaData's default for Jackson-created
        // objects, since JSON input carries no such flag.
        this(id, task, created, expire, logFile, logUrl, summary,
                results, testInstance, testDefinition, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    Result(Long id,
           Task task,
           Timestamp created,
           Timestamp expire,
           String logFile,
           String logUrl,
           String summary,
           SortedMap<String, Object> results,
           TestInstance testInstance,
           TestDefinition testDefinition,
           URI uri,
           boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.task = task;
        this.created = created;
        this.expire = expire;
        this.logFile = logFile;
        this.logUrl = logUrl;
        this.summary = summary;
        // unmodifiableSortedMap wraps the given map without copying it, so later changes made
        // through the caller's reference still show through this field.
        this.results = (results == null ? null : Collections.unmodifiableSortedMap(results));
        this.testInstance = testInstance;
        this.testDefinition = testDefinition;
    }

    @JsonIgnore
    public Integer getTestInstanceId() {
        // Returns null when no test instance is linked; the same pattern is used for the test
        // definition and task id and URI getters.
        return (testInstance == null ? null : testInstance.getId());
    }

    @JsonIgnore
    public URI getTestInstanceUri() {
        return (testInstance == null ? null : testInstance.getUri());
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    TestInstance getTestInstance() {
        return testInstance;
    }

    @JsonIgnore
    public String getTestDefinitionId() {
        return (testDefinition == null ? null : testDefinition.getId());
    }

    @JsonIgnore
    public URI getTestDefinitionUri() {
        return (testDefinition == null ? null : testDefinition.getUri());
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestDefinitionDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    TestDefinition getTestDefinition() {
        return testDefinition;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TaskDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    Task getTask() {
        return task;
    }
    @JsonIgnore
    public Long getTaskId() {
        return (task == null ? null : task.getId());
    }
    @JsonIgnore
    public URI getTaskUri() {
        return (task == null ? null : task.getUri());
    }

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getCreated() {
        return created;
    }

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getExpire() {
        return expire;
    }

    @JsonProperty
    public String getLogFile() {
        return logFile;
    }

    @JsonProperty
    public String getLogUrl() {
        return logUrl;
    }

    @JsonProperty
    public String getSummary() {
        return summary;
    }

    /**
     * Never returns null: a missing map becomes an empty one. Because equals and hashCode use this
     * getter, a null map and an empty map compare as equal.
     */
    @JsonIgnore
    public SortedMap<String, Object> getResults() {
        if (results == null) {
            return Collections.emptySortedMap();
        }
        return results;
    }

    /**
     * Used only for JSON output. An empty map is turned into null so that the class-level NON_NULL
     * rule drops the "results" property, just as it does when the map is absent.
     */
    @JsonProperty("results")
    private SortedMap<String, Object> getResultsForJson() {
        if (results != null && results.isEmpty()) {
            return null;
        }
        return results;
    }

    /**
     * An empty map gives "{}" directly; otherwise the map is pretty-printed with a fresh
     * Dropwizard ObjectMapper. A null map is passed to Jackson as is.
     */
    @JsonIgnore
    public String getResultsAsJsonString() {
        if (results != null && results.isEmpty()) {
            return "{}";
        }

        ObjectMapper mapper = Jackson.newObjectMapper();

        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(results);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result details into JSON", e);
            // The Jackson failure is logged with its cause and then rethrown as an unchecked
            // exception, so callers need no checked-exception handling.
            throw new RuntimeException("Exception converting Result details into JSON");
        }
    }

    @JsonIgnore
    public ResultStatus getSummaryStatus() {
        if (summary == null) {
            return null;
        }
        // The summary is upper-cased before the enum lookup, so "warning" gives WARNING. Text that
        // names no status makes valueOf throw IllegalArgumentException.
        return ResultStatus.valueOf(summary.toUpperCase());
    }

    @JsonIgnore
    public Object getSubResult(String subResultName) {
        return (results == null ? null : results.get(subResultName));
    }

    /**
     * Strings are returned as they are. Any Number is turned into text by concatenation, for
     * example Integer 42 becomes "42" and Double 1.5 becomes "1.5". Booleans, maps and every other
     * type throw.
     */
    public String getStringSubResult(String subResultName) {
        Object res = (results == null ? null : results.get(subResultName));
        if (res == null) {
            return null;
        }
        if (res instanceof String) {
            return (String)res;
        }
        if ( (res instanceof Long)  ||
             (res instanceof Integer)  ||
             (res instanceof Double) ||
             (res instanceof Number)   ) {
            return "" + res;
        }
        throw new RuntimeException("Result.subResult[" + subResultName + "] is not a String but a " + res.getClass().getName());
    }

    @JsonIgnore
    public Boolean getBooleanSubResult(String subResultName, Boolean fallback) {
        // The single fallback is used both when the key is missing and when the value cannot be
        // read as a boolean.
        return getBooleanSubResult(subResultName, fallback, fallback);
    }

    @JsonIgnore
    public Boolean getBooleanSubResult(String subResultName, Boolean notPresentFallback, Boolean parseFallback) {
        Object raw = getSubResult(subResultName);
        if (raw == null)
            return notPresentFallback;
        // A null from TextUtil.objectToBoolean is taken to mean the value could not be read, which
        // selects parseFallback.
        Boolean res = TextUtil.objectToBoolean(raw);
        if (res == null)
            return parseFallback;
        return res;
    }

    @JsonIgnore
    public Long getLongSubResult(String subResultName, Long fallback) {
        return getLongSubResult(subResultName, fallback, fallback);
    }

    /**
     * A Long is returned as is, an Integer is widened, and a String is parsed: "12" gives 12L,
     * while "abc" is logged and gives parseFallback. Any other type, such as a Double, throws
     * rather than falling back.
     */
    @JsonIgnore
    public Long getLongSubResult(String subResultName, Long notPresentFallback, Long parseFallback) {
        Object raw = getSubResult(subResultName);
        if (raw == null)
            return notPresentFallback;

        if (raw instanceof Long)
            return (Long) raw;

        if (raw instanceof Integer)
            return (long) (Integer) raw;

        if (raw instanceof String) {
            try {
                return Long.parseLong((String) raw);
            } catch (NumberFormatException e) {
                LOG.error("Error parsing Long subresult \"" + subResultName + "\": \"" + raw + "\"", e);
                return parseFallback;
            }
        }
        throw new RuntimeException("Result.subResult[" + subResultName + "] is not compatible with Long, it is a " + raw.getClass().getName());
    }

    @JsonIgnore
    public Set<String> getSubResultKeys() {
        // The keys come out in sorted order because the backing map is sorted; the set is empty
        // when there are no results.
        return getResults().keySet();
    }


    /**
     * Follows the keys one level at a time through nested maps. For {a:{b:3}} the keys ("a","b")
     * return 3, and ("a","x") returns null. A non-map value reached before the last key throws.
     */
    @JsonIgnore
    public Object getNestedSubResult(@Nonnull String... keys) {
        if (getResults() == null)
            return null;

        Map<String,Object>  cur = getResults();
        if (keys.length == 0) {
            throw new IllegalArgumentException("getNestedSubResult requires at least one key");
        }
        for (int i = 0; i < keys.length; i++) {
            boolean last = (i == keys.length - 1);
            String key = keys[i];
            Object v = cur.get(key);
            if (v == null) {
                return null;
            }
            if (last) {
                return v;
            }
            if (!(v instanceof Map)) {
                throw new RuntimeException("Intermediate subresult is not a Map at level " + i + ": subresults=" + getResults() + " keys=" + Arrays.asList(keys));
            }
            cur = (Map<String,Object>)v;
        }
        // The final key always returns or throws inside the loop, and the loop runs at least once,
        // so execution does not reach this line.
        throw new RuntimeException("unreachable code unless there is a bug");
    }


    /**
     * Unlike getLongSubResult there is no fallback here: a string that cannot be parsed lets the
     * NumberFormatException from Long.parseLong propagate.
     */
    @JsonIgnore
    public Long getNestedLongSubResult(@Nonnull String... keys) {
        Object o = getNestedSubResult(keys);
        if (o == null) {
            return null;
        }
        if (o instanceof Long) {
            return (Long)o;
        }
        if (o instanceof Integer) {
            return ((Integer)o).longValue();
        }
        if (o instanceof String) {
            return Long.parseLong((String) o);
        }
        throw new RuntimeException("Nested sub result is a " + o.getClass().getName() + ", not a Long");
    }

    /**
     * Collections throw; any other non-string value is turned into text by concatenation, so Long
     * 7 gives "7" and a nested map gives its toString form.
     */
    @JsonIgnore
    public String getNestedStringSubResult(@Nonnull String... keys) {
        Object o = getNestedSubResult(keys);
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return (String)o;
        }
        if (o instanceof Collection) {
            throw new RuntimeException("Nested sub result is a " + o.getClass().getName() + ", not a Long");
        }
        return ""  + o;
    }




    /**
     * Serializes the whole object, links included, as pretty JSON. On failure it logs the error
     * and returns the error text instead of throwing, so logging callers never fail.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = Jackson.newObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Result " + getId() + " to JSON", e);
            return "Exception converting Result " + getId() + " to JSON: " + e.getMessage();
        }
    }

    /**
     * Linked task, test instance and test definition are compared only by their ids, not by their
     * other properties. The results are compared through getResults, so null and empty maps are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Result result = (Result) o;

        if (expire != null ? !expire.equals(result.expire) : result.expire != null) return false;
        if (id != null ? !id.equals(result.id) : result.id != null) return false;
        if (logFile != null ? !logFile.equals(result.logFile) : result.logFile != null) return false;
        if (logUrl != null ? !logUrl.equals(result.logUrl) : result.logUrl != null) return false;
        if (getResults() != null ? !getResults().equals(result.getResults()) : result.getResults() != null) return false;
        if (summary != null ? !summary.equals(result.summary) : result.summary != null) return false;
        if (getTestInstanceId() != null ? !getTestInstanceId().equals(result.getTestInstanceId()) : result.getTestInstanceId() != null)
            return false;
        if (getTestDefinitionId() != null ? !getTestDefinitionId().equals(result.getTestDefinitionId()) : result.getTestDefinitionId() != null)
            return false;
        if (getTaskId() != null ? !getTaskId().equals(result.getTaskId()) : result.getTaskId() != null)
            return false;
        if (created != null ? !created.equals(result.created) : result.created != null) return false;
        if (uri != null ? !uri.equals(result.uri) : result.uri != null) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, linked objects reduced to their ids, so equal objects hash
     * alike; the usual 31-multiplier chain makes the order of the lines significant.
     */
    @Override
    public int hashCode() {
        int result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (getTaskId() != null ? getTaskId().hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (expire != null ? expire.hashCode() : 0);
        result = 31 * result + (logFile != null ? logFile.hashCode() : 0);
        result = 31 * result + (logUrl != null ? logUrl.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        result = 31 * result + (getTestInstanceId() != null ? getTestInstanceId().hashCode() : 0);
        result = 31 * result + (getTestDefinitionId() != null ? getTestDefinitionId().hashCode() : 0);
        result = 31 * result + (getResults() != null ? getResults().hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }
}
