/*
 * Turns each test Result into a single downtime value in milliseconds for a round-robin database,
 * then reads that database back to report downtime and uptime and to draw downtime graphs.
 * getValues supplies the stored series. getTestStatistics and getSummation sum raw rows over
 * windows ending now through the inherited summarizeRawData, dividing by 1000 to report seconds.
 * getGraphInfo lists one graph per data source and archive pair, and makeGraph renders any of them
 * to a temporary PNG in hours. The database layout (data source, step, archives) is read from
 * configuration through the three line getters.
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateStatusDowntimeRrd extends TestInstanceRrd {

    /**
     * Data source name handed to the superclass and reused for every summary lookup and as the
     * statistics metric name.
     */
    public static final String DOWNTIME_DS_NAME = "downtime";

    private static final Logger LOG = LoggerFactory.getLogger(AggregateStatusDowntimeRrd.class);

    public AggregateStatusDowntimeRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, DOWNTIME_DS_NAME);
    }

    public AggregateStatusDowntimeRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, File altFile) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, DOWNTIME_DS_NAME, altFile);
    }

    @Override
    protected String getDsLine() {
        // The data source, step and archive lines all come from configuration by key, so the
        // stored layout is changed through RrdConfig rather than in this class.
        return getStringParam("rrd_downtime_ds");
    }

    @Override
    protected String getStepLine() {
        return getStringParam("rrd_downtime_step");
    }

    @Override
    protected String getRraLine() {
        return getStringParam("rrd_downtime_rra");
    }


    @Override
    public List<Val> getValues(@Nonnull Result result) {

        // Results taken during planned maintenance yield no value at all, so such periods count as
        // neither up nor down.
        if (wasTestInPlannedMaintenance(result)) {
            return Collections.emptyList();
        }

        // Only for the test instance with this one id are extra info lines logged; the returned
        // values are the same either way.
        boolean debugHack = testInstance != null && testInstance.getId() != null && testInstance.getId() == 135;


        // Every summary status other than FAILURE falls to the else branch and is stored as zero
        // downtime.
        if (result.getSummaryStatus().equals(Result.ResultStatus.FAILURE)) {
            // A test may report how long it was failing in the "thisFailTimeMs" sub-result; when
            // present that figure is stored directly instead of being estimated from the schedule.
            Object failTimeMsObj = result.getSubResult("thisFailTimeMs");
            if (failTimeMsObj == null) {
                // fall back to using test frequency if no downtime was given by test

                if (debugHack) {
                    LOG.info("getValues() debugHack fall back to using summary and frequency");
                }

                if (result.getSummaryStatus().equals(Result.ResultStatus.SUCCESS)) {
                    if (debugHack) {
                        LOG.info("getValues() debugHack 0");
                    }
                    return Collections.singletonList(new Val(0.0d));
                }
                // Without a frequency or cron expression the interval cannot be estimated, so NaN
                // (unknown) is stored rather than zero.
                if (testInstanceFrequency == null) {
                    return Collections.singletonList(new Val(Double.NaN));
                }
                if (testInstanceFrequency.getCron() == null) {
                    return Collections.singletonList(new Val(Double.NaN));
                }
                if (debugHack) {
                    LOG.info("getValues() debugHack nonnan");
                }

                // will only detect steps of minutes
                String cron = testInstanceFrequency.getCron();
                for (int i = 2; i <= 30; i++ ) {
                    if (cron.equals("*/"+i+" * * * *")) {
                        return Collections.singletonList(new Val(i * 60 * 1000d)); // times i for cron min: * / i
                    }
                }
                if (debugHack) {
                    LOG.info("getValues() debugHack nan");
                }
                return Collections.singletonList(new Val(Double.NaN));
            } else {
                if (debugHack) {
                    LOG.info("getValues() debugHack not null -> no fallback");
                }
                // use downtime given by test
                if (failTimeMsObj instanceof Number) {
                    Number n = (Number) failTimeMsObj;
                    if (debugHack) {
                        LOG.info("getValues() debugHack Number " + failTimeMsObj.getClass().getName() + " " + failTimeMsObj);
                    }
                    return Collections.singletonList(new Val(n.doubleValue()));
                } else if (failTimeMsObj instanceof String) {
                    if (debugHack) {
                        LOG.info("getValues() debugHack String " + failTimeMsObj);
                    }
                    // A string that is not a whole number makes Long.parseLong throw
                    // NumberFormatException, which leaves getValues uncaught.
                    return Collections.singletonList(new Val((double) Long.parseLong((String)failTimeMsObj)));
                } else {
                    // Other value types are logged and produce no entry, so this result adds
                    // nothing to the series.
                    LOG.error("Result contains unsupported type for \"thisFailTimeMs\": " + failTimeMsObj.getClass().getName());
                    return Collections.emptyList();
                }
            }

        } else {

            if (debugHack) {
                LOG.info("getValues() debugHack nofail");
            }

            // test successful -> 0 downtime
            return Collections.singletonList(new Val(0.0d));
        }
    }

    @Override
    public TestInstanceStatistics.RrdStatistics getTestStatistics() {
        // Null is returned when the RRD is disabled or its file is absent, so callers must handle
        // a missing statistics object.
        if (!isEnabled() || !exists()) {
            return null;
        }

        long now = System.currentTimeMillis() / 1000L;
        // Windows are in seconds back from now; the summed downtime is stored in milliseconds,
        // hence the division by 1000 to match the unit "s".
        long startMonth = now - RrdManager.rrdTimeToS("1M");
        long startWeek = now - RrdManager.rrdTimeToS("1w");
        long startDay = now - RrdManager.rrdTimeToS("1d");

        try {
            double totalDownTimeMonth = summarizeRawData(ConsolFun.TOTAL, startMonth, now, SummaryOp.TOTAL, DOWNTIME_DS_NAME) / 1000d;
            double totalDownTimeWeek = summarizeRawData(ConsolFun.TOTAL, startWeek, now, SummaryOp.TOTAL, DOWNTIME_DS_NAME) / 1000d;
            double totalDownTimeDay = summarizeRawData(ConsolFun.TOTAL, startDay, now, SummaryOp.TOTAL, DOWNTIME_DS_NAME) / 1000d;

            return new TestInstanceStatisticsBuilder.RrdStatisticsBuilder()
                    .setMetricName(DOWNTIME_DS_NAME)
                    .setUnit("s")
                    .setDayTotal(totalDownTimeDay)
                    .setWeekTotal(totalDownTimeWeek)
                    .setMonthTotal(totalDownTimeMonth)
                    .create();
        } catch (Exception e) {
            LOG.error("Failed to fetch statistics data from RRD", e);
            return null;
        }
    }


    /**
     * Uptime is the period length minus the summed downtime, clamped at zero. Example: a day of
     * 86400 s with 90000000 ms summed gives 90000 s down and 86400 - 90000 = -3600, stored as 0
     * uptime.
     */
    public TestInstanceStatistics.SummationDetail calcAggregateDetail(RrdDb downTimeRrdDb, long period, long startPeriod, long endPeriod) throws IOException {
        double totalDownTime = summarizeRawData(ConsolFun.TOTAL, startPeriod, endPeriod, SummaryOp.TOTAL, DOWNTIME_DS_NAME) / 1000d;

        double totalUptime = period - totalDownTime;
        if (totalUptime < 0) {
            totalUptime = 0; // prevent negative uptime
        }

        return new TestInstanceStatistics.SummationDetail(
                totalUptime,
                0,
                totalDownTime,
                period
        );
    }

    @Override
    public TestInstanceStatistics.Summation getSummation() {
        long now = System.currentTimeMillis() / 1000L;
        long startYear = now - RrdManager.rrdTimeToS("1y");
        long startMonth = now - RrdManager.rrdTimeToS("1M");
        long startWeek = now - RrdManager.rrdTimeToS("1w");
        long startDay = now - RrdManager.rrdTimeToS("1d");
        // The file is opened read-only, and closed when done.
        try (RrdDb rrdDb = new RrdDb(rrdFile.getAbsolutePath(), true)) {

            // Each window passes both its length and its start so uptime is measured against the
            // full period even when the database holds fewer rows; any exception in the four calls
            // is logged and turns the whole summation into null.
            return new TestInstanceStatisticsBuilder.SummationBuilder()
                    .setUnit("seconds")
                    .setYear(calcAggregateDetail(rrdDb, RrdManager.rrdTimeToS("1y"), startYear, now))
                    .setMonth(calcAggregateDetail(rrdDb, RrdManager.rrdTimeToS("1M"), startMonth, now))
                    .setWeek(calcAggregateDetail(rrdDb, RrdManager.rrdTimeToS("1w"), startWeek, now))
                    .setDay(calcAggregateDetail(rrdDb, RrdManager.rrdTimeToS("1d"), startDay, now))
                    .create();
        } catch (Exception e) {
            LOG.error("Failed to fetch statistics data from RRD", e);
            return null;
        }
    }

    @Override
    public List<GraphInfo> getGraphInfo() {
        long now = System.currentTimeMillis()/1000L; // current unixts, without millis

        List<GraphInfo> res = new ArrayList<>();

        LOG.debug("stored graph start=" + rrdDef.getStartTime());

        for (DsDef dsDef: rrdDef.getDsDefs()) {
            for (ArcDef arcDef: rrdDef.getArcDefs()) {

                // Period in seconds = rows × steps per row × base step. Example: 288 rows × 1 ×
                // 300 s = 86400 s, so that graph starts one day before now.
                long periodS = arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
                long graphStart = now - arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();

                LOG.debug("graph start=" + graphStart + " stop=" + now + " diff=" + (now-graphStart));

                // The subtype is null because each graph shows exactly one data source with one
                // archive.
                res.add(new GraphInfo(name, null, periodS, "Time with failure", testInstance, testDefinition, graphStart, now, rrdDef, dsDef, arcDef));
            }
        }
        return res;
    }

    @Nonnull
    @Override
    public List<RawDataInfo> getRawDataInfo(String baseUri) {
        List<RawDataInfo> res = new ArrayList<>();
        for (ArcDef arcDef: rrdDef.getArcDefs()) {
            res.add(new RawDataInfo(this, testInstance, testDefinition, rrdDef, Arrays.asList(rrdDef.getDsDefs()), arcDef, baseUri));
        }
        return res;
    }

    @Override
    public File makeGraph(GraphInfo graphInfo) throws IOException {
        // create temp file to hold the image binary data:
        File tmpFile = File.createTempFile(graphInfo.getId(), ".png");

        // build graph:
        RrdGraphDef gDef1 = new RrdGraphDef();
        gDef1.setWidth(IMG_WIDTH);
        gDef1.setHeight(IMG_HEIGHT);

        gDef1.setFilename(tmpFile.getAbsolutePath());

        gDef1.setStartTime(graphInfo.getGraphStartTimeInSecondsSinceEpoch());
        gDef1.setEndTime(graphInfo.getGraphEndTimeInSecondsSinceEpoch());

        // Exponent 0 keeps the axis free of scaling prefixes, so ticks read as plain hours.
        gDef1.setUnitsExponent(0);

        gDef1.setAltAutoscale(true);

        gDef1.setVerticalLabel("hours");

        // The graph step matches the archive's consolidated step, so the plot reads the archive at
        // its own resolution.
        long stepS = graphInfo.getArcDef().getSteps() * graphInfo.getRrdDef().getStep();
        gDef1.setStep(stepS);

        String dsNickName = "downtime_ms";

        gDef1.datasource(dsNickName, rrdFile.getAbsolutePath(), graphInfo.getDsDef().getDsName(), graphInfo.getArcDef().getConsolFun());
        // The RPN expression divides stored milliseconds by 3600000, the milliseconds in an hour;
        // e.g. 1800000 ms plots as 0.5, matching the "hours" label.
        gDef1.datasource("downtime_hours", dsNickName+",3600000.0,/");
        gDef1.area("downtime_hours", colorByNr(0), graphInfo.getDsDef().getDsName());

        //specify display format:
        gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
        gDef1.setImageFormat(FILE_FORMAT);

        // create graph
        LOG.debug("Rendering graph \"" + graphInfo.getId() + "\" to temp file \"" + tmpFile + "\"");

        // Building the RrdGraph renders and writes the image to the filename set above; nothing
        // here deletes the temporary file.
        new RrdGraph(gDef1);

        return tmpFile;
    }

}
