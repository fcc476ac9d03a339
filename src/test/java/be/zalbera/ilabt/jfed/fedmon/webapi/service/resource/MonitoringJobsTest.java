/*
 * Exercises test definitions, test instances, task creation and lifecycle, results and statistics
 * over HTTP. Setup seeds the shared rows through MonitoringFixture once for the whole class. All
 * tests share one running app and its database, so each test uses its own instance names or
 * version strings, and filters only find what that test made. Some steps write through JDBI to
 * reach states no request sets, and the admin test restores the global switches in a finally block
 * so later tests can still create tasks.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.AppTestSupport;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.AppTestSupport.Reply;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;

import com.fasterxml.jackson.databind.JsonNode;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Test definitions, test instances, tasks, results and test instance statistics through the running
 * FedmonWebApiServiceApplication, on the data of {@link MonitoringFixture}.
 */
public class MonitoringJobsTest {
    private static final String BASE = MonitoringFixture.BASE;

    private static final AppTestSupport APP = new AppTestSupport();
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = APP.rule;
    /**
     * Sends with no access level, to check refusals with 403.
     */
    private static final AppTestSupport NOBODY = APP.as(AppTestSupport.NO_LEVEL);

    @BeforeClass
    public static void fixture() {
        MonitoringFixture.fixture(APP);
    }

    /**
     * Requires the reply to hold exactly one task and returns that task's id.
     */
    private static long firstTask(Reply r) {
        assertEquals(r.toString(), 200, r.status);
        assertEquals(r.body, 1, r.json().size());
        return r.json().get(0).get("id").asLong();
    }

    /**
     * Compares time fields as instants, not as text.
     */
    private static Instant time(JsonNode n) {
        return Instant.parse(n.asText());
    }

    @Test
    public void testDefinitionsAreCreatedReadAndUpdated() {
        assertEquals("login", APP.get("/testdefinition/login").json().get("id").asText());
        // Only login and ping exist, since every other definition post in this test is refused.
        assertEquals(2, APP.get("/testdefinition").json().size());

        // Adds a description by text replacement, keeping the rest of the definition unchanged.
        String update = MonitoringFixture.LOGIN_DEFINITION.replace("\"type\":\"nodelogin\"", "\"type\":\"nodelogin\",\"description\":\"ssh login\"");
        assertEquals("ssh login", APP.put("/testdefinition/login", update).json().get("description").asText());
        assertEquals("ssh login", APP.get("/testdefinition/login").json().get("description").asText());

        // An existing id gives 409; a missing id, or a path id that differs from the body id,
        // gives 400.
        assertEquals(409, APP.post("/testdefinition", "{\"id\":\"ping\"}").status);
        assertEquals(400, APP.post("/testdefinition", "{\"type\":\"x\"}").status);
        assertEquals(400, APP.put("/testdefinition/ping", "{\"id\":\"other\"}").status);
        assertEquals(403, NOBODY.post("/testdefinition", "{\"id\":\"new\"}").status);
        assertEquals(404, APP.get("/testdefinition/unknown").status);
    }

    @Test
    public void testInstanceIsCreatedReadUpdatedAndDeleted() {
        int id = MonitoringFixture.instance(APP, "crud", "login", "dev", true, 1, "ok");
        JsonNode got = APP.get("/testinstance/" + id).json();
        assertEquals("crud", got.get("name").asText());
        assertEquals(BASE + "testdefinition/login", got.get("testDefinition").asText());
        // The server parameter, sent as a number, is read back as a server link.
        assertEquals(BASE + "server/1", got.get("parameters").get("server").asText());
        assertEquals(BASE + "testinstancestatistics/" + id, got.get("statistics").asText());

        // The update gives definition and frequency as plain ids instead of links and moves the
        // instance to ping on server 2.
        String changed = "{\"id\":" + id + ",\"name\":\"crud2\",\"testDefinition\":\"ping\",\"testVersion\":\"dev\",\"enabled\":false," +
                "\"frequency\":1,\"parameters\":{\"server\":2}}";
        JsonNode updated = APP.put("/testinstance/" + id, changed).json();
        assertEquals("crud2", updated.get("name").asText());
        assertFalse(updated.get("enabled").asBoolean());
        assertEquals(BASE + "server/2", APP.get("/testinstance/" + id).json().get("parameters").get("server").asText());

        // Path id differs from body id: 400.
        assertEquals(400, APP.put("/testinstance/" + (id + 1), changed).status);
        assertEquals(403, NOBODY.delete("/testinstance/" + id).status);
        assertEquals(204, APP.delete("/testinstance/" + id).status);
        assertEquals(404, APP.get("/testinstance/" + id).status);
    }

