/*
 * A mutable, fluent builder for Result: each setter returns this, and create or createMinimized
 * turns the collected state into a Result. The task is stored only as an id and URI pair and
 * rebuilt into a Task on demand, while the test instance and test definition are stored as
 * objects. Sub-results live in a TreeMap that can be replaced, merged, extended one key at a time,
 * or given nested maps through a key path. The setSummaryIfWorse overloads let repeated checks
 * raise the summary toward the worst status seen.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(
        objectClass = Result.class
)
public class ResultBuilder extends PrimaryIdObjectBuilder<Long, Result, ResultBuilder> {
    /**
     * The task is kept as id and URI; create builds a Task only when taskId is set, so a URI
     * without an id is dropped.
     */
    private Long taskId;
    private URI taskUri;
    private Timestamp created;
    private Timestamp expire;
    private String logFile;
    private String logUrl;
    private String summary;
    private SortedMap<String, Object> results;
    private TestInstance testInstance;
    private TestDefinition testDefinition;

    public ResultBuilder() {
        super();
        // Starts with an empty TreeMap so sub-results can be added straight away.
        this.results = new TreeMap<>();
    }

    /**
     * Copies the results into a new TreeMap, so edits made here do not touch the original's
     * read-only map. The linked test instance and definition objects are shared, not copied.
     */
    public ResultBuilder(Result orig) {
        super(orig);
        this.taskId = orig.getTaskId();
        this.taskUri = (orig.getTask() == null ? null : orig.getTask().getUri());
        this.created = orig.getCreated();
        this.expire = orig.getExpire();
        this.logFile = orig.getLogFile();
        this.logUrl = orig.getLogUrl();
        this.summary = orig.getSummary();
        this.results = (orig.getResults() == null ? null : new TreeMap<String, Object>(orig.getResults()));
        this.testInstance = orig.getTestInstance();
        this.testDefinition = orig.getTestDefinition();
    }

    /**
     * Keeps only the task's id and URI; any other task properties are lost and not restored by
     * create.
     */
    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Task.class)
    public ResultBuilder setTask(Task task) {
        if (task == null) {
            taskId = null;
            taskUri = null;
        } else {
            taskId = task.getId();
            taskUri= task.getUri();
        }
        return this;
    }

    public ResultBuilder setTask(Long taskId, URI taskUri) {
        this.taskId = taskId;
        this.taskUri = taskUri;
        return this;
    }

    public ResultBuilder setCreated(Timestamp created) {
        this.created = created;
        return this;
    }

    public ResultBuilder setExpire(Timestamp expire) {
        this.expire = expire;
        return this;
    }

    public ResultBuilder setLogFile(String logFile) {
        this.logFile = logFile;
        return this;
    }

    public ResultBuilder setLogUrl(String logUrl) {
        this.logUrl = logUrl;
        return this;
    }

    public ResultBuilder setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    /**
     * Stores the status name in upper case. Both the new and the current summary are looked up
     * with valueOf, so a current summary that is not a status name, as setSummary(String) allows,
     * makes this throw. With current "WARNING", "failure" gives FAILURE, while "success" keeps
     * WARNING.
     */
    public ResultBuilder setSummaryIfWorse(@Nonnull String summary) {
        if (this.summary == null) {
            this.summary = summary.toUpperCase();
        } else {
            if (Result.ResultStatus.valueOf(summary.toUpperCase()).isWorseThan(Result.ResultStatus.valueOf(this.summary.toUpperCase()))) {
                this.summary = summary.toUpperCase();
            }
        }
        return this;
    }

    /**
     * An enum's default toString is its constant name, so this stores for example "FAILURE"; null
     * clears the summary.
     */
    public ResultBuilder setSummary(Result.ResultStatus summary) {
        this.summary = (summary==null ? null : summary.toString().toUpperCase());
        return this;
    }

    /**
     * Same escalation as the String overload, but the new status needs no lookup; only the current
     * summary is parsed.
     */
    public ResultBuilder setSummaryIfWorse(@Nonnull Result.ResultStatus summary) {
        if (this.summary == null) {
            this.summary = summary.toString().toUpperCase();
        } else {
            if (summary.isWorseThan(Result.ResultStatus.valueOf(this.summary.toUpperCase()))) {
                this.summary = summary.toString().toUpperCase();
            }
        }
        return this;
    }


    /**
     * Copies into a new TreeMap with natural key order; null clears the map, and addSubResult or
     * addResults create a fresh one later.
     */
    public ResultBuilder setResults(Map<String, ? extends Object> results) {
        this.results = (results == null ? null : new TreeMap<String, Object>(results));
        return this;
    }

    /**
     * The TreeMap constructor that takes a SortedMap keeps the source map's comparator, so the key
     * order may differ from the Map overload.
     */
    public ResultBuilder setResults(SortedMap<String, ? extends Object> results) {
        this.results = (results == null ? null : new TreeMap<String, Object>(results));
        return this;
    }

    /**
     * Entries whose keys already exist are overwritten by the values in extraResults.
     */
    public ResultBuilder addResults(Map<String, ? extends Object> extraResults) {
        this.results = (this.results == null ?  new TreeMap<String, Object>() : this.results);
        this.results.putAll(extraResults);
        return this;
    }

    /**
     * "logFile" and "logUrl", in any letter case, are refused because they have their own fields.
     * Any other name replaces an earlier value stored under the same key.
     */
    public ResultBuilder addSubResult(String subResultName, Object subResultValue) {
        if (subResultName.equalsIgnoreCase("logFile") ||
                subResultName.equalsIgnoreCase("logUrl")) {
            throw new RuntimeException(subResultName + " is not a sub result. Use setLogFile() and setLogUrl() instead");
        } else {
            if (results == null) {
                this.results = new TreeMap<>();
            }
            this.results.put(subResultName, subResultValue);
        }
        return this;
    }

    /**
     * Creates missing intermediate TreeMaps along the way, so value 5 with the keys ("a","b") on
     * empty results gives {a:{b:5}}. An existing non-map value reached before the last key throws.
     * It returns void, so it cannot be chained.
     */
    public void setNestedSubResult(@Nullable Object value, @Nonnull String... keys) {
        if (keys.length == 0) {
            throw new IllegalArgumentException("getNestedSubResult requires at least one key");
        }

        // When results is null, it is created with an empty map under the first key; the loop
        // below then either descends into that map or, when there is only one key, overwrites it
        // with the value.
        if (getResults() == null) {
            assert(keys[0] != null);
            addSubResult(keys[0], new TreeMap<>());
        }

        Map<String,Object>  cur = getResults();
        for (int i = 0; i < keys.length; i++) {
            boolean last = (i == keys.length - 1);
            String key = keys[i];
            assert key != null;
            if (last) {
                cur.put(key, value);
            } else {
                Object v = cur.get(key);
                if (v == null) {
                    v = new TreeMap<String,Object>();
                    cur.put(key, v);
                }
                if (!(v instanceof Map)) {
                    throw new RuntimeException("Intermediate subresult is not a Map at level " + i + ": subresults=" + getResults() + " keys=" + Arrays.asList(keys));
                }
                cur = (Map<String,Object>)v;
                assert (cur != null);
            }
        }
    }

    public ResultBuilder setTestInstanceId(Integer testInstanceId) {
        this.testInstance = (testInstanceId == null ?
                                null :
                                (new TestInstanceBuilder())
                                    .setId(testInstanceId)
                                    .create());
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestInstance.class)
    public ResultBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }


    /**
     * Also records the test definition id inside the test instance; the builder's own
     * testDefinition field is not changed.
     */
    public ResultBuilder setTestInstance(Integer testInstanceId, String testDefinitionId) {
        this.testInstance = (testInstanceId == null ?
                null :
                new TestInstanceBuilder()
                        .setId(testInstanceId)
                        .setTestDefinition(testDefinitionId)
                        .create());
        return this;
    }

    public ResultBuilder setTestDefinitionId(String testDefinitionId) {
        this.testDefinition = (testDefinitionId == null ?
                null :
                new TestDefinitionBuilder()
                        .setId(testDefinitionId)
                        .create());
        return this;
    }
    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestDefinition.class)
    public ResultBuilder setTestDefinition(TestDefinition testDefinition) {
        this.testDefinition = testDefinition;
        return this;
    }


    /**
     * The builder's own results map is passed to Result, which wraps it without copying, so later
     * changes through this builder are visible through the created Result.
     */
    @Override
    public Result create() {
        Task task= (taskId == null ? null :
                new TaskBuilder().setId(taskId).setUri(taskUri).create());
        return new Result(id, task, created, expire, logFile, logUrl,
                                      summary, results, testInstance,
                                      testDefinition, uri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The task is always reduced to its id. includeId controls id and URI, and
     * includeOtherProperties controls the scalar fields, task and results. The test instance and
     * definition are kept when includeOtherProperties or includeParent is set; they use the
     * children minimization when includeChildren is set, and MINIMAL_ID_ONLY otherwise.
     */
    @Override
    public Result createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        Task task= (taskId == null ? null :
                new TaskBuilder()
                        .setId(taskId)
                        .setUri(taskUri)
                        .createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));

        return new Result(
                (minimization.includeId()) ? id : null,
                (minimization.includeOtherProperties()) ? task : null,
                (minimization.includeOtherProperties()) ? created : null,
                (minimization.includeOtherProperties()) ? expire : null,
                (minimization.includeOtherProperties()) ? logFile : null,
                (minimization.includeOtherProperties()) ? logUrl : null,
                (minimization.includeOtherProperties()) ? summary : null,
                (minimization.includeOtherProperties()) ? results : null,
                (!minimization.includeOtherProperties() && !minimization.includeParent())
                        ? null
                        : (testInstance == null ?
                            null :
                            new TestInstanceBuilder(testInstance).createMinimized(
                            (minimization.includeChildren()) ?
                                minimization.getChildrenMinimization() :
                                JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY
                            )),
                (!minimization.includeOtherProperties() && !minimization.includeParent())
                        ? null
                        : (testDefinition == null ?
                                null :
                                new TestDefinitionBuilder(testDefinition).createMinimized(
                                        (minimization.includeChildren()) ?
                                            minimization.getChildrenMinimization() :
                                            JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY
                                )),
                (minimization.includeId()) ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    public Long getTaskId() {
        return taskId;
    }

    public URI getTaskUri() {
        return taskUri;
    }

    /**
     * Builds a new Task from the stored id and URI on every call; it returns null when no task id
     * is set.
     */
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Task.class)
    public Task getTask() {
        if (taskId == null) {
            return null;
        }
        return new TaskBuilder().setId(taskId).setUri(taskUri).create();
    }

    public Timestamp getCreated() {
        return created;
    }

    public Timestamp getExpire() {
        return expire;
    }

    public String getLogFile() {
        return logFile;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Throws IllegalArgumentException when the summary text is not a status name.
     */
    public Result.ResultStatus getSummaryStatus() {
        return  summary == null ? null : Result.ResultStatus.valueOf(summary.toUpperCase());
    }

    /**
     * Unlike Result.getResults, this returns the live, mutable map, and it can be null after
     * setResults(null).
     */
    public SortedMap<String, Object> getResults() {
        return results;
    }

    public Object getSubResult(String subResultName) {
        return (results == null ? null : results.get(subResultName));
    }

    /**
     * Stricter than Result.getStringSubResult: numbers are not converted, so any value that is not
     * a String throws.
     */
    public String getStringSubResult(String subResultName) {
        Object res = (results == null ? null : results.get(subResultName));
        if (res == null) {
            return null;
        }
        if (res instanceof String) {
            return (String)res;
        }
        throw new RuntimeException("Result.subResult[" + subResultName + "] is not a String but a " + res.getClass().getName());
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    public Integer getTestInstanceId() {
        return (testInstance==null?null:testInstance.getId());
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestDefinition.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    public String getTestDefinitionId() {
        return (testDefinition==null?null:testDefinition.getId());
    }

}
