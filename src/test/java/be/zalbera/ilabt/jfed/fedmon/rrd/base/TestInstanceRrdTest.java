package be.zalbera.ilabt.jfed.fedmon.rrd.base;

import be.zalbera.ilabt.jfed.fedmon.rrd.impl.AggregateStatusDowntimeRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.impl.ListResourcesRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.impl.NodeLoginRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FrequencyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionParameter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rrd4j.core.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Feeds results to the RRDs the way ResultResource does (RrdManager.get per result, create when missing, insert, then
 * statistics and summation), and reads them back the way RrdResource does (getRawDataInfo, fetchRawData).
 */
public class TestInstanceRrdTest {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String BASE_URI = "https://fedmon.example.com/fedmonweb/";
    private static final long STEP = 300;
    private static final String HEARTBEAT = ":GAUGE:<rrd.heartbeat>:0:U";

    private static final Frequency EVERY_5_MINUTES = new FrequencyBuilder().setId(1).setCron("*/5 * * * *").create();

    /** A login test that also keeps the downtime RRD, 5 minute steps, one day (login) and one month (downtime) of rows. */
    private static final TestDefinition LOGIN = definition("login",
            "rrd_ds", "DS:ok" + HEARTBEAT + " DS:warn" + HEARTBEAT + " DS:fail" + HEARTBEAT,
            "rrd_step", "5m",
            "rrd_rra", "RRA:MAX:0.5:1:1d",
            "rrd_downtime_ds", "DS:downtime" + HEARTBEAT,
            "rrd_downtime_step", "300",
            "rrd_downtime_rra", "RRA:TOTAL:0.5:1:1M");

    private static final TestDefinition LIST_RESOURCES = definition("listResources",
            "rrd_ds", Arrays.stream("free_all free_raw tota_raw free_vm tota_vm free_ip4 tota_ip4 free_oflw tota_oflw".split(" "))
                    .map(ds -> "DS:" + ds + HEARTBEAT).collect(Collectors.joining(" ")),
            "rrd_step", "5m",
            "rrd_rra", "RRA:AVERAGE:0.5:1:1d RRA:MIN:0.5:1:1d RRA:MAX:0.5:1:1d");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RrdManager rrdManager;
    /** The latest 5 minute boundary: results are stamped on boundaries so each fills exactly one step. */
    private long lastStep;

    private static TestDefinition definition(String id, String... nameValues) {
        List<TestDefinitionParameter> params = new ArrayList<>();
        params.add(new TestDefinitionParameter("rrd_enabled", true, false));
        for (int i = 0; i < nameValues.length; i += 2)
            params.add(new TestDefinitionParameter(nameValues[i], nameValues[i + 1], false));
        return new TestDefinitionBuilder().setId(id).setMaxTestDurationMs(120_000L).setParameters(params).create();
    }

    private static TestInstance instance(int id, TestDefinition testDefinition) {
        return new TestInstanceBuilder().setId(id).setName("ti" + id).setTestDefinition(testDefinition)
                .setFrequency(EVERY_5_MINUTES).create();
    }

    private Result result(int stepsAgo, Result.ResultStatus status, Map<String, Object> results) {
        return new ResultBuilder().setCreated(new Timestamp((lastStep - stepsAgo * STEP) * 1000))
                .setSummary(status).setResults(results).create();
    }

    @Before
    public void setUp() {
        // A directory that does not exist yet: the manager makes it.
        String rrdDbDir = new File(tmp.getRoot(), "rrd").getAbsolutePath();
        rrdManager = new RrdManager(() -> rrdDbDir);
        lastStep = Util.normalize(System.currentTimeMillis() / 1000, STEP);
    }