    @Test
    public void testInstanceRefusals() {
        // A valid body; each refused request below changes one part of it.
        String ok = "{\"name\":\"r\",\"testDefinition\":\"login\",\"testVersion\":\"dev\",\"enabled\":true,\"frequency\":1,\"parameters\":{\"server\":1}}";
        assertEquals(403, NOBODY.post("/testinstance", ok).status);
        assertEquals(400, APP.post("/testinstance", ok.replace("\"name\":\"r\",", "")).status);
        assertEquals(400, APP.post("/testinstance", ok.replace("\"login\"", "\"unknown\"")).status);
        // Gives only a user, leaving out login's required server.
        assertEquals(400, APP.post("/testinstance", ok.replace("{\"server\":1}", "{\"user\":\"" + BASE + "user/ok\"}")).status);
        // A parameter the definition does not declare is refused.
        assertEquals(400, APP.post("/testinstance", ok.replace("{\"server\":1}", "{\"server\":1,\"undeclared\":1}")).status);
        assertEquals(400, APP.post("/testinstance", ok.replace(",\"frequency\":1", "")).status);
    }

    @Test
    public void testInstancesAreSearchedByEachFilter() {
        // A matches every filter in the list below; b differs in definition, version, server,
        // testbed, enabled state and user.
        int a = MonitoringFixture.instance(APP, "searchA", "login", "search-prod", true, 1, "ok");
        int b = MonitoringFixture.instance(APP, "searchB", "ping", "search-dev", false, 2, null);
        try (Handle h = APP.dbi().open()) {
            // Pushes b's next run an hour ahead, which keeps it out of the nextrun filter.
            h.execute("UPDATE testinstance SET next_run = now() + interval '1 hour' WHERE id = ?", b);
            // A RUNNING task set as a's active task is what makes activeTasks=true find a.
            h.execute("INSERT INTO task (id, testinstance_id, state, start, deadline) VALUES (1000, ?, 'RUNNING', now(), now() + interval '1 hour')", a);
            h.execute("UPDATE testinstance SET active_task_id = 1000 WHERE id = ?", a);
        }
        for (String filter : Arrays.asList("testversionname=search-prod", "testname=searchA", "testdefinitionname=login",
                "testinstanceid=" + a, "testbedcategory=wired", "geni_testbed=geni1", "testbed=tb1",
                "testbed_urn=urn:publicid:IDN%2Btb1.example%2Bauthority%2Bcm", "nextrun", "enabled=true", "disabled=false",
                "activeTasks=true", "user=ok", "server=1")) {
            Set<Integer> found = MonitoringFixture.ids(APP.get("/testinstance?" + filter));
            assertTrue(filter, found.contains(a));
            assertFalse(filter, found.contains(b));
        }
        // Only containment is checked, as instances of other tests match these filters too.
        for (String filter : Arrays.asList("enabled=false", "disabled=true", "activeTasks=false", "testinstanceid=" + a + "," + b)) {
            assertTrue(filter, MonitoringFixture.ids(APP.get("/testinstance?" + filter)).contains(b));
        }
        // A comma list matches any of its names.
        assertEquals(new HashSet<>(Arrays.asList(a, b)), MonitoringFixture.ids(APP.get("/testinstance?testname=searchA,searchB")));
        assertEquals(400, APP.get("/testinstance?enabled=true&disabled=true").status);
        assertEquals(400, APP.get("/testinstance?testinstanceid=x").status);
    }

