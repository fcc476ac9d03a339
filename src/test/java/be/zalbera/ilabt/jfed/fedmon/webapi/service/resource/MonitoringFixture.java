/*
 * Shared data and request builders for the monitoring HTTP tests. fixture must run once per app
 * before instance or result, since it writes through JDBI the testbeds, servers, category and
 * users that no endpoint creates, then posts the two definitions. instance and result build JSON
 * bodies by string concatenation; instance asserts success and returns the new id, while result
 * returns the raw reply so callers can also check refusals.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.AppTestSupport;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.AppTestSupport.Reply;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertEquals;

/**
 * Data of the monitoring HTTP tests: the seeded frequency 1 runs every 5 minutes; server 1 is on testbed tb1
 * (category "wired"), server 2 on tb2; user "bad" has a failed self test. Definition "login" feeds
 * a NodeLoginRrd (1 minute step, MAX and AVERAGE archives of a day), "ping" has no RRD.
 */
final class MonitoringFixture {
    /**
     * Only static members; never instantiated.
     */
    private MonitoringFixture() {
    }

    /**
     * Tests compare returned links against this prefix.
     */
    static final String BASE = "http://fedmon.test.example/";
    /**
     * Server is required and user optional; the RRD parameters default to enabled with ok, warn
     * and fail gauges of range 0 to 1, a 1 minute step and a MAX and an AVERAGE archive of a day.
     * The "<rrd.heartbeat>" placeholder is sent as written. MonitoringJobsTest edits this text by
     * replacing the exact type member.
     */
    static final String LOGIN_DEFINITION = "{\"id\":\"login\",\"type\":\"nodelogin\",\"maxTestDurationMs\":120000,\"parameters\":[" +
            "{\"name\":\"server\",\"nonNullValueRequired\":true},{\"name\":\"user\"}," +
            "{\"name\":\"rrd_enabled\",\"defaultValue\":true}," +
            "{\"name\":\"rrd_ds\",\"defaultValue\":\"DS:ok:GAUGE:<rrd.heartbeat>:0:1 DS:warn:GAUGE:<rrd.heartbeat>:0:1 DS:fail:GAUGE:<rrd.heartbeat>:0:1\"}," +
            "{\"name\":\"rrd_step\",\"defaultValue\":\"1m\"}," +
            "{\"name\":\"rrd_rra\",\"defaultValue\":\"RRA:MAX:0.5:1:1d RRA:AVERAGE:0.5:1:1d\"}]}";

    /** The rows no endpoint writes, and the two test definitions. */
    static void fixture(AppTestSupport app) {
        // The handle is closed before the HTTP posts below.
        try (Handle h = app.dbi().open()) {
            h.execute("INSERT INTO testbed (id, geni_id, default_urn) VALUES ('tb1', 'geni1', 'urn:publicid:IDN+tb1.example+authority+cm')," +
                    " ('tb2', 'geni2', 'urn:publicid:IDN+tb2.example+authority+cm')");
            h.execute("INSERT INTO server (id, testbed_id) VALUES (1, 'tb1'), (2, 'tb2')");
            h.execute("INSERT INTO testbedcategory (id, name) VALUES (1, 'wired')");
            h.execute("INSERT INTO testbed_category (testbed_id, category_id) VALUES ('tb1', 1)");
            // User "bad" has a failed self test, which resultsRefused relies on to get its result
            // refused with 205.
            h.execute("INSERT INTO fedmon_user (id, username, private_key_and_cert_pem, self_test_failed)" +
                    " VALUES ('ok', 'ok', 'PEM', false), ('bad', 'bad', 'PEM', true)");
        }
        assertEquals(200, app.post("/testdefinition", LOGIN_DEFINITION).status);
        // Ping declares only a server parameter and no RRD parameters, so its instances get no
        // RRDs.
        assertEquals(200, app.post("/testdefinition", "{\"id\":\"ping\",\"maxTestDurationMs\":60000,\"parameters\":[{\"name\":\"server\"}]}").status);
    }

    /** Creates an instance of the definition on the server, with frequency 1; returns its id. */
    static int instance(AppTestSupport app, String name, String definition, String version, boolean enabled, int server, String user) {
        // Definition and frequency are sent as links and the server as a number; the user link is
        // added only when user is not null.
        Reply r = app.post("/testinstance", "{\"name\":\"" + name + "\",\"testDefinition\":\"" + BASE + "testdefinition/" + definition + "\"," +
                "\"testVersion\":\"" + version + "\",\"enabled\":" + enabled + ",\"frequency\":\"" + BASE + "frequency/1\"," +
                "\"parameters\":{\"server\":" + server + (user == null ? "" : ",\"user\":\"" + BASE + "user/" + user + "\"") + "}}");
        assertEquals(r.toString(), 200, r.status);
        return r.json().get("id").asInt();
    }

    /** Posts a result of the instance (task may be null), created the given seconds ago. */
    static Reply result(AppTestSupport app, int instance, Long task, String summary, long secondsAgo, String extraResults) {
        // The task member is left out when task is null; created is now minus secondsAgo in
        // ISO-8601 form. extraResults is pasted raw inside the results object, so it must be JSON
        // members; null gives an empty object.
        return app.post("/result", "{\"testInstance\":" + instance + (task == null ? "" : ",\"task\":" + task) +
                ",\"summary\":\"" + summary + "\",\"created\":\"" + Instant.now().minusSeconds(secondsAgo) + "\"" +
                ",\"results\":{" + (extraResults == null ? "" : extraResults) + "}}");
    }

    /**
     * Asserts 200 and collects the id of each element of the reply array.
     */
    static Set<Integer> ids(Reply r) {
        assertEquals(r.toString(), 200, r.status);
        Set<Integer> res = new HashSet<>();
        for (JsonNode n : r.json())
            res.add(n.get("id").asInt());
        return res;
    }
}
