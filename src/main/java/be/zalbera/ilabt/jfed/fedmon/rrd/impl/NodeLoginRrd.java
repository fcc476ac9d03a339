/*
 * Turns each login test result into three 0/1 counters in an RRD (ok, warn, fail) and reads them
 * back in several forms: failure totals, per-status summations over day, week, month and year
 * windows, graph descriptors and PNG graphs. getValues supplies the samples to the base class, and
 * postProcessRawValues fills gaps so that once any counter has a value the others become 0 rather
 * than unknown. The read methods share rrdFile and rrdDef from the base class. The statistics and
 * summation readers return null when the RRD is disabled or its file is missing, and they add up
 * stored MAX-consolidated values through summarizeRawData.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.impl;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeLoginRrd extends TestInstanceRrd {

    /**
     * These data source names are shared by getValues, the statistics and summation readers,
     * colorByDs and makeGraph, so renaming one changes which stored series all of them address.
     */
    public static final String SUCCESS_COUNT_DS_NAME = "ok";
    public static final String WARNING_COUNT_DS_NAME = "warn";
    public static final String FAILURE_COUNT_DS_NAME = "fail";


    private final static Logger LOG  = LoggerFactory.getLogger(NodeLoginRrd.class);

    /**
     * Both constructors pass the fixed label "login" to the base class; the second also passes
     * altFile through.
     */
    public NodeLoginRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "login");
    }

    public NodeLoginRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, File altFile) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "login", altFile);
    }

    /**
     * Encodes a result one-hot: SUCCESS gives ok=1, warn=0, fail=0 and FAILURE gives ok=0, warn=0,
     * fail=1, so summing a series over a window counts the results of that status. Results during
     * planned maintenance, results with no summary status, CANCELLED results and any other status
     * all yield an empty list, so no sample is stored for them.
     */
    @Override
    public List<Val> getValues(@Nonnull Result result) {
        final int tid = (testInstance==null || testInstance.getId()==null) ? (-1) : testInstance.getId().intValue();
        final boolean debugHack = (tid==7 || tid==653);
        if (debugHack) {
            LOG.info("debugHack " + tid + " NodeLoginRrd.getValues()");
        }

        if (wasTestInPlannedMaintenance(result))
            return Collections.emptyList();

        Result.ResultStatus status = result.getSummaryStatus();
        if (debugHack) { LOG.info("getValues() debugHack ti={} processing status {}", testInstance.getId(), status);    }
        if (status==null) {
            return Collections.emptyList();
        }
        switch (status) {
            case SUCCESS:
            case WARNING:
            case FAILURE:
                return Arrays.asList(
                        new Val(SUCCESS_COUNT_DS_NAME, status==Result.ResultStatus.SUCCESS ? 1.0 : 0.0),
                        new Val(WARNING_COUNT_DS_NAME, status==Result.ResultStatus.WARNING ? 1.0 : 0.0),
                        new Val(FAILURE_COUNT_DS_NAME, status==Result.ResultStatus.FAILURE ? 1.0 : 0.0)
                );
            case CANCELLED:
                return Collections.emptyList();
            // Any status not listed above is logged as unsupported and stores no sample.
            default:
                LOG.warn("Node Login result has unsupported SummaryStatus {}", status);
                return Collections.emptyList();
        }

    }

    /**
     * Get test statistics for this test
     * @return the generated statistics, or null in case of problems
     */
    @Override
    public TestInstanceStatistics.RrdStatistics getTestStatistics() {
        if (!isEnabled() || !exists())
            return null;

        final int tid = (testInstance==null || testInstance.getId()==null) ? (-1) : testInstance.getId().intValue();
        final boolean debugHack = (tid==7 || tid==653);
        if (debugHack) { LOG.info("debugHack " + tid + " NodeLoginRrd.getTestStatistics()"); }


        // Times are whole seconds since the epoch, the unit the RRD uses, and endDay sits 12 hours
        // after now.
        long now = System.currentTimeMillis() / 1000;
        long startMonth = now - RrdManager.rrdTimeToS("1M");
        long startWeek = now - RrdManager.rrdTimeToS("1w");
        long startDay = now - RrdManager.rrdTimeToS("1d");
        long endDay = now + RrdManager.rrdTimeToS("12h");
        try {
            // Every window ends at endDay, so each total covers its whole period: the month runs
            // from 1M ago, the week from 1w ago and the day from 1d ago.
            double failureCountMonth = summarizeRawData(ConsolFun.MAX, startMonth, endDay, SummaryOp.TOTAL, FAILURE_COUNT_DS_NAME);
            double failureCountWeek = summarizeRawData(ConsolFun.MAX, startWeek, endDay, SummaryOp.TOTAL, FAILURE_COUNT_DS_NAME);
            double failureCountDay = summarizeRawData(ConsolFun.MAX, startDay, endDay, SummaryOp.TOTAL, FAILURE_COUNT_DS_NAME);

            // Only the failure series is reported here, counted in "times"; any exception from the
            // three reads is logged and the method then returns null.
            return new TestInstanceStatisticsBuilder.RrdStatisticsBuilder()
                    .setMetricName("failure")
                    .setUnit("times")
                    .setDayTotal(failureCountDay)
                    .setWeekTotal(failureCountWeek)
                    .setMonthTotal(failureCountMonth)
                    .create();
        } catch (Exception e) {
            LOG.error("(also triggers debugHack " + tid + ") Failed to fetch statistics data from RRD", e);
        }
        return null;
    }


    /**
     * Sums each of the three counters from startPeriod to endPeriod and adds them together for the
     * fourth field, e.g. totals of 20 ok, 3 warn and 1 fail give 24.
     */
    public TestInstanceStatistics.SummationDetail calcAggregateDetail(RrdDb rrdDb, long startPeriod, long endPeriod) throws IOException {
        double success = summarizeRawData(ConsolFun.MAX, startPeriod, endPeriod, SummaryOp.TOTAL, SUCCESS_COUNT_DS_NAME);
        double warning = summarizeRawData(ConsolFun.MAX, startPeriod, endPeriod, SummaryOp.TOTAL, WARNING_COUNT_DS_NAME);
        double failure = summarizeRawData(ConsolFun.MAX, startPeriod, endPeriod, SummaryOp.TOTAL, FAILURE_COUNT_DS_NAME);

        return new TestInstanceStatistics.SummationDetail(success, warning, failure, success+warning+failure);
    }

    @Override
    public TestInstanceStatistics.Summation getSummation() {
        if (!isEnabled() || !exists())
            return null;

        // The year, month, week and day windows all end at the same endDay, 12 hours after now.
        long now = System.currentTimeMillis()/1000;
        long startYear = now - RrdManager.rrdTimeToS("1y");
        long startMonth = now - RrdManager.rrdTimeToS("1M");
        long startWeek = now - RrdManager.rrdTimeToS("1w");
        long startDay = now - RrdManager.rrdTimeToS("1d");
        long endDay = now + RrdManager.rrdTimeToS("12h");
        // The database is opened read-only and closed by try-with-resources once the four details
        // are built; an exception from any of them is logged and the method returns null.
        try (RrdDb rrdDb = new RrdDb(rrdFile.getAbsolutePath(), true)) {

            return new TestInstanceStatisticsBuilder.SummationBuilder().setUnit("times")
                    .setDay(calcAggregateDetail(rrdDb, startDay, endDay))
                    .setWeek(calcAggregateDetail(rrdDb, startWeek, endDay))
                    .setMonth(calcAggregateDetail(rrdDb, startMonth, endDay))
                    .setYear(calcAggregateDetail(rrdDb, startYear, endDay))
                    .create();
        } catch (Exception e) {
            LOG.error("Failed to fetch Summation data from RRD", e);
        }
        return null;
    }

    @Override
    public List<GraphInfo> getGraphInfo() {
        long now = System.currentTimeMillis()/1000;

        List<GraphInfo> res = new ArrayList<GraphInfo>();

        LOG.debug("stored graph start="+rrdDef.getStartTime());

        // Builds one graph per archive, ending at now and spanning rows × steps × base step
        // seconds, e.g. 1440 rows of 1 step at 60 s give 86400 s.
        for (ArcDef arcDef : rrdDef.getArcDefs()) {
            long periodS = arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
            long graphStart = now - (arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep());
            LOG.debug("graph start="+graphStart+" stop="+now+" diff="+(now-graphStart));
            res.add(
                    new GraphInfo(
                            name,
                            null,
                            periodS,
                            "Login Test Result", testInstance, testDefinition,
                            graphStart, now, rrdDef,
                            null, arcDef
                    )
            );
        }

        // if just one arcdef (raw data), then add one more graph
        if (rrdDef.getArcDefs().length==1) {
            // The extra graph reuses the sole archive but always reaches one month back from now,
            // whatever span that archive holds.
            long interval = RrdManager.rrdTimeToS("1M");
            RrdManager.makeTimePretty(interval);
            long graphStart = now - interval;

            LOG.debug("graph start="+graphStart+" stop="+now+" diff="+(now-graphStart));
            res.add(
                new GraphInfo(
                        name,
                        null,
                        interval,
                        "Login Test Result", testInstance, testDefinition,
                        graphStart, now, rrdDef,
                        null, rrdDef.getArcDefs()[0]
                )
            );

        }

        return res;
    }

    /**
     * Returns one descriptor per archive, each listing every data source of the definition; with
     * no archives the list is empty, never null.
     */
    @Nonnull
    @Override
    public List<RawDataInfo> getRawDataInfo(String baseUri) {
        List<RawDataInfo> res = new ArrayList<RawDataInfo>();
        for (ArcDef arcDef: rrdDef.getArcDefs()) {
            res.add(new RawDataInfo(this, testInstance, testDefinition, rrdDef,
                    Arrays.asList(rrdDef.getDsDefs()), arcDef, baseUri));
        }
        return res;
    }

    /**
     * Runs the base processing first. When at least one counter has a value, every null becomes 0,
     * so {ok=1.0, warn=null, fail=null} turns into {ok=1.0, warn=0.0, fail=0.0}.
     */
    @Override
    protected void postProcessRawValues(Map<String, Double> values, boolean hasNonNull) {
        super.postProcessRawValues(values, hasNonNull);

        if (! hasNonNull) {
            // if all are null, we have no values now
            // and we leave it as null instead of marking it 'unknown'
            return;
        }

        // replace missing values by 0
        for (Map.Entry<String, Double> e : values.entrySet()) {
            String key = e.getKey();
            Double val = e.getValue();

            if (val == null) {
                values.put(key, 0.0);
            }

        }
    }

    /**
     * Matches names ignoring case, so "FAIL" also gives red; any other name is logged and drawn in
     * blue.
     */
    protected static Color colorByDs (String dsDetailName) {
        if (dsDetailName.equalsIgnoreCase(FAILURE_COUNT_DS_NAME))
            return Color.RED;
        if (dsDetailName.equalsIgnoreCase(WARNING_COUNT_DS_NAME))
            return Color.ORANGE;
        if (dsDetailName.equalsIgnoreCase(SUCCESS_COUNT_DS_NAME))
            return Color.GREEN;
        LOG.warn("Unknown ds: "+dsDetailName);
        return Color.BLUE;
    }

    /**
     * Renders an image in FILE_FORMAT into a new temp file named after the graph id and returns
     * that file; nothing in this method deletes it.
     */
    @Override
    public File makeGraph(GraphInfo graphInfo) throws IOException {
        File tmpFile = File.createTempFile(graphInfo.getId(), ".png");

        RrdGraphDef gDef1 = new RrdGraphDef();
        gDef1.setWidth(IMG_WIDTH);
        gDef1.setHeight(IMG_HEIGHT);
        gDef1.setFilename(tmpFile.getAbsolutePath());
        gDef1.setStartTime(graphInfo.getGraphStartTimeInSecondsSinceEpoch());
        gDef1.setEndTime(graphInfo.getGraphEndTimeInSecondsSinceEpoch());
        // Exponent 0 keeps the axis labels as plain counts without k or m scaling, and the minimum
        // value pins the axis at 0.
        gDef1.setUnitsExponent(0);
        gDef1.setMinValue(0.0);

        // Each series is read with the consolidation function of the graph's archive. Only warning
        // and failure are plotted, not success, and the failure area is added second, so it is
        // painted over warning where both are nonzero.
        gDef1.datasource(WARNING_COUNT_DS_NAME, rrdFile.getAbsolutePath(), makeDsName(WARNING_COUNT_DS_NAME), graphInfo.getArcDef().getConsolFun());
        gDef1.area(WARNING_COUNT_DS_NAME, colorByDs(WARNING_COUNT_DS_NAME), "Not Enough Resources");

        gDef1.datasource(FAILURE_COUNT_DS_NAME, rrdFile.getAbsolutePath(), makeDsName(FAILURE_COUNT_DS_NAME), graphInfo.getArcDef().getConsolFun());
        gDef1.area(FAILURE_COUNT_DS_NAME, colorByDs(FAILURE_COUNT_DS_NAME), "Login Failure");

        // The three placeholders receive the image file name, width and height.
        gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
        gDef1.setImageFormat(FILE_FORMAT);

        LOG.debug("Rendering graph \""+graphInfo.getId()+"\" to temp file \""+tmpFile+"\"");
        // Constructing RrdGraph renders the image and writes it to the file set above.
        RrdGraph graph1 = new RrdGraph(gDef1);
        LOG.debug("Rendered graph has size "+graph1.getRrdGraphInfo().getByteCount());
        return tmpFile;
    }
}