    @Test
    public void dueTasksAreCreatedWithinMaxCountAndFilters() {
        // Two like login instances and one ping instance, all on version v-task, which only this
        // test uses.
        int a1 = MonitoringFixture.instance(APP, "tA", "login", "v-task", true, 1, null);
        int a2 = MonitoringFixture.instance(APP, "tA", "login", "v-task", true, 1, null);
        int b = MonitoringFixture.instance(APP, "tB", "ping", "v-task", true, 2, null);

        // maxCount=1 hands out a task for only one of the two due login instances.
        Reply first = APP.as(AppTestSupport.CREATE_TASK_AND_RESULT).post("/task?maxCount=1&runInfo=r&testversionname=v-task&testdefinitionname=login", null);
        assertEquals(first.toString(), 1, first.json().size());
        JsonNode task = first.json().get(0);
        assertEquals("CREATED", task.get("state").asText());
        // A normal task's deadline is one hour after its start: 3600 seconds.
        assertEquals(60 * 60, ChronoUnit.SECONDS.between(time(task.get("start")), time(task.get("deadline"))));
        // Only b lies on testbed tb2.
        assertEquals(new HashSet<>(Arrays.asList(b)), taskInstances(APP.post("/task?maxCount=5&runInfo=r&testversionname=v-task&testbed=tb2", null)));
        // Only the login instance passed over by the first call is left, so an instance that
        // already got a task gets no second one.
        Set<Integer> rest = taskInstances(APP.post("/task?maxCount=5&runInfo=r&testversionname=v-task", null));
        assertEquals(1, rest.size());
        assertTrue(rest.contains(a1) || rest.contains(a2));
        // Both tA instances already have tasks, so none is created.
        assertEquals(0, APP.post("/task?maxCount=5&runInfo=r&testname=tA", null).json().size());

        // A stress request makes stresstestCount tasks for the named instance, here 2, although b
        // already has a task.
        Reply stress = APP.post("/task?testinstanceid=" + b + "&stresstestCount=2&runInfo=s", null);
        assertEquals(new HashSet<>(Arrays.asList(b)), taskInstances(stress));
        assertEquals(2, stress.json().size());
        JsonNode stressTask = stress.json().get(0);
        // Stress tasks get six hours, 21600 seconds, between start and deadline.
        assertEquals(6 * 60 * 60, ChronoUnit.SECONDS.between(time(stressTask.get("start")), time(stressTask.get("deadline"))));
        assertEquals(BASE + "task/" + stressTask.get("id").asLong(), stressTask.get("@id").asText());
        assertTrue(APP.get("/task?active=true").body.contains("\"id\":" + stressTask.get("id").asLong()));
    }

    private static Set<Integer> taskInstances(Reply r) {
        assertEquals(r.toString(), 200, r.status);
        Set<Integer> res = new HashSet<>();
        for (JsonNode n : r.json())
            res.add(Integer.parseInt(n.get("testInstance").asText().replace(BASE + "testinstance/", "")));
        return res;
    }

