/*
 * Stores the results of one test instance in an RRD4J round-robin database file and reads them
 * back as graphs, raw rows and summaries. The step, data-source and archive settings come as text
 * parameters of the test instance or its definition. createDef parses them into an RrdDef whose
 * data-source names join an optional sub-name to a base of type name plus instance id. Subclasses
 * turn each Result into Val entries, which insert writes as one sample at the result's creation
 * time. They also describe their graph and raw-data views through GraphInfo and RawDataInfo, which
 * fetchRawData and summarizeRawData resolve by matching simplified data-source names.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.base;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.NotFoundException;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;
import org.rrd4j.core.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to convert TestInstance test results into RRD Database files
 */
public abstract class TestInstanceRrd {
    private static final Logger LOG = LoggerFactory.getLogger(TestInstanceRrd.class);

    /**
     * Image size and format kept for subclasses' graph rendering; nothing in this class reads
     * them.
     */
    protected static final int IMG_WIDTH = 500;
    protected static final int IMG_HEIGHT = 300;
    protected static final String FILE_FORMAT = "png";

    /**
     * The testInstance for which test results will be converted
     */
    protected final TestInstance testInstance;
    protected final Frequency testInstanceFrequency;
    protected final TestDefinition testDefinition;
    protected final RrdConfig rrdConfig;
    /**
     * Type name of this RRD; getType returns it and it starts every data-source base name.
     */
    protected final String name;
    /**
     * Definition parsed once in the constructor, so its start time is 366 days before
     * construction; dsDefNamesToDsDef and getRrdStartTime read it, while create parses a fresh
     * one.
     */
    protected final RrdDef rrdDef;

    /**
     * Type name plus test instance id, e.g. name "ping" and id 42 give "ping-42"; it is the
     * default file name stem and the suffix of every data-source name.
     */
    protected final String dsBaseName;

    /**
     * the RRD database file to write to
     */
    protected final File rrdFile;

    /**
     * Default location "<dsBaseName>.rrd" under the base directory RrdManager derives from the
     * config; copyToRealFile targets this path even when an alternative file was given.
     */
    private File getRealRrdFile() {
        String filename = dsBaseName + ".rrd";
        return new File(RrdManager.getBaseRrdDir(rrdConfig), filename);
    }