    /** What ResultResource does with a posted result; returns the JSON it would store. */
    private List<String> post(TestInstance ti, TestDefinition td, Result result) throws IOException {
        List<String> storedJson = new ArrayList<>();
        for (TestInstanceRrd rrd : rrdManager.get(ti, EVERY_5_MINUTES, td, false)) {
            if (rrd.isEnabled()) {
                if (!rrd.exists())
                    rrd.create();
                rrd.insert(result);
                storedJson.add(rrd.getTestStatistics() == null ? null : MAPPER.writeValueAsString(rrd.getTestStatistics()));
                storedJson.add(rrd.getSummation() == null ? null : MAPPER.writeValueAsString(rrd.getSummation()));
            }
        }
        return storedJson;
    }

    /** The rows RrdResource returns for GET /rrd/{id}/data, as from-time plus values. */
    private static Map<Long, Map<String, Double>> rows(TestInstanceRrd rrd, String consolidationFunction) {
        Map<Long, Map<String, Double>> res = new LinkedHashMap<>();
        for (TestInstanceRrd.RawDataInfo info : rrd.getRawDataInfo(BASE_URI)) {
            if (info.getConsolidationFunction().equals(consolidationFunction)) {
                for (TestInstanceRrd.RawData row : info.fetchRawData()) {
                    assertEquals(STEP * 1000, row.getTo().getTime() - row.getFrom().getTime());
                    res.put(row.getFrom().getTime() / 1000, row.getValues());
                }
            }
        }
        return res;
    }