    @Test
    public void noTasksWhileAllOrProductionTestsAreDisabled() {
        int p = MonitoringFixture.instance(APP, "disabledCheck", "ping", "production", true, 2, null);
        try {
            // With all tests disabled, neither a normal nor a stress request creates a task.
            assertEquals(200, APP.put("/admin", "{\"disableAllTests\":true,\"disableProductionTests\":false}").status);
            assertEquals(0, APP.post("/task?maxCount=5&runInfo=r&testname=disabledCheck", null).json().size());
            assertEquals(0, APP.post("/task?testinstanceid=" + p + "&stresstestCount=1&runInfo=r", null).json().size());

            // With production tests disabled, a request filtered on version production gets none,
            // while the same instance is still handed a task when only its name is filtered.
            assertEquals(200, APP.put("/admin", "{\"disableAllTests\":false,\"disableProductionTests\":true}").status);
            assertEquals(0, APP.post("/task?maxCount=5&runInfo=r&testversionname=production&testname=disabledCheck", null).json().size());
            assertEquals(1, APP.post("/task?maxCount=5&runInfo=r&testname=disabledCheck", null).json().size());
        } finally {
            // Restores both switches even if an assertion failed.
            APP.put("/admin", "{\"disableAllTests\":false,\"disableProductionTests\":false}");
        }
    }

    @Test
    public void tasksAreUpdatedExpiredAndDeleted() {
        int i = MonitoringFixture.instance(APP, "taskUpdate", "ping", "dev", true, 2, null);
        long id = firstTask(APP.post("/task?maxCount=1&runInfo=r&testname=taskUpdate", null));
        JsonNode task = APP.get("/task/" + id).json();

        // A full task body moved to CANCELLED, with the deadline copied from the stored task.
        String cancelled = "{\"id\":" + id + ",\"testInstance\":" + i + ",\"state\":\"CANCELLED\",\"runInfo\":\"r\",\"deadline\":\"" + task.get("deadline").asText() + "\"}";
        Reply answer = APP.as(AppTestSupport.CREATE_TASK_AND_RESULT).put("/task/" + id, cancelled);
        assertEquals(answer.toString(), 200, answer.status);
        assertEquals("CANCELLED", answer.json().get("state").asText());
        // The stop time the service set on cancelling is the one stored.
        assertEquals(time(answer.json().get("stop")), time(APP.get("/task/" + id).json().get("stop")));

        // Refused: another id in the body, FINISHED or EXPIRED set by PUT, and RUNNING with a stop
        // time.
        assertEquals(400, APP.put("/task/" + id, cancelled.replace("\"id\":" + id, "\"id\":" + (id + 1))).status);
        assertEquals(400, APP.put("/task/" + id, cancelled.replace("CANCELLED", "FINISHED")).status);
        assertEquals(400, APP.put("/task/" + id, cancelled.replace("CANCELLED", "EXPIRED")).status);
        assertEquals(400, APP.put("/task/" + id, cancelled.replace("CANCELLED\"", "RUNNING\",\"stop\":\"2020-01-01T00:00:00Z\"")).status);
        assertEquals(403, NOBODY.put("/task/" + id, cancelled).status);

        // an open task past its deadline is listed as expired, then expired
        long late = firstTask(APP.post("/task?testinstanceid=" + i + "&stresstestCount=1&runInfo=r", null));
        // A deadline long past makes this still open task overdue.
        Reply overdue = APP.put("/task/" + late, "{\"id\":" + late + ",\"testInstance\":" + i + ",\"state\":\"RUNNING\",\"deadline\":\"2020-01-01T00:00:00Z\"}");
        assertEquals(overdue.toString(), 200, overdue.status);
        assertTrue(APP.get("/task?expired=true").body.contains("\"id\":" + late));
        // The expire request marks overdue open tasks EXPIRED and lists them.
        Reply expired = APP.post("/task/expired", null);
        assertTrue(expired.body, expired.body.contains("\"id\":" + late));
        assertEquals("EXPIRED", APP.get("/task/" + late).json().get("state").asText());
        assertEquals(403, NOBODY.post("/task/expired", null).status);

        assertEquals(403, NOBODY.delete("/task/" + late).status);
        assertEquals(204, APP.delete("/task/" + late).status);
        assertEquals(404, APP.get("/task/" + late).status);
    }