    public TestInstanceRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, String name) {
        this(testInstance, testInstanceFrequency, testDefinition, rrdConfig, name, null);
    }

    /**
     * @param name          unique name for this type of RRD
     * @param altRrdFile    RRD file to use instead of the default one (may be null)
     */
    public TestInstanceRrd(TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, RrdConfig rrdConfig, String name, File altRrdFile) {
        this.testInstance = testInstance;
        this.testInstanceFrequency = testInstanceFrequency;
        this.testDefinition = testDefinition;
        this.rrdConfig = rrdConfig;
        this.name = name;

        // Requires a non-null testInstance; a null id would simply produce the text "null" in the
        // name.
        this.dsBaseName = name + "-" + (testInstance.getId());

        // rrdFile must be assigned before createDef runs, because the definition records its
        // absolute path.
        this.rrdFile = (altRrdFile == null) ? getRealRrdFile() : altRrdFile;

        // Parsing here means the rrd_ds, rrd_rra and rrd_step parameters must already resolve at
        // construction, or getStringParam throws out of the constructor.
        rrdDef = createDef();
    }

    /**
     * Looks the parameter up on the test instance with the test definition as fallback; a null
     * result becomes a RuntimeException naming both ids instead of a null return.
     */
    protected String getStringParam(String paramName) {
        String res = testInstance.getStringParameterOrDefault(paramName, testDefinition);
        if (res == null)
            throw new RuntimeException("There is no \"" + paramName + "\" parameter found in either testinstance or testdefinition!" +
                    " (it should have at least been in testdefinition). ti=" + testInstance.getId() + " td=" + testDefinition.getId());

        return res;
    }

    /**
     * With a sub-name the result is "sub-base", e.g. "rtt" and base "ping-42" give "rtt-ping-42";
     * with null it is the bare base. The assertion only runs with assertions enabled.
     */
    protected String makeDsName(String dsSubName) {
        if (dsSubName != null) {
            assert !dsSubName.contains(dsBaseName) : "dsSubName=" + dsSubName + " dsBaseName="+dsBaseName;
            return dsSubName + "-" + dsBaseName;
        }
        return dsBaseName;
    }

    /**
     * Parses the space-separated DS line, each entry "DS:subName:TYPE:heartbeat:min:max", and the
     * space-separated RRA line, each entry "RRA:CF:xff:steps:rows", into data sources and archives
     * of one RrdDef. Any malformed entry throws a RuntimeException carrying the offending text.
     */
    protected RrdDef createDef() {
        String ds = getDsLine();
        String rra = getRraLine();
        String step = getStepLine();

        // RRD times are in whole seconds; the start lies 366 days back so samples from the past
        // year are still accepted.
        long now = System.currentTimeMillis() / 1000;
        long startTime = now - 366 * 24 * 3600;

        // The step text is converted to seconds by RrdManager; stepS is the base interval that RRA
        // step and row counts below are measured in.
        long stepS = RrdManager.rrdTimeToS(step);

        assert rrdFile != null;
        RrdDef rrdDef = new RrdDef(rrdFile.getAbsolutePath(),
                startTime, stepS);
        rrdDef.setVersion(2);

        // Entries are split on single spaces only, so two spaces in a row yield an empty entry
        // that fails the six-part check.
        final String[] dsStrings = ds.split(" ");
        for (String dsString : dsStrings) {
            String[] dsParts = dsString.split(":");
            // Exactly six colon-separated fields starting with "DS" are required; anything else
            // aborts the whole definition.
            if (dsParts.length != 6 || !dsParts[0].equals("DS"))
                throw new RuntimeException("Invalid RRD DS line: \"" + dsString + "\" (parsed into " + dsParts.length + " parts: " + Arrays.asList(dsParts) + "). Full DS line: " + ds);

            final String dsSubName;
            final DsType dsType;
            final long heartbeat;
            final double min;
            final double max;
            try {
                dsSubName = dsParts[1];
                dsType = DsType.valueOf(dsParts[2]);
                heartbeat = makeHeartBeat(stepS, dsParts[3]);
                // "U" (unknown) for min or max becomes NaN, which leaves that bound unset.
                min = (dsParts[4].equals("U") ? Double.NaN : Double.parseDouble(dsParts[4]));
                max = (dsParts[5].equals("U") ? Double.NaN : Double.parseDouble(dsParts[5]));
            } catch (Throwable e) {
                throw new RuntimeException("Error processing RRD DS line: \"" + ds + "\" (parsed into " + dsParts.length + " parts: " + Arrays.asList(dsParts) + ")", e);
            }

            // The sub-name is used only when the line has more than one entry; a single entry gets
            // the bare base name, so Val objects for such an RRD must carry a null sub-name for
            // insert to find the data source.
            String dsName = makeDsName(dsStrings.length > 1 ? dsSubName : null);
            LOG.debug("dsname=" + dsName + " dsBaseName=" + dsBaseName + " dsSubName=" + dsSubName + " dsCount=" + dsStrings.length);

            LOG.debug("rrdDef.addDatasource(" + dsName + ", " + dsType + ", " + heartbeat + ", " + min + ", " + max + ");");
            rrdDef.addDatasource(dsName, dsType, heartbeat, min, max);
        }

        final String[] rraStrings = rra.split(" ");

        for (String rraString : rraStrings) {
            String[] rraParts = rraString.split(":");
            // Five colon-separated fields starting with "RRA" are required.
            if (rraParts.length != 5 || !rraParts[0].equals("RRA"))
                throw new RuntimeException("Invalid RRD RRA line: \"" + rraString + "\" (parsed into " + rraParts.length + " parts: " + Arrays.asList(rraParts) + "). Full rrd_rra: " + rra);

            final ConsolFun cf;
            final double xff;
            final long steps;
            final long rows;

            try {
                // The consolidation function must match a ConsolFun constant name exactly, e.g.
                // AVERAGE or MAX.
                cf = ConsolFun.valueOf(rraParts[1]);
                xff = Double.parseDouble(rraParts[2]);

                // The steps field is either a plain count of base steps or a duration; a duration
                // is divided by the base step with truncation, e.g. 3600 s over a 300 s step gives
                // 12.
                if (RrdManager.isLong(rraParts[3]))
                    steps = Long.parseLong(rraParts[3]);
                else {
                    long rraStepS = RrdManager.rrdTimeToS(rraParts[3]);
                    steps = rraStepS / stepS;
                }

                // Rows likewise is a count or a duration covered by the archive; e.g. 86400 s with
                // 12 steps of 300 s gives 86400 / 3600 = 24 rows, truncated.
                if (RrdManager.isLong(rraParts[4]))
                    rows = Long.parseLong(rraParts[4]);
                else {
                    long rraRowS = RrdManager.rrdTimeToS(rraParts[4]);
                    rows = rraRowS / (steps * stepS);
                }

            } catch (Throwable e) {
                throw new RuntimeException("Error processing RRD RRA line: \"" + rraString + "\" (parsed into " + rraParts.length + " parts: " + Arrays.asList(rraParts) + ") Full rrd_rra: " + rra, e);
            }

            LOG.debug("rrdDef.addArchive(" + cf + ", " + xff + ", " + steps + ", " + rows + ");");
            // Steps and rows are narrowed to int as RRD4J's addArchive takes them.
            rrdDef.addArchive(cf, xff, (int) steps, (int) rows);
        }

        return rrdDef;
    }

    /**
     * The placeholder "<rrd.heartbeat>" (any case, surrounding blanks ignored) derives the
     * heartbeat from the test; e.g. step 300 s and a max test duration of 120000 ms give 300 + 120
     * + 60 = 480 s. Anything else is parsed as a duration.
     */
    protected long makeHeartBeat(long step, String hb) {
        if (hb.trim().equalsIgnoreCase("<rrd.heartbeat>")) {
            // when using <rrd.heartbeat> as heartbeat, use (step + max test duration + 1 minute)

            long res = step;

            res += testDefinition.getMaxTestDurationMs() / 1000;

            res += 60; // add a minute

            return res;
        }

        return RrdManager.rrdTimeToS(hb);
    }

    /**
     * The three line getters are overridable so a subclass can supply DS, step and RRA text other
     * than the parameters; they are called from the constructor through createDef.
     */
    protected String getDsLine() {
        return getStringParam("rrd_ds");
    }

    protected String getStepLine() {
        return getStringParam("rrd_step");
    }

    protected String getRraLine() {
        return getStringParam("rrd_rra");
    }

    /**
     * Writes a new RRD file at the definition's path from a freshly parsed definition, so its
     * start time is 366 days before this call rather than before construction.
     */
    public void create() throws IOException {
        RrdDef rrdDef = createDef();
        LOG.info("Estimated " + rrdFile.getAbsolutePath() + " size: " + rrdDef.getEstimatedSize());

        RrdDb rrdDb = new RrdDb(rrdDef);
        LOG.debug("RRD file " + rrdFile.getAbsolutePath() + " created.");
        // Reading the definition back from the new database and comparing it confirms the file
        // matches what was requested; a mismatch is treated as fatal.
        if (rrdDb.getRrdDef().equals(rrdDef))
            LOG.debug("RRD file structure OK");
        else
            throw new RuntimeException("Invalid RRD file created. This is a serious bug, bailing out");

        rrdDb.close();
    }

    public File getRrdFile() {
        return rrdFile;
    }

    /**
     * Subclasses map one test Result to the values to store, one Val per data source; insert uses
     * the size of this list as its return value.
     */
    protected abstract List<Val> getValues(@Nonnull Result result);

    /**
     * Represents a value to insert in rrd for one dataSource, together with ds sub name
     */
    public class Val {
        /**
         * subname for ds (will be combined with the base name of the datasource)
         * can be null if the base datasource is a simple one that requires no sub values
         */
        protected String dsSubName = null;

        protected Double value;

        /**
         * Without a sub-name the value goes to the bare base data source, which exists only when
         * the DS line has a single entry.
         */
        public Val(Double value) {
            this.value = value;
        }

        public Val(String dsSubName, Double value) {
            this.dsSubName = dsSubName;
            this.value = value;
        }
    }

    /**
     * True when either maintenance flag in the result is set; a missing flag counts as false.
     */
    protected boolean wasTestInPlannedMaintenance(@Nonnull Result result) {
        return result.getBooleanSubResult("inMaintenanceDuringTest", false) || result.getBooleanSubResult("isInMaintenanceNow", false);
    }



    // allow disabling debug output during insert
    private boolean disableInsertDebug = false;

    /**
     * When true, insert skips its per-value debug logging, which matters for bulk inserts of many
     * results.
     */
    public void setDisableInsertDebug(boolean disableInsertDebug) {
        this.disableInsertDebug = disableInsertDebug;
    }

    public abstract TestInstanceStatistics.RrdStatistics getTestStatistics();
    public abstract TestInstanceStatistics.Summation getSummation();

    /**
     * Only non-null while an insert is running; insert's finally block closes it and resets it to
     * null.
     */
    private RrdDb insertRrdDb = null;

    /**
     * Insert test result in rrd db and return number of values inserted
     * inserts a sample with timestamp = result.getCreated() in seconds
     */
    public int insert(Result result) throws IOException {

        // A missing test instance or id maps to -1 so the check below still works.
        int tid = (testInstance == null || testInstance.getId() == null ? -1 : testInstance.getId());
        // For these two instance ids extra trace output is logged at info level during insert.
        boolean debugHack = (tid == 7 || tid == 135);

        // Opened here and closed before returning, so no handle is left open; a later insert on
        // this object opens the file again.
        if (insertRrdDb == null)
            insertRrdDb = new RrdDb(rrdFile.getAbsolutePath());
        try {
            // Result creation time in milliseconds is reduced to the whole seconds RRD timestamps
            // use.
            long timestamp = result.getCreated().getTime() / 1000;

            if (debugHack) {
                LOG.info("debugHack " + tid + " Starting insert on RDD with times:\n" + insertRrdDb.getLastUpdateTime() + " -> last update time\n" + insertRrdDb.getRrdDef().getStartTime() + " -> start time\n" + timestamp + " -> current sample time");
            }

            Sample sample = insertRrdDb.createSample(timestamp);

            List<Val> vals = getValues(result);
            if (debugHack) {
                LOG.info("debugHack " + tid + " TestInstanceRrd.insert vals=" + vals);
            }
            // Each Val is routed to its data source by rebuilding the full name from its sub-name,
            // the same way createDef named it.
            for (Val val : vals) {
                String dsName = makeDsName(val.dsSubName);
                if (!disableInsertDebug)
                    LOG.debug("Will insert " + timestamp + ":" + val.value + " into DS " + dsName + " with dsSubName=" + val.dsSubName);

                if (debugHack) {
                    LOG.info("debugHack " + tid + " Will insert " + timestamp + ":" + val.value + " into DS " + dsName + " with dsSubName=" + val.dsSubName);
                }

                sample.setValue(dsName, val.value);
            }

            if (!disableInsertDebug)
                LOG.debug("Inserting all values");

            // With no values no sample is written at all, so no update happens at that timestamp
            // and 0 is returned.
            if (!vals.isEmpty()) {
                sample.update();
            } else {
                LOG.debug("No values found to insert @ " + timestamp);
            }

            if (!disableInsertDebug)
                LOG.debug("Inserting: done");

            return vals.size();
        } finally {
            // Nulling the field after close makes the next insert reopen the file instead of
            // reusing a closed database.
            insertRrdDb.close();
            insertRrdDb = null;
        }
    }

    /**
     * Index 0 to 5 picks a fixed colour for a graph series and any other index, including
     * negatives, falls back to gray; the brighter and darker variants below use the same index
     * order so shades of one series match.
     */
    protected static Color colorByNr(int nr) {
        switch (nr) {
            case 0: return Color.BLUE;
            case 1: return Color.GREEN;
            case 2: return Color.CYAN;
            case 3: return Color.MAGENTA;
            case 4: return Color.YELLOW;
            case 5: return Color.RED;
            default: return Color.GRAY;
        }
    }

    /**
     * Lighter counterparts of colorByNr, built by raising the channels that are zero in the base
     * colour to 100.
     */
    protected static Color brighterColorByNr(int nr) {
        switch (nr) {
            case 0: return new Color(100, 100, 255);
            case 1: return new Color(100, 255, 100);
            case 2: return new Color(100, 255, 255);
            case 3: return new Color(255, 100, 255);
            case 4: return new Color(255, 255, 100);
            case 5: return new Color(255, 100, 100);
            default: return Color.GRAY.brighter();
        }
    }

    /**
     * Darker counterparts of colorByNr via Color.darker.
     */
    protected static Color darkerColorByNr(int nr) {
        switch (nr) {
            case 0: return Color.BLUE.darker();
            case 1: return Color.GREEN.darker();
            case 2: return Color.CYAN.darker();
            case 3: return Color.MAGENTA.darker();
            case 4: return Color.YELLOW.darker();
            case 5: return Color.RED.darker();
            default: return Color.GRAY.darker();
        }
    }

    /**
     * Get a type for this TestInstanceRrd
     */
    public String getType() {
        // The type is the name given at construction.
        return name;
    }

    /**
     * Subclasses render one graph described by the GraphInfo and return the image file;
     * updateAllGraphs marks it for deletion on exit.
     */
    public abstract File makeGraph(GraphInfo graphInfo) throws IOException;

    /**
     * Returns List of GraphInfo objects for each type of graph that can be made.
     */
    public abstract List<GraphInfo> getGraphInfo();

    /**
     * Pairs a Graph description with the RRD data source, archive and definition it is drawn from;
     * almost every getter forwards to the Graph.
     */
    public static class GraphInfo {
        private final DsDef dsDef;
        private final ArcDef arcDef;
        private final RrdDef rrdDef;
        private final Graph graph;

        public GraphInfo(@Nonnull String baseName, @Nullable String subType, long periodInSeconds,
                         String description, TestInstance testInstance, TestDefinition testDefinition,
                         long graphStartTime, long graphEndTime, RrdDef rrdDef, DsDef dsDef, ArcDef arcDef) {
            // Graph id is "<instance id>-<baseName>[-<subType>]-<pretty period>", e.g. 42, "ping",
            // no subtype and a period RrdManager renders as "1day" give "42-ping-1day". The expiry
            // is the end time plus an interval RrdManager derives from the step and the archive
            // span (steps × rows × step).
            this.graph = new Graph(
                    subType == null ? (testInstance.getId() + "-" + baseName + "-" + RrdManager.makeTimePretty(periodInSeconds)) :
                                        testInstance.getId() + "-" + baseName + "-" + subType + "-" + RrdManager.makeTimePretty(periodInSeconds),
                    baseName,
                    subType,
                    RrdManager.makeTimePretty(periodInSeconds), description,
                    periodInSeconds, testInstance, testDefinition,
                    new Timestamp(graphStartTime * 1000),
                    new Timestamp(graphEndTime * 1000),
                    new Timestamp((graphEndTime +
                            RrdManager.periodAndStepToExpireS(rrdDef.getStep(), arcDef.getSteps() * arcDef.getRows() * rrdDef.getStep()))
                            * 1000 ),
                    null,
                    null,
                    true);
            // These checks run only with assertions enabled and after the Graph is built, so an
            // invalid argument may already fail inside that construction.
            assert baseName != null;
            assert periodInSeconds > 0;
            assert !baseName.trim().isEmpty();
            assert subType == null || !subType.trim().isEmpty();

            this.dsDef = dsDef;
            this.arcDef = arcDef;
            this.rrdDef = rrdDef;
        }

        public RrdDef getRrdDef() {
            return rrdDef;
        }

        public DsDef getDsDef() {
            return dsDef;
        }

        public ArcDef getArcDef() {
            return arcDef;
        }

        /**
         * Expiry of the wrapped Graph, truncated from milliseconds to whole seconds.
         */
        public long getExpireS() {
            return getExpire().getTime() / 1000;
        }

        public Graph getGraph() {
            return graph;
        }

        public String getId() {
            return graph.getId();
        }

        public URI getUri() {
            return graph.getUri();
        }

        public String getClassName() {
            return graph.getClassName();
        }

        public boolean getSerializeAsEmbeddedObject() {
            return graph.getSerializeAsEmbeddedObject();
        }

        public String getGraphDefinitionId() {
            return graph.getGraphDefinitionId();
        }

        public String getDescription() {
            return graph.getDescription();
        }

        public String getSubType() {
            return graph.getSubType();
        }

        public String getPeriodString() {
            return graph.getPeriodString();
        }

        public Long getPeriodInSeconds() {
            return graph.getPeriodInSeconds();
        }

        public TestInstance getTestInstance() {
            return graph.getTestInstance();
        }

        public TestDefinition getTestDefinition() {
            return graph.getTestDefinition();
        }

        public Integer getTestInstanceId() {
            return graph.getTestInstanceId();
        }

        public String getTestDefinitionId() {
            return graph.getTestDefinitionId();
        }

        public Date getGraphStartTime() {
            return graph.getGraphStartTime();
        }

        public long getGraphStartTimeInSecondsSinceEpoch() {
            return graph.getGraphStartTimeInSecondsSinceEpoch();
        }

        public long getGraphEndTimeInSecondsSinceEpoch() {
            return graph.getGraphEndTimeInSecondsSinceEpoch();
        }

        public Date getGraphEndTime() {
            return graph.getGraphEndTime();
        }

        public Date getExpire() {
            return graph.getExpire();
        }

        public long getExpireInSecondsSinceEpoch() {
            return graph.getExpireInSecondsSinceEpoch();
        }

        public URI getImageUri() {
            return graph.getImageUri();
        }

        /**
         * Equal only when the data source, archive, definition and Graph all match, with nulls
         * equal to nulls.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof GraphInfo)) return false;

            GraphInfo graphInfo = (GraphInfo) o;

            if (dsDef != null ? !dsDef.equals(graphInfo.dsDef) : graphInfo.dsDef != null) return false;
            if (arcDef != null ? !arcDef.equals(graphInfo.arcDef) : graphInfo.arcDef != null) return false;
            if (rrdDef != null ? !rrdDef.equals(graphInfo.rrdDef) : graphInfo.rrdDef != null) return false;
            return graph != null ? graph.equals(graphInfo.graph) : graphInfo.graph == null;
        }

        /**
         * Combines the same four fields as equals so equal objects hash alike.
         */
        @Override
        public int hashCode() {
            int result = dsDef != null ? dsDef.hashCode() : 0;
            result = 31 * result + (arcDef != null ? arcDef.hashCode() : 0);
            result = 31 * result + (rrdDef != null ? rrdDef.hashCode() : 0);
            result = 31 * result + (graph != null ? graph.hashCode() : 0);
            return result;
        }

        /**
         * Renders the object as pretty-printed JSON through a new ObjectMapper; a serialization
         * failure is logged and returned as a message string instead of thrown.
         */
        @Override
        public String toString() {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error(
                        "Exception converting Testbed "+getId()+" to JSON",
                        e);
                return "Exception converting Testbed "+getId()+" to JSON: " + e.getMessage();
            }
        }
    }

    /**
     * One time slice of raw data: null-valued properties are left out of its JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RawData {
        private final Timestamp from;
        private final Timestamp to;

        private final Map<String, Double> values;

        public RawData(Timestamp from, Timestamp to, Map<String, Double> values) {
            this.from = from;
            this.to = to;
            this.values = values;
        }

        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getFrom() {
            return from;
        }

        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getTo() {
            return to;
        }

        /**
         * Each map entry is written as a top-level JSON property beside from and to, keyed by the
         * simplified metric name.
         */
        @JsonAnyGetter
        public Map<String, Double> getValues() {
            return values;
        }
    }

    /**
     * Drops underscores and upper-cases the character after each run of them, e.g. "max_rtt_ms"
     * becomes "maxRttMs"; a trailing underscore is simply lost.
     */
    protected static String underScoreToCamelCase(String in) {
        String out = "";
        boolean prevWasUnderscore = false;
        for(int i = 0 ; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c == '_') {
                prevWasUnderscore = true;
                continue;
            }
            if (prevWasUnderscore)
                out = out + Character.toUpperCase(c);
            else
                out = out + c;
            prevWasUnderscore = false;
        }
        return out;
    }

    /**
     * Keeps only the text before the first "-", i.e. the sub-name, or the type name for a
     * single-DS RRD, then camel-cases it. "tota" followed by a capital becomes "total" and a
     * trailing "Oflw" becomes "Openflow", e.g. "tota_bytes_oflw-ping-42" gives
     * "totalBytesOpenflow".
     */
    protected static String dsNameSimplify(String in) {
        String[] parts = in.split("-");

        String res = underScoreToCamelCase(parts[0]);

        if (res.matches("^tota[A-Z].*"))
            res = res.replaceFirst("tota", "total");
        if (res.matches(".*Oflw$"))
            res = res.replaceFirst("Oflw$", "Openflow");

        return res;
    }

    /**
     * For each requested name in order, collects every data source of the constructor-time
     * definition whose name starts with it, so a prefix shared by two sources adds both.
     */
    public List<DsDef> dsDefNamesToDsDef(String ...names) {
        List<DsDef> res = new ArrayList<>();

        for(String name : names) {
            for (DsDef dsDef : rrdDef.getDsDefs()) {
                if (dsDef.getDsName().startsWith(name))
                    res.add(dsDef);
            }
        }

        // With assertions enabled, each name must have matched exactly one data source in total,
        // and the message lists every available data-source name.
        assert names.length == res.size() :
                "names.length=" + names.length + " res.size()=" + res.size() + " allDsNames=" + Arrays.asList(rrdDef.getDsDefs()).stream().map(DsDef::getDsName).collect(Collectors.toList());

        return res;
    }

    /**
     * Subclasses list the raw-data views they offer, building their URIs from baseUri, and must
     * not return null.
     */
    @Nonnull
    public abstract List<RawDataInfo> getRawDataInfo(String baseUri);

    /**
     * Describes one raw-data view: a set of data sources read through one archive. Its window ends
     * one archive step after now and reaches back over every archive row, and it carries the URIs
     * under which the view and its data are exposed.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RawDataInfo {

        private final List<DsDef> dsDefs;
        private final ArcDef arcDef;
        private final RrdDef rrdDef;

        private final String id;

        private final String periodDescription;
        private final String stepDescription;
        private final Long stepSeconds;
        private final Long periodSeconds;

        private final long fromSeconds;
        private final long toSeconds;

        private final Timestamp from;
        private final Timestamp to;

        private final TestInstanceRrd testInstanceRrd;
        private final TestInstance testInstance;
        private final TestDefinition testDefinition;

        private final List<String> metrics;

        private final String consolidationFunction;

        private final URI dataUri;
        private final URI uri;

        public RawDataInfo(@Nonnull TestInstanceRrd testInstanceRrd,
                           @Nonnull TestInstance testInstance, @Nonnull TestDefinition testDefinition,
                           @Nonnull RrdDef rrdDef, @Nonnull List<DsDef> dsDefs, @Nonnull ArcDef arcDef, @Nonnull String baseUri) {
            this.testInstanceRrd = testInstanceRrd;

            try {
                // A test instance or definition without a URI gets a copy with one built from
                // baseUri, so the JSON links below always have a target.
                this.testInstance = (testInstance.getUri() == null) ? (
                        new TestInstanceBuilder(testInstance).setUri(new URI(baseUri + "testinstance/" + testInstance.getId())).create()
                ) : testInstance;

                this.testDefinition = (testDefinition.getUri() == null) ? (
                        new TestDefinitionBuilder(testDefinition).setUri(new URI(baseUri + "testdefinition/" + testDefinition.getId())).create()
                ) : testDefinition;
            } catch (URISyntaxException e) {
                throw new RuntimeException("Unexpected failure, this should never occur!", e);
            }

            assert !dsDefs.isEmpty(); // should at least contain one dsDef
            this.dsDefs = dsDefs;
            this.arcDef = arcDef;
            this.rrdDef = rrdDef;

            // One archive row spans steps × base step; e.g. 12 steps of 300 s give 3600 s.
            // Util.normalize floors now to that boundary and one step is added, so now = 10000
            // gives 7200 + 3600 = 10800.
            stepSeconds = arcDef.getSteps() * rrdDef.getStep();
            long nowSeconds = Util.normalize((System.currentTimeMillis() / 1000), stepSeconds) + stepSeconds;

            to = new Timestamp(nowSeconds * 1000);
            toSeconds = nowSeconds;

            // The window reaches back over all archive rows; e.g. 24 rows of 3600 s from 10800
            // give fromSeconds = 10800 - 86400.
            fromSeconds = nowSeconds - arcDef.getRows() * stepSeconds;
            from = new Timestamp(fromSeconds * 1000);

            stepDescription = RrdManager.makeTimePretty(stepSeconds);
            // Period is the archive's full span, rows × steps × base step, e.g. 24 × 12 × 300 =
            // 86400 s.
            periodSeconds = arcDef.getRows() * arcDef.getSteps() * rrdDef.getStep();
            periodDescription = RrdManager.makeTimePretty(periodSeconds);

            consolidationFunction = arcDef.getConsolFun().toString();

            // Metrics are the simplified data-source names; fetchRawData uses them to choose
            // columns and as JSON keys.
            metrics = dsDefs.stream().map(DsDef::getDsName)
                    .map(TestInstanceRrd::dsNameSimplify)
                    .collect(Collectors.toList());

            // Id is "<instance id>-<period text without spaces>-<consolidation function>"; two
            // views with the same period and function on one instance would share an id.
            id = testInstance.getId() + "-" + periodDescription.replaceAll(" ", "") + "-" + consolidationFunction;

            try {
                // The view and its data are addressed under "rrd/<id>" and "rrd/<id>/data"
                // relative to baseUri.
                uri = new URI(baseUri + "rrd/" + id);
                dataUri = new URI(baseUri + "rrd/" + id + "/data");
            } catch (URISyntaxException e) {
                throw new RuntimeException("Unexpected failure, this should never occur!", e);
            }
        }

        @JsonIgnore
        public List<DsDef> getDsDefs() {
            return dsDefs;
        }

        @JsonIgnore
        public ArcDef getArcDef() {
            return arcDef;
        }

        @JsonIgnore
        public RrdDef getRrdDef() {
            return rrdDef;
        }

        @JsonProperty
        public String getId() {
            return id;
        }

        @JsonProperty
        public String getPeriodDescription() {
            return periodDescription;
        }

        @JsonProperty
        public String getStepDescription() {
            return stepDescription;
        }

        @JsonProperty
        public Long getStepSeconds() {
            return stepSeconds;
        }

        @JsonProperty
        public Long getPeriodSeconds() {
            return periodSeconds;
        }

        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getFrom() {
            return from;
        }

        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getTo() {
            return to;
        }

        @JsonIgnore
        public long getFromSeconds() {
            return fromSeconds;
        }

        @JsonIgnore
        public long getToSeconds() {
            return toSeconds;
        }

        @JsonProperty
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
        public TestInstance getTestInstance() {
            return testInstance;
        }

        @JsonProperty
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
        public TestDefinition getTestDefinition() {
            return testDefinition;
        }

        @JsonProperty
        public List<String> getMetrics() {
            return metrics;
        }

        @JsonProperty
        public String getConsolidationFunction() {
            return consolidationFunction;
        }

        @JsonProperty("data")
        public URI getDataUri() {
            return dataUri;
        }

        @JsonProperty("@id")
        public URI getUri() {
            return uri;
        }

        /**
         * Delegates to the owning TestInstanceRrd, which reads its own RRD file for this view's
         * window and archive function.
         */
        @JsonIgnore
        @Nonnull
        public List<RawData> fetchRawData() {
            return testInstanceRrd.fetchRawData(this);
        }

        @Override
        public String toString() {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error(
                        "Exception converting RawDataInfo "+getId()+" to JSON",
                        e);
                return "Exception converting RawDataInfo "+getId()+" to JSON: " + e.getMessage();
            }
        }
    }

    /**
     * Returns all raw data info. Empty list when no data
     * Null is NEVER returned
     */
    @Nonnull
    public List<RawData> fetchRawData(RawDataInfo rawDataInfo) {
        // Reads the view's window from the RRD file and returns one RawData per fetched row that
        // has at least one finite value among the view's metrics; rows are in fetch order.
        List<RawData> res = new ArrayList<>();

        // Opened read-only, since this only fetches data, and closed when done.
        try (RrdDb rrdDb = new RrdDb(rrdFile.getAbsolutePath(), true)) {

            FetchRequest fetchRequest = rrdDb.createFetchRequest(
                    rawDataInfo.getArcDef().getConsolFun(),
                    rawDataInfo.getFromSeconds(), rawDataInfo.getToSeconds());

            LOG.debug("fetchRawData({})", rawDataInfo);

            FetchData data = fetchRequest.fetchData();

            final int colCount = data.getColumnCount();
            final int rowCount = data.getRowCount();
            final long stepSeconds = data.getStep();

            LOG.debug("data.getRowCount="+rowCount);
            LOG.debug("data.getColumnCount="+colCount);
            LOG.debug("data.getStep="+stepSeconds);


            final double[][] values = data.getValues();
            final long[] timestamps = data.getTimestamps();
            final String[] dsNames = data.getDsNames();

            final boolean[] needed = new boolean[dsNames.length];
            // Columns are matched to the view by simplified name, so any data source whose name
            // simplifies to a listed metric is included.
            List<String> modDsNames = Arrays.asList(dsNames).stream().map(TestInstanceRrd::dsNameSimplify)
                    .collect(Collectors.toList());
            for(int dsIndex = 0 ; dsIndex < colCount ; dsIndex++) {
                final String modDsName = modDsNames.get(dsIndex);
                needed[dsIndex] = rawDataInfo.getMetrics().contains(modDsName);
            }
            LOG.debug("dsNames="+Arrays.asList(dsNames));
            LOG.debug("modDsNames="+modDsNames);
            LOG.debug("needed="+Arrays.asList(new boolean[][] {needed}));

            for (int i = 0; i < rowCount; i++) {
                // Each row covers [timestamp, timestamp + fetch step), with times in seconds until
                // converted to Timestamp.
                long from = timestamps[i];
                long to = from + stepSeconds;
                boolean hasNonNull = false;
                Map<String, Double> rdv = new HashMap<>();
                for(int dsIndex = 0 ; dsIndex < colCount ; dsIndex++) {

                    if (!needed[dsIndex])
                        continue;

                    double v = values[dsIndex][i];

                    // NaN and infinite values mean no data and are stored as null, so they drop
                    // out of the JSON.
                    if (Double.isInfinite(v) || Double.isNaN(v))
                        rdv.put(modDsNames.get(dsIndex), null);
                    else {
                        rdv.put(modDsNames.get(dsIndex), v);
                        hasNonNull = true;
                    }
                }
                // The hook sees every row, including those about to be skipped; hasNonNull is
                // passed by value, so the hook cannot change whether the row is kept.
                postProcessRawValues(rdv, hasNonNull);

                // Rows with only nulls are omitted, so gaps appear as missing rows rather than
                // empty ones.
                if (!hasNonNull)
                    continue;

                RawData rawData = new RawData(
                        new Timestamp(from * 1000),
                        new Timestamp(to * 1000),
                        rdv);

                res.add(rawData);
            }

            return res;
        } catch(FileNotFoundException e) {
            // A missing file is reported as JAX-RS NotFoundException, i.e. an HTTP 404, instead of
            // a generic error.
            throw new NotFoundException("RRD Database file not found");
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch raw data", e);
        }
    }

    /**
     * Implementation can override this to perform some post-processing on raw values
     * Note: default implementation does nothing
     */
    protected void postProcessRawValues(Map<String, Double> values, boolean hasNonNull) { }


    /**
     * Start time of the constructor-time definition, converted from seconds to a Date.
     */
    public Date getRrdStartTime() {
        return new Date(rrdDef.getStartTime() * 1000);
    }

    /**
     * Returns List of GraphInfo objects for each graph. Will also write the graphs to tmp files and delete them on exit
     */
    public List<GraphInfo> updateAllGraphs() throws IOException {
        LOG.debug("Rendering graphs");
        long startTime = System.currentTimeMillis();

        // The DS line is checked as a single six-field entry before rendering; a line with several
        // space-separated entries splits into more fields and throws here.
        String ds = getDsLine();
        String[] dsParts = ds.split(":");
        if (dsParts.length != 6 || !dsParts[0].equals("DS"))
            throw new RuntimeException("Invalid RRD DS line: \"" + ds + "\" (parsed into " + dsParts.length + " parts: " + Arrays.asList(dsParts) + ")");

        List<GraphInfo> res = getGraphInfo();

        // Every described graph is rendered at once; its file is only removed when the JVM exits.
        for (GraphInfo g : res) {
            File tmpGraphFile = makeGraph(g);
            tmpGraphFile.deleteOnExit();
        }

        long stopTime = System.currentTimeMillis();
        LOG.debug("Rendered graph(s) in " + (stopTime - startTime) + " ms");

        return res;
    }

    /**
     * Copies the working file (possibly the alternative one) over the default path, first copying
     * any existing default file to "<name>.rrd.bck" so the previous data survives. Both copies
     * replace existing targets.
     */
    public void copyToRealFile() throws IOException {
        File cur = rrdFile;
        File orig = getRealRrdFile();
        File bck = new File(orig.getParent(), orig.getName() + ".bck");

        LOG.debug("Will copy " + cur.getAbsolutePath() + " to " + orig.getAbsolutePath() + " (while making sure there is a backup)");

        if (orig.exists()) {
            LOG.debug("cp " + orig.getAbsolutePath() + " " + bck.getAbsolutePath());
            Files.copy(orig.toPath(), bck.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        LOG.debug("cp " + cur.getAbsolutePath() + " " + orig.getAbsolutePath());
        Files.copy(cur.toPath(), orig.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The rrd_enabled parameter comes from the instance with the definition as fallback; if
     * neither has it the RRD counts as disabled.
     */
    public boolean isEnabled() {
        Boolean res = testInstance.getBooleanParameterOrDefault("rrd_enabled", testDefinition);

        if (res == null) {
            LOG.warn("There is no \"rrd_enabled\" parameter found in either testinstance or testdefinition! (will fall back to false)");
            return false;
        }

        return res;
    }

    public boolean exists() {
        try {
            // An empty file counts as absent, and a failure reading the size is logged and also
            // treated as absent.
            return rrdFile.exists() && Files.size(rrdFile.toPath()) > 0;
        } catch (IOException e) {
            LOG.error("Exception fetching file size of " + rrdFile.getAbsolutePath() + ". Will assume file does not exist!");
            return false;
        }
    }

    public enum SummaryOp {
        TOTAL, MAX
    }

    /**
     * Fetches [fromSec, toSec] with the given consolidation function and reduces one data source,
     * chosen by simplified name, to a single number: the sum of its finite values for TOTAL, or
     * their largest for MAX.
     */
    public double summarizeRawData(ConsolFun consolFun, long fromSec, long toSec, SummaryOp summaryOp,
                                   String dsSimpleName) {
        // Both operations start from 0.0, so a range with no finite value returns 0.0, and MAX
        // never returns less than 0.0.
        double res = 0.0;

        // Opened read-only, since this only fetches data, and closed when done.
        try (RrdDb rrdDb = new RrdDb(rrdFile.getAbsolutePath(), true)) {

            FetchRequest fetchRequest = rrdDb.createFetchRequest(
                    consolFun,
                    fromSec, toSec);

            LOG.debug("summarizeRawData({} {} {} {} {})", consolFun, fromSec, toSec, summaryOp, dsSimpleName);

            FetchData data = fetchRequest.fetchData();

            final int colCount = data.getColumnCount();
            final int rowCount = data.getRowCount();
            final long stepSeconds = data.getStep();

            LOG.debug("data.getRowCount="+rowCount);
            LOG.debug("data.getColumnCount="+colCount);
            LOG.debug("data.getStep="+stepSeconds);


            final double[][] values = data.getValues();
            final long[] timestamps = data.getTimestamps();
            final String[] dsNames = data.getDsNames();

            List<String> modDsNames = Arrays.asList(dsNames).stream().map(TestInstanceRrd::dsNameSimplify)
                    .collect(Collectors.toList());

            LOG.debug("dsNames="+Arrays.asList(dsNames));
            LOG.debug("modDsNames="+modDsNames);

            // The first column whose simplified name equals dsSimpleName is used; the assertion
            // only guards a missing name when assertions are enabled.
            final int neededDsIndex = modDsNames.indexOf(dsSimpleName);
            assert neededDsIndex >= 0;

            for (int i = 0; i < rowCount; i++) {
                long from = timestamps[i];

                    double v = values[neededDsIndex][i];

                    if (Double.isInfinite(v) || Double.isNaN(v)) {
                        // null values are ignored
                    } else {
                        // Non-zero addends are logged individually so a total can be traced back
                        // to its rows.
                        switch (summaryOp) {
                            case TOTAL:
                                if (v != 0.0)
                                    LOG.debug("for " + from + "      adding=" + v);
                                res += v;
                                break;
                            case MAX:
                                if (res < v)
                                    res = v;
                                break;
                            default:
                                throw new RuntimeException("summaryOp " + summaryOp + " is not implemented");
                        }
                    }

            }


            // The result is in the units stored per row; TOTAL adds row values as they are and
            // does not multiply them by the step length.
            return res;
        } catch(FileNotFoundException e) {
            throw new NotFoundException("RRD Database file not found");
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch raw data", e);
        }
    }
}