    private static Map<String, Double> values(Object... nameValues) {
        Map<String, Double> res = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2)
            res.put((String) nameValues[i], (Double) nameValues[i + 1]);
        return res;
    }

    private static ObjectNode detail(double success, double warning, double failure, double total) {
        return MAPPER.createObjectNode().put("success", success).put("warning", warning).put("failure", failure)
                .put("total", total).put("successPercent", success * 100.0 / total)
                .put("nonFailurePercent", (total - failure) * 100.0 / total);
    }

    /** Compares the stored JSON without the JSON-LD "@type" of the statistics objects. */
    private static void assertJson(JsonNode expected, String actual) throws IOException {
        ObjectNode actualNode = (ObjectNode) MAPPER.readTree(actual);
        actualNode.remove("@type");
        assertEquals(expected, actualNode);
    }

    @Test
    public void loginResultsFeedTheLoginAndDowntimeRrdsAndGiveTheirStatisticsSummationAndRows() throws Exception {
        TestInstance ti = instance(12, LOGIN);
        Map<String, Object> none = Collections.emptyMap();

        // The first sample only ends the file's initial unknown interval: its value is not stored.
        post(ti, LOGIN, result(4, Result.ResultStatus.SUCCESS, none));
        post(ti, LOGIN, result(3, Result.ResultStatus.WARNING, none));
        post(ti, LOGIN, result(2, Result.ResultStatus.FAILURE, Collections.singletonMap("thisFailTimeMs", 120_000)));
        // No failure time: the downtime is the 5 minutes between runs of the cron frequency.
        post(ti, LOGIN, result(1, Result.ResultStatus.FAILURE, none));
        List<String> stored = post(ti, LOGIN, result(0, Result.ResultStatus.SUCCESS, none));

        List<TestInstanceRrd> rrds = rrdManager.get(ti, EVERY_5_MINUTES, LOGIN, false);
        assertEquals(2, rrds.size());
        assertTrue(rrds.get(0) instanceof AggregateStatusDowntimeRrd);
        assertTrue(rrds.get(1) instanceof NodeLoginRrd);
        assertTrue(new File(tmp.getRoot(), "rrd/downtime-12.rrd").isFile());
        assertTrue(new File(tmp.getRoot(), "rrd/login-12.rrd").isFile());

        // Downtime in seconds: 120 + 300 in the last day, which the week and month totals include.
        assertJson(MAPPER.createObjectNode().put("metric", "downtime").put("unit", "s")
                .put("monthTotal", 420.0).put("weekTotal", 420.0).put("dayTotal", 420.0), stored.get(0));
        ObjectNode downtimeSummation = MAPPER.createObjectNode().put("unit", "seconds");
        downtimeSummation.set("year", detail(366 * 86400 - 420, 0, 420, 366 * 86400));
        downtimeSummation.set("month", detail(31 * 86400 - 420, 0, 420, 31 * 86400));
        downtimeSummation.set("week", detail(7 * 86400 - 420, 0, 420, 7 * 86400));
        downtimeSummation.set("day", detail(86400 - 420, 0, 420, 86400));
        assertJson(downtimeSummation, stored.get(1));

        assertJson(MAPPER.createObjectNode().put("metric", "failure").put("unit", "times")
                .put("monthTotal", 2.0).put("weekTotal", 2.0).put("dayTotal", 2.0), stored.get(2));
        ObjectNode loginSummation = MAPPER.createObjectNode().put("unit", "times");
        for (String period : new String[] {"year", "month", "week", "day"})
            loginSummation.set(period, detail(1, 1, 2, 4));
        assertJson(loginSummation, stored.get(3));

        Map<Long, Map<String, Double>> downtimeRows = new LinkedHashMap<>();
        downtimeRows.put(lastStep - 3 * STEP, values("downtime", 0.0));
        downtimeRows.put(lastStep - 2 * STEP, values("downtime", 120_000.0));
        downtimeRows.put(lastStep - STEP, values("downtime", 300_000.0));
        downtimeRows.put(lastStep, values("downtime", 0.0));
        assertEquals(downtimeRows, rows(rrds.get(0), "TOTAL"));

        Map<Long, Map<String, Double>> loginRows = new LinkedHashMap<>();
        loginRows.put(lastStep - 3 * STEP, values("ok", 0.0, "warn", 1.0, "fail", 0.0));
        loginRows.put(lastStep - 2 * STEP, values("ok", 0.0, "warn", 0.0, "fail", 1.0));
        loginRows.put(lastStep - STEP, values("ok", 0.0, "warn", 0.0, "fail", 1.0));
        loginRows.put(lastStep, values("ok", 1.0, "warn", 0.0, "fail", 0.0));
        assertEquals(loginRows, rows(rrds.get(1), "MAX"));

        // The RRD id RrdResource parses back: "<ti>-<period>-<CF>", three parts split on '-'.
        TestInstanceRrd.RawDataInfo loginInfo = rrds.get(1).getRawDataInfo(BASE_URI).get(0);
        assertEquals("12-1day-MAX", loginInfo.getId());
        assertEquals(URI.create(BASE_URI + "rrd/12-1day-MAX/data"), loginInfo.getDataUri());
        assertEquals(Arrays.asList("ok", "warn", "fail"), loginInfo.getMetrics());
    }

    /** The descriptors of this process that point into the RRD dir (Linux: /proc/self/fd). */
    private int openRrdFiles() throws IOException {
        String rrdDir = new File(tmp.getRoot(), "rrd").getCanonicalPath();
        int res = 0;
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalPath().startsWith(rrdDir))
                res++;
        return res;
    }

    @Test
    public void readingStatisticsSummationsAndRowsLeavesNoRrdFileOpen() throws Exception {
        TestInstance ti = instance(12, LOGIN);
        post(ti, LOGIN, result(1, Result.ResultStatus.SUCCESS, Collections.emptyMap()));
        post(ti, LOGIN, result(0, Result.ResultStatus.FAILURE, Collections.emptyMap()));
        List<TestInstanceRrd> rrds = rrdManager.get(ti, EVERY_5_MINUTES, LOGIN, false);
        int open = openRrdFiles();

        assertNotNull(rrds.get(0).getTestStatistics());
        assertEquals(open, openRrdFiles());
        assertNotNull(rrds.get(0).getSummation());
        assertEquals(open, openRrdFiles());
        assertNotNull(rrds.get(1).getSummation());
        assertEquals(open, openRrdFiles());
        assertFalse(rows(rrds.get(1), "MAX").isEmpty());
        assertEquals(open, openRrdFiles());
    }

    @Test
    public void listResourcesCountsGiveRowsButNoStatistics() throws Exception {
        TestInstance ti = instance(13, LIST_RESOURCES);
        Map<String, Object> raw = new HashMap<>();
        raw.put("available", 3);
        raw.put("total", 10);
        Map<String, Object> count = new HashMap<>();
        count.put("summary", Collections.singletonMap("available", 5));
        count.put("raw", raw);

        post(ti, LIST_RESOURCES, result(1, Result.ResultStatus.SUCCESS, Collections.singletonMap("count", count)));
        List<String> stored = post(ti, LIST_RESOURCES, result(0, Result.ResultStatus.SUCCESS, Collections.singletonMap("count", count)));

        List<TestInstanceRrd> rrds = rrdManager.get(ti, EVERY_5_MINUTES, LIST_RESOURCES, false);
        assertEquals(1, rrds.size());
        assertTrue(rrds.get(0) instanceof ListResourcesRrd);
        assertEquals(Arrays.asList(null, null), stored);

        // Counts the result does not give stay unknown (null).
        Map<String, Double> expected = values("freeAll", 5.0, "freeRaw", 3.0, "totalRaw", 10.0, "freeVm", null,
                "totalVm", null, "freeIp4", null, "totalIp4", null, "freeOpenflow", null, "totalOpenflow", null);
        for (String cf : new String[] {"AVERAGE", "MIN", "MAX"})
            assertEquals(Collections.singletonMap(lastStep, expected), rows(rrds.get(0), cf));
    }

    @Test
    public void graphInfoAndMakeGraphGiveAPngAndAGraphThatPutGraphAccepts() throws Exception {
        TestInstance login = instance(12, LOGIN);
        TestInstance listResources = instance(13, LIST_RESOURCES);
        List<TestInstanceRrd> rrds = new ArrayList<>(rrdManager.get(login, EVERY_5_MINUTES, LOGIN, false));
        rrds.addAll(rrdManager.get(listResources, EVERY_5_MINUTES, LIST_RESOURCES, false));

        List<String> ids = new ArrayList<>();
        for (TestInstanceRrd rrd : rrds) {
            rrd.create();
            for (TestInstanceRrd.GraphInfo graphInfo : rrd.getGraphInfo()) {
                File png = rrd.makeGraph(graphInfo);
                byte[] bytes = Files.readAllBytes(png.toPath());
                assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
                assertNotNull(ImageIO.read(png));
                png.delete();

                // The JSON body of PUT /graph/{id}, read back as GraphResource.upsertGraph gets it: what it requires,
                // and an id that GraphResource can put into its URIs.
                Graph graph = MAPPER.readValue(MAPPER.writeValueAsString(graphInfo.getGraph()), Graph.class);
                assertTrue(graph.getId().contains("-"));
                assertFalse(graph.getGraphDefinitionId().trim().isEmpty());
                assertFalse(graph.getPeriodString().trim().isEmpty());
                assertEquals("/fedmonweb/graph/" + graph.getId() + "/image",
                        new URI(BASE_URI + "graph/" + graph.getId() + "/image").getPath());
                assertTrue(graph.getExpire().after(graph.getGraphEndTime()));
                ids.add(graph.getId());
            }
        }
        // A login RRD with a single archive gets an extra one month graph.
        assertEquals(Arrays.asList("12-downtime-1month", "12-login-1day", "12-login-1month",
                "13-resrc-all-1day", "13-resrc-detail-1day"), ids);
    }

    @Test
    public void instanceWithoutRrdParametersOrWithUnknownDataSourcesGetsNoRrd() {
        TestDefinition noRrd = definition("plain");
        assertEquals(Collections.emptyList(), rrdManager.get(instance(15, noRrd), EVERY_5_MINUTES, noRrd, false));
        TestDefinition unknownDs = definition("ping", "rrd_ds", "DS:rtt" + HEARTBEAT, "rrd_step", "1m", "rrd_rra", "RRA:AVERAGE:0.5:1:1d");
        assertEquals(Collections.emptyList(), rrdManager.get(instance(14, unknownDs), EVERY_5_MINUTES, unknownDs, false));
    }
}