    @Test
    public void taskRequestsRefused() {
        assertEquals(400, APP.post("/task?maxCount=1", null).status);
        assertEquals(400, APP.post("/task?runInfo=r", null).status);
        assertEquals(400, APP.post("/task?stresstestCount=2&runInfo=r", null).status);
        assertEquals(400, APP.post("/task?stresstestCount=2&testinstanceid=1&maxCount=1&runInfo=r", null).status);
        assertEquals(403, NOBODY.post("/task?maxCount=1&runInfo=r", null).status);
        assertEquals(400, APP.get("/task?last=101").status);
        assertEquals(400, APP.get("/task?active=true&expired=true").status);
        assertEquals(400, APP.get("/task?expired=false").status);
    }

    @Test
    public void resultsFinishTheirTaskAndFeedRunsRrdAndStatistics() {
        int i = MonitoringFixture.instance(APP, "results", "login", "dev", true, 1, "ok");
        long task = firstTask(APP.post("/task?maxCount=1&runInfo=r&testname=results", null));

        // Created 150 seconds ago; next run and expire below are derived from it.
        Instant created = Instant.now().minusSeconds(150);
        Reply posted = APP.as(AppTestSupport.CREATE_TASK_AND_RESULT).post("/result", "{\"testInstance\":" + i + ",\"task\":" + task +
                ",\"summary\":\"SUCCESS\",\"created\":\"" + created + "\",\"results\":{\"fixed_node_name\":\"n1\",\"extract\":{\"speed\":42}}}");
        assertEquals(posted.toString(), 200, posted.status);
        long first = posted.json().get("id").asLong();
        assertTrue(posted.body, posted.json().get("@id").asText().endsWith("/result/" + first));

        // A result that names its task finishes that task and is linked from it.
        JsonNode finished = APP.get("/task/" + task).json();
        assertEquals("FINISHED", finished.get("state").asText());
        assertEquals(BASE + "result/" + first, finished.get("result").asText());

        // next run: the next 5 minute mark after creation; expire: 2 x the 10 minute minimum timeout later
        Instant nextRun = created.truncatedTo(ChronoUnit.HOURS).plusSeconds((created.getEpochSecond() % 3600 / 300 + 1) * 300);
        JsonNode stats = APP.get("/testinstancestatistics/" + i).json();
        assertEquals(nextRun, time(stats.get("nextRun")));
        // Expire is 20 minutes after next run.
        assertEquals(nextRun.plusSeconds(20 * 60), time(APP.get("/result/" + first).json().get("expire")));

        assertEquals(200, MonitoringFixture.result(APP, i, null, "FAILURE", 30, null).status);
        // Results are written to an RRD file named by definition and instance id in the configured
        // directory.
        assertTrue(new File(RULE.getConfiguration().getRrdDbDir(), "login-" + i + ".rrd").length() > 0);
        stats = APP.get("/testinstancestatistics?testinstanceid=" + i).json().get(0);
        // Checked with at least 1 rather than an exact value, as the failure only needs to be
        // counted.
        assertEquals("failure", stats.get("rrdStatistics").get("metric").asText());
        assertTrue(stats.toString(), stats.get("rrdStatistics").get("dayTotal").asDouble() >= 1);
        assertTrue(stats.toString(), stats.get("summation").get("day").get("failure").asDouble() >= 1);

        // A second result for a task already finished is answered 409.
        assertEquals(409, MonitoringFixture.result(APP, i, task, "SUCCESS", 10, null).status);
    }

