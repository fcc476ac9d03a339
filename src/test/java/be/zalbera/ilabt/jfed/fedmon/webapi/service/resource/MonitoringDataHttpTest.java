/*
 * Exercises the log, graph and RRD endpoints of a running service over HTTP. Class setup runs
 * once: it seeds the shared rows through MonitoringFixture, creates one RRD-enabled "login"
 * instance and posts a success and a failure result for it, so the graph and RRD tests have an
 * instance and archive data to read. JSON requests go through AppTestSupport; raw byte bodies with
 * a chosen content type go through send. All tests share one running app and its database, so each
 * log test creates and reads only logs it made itself.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.AppTestSupport;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.AppTestSupport.Reply;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;

import com.fasterxml.jackson.databind.JsonNode;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Logs, graphs and RRD data through the running FedmonWebApiServiceApplication (fixture of
 * {@link MonitoringFixture}). Bodies that are not JSON are sent with the rule's Jersey client,
 * from 127.0.0.1 (ADMIN and CREATE_TASK_AND_RESULT).
 */
public class MonitoringDataHttpTest {
    /**
     * Prefix the service puts on every link field, so expected links are built as BASE plus a
     * path.
     */
    private static final String BASE = MonitoringFixture.BASE;

    /**
     * RULE is taken from APP, so APP must be built first; the class rule starts the app once for
     * every test here.
     */
    private static final AppTestSupport APP = new AppTestSupport();
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = APP.rule;
    /**
     * A client sending with no access level, used to check that write requests are answered 403.
     */
    private static final AppTestSupport NOBODY = APP.as(AppTestSupport.NO_LEVEL);

    /**
     * Id of the RRD-enabled instance, set once in setup and read by the graph and RRD tests.
     */
    private static int login;

    @BeforeClass
    public static void fixture() {
        MonitoringFixture.fixture(APP);
        // Name "rrd", definition login, version dev, enabled, on server 1 (testbed tb1) and with
        // no user; the tb1 filter in the RRD test depends on this server.
        login = MonitoringFixture.instance(APP, "rrd", "login", "dev", true, 1, null);
        // The FAILURE result posted 30 seconds ago is what the RRD test later finds as a fail
        // value of 1.
        assertEquals(200, MonitoringFixture.result(APP, login, null, "SUCCESS", 150, null).status);
        assertEquals(200, MonitoringFixture.result(APP, login, null, "FAILURE", 30, null).status);
    }

    /**
     * Sends the bytes as they are under the given content type through the rule's Jersey client,
     * and returns the raw Response so the caller reads its status or entity.
     */
    private static Response send(String method, String path, String contentType, byte[] body) {
        return RULE.client().target("http://localhost:" + RULE.getLocalPort() + path).request()
                .method(method, Entity.entity(body, contentType));
    }

    @Test
    public void logIsCreatedAppendedReadAndCompleted() {
        // A new log has size 0 and a content link; reading content that has nothing yet gives 204
        // rather than an empty body.
        JsonNode log = APP.post("/log", "{\"name\":\"run.log\",\"mediaType\":\"JSON\",\"live\":true}").json();
        long id = log.get("id").asLong();
        assertEquals(0, log.get("size").asLong());
        assertEquals(BASE + "log/" + id + "/content", log.get("content").asText());
        assertEquals(204, APP.get("/log/" + id + "/content").status);

        // Two appends are joined in order: "[1," then "2]" read back as "[1,2]".
        assertEquals(204, send("POST", "/log/" + id + "/content", "application/json", "[1,".getBytes(StandardCharsets.UTF_8)).getStatus());
        assertEquals(204, send("POST", "/log/" + id + "/content", "application/json", "2]".getBytes(StandardCharsets.UTF_8)).getStatus());
        Reply content = APP.get("/log/" + id + "/content");
        assertEquals("[1,2]", content.body);
        assertTrue(content.head, content.head.contains("Content-Type: application/json"));
        // Size counts the bytes of both appends: 3 + 2 = 5.
        assertEquals(5, APP.get("/log/" + id).json().get("size").asLong());

        // an update keeps what it leaves out: the stop time set before stays
        assertEquals(200, APP.put("/log/" + id, "{\"id\":" + id + ",\"stopTime\":\"2026-01-01T00:00:00Z\"}").status);
        // This PUT sends only complete, so the stop time stays from the previous PUT.
        JsonNode completed = APP.put("/log/" + id, "{\"id\":" + id + ",\"complete\":true}").json();
        assertTrue(completed.get("complete").asBoolean());
        assertEquals("2026-01-01T00:00:00Z", completed.get("stopTime").asText());
        // Once the log is complete, further appends are answered 400.
        assertEquals(400, send("POST", "/log/" + id + "/content", "application/json", "3".getBytes(StandardCharsets.UTF_8)).getStatus());
    }

