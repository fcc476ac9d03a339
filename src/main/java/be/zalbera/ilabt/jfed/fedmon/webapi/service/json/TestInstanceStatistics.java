/*
 * Holds the monitoring statistics for one test instance and moves them to and from JSON-LD through
 * Jackson: next and last run times, the latest results keyed by filter, the active task, RRD
 * totals and success/warning/failure summations. Jackson builds each object through its
 * @JsonCreator constructor, and all fields are final. Links to the test instance, task and result
 * are read with full-object-link deserializers and written back as links. The constructor turns
 * the incoming "lastResults" list into a map keyed by filter, the lookup helpers query that map
 * with "any" or "anyButCancelled", and serialization writes the map's values back out as
 * "lastResults". Each nested class renders itself as pretty-printed JSON in toString.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObject;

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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "testinstancestatistics",
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.FOREIGN,
        builderClass = TestInstanceStatisticsBuilder.class)
public class TestInstanceStatistics extends ForeignIdObject {

    /**
     * Shared by the toString methods of this class and of LastResultInfo, SummationDetail and
     * Summation; RrdStatistics declares its own.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TestInstanceStatistics.class);

    /**
     * May be null; when present it is expected to carry an id, which the constructor and getter
     * assert.
     */
    private final TestInstance testInstance;
    private final Timestamp nextRun;
    private final Timestamp lastRun;
    /**
     * Null when the JSON had no "lastResults"; otherwise holds one entry per distinct filter
     * value, built in the constructor.
     */
    private final Map<String, LastResultInfo> lastResultInfoByFilter;

    /**
     * May be null; when present it is expected to carry an id, as asserted in the constructor and
     * getter.
     */
    private final Task activeTask;

    private final RrdStatistics rrdStatistics;
    private final Summation summation;

    @JsonCreator
    TestInstanceStatistics(@JsonProperty("testInstance") TestInstance testInstance,
                           @JsonProperty("nextRun") Timestamp nextRun,
                           @JsonProperty("lastRun") Timestamp lastRun,
                           @JsonProperty("lastResults") Collection<LastResultInfo> lastResultInfoList,
                           @JsonProperty("activeTask") Task activeTask,
                           @JsonProperty("rrdStatistics") RrdStatistics rrdStatistics,
                           @JsonProperty("summation") Summation summation,
                           @JsonProperty("@id") URI uri) {
        // The "@id" value becomes this object's URI, handed to ForeignIdObject together with the
        // embedding flag supplied by JsonLdObjectsMetaData.
        super(uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
        this.testInstance = testInstance;
        this.nextRun = nextRun;
        this.lastRun = lastRun;
        this.activeTask = activeTask;
        this.rrdStatistics = rrdStatistics;
        this.summation = summation;

        // Any linked object passed in must already have an id. These checks run only with
        // assertions enabled, so without -ea an object without an id is stored silently.
        assert(testInstance == null || testInstance.getId() != null) : "testInstance == null -> " + (testInstance == null) + "   <->   testInstance.getId() ->" + testInstance.getId();
        assert(activeTask == null || activeTask.getId() != null) : "activeTask == null -> " + (activeTask == null) + "   <->   activeTask.getId() ->" + activeTask.getId();

        // A null list gives a null map, so "absent" stays distinct from "empty", while an empty
        // list gives an empty map. Entries with filters "any" and "anyButCancelled" produce a
        // two-key map. Two entries that both use "any" leave only the later one, and a null filter
        // is stored under the HashMap's null key.
        Map<String, LastResultInfo> lastResultInfoByFilter = lastResultInfoList == null ? null : new HashMap<>();
        if (lastResultInfoList != null) {
            for (LastResultInfo lastResultInfo: lastResultInfoList) {
                // With assertions disabled, a null element is not caught here and instead fails
                // with a NullPointerException at getFilter().
                assert(lastResultInfo != null);

                lastResultInfoByFilter.put(lastResultInfo.getFilter(), lastResultInfo);
            }
        }
        this.lastResultInfoByFilter = lastResultInfoByFilter;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    TestInstance getTestInstance() {
        assert(testInstance == null || testInstance.getId() != null) : "testInstance == null -> " + (testInstance == null) + "   <->   testInstance.getId() ->" + testInstance.getId();
        return this.testInstance;
    }
    /**
     * Returns null when there is no test instance, so callers must handle a null Integer before
     * unboxing.
     */
    @JsonIgnore
    public Integer getTestInstanceId() {
        return this.testInstance == null ? null : this.testInstance.getId();
    }
    @JsonIgnore
    public URI getTestInstanceUri() {
        return this.testInstance == null ? null : this.testInstance.getUri();
    }

    /**
     * Both directions use the RFC 3339 text form, so a value written here can be read back by the
     * same pair of classes.
     */
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getNextRun() {
        return this.nextRun;
    }

    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    @JsonProperty
    public Timestamp getLastRun() {
        return this.lastRun;
    }

    @JsonProperty
    public RrdStatistics getRrdStatistics() {
        return this.rrdStatistics;
    }

    @JsonProperty
    public Summation getSummation() {
        return this.summation;
    }

    /**
     * Written under "lastResults", the same name the constructor reads, so a round trip rebuilds
     * the map. The collection is the map's live values view, in HashMap iteration order rather
     * than input order.
     */
    @JsonProperty("lastResults")
    public Collection<LastResultInfo> getLastResultInfos() {
        return this.lastResultInfoByFilter == null ? null : this.lastResultInfoByFilter.values();
    }

    /**
     * Returns the internal map itself and not a copy, so a caller that changes it also changes
     * this object and its equals/hashCode.
     */
    @JsonIgnore
    public Map<String, LastResultInfo> getLastResultInfoByFilter() {
        return this.lastResultInfoByFilter;
    }
    @JsonIgnore
    public LastResultInfo getLastResultInfo(String filter) {
        // Returns null either when no map exists or when the filter has no entry; the two cases
        // are not distinguished.
        return this.lastResultInfoByFilter == null ? null : this.lastResultInfoByFilter.get(filter);
    }

    /**
     * Guards each step, so the result is null when there is no map, when the filter has no entry,
     * or when the entry holds no Result.
     */
    @JsonIgnore
    public Long getLastResultId(String filter) {
        if (this.lastResultInfoByFilter == null) {
            return null;
        }
        LastResultInfo info = this.lastResultInfoByFilter.get(filter);
        if (info == null) {
            return null;
        }
        return info.getResultId();
    }


    /**
     * Looks up the entry stored under the filter string "any"; it only matches if the JSON used
     * exactly that filter value.
     */
    @JsonIgnore
    public LastResultInfo getLastResultInfo() {
        return this.getLastResultInfo("any");
    }

    /**
     * Returns id of the last result
     * @return id
     */
    @JsonIgnore
    public Long getLastResultId() {
        return this.getLastResultId("any");
    }

    /**
     * Uses the "anyButCancelled" filter key. Whether that entry exists depends entirely on the
     * filters present in the incoming "lastResults".
     */
    @JsonIgnore
    public LastResultInfo getLastResultExcludingCancelledInfo() {
        return this.getLastResultInfo("anyButCancelled");
    }

    /**
     * Returns id of the last result that was not cancelled
     * @return id
     */
    @JsonIgnore
    public Long getLastResultExcludingCancelledId() {
        return this.getLastResultId("anyButCancelled");
    }

    /**
     * Returns null when there is no active task.
     */
    @JsonIgnore
    public Long getActiveTaskId() {
        return this.activeTask == null ? null : this.activeTask.getId();
    }
    @JsonIgnore
    public URI getActiveTaskUri() {
        return this.activeTask == null ? null : this.activeTask.getUri();
    }
    /**
     * Package-private accessor used only by Jackson. Writing emits a link to the child task, and
     * reading resolves the link through the task deserializer.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TaskDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    Task getActiveTask() {
        assert(activeTask == null || activeTask.getId() != null) : "activeTask == null -> " + (activeTask == null) + "   <->   activeTask.getId() ->" + activeTask.getId();
        return this.activeTask;
    }

    /**
     * Uses instanceof plus the superclass comparison, then compares every field. The map
     * comparison relies on LastResultInfo.equals, which matches results by id only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TestInstanceStatistics)) return false;
        if (!super.equals(o)) return false;
        TestInstanceStatistics that = (TestInstanceStatistics) o;
        return Objects.equals(testInstance, that.testInstance) &&
                Objects.equals(nextRun, that.nextRun) &&
                Objects.equals(lastRun, that.lastRun) &&
                Objects.equals(lastResultInfoByFilter, that.lastResultInfoByFilter) &&
                Objects.equals(activeTask, that.activeTask) &&
                Objects.equals(rrdStatistics, that.rrdStatistics) &&
                Objects.equals(summation, that.summation);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, plus the superclass hash, so equal objects
        // hash alike.
        return Objects.hash(super.hashCode(), testInstance, nextRun, lastRun, lastResultInfoByFilter, activeTask, rrdStatistics, summation);
    }

    /**
     * Creates a new ObjectMapper on each call and reuses the Jackson annotations above. If
     * serialization fails, it logs the error and returns an error string instead of throwing; the
     * id in that message may print as null.
     */
    @Override
    public String toString() {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting TestInstanceStatistics " + getTestInstanceId() + " to JSON", e);
            return "Exception converting TestInstanceStatistics " + getTestInstanceId() + " to JSON: " + e.getMessage();
        }
    }

    /**
     * Holds one filter's latest result. It has no URI or id of its own, so it appears only
     * embedded inside its parent's "lastResults".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @JsonLdObjectsMetaData.JsonLdObjectInfo(
            pathName = "lastResultInfo",
            uriType = JsonLdObjectsMetaData.UriType.NONE,
            idType = JsonLdObjectsMetaData.IdType.NONE,
            builderClass = TestInstanceStatisticsBuilder.LastResultInfoBuilder.class)
    public static class LastResultInfo extends BasicLdObject {

        private final String filter;
        private final Timestamp date;
        private final Result result;

        @JsonCreator
        public LastResultInfo(
                @JsonProperty("filter") String filter,
                @JsonProperty("date") Timestamp date,
                @JsonProperty("result") Result result) {
            this.filter = filter;
            this.date = date;
            this.result = result;

            // The linked Result must carry an id, because equals and hashCode compare results only
            // by id; this is checked only when assertions are enabled.
            assert(result == null || result.getId() != null);
        }

        @JsonProperty
        public String getFilter() {
            return this.filter;
        }

        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getDate() {
            return this.date;
        }

        /**
         * Jackson-only accessor. The result is written as a child link and resolved back through
         * the result deserializer on reading.
         */
        @JsonProperty
        @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
        Result getResult() {
            assert(result == null || result.getId() != null);
            return this.result;
        }
        @JsonIgnore
        public Long getResultId() {
            return this.result == null ? null : this.result.getId();
        }
        @JsonIgnore
        public URI getResultUri() {
            return this.result == null ? null : this.result.getUri();
        }


        /**
         * Compares filter and date by value but compares the Result by id alone. Two results with
         * id 7 are equal even if their other fields differ, and two results with null ids are also
         * equal. The getClass check means a subclass instance never equals a base instance.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LastResultInfo that = (LastResultInfo) o;

            if (date != null ? !date.equals(that.date) : that.date != null) return false;
            if (filter != null ? !filter.equals(that.filter) : that.filter != null) return false;
            if (result != null) {
                if (that.result == null) return false;
                if (result.getId() == null) {
                    if (that.result.getId() != null) return false;
                } else {
                    if (that.result.getId() == null) return false;
                    if (!result.getId().equals(that.result.getId())) return false;
                }
            } else {
                if (that.result != null) return false;
            }

            return true;
        }

        /**
         * Combines filter, date and, when present, the result id, matching what equals compares.
         * With null filter, null date and result id 5: 31*0+0 gives 0, then 31*0+5 gives 5. A
         * missing result or id adds no term.
         */
        @Override
        public int hashCode() {
            int result1 = filter != null ? filter.hashCode() : 0;
            result1 = 31 * result1 + (date != null ? date.hashCode() : 0);
            if (result != null && result.getId() != null) {
                result1 = 31 * result1 + result.getId().hashCode();
            }
            return result1;
        }

        /**
         * Logs through the enclosing class's logger and, on failure, returns the error text
         * instead of throwing.
         */
        @Override
        public String toString() {
            final ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting LastResultInfo to JSON", e);
                return "Exception converting LastResultInfo to JSON: " + e.getMessage();
            }
        }
    }

    /**
     * Holds a metric name, its unit and month, week and day totals. The totals are primitives, so
     * under Jackson's defaults a missing JSON value becomes 0.0 rather than null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @JsonLdObjectsMetaData.JsonLdObjectInfo(
            pathName = "rrdStatistics",
            uriType = JsonLdObjectsMetaData.UriType.NONE,
            idType = JsonLdObjectsMetaData.IdType.NONE,
            builderClass = TestInstanceStatisticsBuilder.RrdStatisticsBuilder.class)
    public static class RrdStatistics extends BasicLdObject {
        /**
         * Shadows the outer LOG, so failures in this class's toString are logged under the
         * RrdStatistics name.
         */
        private static final Logger LOG = LoggerFactory.getLogger(RrdStatistics.class);

        private final String metric;
        private final String unit;
        private final double monthTotal;
        private final double weekTotal;
        private final double dayTotal;

        @JsonCreator
        public RrdStatistics(
                @JsonProperty("metric") String metric,
                @JsonProperty("unit") String unit,
                @JsonProperty("monthTotal") double monthTotal,
                @JsonProperty("weekTotal") double weekTotal,
                @JsonProperty("dayTotal") double dayTotal) {
            this.metric = metric;
            this.unit = unit;
            this.monthTotal = monthTotal;
            this.weekTotal = weekTotal;
            this.dayTotal = dayTotal;
        }

        @JsonProperty
        public String getMetric() {
            return this.metric;
        }

        @JsonProperty
        public String getUnit() {
            return this.unit;
        }

        @JsonProperty
        public double getMonthTotal() {
            return this.monthTotal;
        }

        @JsonProperty
        public double getWeekTotal() {
            return this.weekTotal;
        }

        @JsonProperty
        public double getDayTotal() {
            return this.dayTotal;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RrdStatistics that = (RrdStatistics) o;

            // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==. This
            // keeps equals consistent with the bit-based hashCode below.
            if (Double.compare(that.dayTotal, dayTotal) != 0) return false;
            if (Double.compare(that.monthTotal, monthTotal) != 0) return false;
            if (Double.compare(that.weekTotal, weekTotal) != 0) return false;
            if (metric != null ? !metric.equals(that.metric) : that.metric != null) return false;
            if (unit != null ? !unit.equals(that.unit) : that.unit != null) return false;

            return true;
        }

        /**
         * Folds each double's 64-bit pattern into an int by XOR-ing its high and low halves, then
         * combines all five fields with the usual multiply-by-31 chain.
         */
        @Override
        public int hashCode() {
            int result;
            long temp;
            result = (metric != null ? metric.hashCode() : 0);
            result = 31 * result + (unit != null ? unit.hashCode() : 0);
            temp = Double.doubleToLongBits(monthTotal);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(weekTotal);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(dayTotal);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public String toString() {
            final ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting RrdStatistics to JSON", e);
                return "Exception converting RrdStatistics to JSON: " + e.getMessage();
            }
        }
    }

    /**
     * A plain value holding counts and percentages for one period. Unlike its siblings, it carries
     * no JSON-LD metadata.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    public static class SummationDetail {
        private final double success;
        private final double warning;
        private final double failure;
        private final double total;
        private final double successPercent;
        private final double nonFailurePercent;

        /**
         * Used by Jackson, which takes both percentages exactly as given, even if they disagree
         * with the counts.
         */
        @JsonCreator
        public SummationDetail(
                @JsonProperty("success") double success,
                @JsonProperty("warning") double warning,
                @JsonProperty("failure") double failure,
                @JsonProperty("total") double total,
                @JsonProperty("successPercent") double successPercent,
                @JsonProperty("nonFailurePercent") double nonFailurePercent) {
            this.success = success;
            this.warning = warning;
            this.failure = failure;
            this.total = total;
            this.successPercent = successPercent;
            this.nonFailurePercent = nonFailurePercent;
        }

        /**
         * Derives the percentages from the counts, with warnings counting as non-failures. With
         * success 8, warning 1, failure 1 and total 10, successPercent is 80.0 and
         * nonFailurePercent is 90.0. A total of 0 sets both to 0.0 instead of dividing by zero.
         * The total is not checked against the sum of the three counts.
         */
        public SummationDetail(
                double success,
                double warning,
                double failure,
                double total) {
            this.success = success;
            this.warning = warning;
            this.failure = failure;
            this.total = total;
            if (total != 0) {
                this.successPercent = success * 100.0 / total;
                this.nonFailurePercent = (total - failure) * 100.0 / total;
            } else {
                this.successPercent = 0.0;
                this.nonFailurePercent = 0.0;
            }
        }

        @JsonProperty
        public double getSuccess() {
            return this.success;
        }

        @JsonProperty
        public double getWarning() {
            return this.warning;
        }

        @JsonProperty
        public double getFailure() {
            return this.failure;
        }

        @JsonProperty
        public double getTotal() {
            return this.total;
        }

        @JsonProperty
        public double getSuccessPercent() {
            return this.successPercent;
        }

        @JsonProperty
        public double getNonFailurePercent() {
            return this.nonFailurePercent;
        }

        /**
         * Compares all six doubles with Double.compare, so the NaN and signed-zero handling
         * matches Objects.hash in hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SummationDetail)) return false;
            SummationDetail that = (SummationDetail) o;
            return Double.compare(that.success, success) == 0 &&
                    Double.compare(that.warning, warning) == 0 &&
                    Double.compare(that.failure, failure) == 0 &&
                    Double.compare(that.total, total) == 0 &&
                    Double.compare(that.successPercent, successPercent) == 0 &&
                    Double.compare(that.nonFailurePercent, nonFailurePercent) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(success, warning, failure, total, successPercent, nonFailurePercent);
        }


        /**
         * The message uses the runtime simple class name, so a subclass would report its own name.
         */
        @Override
        public String toString() {
            final ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
                return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
            }
        }

    }

    /**
     * Groups one unit with year, month, week and day details. Any of the details may be null, in
     * which case it is left out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    @JsonLdObjectsMetaData.JsonLdObjectInfo(
            pathName = "summation",
            uriType = JsonLdObjectsMetaData.UriType.NONE,
            idType = JsonLdObjectsMetaData.IdType.NONE,
            builderClass = TestInstanceStatisticsBuilder.SummationBuilder.class)
    public static class Summation extends BasicLdObject{
        private final String unit;
        private final SummationDetail year;
        private final SummationDetail month;
        private final SummationDetail week;
        private final SummationDetail day;

        @JsonCreator
        public Summation(
                @JsonProperty("unit") String unit,
                @JsonProperty("year") SummationDetail year,
                @JsonProperty("month") SummationDetail month,
                @JsonProperty("week") SummationDetail week,
                @JsonProperty("day") SummationDetail day) {
            this.unit = unit;
            this.year = year;
            this.month = month;
            this.week = week;
            this.day = day;
        }

        @JsonProperty
        public String getUnit() {
            return this.unit;
        }

        @JsonProperty
        public SummationDetail getYear() {
            return this.year;
        }

        @JsonProperty
        public SummationDetail getMonth() {
            return this.month;
        }

        @JsonProperty
        public SummationDetail getWeek() {
            return this.week;
        }

        @JsonProperty
        public SummationDetail getDay() {
            return this.day;
        }


        /**
         * Delegates the period comparison to SummationDetail.equals, so two summations match only
         * when all six values of each period match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Summation)) return false;
            Summation that = (Summation) o;
            return Objects.equals(unit, that.unit) &&
                    Objects.equals(year, that.year) &&
                    Objects.equals(month, that.month) &&
                    Objects.equals(week, that.week) &&
                    Objects.equals(day, that.day);
        }

        @Override
        public int hashCode() {
            return Objects.hash(unit, year, month, week, day);
        }

        /**
         * Like the other toString methods, it returns an error string on serialization failure
         * instead of throwing.
         */
        @Override
        public String toString() {
            final ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
                return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
            }
        }

    }

}