    @Test
    public void resultsAreSearchedLastAndHistoryAndExtracted() {
        int i = MonitoringFixture.instance(APP, "history", "ping", "hist", true, 2, null);
        // The older result carries speed 42; the newer one has no extract.
        long older = MonitoringFixture.result(APP, i, null, "SUCCESS", 120, "\"fixed_node_name\":\"n1\",\"extract\":{\"speed\":42}").json().get("id").asLong();
        long newer = MonitoringFixture.result(APP, i, null, "WARNING", 60, "\"fixed_node_name\":\"n1\"").json().get("id").asLong();
        assertEquals("SUCCESS", APP.get("/result/" + older).json().get("summary").asText());
        assertEquals(404, APP.get("/result/999999").status);

        // last keeps only the newest result; with summary it keeps the newest result of that
        // summary.
        assertEquals(Arrays.asList(newer), resultIds(APP.get("/result?testinstanceid=" + i + "&last")));
        assertEquals(Arrays.asList(newer), resultIds(APP.get("/result?testname=history&testbed=tb2&last")));
        assertEquals(Arrays.asList(older), resultIds(APP.get("/result?testinstanceid=" + i + "&last&summary=success")));
        // Without last, all results are listed, newest first.
        assertEquals(Arrays.asList(newer, older), resultIds(APP.get("/result?testinstanceid=" + i)));
        assertEquals(Arrays.asList(newer), resultIds(APP.get("/result?testinstanceid=" + i + "&last=1")));
        // Ninety seconds ago in RFC 1123 form, with spaces encoded; only the older result, at 120
        // seconds, falls before it.
        String till = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().minusSeconds(90).atZone(java.time.ZoneOffset.UTC));
        assertEquals(Arrays.asList(older), resultIds(APP.get("/result?testinstanceid=" + i + "&till=" + till.replace(" ", "%20"))));

        // Each line is node name, summary and the value; the newer result has no speed, so one
        // line is left.
        Reply csv = APP.get("/result/results/extract/speed?testinstanceid=" + i);
        assertEquals(csv.toString(), 200, csv.status);
        assertTrue(csv.head, csv.head.contains("text/plain"));
        assertEquals("n1,SUCCESS,42\n", csv.body);
        // No matching result gives 204.
        assertEquals(204, APP.get("/result/results/extract/speed?testinstanceid=999999&last").status);

        // A test name alone is refused, and with last and a summary too, while name and testbed
        // with last are accepted.
        assertEquals(400, APP.get("/result?testname=history").status);
        assertEquals(400, APP.get("/result?testinstanceid=" + i + "&last=abc").status);
        assertEquals(400, APP.get("/result?testinstanceid=" + i + "&last&summary=BOGUS").status);
        assertEquals(400, APP.get("/result?testname=history&last&summary=SUCCESS").status);
    }

    /**
     * Keeps the reply order, since result order is checked, unlike the id sets elsewhere.
     */
    private static java.util.List<Long> resultIds(Reply r) {
        assertEquals(r.toString(), 200, r.status);
        java.util.List<Long> res = new java.util.ArrayList<>();
        for (JsonNode n : r.json())
            res.add(n.get("id").asLong());
        return res;
    }

    @Test
    public void resultsRefused() {
        // User "bad" has a failed self test.
        int i = MonitoringFixture.instance(APP, "selftest", "login", "dev", true, 1, "bad");
        long task = firstTask(APP.post("/task?maxCount=1&runInfo=r&testname=selftest", null));
        // The result is answered 205, its task is cancelled and no result is stored.
        assertEquals(205, MonitoringFixture.result(APP, i, task, "SUCCESS", 10, null).status);
        assertEquals("CANCELLED", APP.get("/task/" + task).json().get("state").asText());
        assertEquals(0, APP.get("/result?testinstanceid=" + i).json().size());

        assertEquals(403, MonitoringFixture.result(NOBODY, i, null, "SUCCESS", 10, null).status);
        // Missing summary, missing created time, or missing instance: each gives 400.
        assertEquals(400, APP.post("/result", "{\"testInstance\":" + i + ",\"created\":\"" + Instant.now() + "\"}").status);
        assertEquals(400, APP.post("/result", "{\"testInstance\":" + i + ",\"summary\":\"SUCCESS\"}").status);
        assertEquals(400, APP.post("/result", "{\"summary\":\"SUCCESS\",\"created\":\"" + Instant.now() + "\"}").status);
    }
}
