/*
 * Stores free and total resource counts from resource-listing test results and draws them as
 * graphs. getValues reads counts nested under "count" and turns them into named values: free_all
 * plus a free_ and tota_ pair for each of four resource kinds, skipping any that are absent or not
 * numeric. getGraphInfo offers an "all" and a "detail" graph for each AVERAGE archive, and
 * makeGraph renders the requested one, showing in "detail" only the kinds whose stored totals were
 * ever above zero. Statistics and summations are not provided; both return null.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.impl;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.Archive;
import org.rrd4j.core.Robin;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListResourcesRrd extends TestInstanceRrd {
    private static final Logger LOG = LoggerFactory.getLogger(ListResourcesRrd.class);

    public ListResourcesRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "resrc");
    }

    public ListResourcesRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, File altFile) {
        super(testInstance, testInstanceFrequency, testDefinition, rrdConfig, "resrc", altFile);
    }

    /**
     * Each count is read and added on its own, so a missing or malformed "available" does not stop
     * "total" from being stored. Names join a four-letter prefix with the short subname, e.g.
     * "ipv4" with "ip4" gives "free_ip4" and "tota_ip4".
     */
    private void addAvailableAndTotal(Result result, List<Val> res, String jsonName, String dsSubName) {
        try {
            Long countAvailable = result.getNestedLongSubResult("count", jsonName, "available");
            if (countAvailable != null) {
                res.add(new Val("free_" + dsSubName, countAvailable.doubleValue()));
            }
        } catch (Exception e) {
            LOG.debug("Invalid number in result for count " + jsonName + " available", e);
        }
        try {
            Long countTotal = result.getNestedLongSubResult("count", jsonName, "total");
            if (countTotal != null) {
                res.add(new Val("tota_" + dsSubName, countTotal.doubleValue()));
            }
        } catch (Exception e) {
            LOG.debug("Invalid number in result for count " + jsonName + " total", e);
        }
    }

    @Override
    public List<Val> getValues(@Nonnull Result result) {

        if (wasTestInPlannedMaintenance(result)) {
            return Collections.emptyList();
        }

        // The list may end up empty when the result holds no counts, which then stores nothing, as
        // in the maintenance case.
        List<Val> res = new ArrayList<>();

        try {
            // The overall summary has only an available count, so free_all has no matching total
            // series.
            Long countSummary = result.getNestedLongSubResult("count", "summary", "available");
            if (countSummary != null) {
                res.add(new Val("free_all", countSummary.doubleValue()));
            }
        } catch (Exception e) {
            LOG.debug("Invalid number in result for count summary available", e);
        }

        // These short subnames must match the names in dsDetailNames in makeGraph, which builds
        // data source names from them.
        addAvailableAndTotal(result, res, "ipv4", "ip4");
        addAvailableAndTotal(result, res, "openflow", "oflw");
        addAvailableAndTotal(result, res, "raw", "raw");
        addAvailableAndTotal(result, res, "vm", "vm");

        return res;
    }

    @Override
    public TestInstanceStatistics.RrdStatistics getTestStatistics() {
        return null;
    }

    @Override
    public TestInstanceStatistics.Summation getSummation() {
        return null;
    }



    @Override
    public List<GraphInfo> getGraphInfo() {
        long now = System.currentTimeMillis()/1000L; // current unixts, without millis

        List<GraphInfo> res = new ArrayList<>();

        LOG.debug("stored graph start=" + rrdDef.getStartTime());

        for (ArcDef arcDef: rrdDef.getArcDefs()) {
            // Only AVERAGE archives produce graph entries, each yielding the two subtypes; the MIN
            // and MAX series are added inside makeGraph through its own data source definitions.
            if (arcDef.getConsolFun() != ConsolFun.AVERAGE) {
                continue;
            }
            {
                long periodS = arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
                long graphStart = now - arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();

                LOG.debug("graph start=" + graphStart + " stop=" + now + " diff=" + (now - graphStart));
                String subType = "all";
                // No single data source is given because both graphs combine several, chosen in
                // makeGraph.
                res.add(new GraphInfo(name, subType, periodS, "Available Resources", testInstance, testDefinition, graphStart, now, rrdDef, null, arcDef));
                subType = "detail";
                res.add(new GraphInfo(name, subType, periodS, "Resource Overview", testInstance, testDefinition, graphStart, now, rrdDef, null, arcDef));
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

    /**
     * Read-only handle opened by the first "detail" graph and reused by later makeGraph calls on
     * this instance.
     */
    private RrdDb graphRrdDb = null;

    @Override
    public File makeGraph(GraphInfo graphInfo) throws IOException {
        // create temp file to hold the image binary data:
        File tmpFile = File.createTempFile(graphInfo.getId(), ".png");

        String subType = graphInfo.getSubType();

        // build graph:
        RrdGraphDef gDef1 = new RrdGraphDef();
        gDef1.setWidth(IMG_WIDTH);
        gDef1.setHeight(IMG_HEIGHT);

        gDef1.setFilename(tmpFile.getAbsolutePath());

        gDef1.setStartTime(graphInfo.getGraphStartTimeInSecondsSinceEpoch());
        gDef1.setEndTime(graphInfo.getGraphEndTimeInSecondsSinceEpoch());

        boolean knownSubType = false;

        // Min/max band: the min series is drawn as a line and as a transparent area, then max
        // minus min is stacked on top, so only the band between them is coloured; the average is a
        // brighter line over it. Example: min 10, max 25 gives a clear area up to 10 and a 15-high
        // coloured band.
        if (subType.equals("all")) {
            knownSubType = true;
            gDef1.setUnitsExponent(0);

            gDef1.setAltAutoscale(true);

            gDef1.setVerticalLabel("available resources");

            String dsNickName = "free_all";

            gDef1.datasource(dsNickName+"_avg", rrdFile.getAbsolutePath(), makeDsName("free_all"), ConsolFun.AVERAGE);
            gDef1.datasource(dsNickName+"_min", rrdFile.getAbsolutePath(), makeDsName("free_all"), ConsolFun.MIN);
            gDef1.line(dsNickName+"_min", colorByNr(0));
            gDef1.area(dsNickName+"_min", new Color(0, 0, 0, 0)); // make transparent
            gDef1.datasource(dsNickName+"_max", rrdFile.getAbsolutePath(), makeDsName("free_all"), ConsolFun.MAX);
            // RPN "max,min,-" computes max minus min, the height of the stacked band.
            gDef1.datasource(dsNickName+"_maxoff", dsNickName+"_max,"+dsNickName+"_min,-");
            gDef1.stack(dsNickName+"_maxoff", colorByNr(0), "Free Resources (min/max)");
            gDef1.line(dsNickName + "_avg", brighterColorByNr(0), "Free Resources (average)");
        }

        if (subType.equals("detail")) {
            knownSubType = true;
            gDef1.setUnitsExponent(0);
            // Fixing the axis floor at 0 keeps the total, free and band series on one scale from
            // zero.
            gDef1.setMinValue(0.0);

            List<String> dsDetailNames = Arrays.asList("raw", "vm", "ip4", "oflw");
            List<String> fullDetailNames = Arrays.asList("Raw Nodes", "VM Nodes", "IPv4 Addresses", "Openflow Controllers");

            if (graphRrdDb == null) {
                // load lazily and reuse for later graphs
                graphRrdDb = new RrdDb(rrdFile.getAbsolutePath(), true);
            }

            int nonZeroDetailCount = 0;

            // Index i pairs each short name with its display name and picks its colour, so both
            // lists must keep the same order and length.
            for (int i = 0; i < dsDetailNames.size(); i++) {
                String dsDetailName = dsDetailNames.get(i);
                String fullDetailName = fullDetailNames.get(i);

                // only add detail graphs for stats that are nonzero

                int dsIndex = graphRrdDb.getDsIndex(makeDsName("tota_"+dsDetailName));
                // The MAX archive with the same steps per row as the graphed archive is required;
                // without one the graph fails with a RuntimeException.
                Archive archive = graphRrdDb.getArchive(ConsolFun.MAX, graphInfo.getArcDef().getSteps());
                if (archive == null) {
                    throw new RuntimeException("Could not find RRA for MAX "+graphInfo.getArcDef().getSteps());
                }
                Robin robin = archive.getRobin(dsIndex);
                boolean hasNonZero = false;
                // Every row of the stored total series is scanned; a NaN row compares false with >
                // 0, so unfilled rows never count as data.
                for (int r = 0; r < robin.getSize(); r++) {
                    double v = robin.getValue(r);
                    if (v != Double.NaN && v > 0){
                        hasNonZero = true;
                        break;
                    }
                }

                // Kinds whose totals were zero or NaN in every row are left out of the graph
                // entirely.
                if (hasNonZero) {
                    nonZeroDetailCount++;

                    gDef1.datasource("free_" + dsDetailName + "_avg", rrdFile.getAbsolutePath(), makeDsName("free_" + dsDetailName), ConsolFun.AVERAGE);
                    gDef1.datasource("free_" + dsDetailName + "_min", rrdFile.getAbsolutePath(), makeDsName("free_" + dsDetailName), ConsolFun.MIN);
                    gDef1.datasource("free_" + dsDetailName + "_max", rrdFile.getAbsolutePath(), makeDsName("free_" + dsDetailName), ConsolFun.MAX);
                    gDef1.datasource("tota_" + dsDetailName, rrdFile.getAbsolutePath(), makeDsName("tota_" + dsDetailName), ConsolFun.MAX);

                    // The total is a darker line so it stands apart from the free band and average
                    // of the same kind.
                    gDef1.line("tota_" + dsDetailName, darkerColorByNr(i), "Total " + fullDetailName);

                    gDef1.datasource("free_" + dsDetailName + "_maxoff", "free_" + dsDetailName + "_max,free_" + dsDetailName + "_min,-");

                    gDef1.area("free_" + dsDetailName + "_min", new Color(0, 0, 0, 0), null); // transparent base for the min/max stack
                    gDef1.stack("free_" + dsDetailName + "_maxoff", colorByNr(i), "Free " + fullDetailName + " (min/max)");

                    gDef1.line("free_" + dsDetailName + "_avg", brighterColorByNr(i), "Free " + fullDetailName + " (average)");
                }
            }

            // When every kind is left out, a legend note explains the empty plot.
            if (nonZeroDetailCount == 0) {
                gDef1.comment("Note: There are no detailed statistics that have non zero data.");
            }
        }

        // Any subtype other than "all" or "detail" ends in a RuntimeException.
        if (!knownSubType) {
            throw new RuntimeException("Unknown graph sub type: \"" + subType + "\" in graph of type \"" + graphInfo.getGraphDefinitionId() + "\"");
        }

        //specify display format:
        gDef1.setImageInfo("<img src='%s' width='%d' height='%d'>");
        gDef1.setImageFormat(FILE_FORMAT);

        // create graph
        LOG.debug("Rendering graph \"" + graphInfo.getId() + "\" to temp file \"" + tmpFile + "\"");

        // Constructing RrdGraph renders the image into the temporary file; its byte count is only
        // logged.
        RrdGraph graph1 = new RrdGraph(gDef1);

        LOG.debug("Rendered graph has size " + graph1.getRrdGraphInfo().getByteCount());

        return tmpFile;
    }
}
