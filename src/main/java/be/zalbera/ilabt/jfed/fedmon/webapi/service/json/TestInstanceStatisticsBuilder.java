/*
 * Builds TestInstanceStatistics and the three value types nested in them: last-result entries, RRD
 * totals and period summations. The outer builder copies or collects the run timestamps, last
 * results, active task and aggregate statistics. create() passes them through unchanged, while
 * createMinimized trims each part to a minimization level. The nested builders are plain
 * set-then-create value builders with no minimization. What they create is what setLastResults,
 * setRrdStatistics and setSummation accept.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the statistics of a test instance. Their URI uses the test instance id
 * (BASE/testinstancestatistics/&lt;id&gt;), which the UriTool takes from the test instance reference.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.class)
public class TestInstanceStatisticsBuilder extends ForeignIdObjectBuilder<TestInstanceStatistics, TestInstanceStatisticsBuilder> {
    /**
     * This is the parent reference. createMinimized trims it with the parent minimization level.
     */
    private TestInstance testInstance;
    private Timestamp nextRun;
    private Timestamp lastRun;
    /**
     * Held as a List of this builder's own. Both the copy constructor and setLastResults copy
     * their input, so later changes to the caller's collection do not reach this builder.
     */
    private List<TestInstanceStatistics.LastResultInfo> lastResults;
    private Task activeTask;
    private TestInstanceStatistics.RrdStatistics rrdStatistics;
    private TestInstanceStatistics.Summation summation;

    /**
     * All references and the list stay null until set, and create() passes those nulls on.
     */
    public TestInstanceStatisticsBuilder() {
    }

    public TestInstanceStatisticsBuilder(TestInstanceStatistics orig) {
        // Inherited state, including the uri passed by create(), is taken from orig by the
        // superclass constructor.
        super(orig);
        this.testInstance = orig.getTestInstance();
        this.nextRun = orig.getNextRun();
        this.lastRun = orig.getLastRun();
        // A null list stays null; otherwise a new ArrayList with the same entries is made.
        this.lastResults = orig.getLastResultInfos() == null ? null : new ArrayList<>(orig.getLastResultInfos());
        this.activeTask = orig.getActiveTask();
        this.rrdStatistics = orig.getRrdStatistics();
        this.summation = orig.getSummation();
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestInstance.class)
    public TestInstanceStatisticsBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    public TestInstanceStatisticsBuilder setNextRun(Timestamp nextRun) {
        this.nextRun = nextRun;
        return this;
    }

    public TestInstanceStatisticsBuilder setLastRun(Timestamp lastRun) {
        this.lastRun = lastRun;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = TestInstanceStatistics.LastResultInfo.class)
    public TestInstanceStatisticsBuilder setLastResults(Collection<TestInstanceStatistics.LastResultInfo> lastResults) {
        // Any Collection is accepted, for example a Set, and is turned into a List in its
        // iteration order. The entries themselves are not copied.
        this.lastResults = lastResults == null ? null : new ArrayList<>(lastResults);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = TestInstanceStatistics.LastResultInfo.class)
    public List<TestInstanceStatistics.LastResultInfo> getLastResults() {
        return lastResults;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Task.class)
    public TestInstanceStatisticsBuilder setActiveTask(Task activeTask) {
        this.activeTask = activeTask;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Task.class)
    public Task getActiveTask() {
        return activeTask;
    }

    public TestInstanceStatisticsBuilder setRrdStatistics(TestInstanceStatistics.RrdStatistics rrdStatistics) {
        this.rrdStatistics = rrdStatistics;
        return this;
    }

    public TestInstanceStatisticsBuilder setSummation(TestInstanceStatistics.Summation summation) {
        this.summation = summation;
        return this;
    }

    @Override
    public TestInstanceStatistics create() {
        // uri is the inherited field. Nothing else is computed here.
        return new TestInstanceStatistics(testInstance, nextRun, lastRun, lastResults, activeTask, rrdStatistics, summation, uri);
    }

    /**
     * The uri follows includeId. The test instance (parent) and the active task (child) are kept
     * at the parent and children minimization levels; the rest follows includeOtherProperties.
     */
    @Override
    public TestInstanceStatistics createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Example: with includeChildren true and includeOtherProperties false, the result holds
        // only the minimized active task, plus the test instance if includeParent and the uri if
        // includeId. nextRun, lastRun, lastResults, rrdStatistics and summation are all null.
        final boolean other = minimization.includeOtherProperties();
        return new TestInstanceStatistics(
                minimization.includeParent() ? TestInstanceBuilder.minimize(minimization.getParentMinimization(), testInstance) : null,
                other ? nextRun : null,
                other ? lastRun : null,
                other ? lastResults : null,
                (minimization.includeChildren() && activeTask != null) ? new TaskBuilder(activeTask).createMinimized(minimization.getChildrenMinimization()) : null,
                other ? rrdStatistics : null,
                other ? summation : null,
                minimization.includeId() ? uri : null);
    }

    /**
     * Builds one entry of the last results list: a filter, the date and a reference to the Result.
     * It has no minimization and is copied into the statistics as it is.
     */
    @JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.LastResultInfo.class)
    public static class LastResultInfoBuilder {
        private String filter;
        private Timestamp date;
        private Result result;

        public LastResultInfoBuilder() {
        }

        /**
         * The Result is shared by reference with orig, not copied.
         */
        public LastResultInfoBuilder(TestInstanceStatistics.LastResultInfo orig) {
            this.filter = orig.getFilter();
            this.date = orig.getDate();
            this.result = orig.getResult();
        }

        /**
         * "any" or "anyButCancelled": which results were considered for the last one.
         */
        public LastResultInfoBuilder setFilter(String filter) {
            this.filter = filter;
            return this;
        }

        public LastResultInfoBuilder setDate(Timestamp date) {
            this.date = date;
            return this;
        }

        /**
         * The reference annotations on the setter and getter let the JSON-LD metadata find and
         * replace the Result inside an entry.
         */
        @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Result.class)
        public LastResultInfoBuilder setResult(Result result) {
            this.result = result;
            return this;
        }

        @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Result.class)
        public Result getResult() {
            return result;
        }

        public TestInstanceStatistics.LastResultInfo create() {
            return new TestInstanceStatistics.LastResultInfo(filter, date, result);
        }
    }

    /**
     * Builds the RRD-derived totals for one metric. It has no copy constructor.
     */
    @JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.RrdStatistics.class)
    public static class RrdStatisticsBuilder {
        private String metric;
        private String unit;
        /**
         * The totals are primitive doubles, so any total that was never set is reported as 0.0
         * rather than as missing.
         */
        private double monthTotal;
        private double weekTotal;
        private double dayTotal;

        public RrdStatisticsBuilder() {
        }

        /**
         * Sets the "metric" of the statistics.
         */
        public RrdStatisticsBuilder setMetricName(String metric) {
            this.metric = metric;
            return this;
        }

        public RrdStatisticsBuilder setUnit(String unit) {
            this.unit = unit;
            return this;
        }

        public RrdStatisticsBuilder setMonthTotal(double monthTotal) {
            this.monthTotal = monthTotal;
            return this;
        }

        public RrdStatisticsBuilder setWeekTotal(double weekTotal) {
            this.weekTotal = weekTotal;
            return this;
        }

        public RrdStatisticsBuilder setDayTotal(double dayTotal) {
            this.dayTotal = dayTotal;
            return this;
        }

        /**
         * Every call makes a new RrdStatistics from the current field values, so the builder can
         * be reused after changing a total.
         */
        public TestInstanceStatistics.RrdStatistics create() {
            return new TestInstanceStatistics.RrdStatistics(metric, unit, monthTotal, weekTotal, dayTotal);
        }
    }

    /**
     * Builds a summation: one unit plus a detail for each of year, month, week and day.
     */
    @JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstanceStatistics.Summation.class)
    public static class SummationBuilder {
        private String unit;
        /**
         * Periods that are never set stay null in the created Summation.
         */
        private TestInstanceStatistics.SummationDetail year;
        private TestInstanceStatistics.SummationDetail month;
        private TestInstanceStatistics.SummationDetail week;
        private TestInstanceStatistics.SummationDetail day;

        public SummationBuilder() {
        }

        public SummationBuilder setUnit(String unit) {
            this.unit = unit;
            return this;
        }

        public SummationBuilder setYear(TestInstanceStatistics.SummationDetail year) {
            this.year = year;
            return this;
        }

        public SummationBuilder setMonth(TestInstanceStatistics.SummationDetail month) {
            this.month = month;
            return this;
        }

        public SummationBuilder setWeek(TestInstanceStatistics.SummationDetail week) {
            this.week = week;
            return this;
        }

        public SummationBuilder setDay(TestInstanceStatistics.SummationDetail day) {
            this.day = day;
            return this;
        }

        /**
         * The details are passed by reference; this builder does not copy them.
         */
        public TestInstanceStatistics.Summation create() {
            return new TestInstanceStatistics.Summation(unit, year, month, week, day);
        }
    }
}