    @Test
    public void logRequestsRefused() {
        // This log is created as TEXT with live false.
        long id = APP.post("/log", "{\"name\":\"t\",\"mediaType\":\"TEXT\",\"live\":false}").json().get("id").asLong();
        // An image type is not accepted as log content at all: 415.
        assertEquals(415, send("POST", "/log/" + id + "/content", "image/png", new byte[]{1}).getStatus());
        // A JSON-typed append to this TEXT, not-live log is answered 400.
        assertEquals(400, send("POST", "/log/" + id + "/content", "application/json", "{}".getBytes(StandardCharsets.UTF_8)).getStatus());
        // The name of an existing log cannot be changed by update.
        assertEquals(400, APP.put("/log/" + id, "{\"id\":" + id + ",\"name\":\"other\"}").status);
        // A new log cannot be created live and complete at once, nor without a mediaType.
        assertEquals(400, APP.post("/log", "{\"name\":\"t\",\"mediaType\":\"TEXT\",\"live\":true,\"complete\":true}").status);
        assertEquals(400, APP.post("/log", "{\"name\":\"t\",\"live\":true}").status);
        assertEquals(403, NOBODY.post("/log", "{\"name\":\"t\",\"mediaType\":\"TEXT\",\"live\":true}").status);
        // An unknown id gives 404 for both metadata and content, unlike the 204 of a known empty
        // log.
        assertEquals(404, APP.get("/log/999999").status);
        assertEquals(404, APP.get("/log/999999/content").status);
    }

    /** A PUT updates the log of its path: a body without id is taken for it, another id is refused. */
    @Test
    public void logUpdateGoesToThePathLog() {
        long id = APP.post("/log", "{\"name\":\"a\",\"mediaType\":\"TEXT\",\"live\":true}").json().get("id").asLong();
        long other = APP.post("/log", "{\"name\":\"b\",\"mediaType\":\"TEXT\",\"live\":true}").json().get("id").asLong();

        // The body names another log than the path; the refused PUT must leave that other log
        // incomplete.
        assertEquals(400, APP.put("/log/" + id, "{\"id\":" + other + ",\"complete\":true}").status);
        assertFalse(APP.get("/log/" + other).json().get("complete").asBoolean());
        // A body without id is applied to the log of the path.
        Reply put = APP.put("/log/" + id, "{\"complete\":true}");
        assertEquals(put.toString(), 200, put.status);
        assertEquals(id, put.json().get("id").asLong());
        assertTrue(APP.get("/log/" + id).json().get("complete").asBoolean());
    }

    @Test
    public void graphMetadataAndImageArePutAndRead() {
        // Graph ids join instance id, definition and period with dashes, e.g. instance 7 gives
        // "7-login-1day".
        String id = login + "-login-1day";
        // Created with the CREATE_TASK_AND_RESULT level; periodInSeconds 86400 is the one day of
        // "1day".
        Reply put = APP.as(AppTestSupport.CREATE_TASK_AND_RESULT).put("/graph/" + id, "{\"id\":\"" + id + "\",\"graphDefinitionId\":\"login\"," +
                "\"periodString\":\"1day\",\"periodInSeconds\":86400,\"testInstance\":" + login + ",\"testDefinition\":\"login\"," +
                "\"graphStartTime\":\"2026-01-01T00:00:00Z\",\"graphEndTime\":\"2026-01-02T00:00:00Z\",\"expire\":\"2026-01-02T00:05:00Z\"}");
        assertEquals(put.toString(), 200, put.status);
        assertEquals(BASE + "graph/" + id + "/image", put.json().get("image").asText());
        // Before any upload the image reads as 204.
        assertEquals(204, APP.get("/graph/" + id + "/image").status);

        // Bytes including 0 and 0xff, to check that the image comes back byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff};
        assertEquals(204, send("PUT", "/graph/" + id + "/image", "image/png", png).getStatus());
        // Read with the Jersey client so the body stays binary and its media type can be checked.
        Response image = RULE.client().target("http://localhost:" + RULE.getLocalPort() + "/graph/" + id + "/image").request().get();
        assertEquals("image/png", image.getMediaType().toString());
        assertArrayEquals(png, image.readEntity(byte[].class));

        JsonNode graph = APP.get("/graph/" + id).json();
        assertEquals(86400, graph.get("periodInSeconds").asLong());
        // The instance sent as a plain number is returned as a link.
        assertEquals(BASE + "testinstance/" + login, graph.get("testInstance").asText());
        assertEquals(BASE + "graph/" + id, APP.get("/graph?testinstanceid=" + login).json().get(0).get("@id").asText());

        // A body id without a dash is refused, and so is a body with no graphDefinitionId.
        assertEquals(400, APP.put("/graph/x", "{\"id\":\"nodash\",\"graphDefinitionId\":\"login\",\"periodString\":\"1day\"}").status);
        assertEquals(400, APP.put("/graph/a-b", "{\"id\":\"a-b\",\"periodString\":\"1day\"}").status);
        assertEquals(403, NOBODY.put("/graph/" + id, "{\"id\":\"" + id + "\"}").status);
        assertEquals(404, APP.get("/graph/unknown-graph").status);
        assertEquals(404, APP.get("/graph/unknown-graph/image").status);
    }

    /**
     * Collects the ids of an RRD listing as a set, since order is not checked; the 200 check first
     * makes a failing query show its reply.
     */
    private static Set<String> rrdIds(String query) {
        Reply r = APP.get("/rrd?" + query);
        assertEquals(r.toString(), 200, r.status);
        Set<String> res = new HashSet<>();
        for (JsonNode n : r.json())
            res.add(n.get("id").asText());
        return res;
    }

    @Test
    public void rrdDataIsListedFilteredAndRead() {
        // RRD ids join instance id, period and consolidation function; the definition's archives
        // give exactly MAX and AVERAGE.
        String max = login + "-1day-MAX";
        String average = login + "-1day-AVERAGE";
        Set<String> both = new HashSet<>(java.util.Arrays.asList(max, average));
        assertEquals(both, rrdIds("testinstanceid=" + login));
        // Testbed tb1 holds server 1, so the same two RRDs are found.
        assertEquals(both, rrdIds("testbedid=tb1"));
        // Several filters that all match still return both; the space in "1 DAY" is sent encoded.
        assertEquals(both, rrdIds("testinstanceid=" + login + "&periodDescription=1%20DAY&periodSeconds=86400&metric=fail"));
        // The consolidation function is matched regardless of case and leaves only MAX.
        assertEquals(java.util.Collections.singleton(max), rrdIds("testinstanceid=" + login + "&consolidationFunction=max"));
        assertEquals(0, rrdIds("testinstanceid=" + login + "&metric=none").size());
        // The ping definition has no RRD parameters, so its instance has no RRDs.
        int ping = MonitoringFixture.instance(APP, "noRrd", "ping", "dev", true, 2, null);
        assertEquals(0, rrdIds("testinstanceid=" + ping).size());

        JsonNode info = APP.get("/rrd/" + max).json();
        assertEquals(86400, info.get("periodSeconds").asLong());
        assertEquals(BASE + "rrd/" + max + "/data", info.get("data").asText());
        JsonNode rows = APP.get("/rrd/" + max + "/data").json();
        // Only one row needs fail at 1.0, from the failure result posted in setup.
        boolean failed = false;
        for (JsonNode row : rows)
            failed |= row.get("fail").asDouble() == 1.0;
        assertTrue(rows.toString(), failed);

        // A listing needs a filter, and instance and testbed filters together are refused.
        assertEquals(400, APP.get("/rrd").status);
        assertEquals(400, APP.get("/rrd?testinstanceid=" + login + "&testbedid=tb1").status);
        // MIN is not one of the archives, and "bad-id" does not name any RRD: both 404.
        assertEquals(404, APP.get("/rrd/" + login + "-1day-MIN").status);
        assertEquals(404, APP.get("/rrd/bad-id").status);
    }
}
