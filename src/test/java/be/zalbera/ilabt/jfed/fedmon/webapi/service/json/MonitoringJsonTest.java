/*
 * Round-trips the monitoring JSON types through one shared mapper that rejects unknown fields: a
 * TestInstance with mixed parameters, and a Result with its links and sub-results. It also checks
 * the rules of a few helpers on Result, Log and Task. Each round-trip test writes an object, reads
 * it back, checks that the copy equals the original, and then checks what the typed getters
 * recover from the copy.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MonitoringJsonTest {
    /**
     * Links in these tests are BASE plus "type/id", so the assertions on serialized URIs are built
     * on the same prefix.
     */
    private static final String BASE = "https://fedmon.example.org/";

    /** As the application configures it: unknown JSON fields are rejected. */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

    @Test
    public void testInstanceWithServerUserAndEmailParametersReadsBackFromItsJson() throws Exception {
        // The email parameter is a plain map tagged with an "@type". A LinkedHashMap keeps its
        // keys in the order they were put.
        Map<String, Object> email = new LinkedHashMap<>();
        email.put("@type", "TestEmailConfig");
        email.put("to", Arrays.asList("ops@example.org"));
        email.put("onlyOnFailure", true);

        // The parameters mix a Server object, a User object, a typed map and a boolean. The
        // read-back map must equal this one, so each of these kinds has to survive the write and
        // the read.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("server", new ServerBuilder().setId(7).setUri(URI.create(BASE + "server/7")).create());
        // The user carries a PEM value here, but after the round trip only a minimal stub without
        // it is expected.
        parameters.put("user", new UserBuilder().setId("u1").setUsername("alice").setPrivateKeyAndCertPem("PEM").create());
        parameters.put("email", email);
        parameters.put("rrd_enabled", true);

        TestInstance testInstance = new TestInstanceBuilder()
                .setId(12)
                .setUri(URI.create(BASE + "testinstance/12"))
                .setName("login-test")
                .setTestDefinition("login")
                .setFrequency(3)
                .setEnabled(true)
                .setParameters(parameters)
                .create();

        // A full round trip through text rather than through a tree, so the string serializers and
        // parsers are used.
        TestInstance readBack = MAPPER.readValue(MAPPER.writeValueAsString(testInstance), TestInstance.class);

        assertEquals(testInstance.getParameters(), readBack.getParameters());
        assertEquals(testInstance, readBack);
        // The user is kept as a minimal stub, which still carries the username; the key is dropped.
        assertEquals("alice", readBack.getUsernameParameter());
        assertNull(readBack.getUserParameter().getPrivateKeyAndCertPem());
        // The server id parameter is recovered from the server object, which gives 7 here.
        assertEquals(Integer.valueOf(7), readBack.getServerIdParameter());
        // The email parameter comes back as an object whose properties hold the recipient list
        // under "to".
        assertEquals(Arrays.asList("ops@example.org"), readBack.getEmailParameter().getProperties().get("to"));
    }

    /** Links to the test instance, task and test definition are written as URIs and read back. */
    @Test
    public void resultWithLinksRoundTrips() throws Exception {
        // The test instance and the test definition are MINIMAL_ID_ONLY objects with links, and
        // the task is given as an id plus a URI. All three are written as link strings.
        Result result = new ResultBuilder().setId(99L).setUri(URI.create(BASE + "result/99"))
                .setTestInstance(new TestInstanceBuilder().setId(12).setUri(URI.create(BASE + "testinstance/12"))
                        .createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY))
                .setTask(77L, URI.create(BASE + "task/77"))
                .setTestDefinition(new TestDefinitionBuilder().setId("login").setUri(URI.create(BASE + "testdefinition/login"))
                        .createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY))
                .setCreated(Timestamp.valueOf("2024-03-01 12:03:27.5")).setSummary("WARNING").addSubResult("duration", 12)
                .create();

        String json = MAPPER.writeValueAsString(result);
        // Each link must appear as a plain string value. The trailing comma in the first two
        // checks also requires another field to follow them.
        assertTrue(json, json.contains("\"testInstance\":\"" + BASE + "testinstance/12\",")
                && json.contains("\"task\":\"" + BASE + "task/77\",") && json.contains("\"testDefinition\":\"" + BASE + "testdefinition/login\""));
        // The created timestamp carries half a second, and the copy read back must still equal the
        // original.
        Result readBack = MAPPER.readValue(json, Result.class);
        assertEquals(result, readBack);
        // The task URI and the test instance URI are recovered from their link strings, and the
        // created time compares equal to the original's.
        assertEquals(Arrays.asList(URI.create(BASE + "task/77"), URI.create(BASE + "testinstance/12"), result.getCreated()),
                Arrays.asList(readBack.getTaskUri(), readBack.getTestInstanceUri(), readBack.getCreated()));
    }

    /** Empty sub-results are left out of the JSON; the result read back has no sub-result keys. */
    @Test
    public void resultWithoutSubResultsReadsBackWithNoSubResultKeys() throws Exception {
        // The sub-result map is empty but not null. It is left out of the JSON, so the copy read
        // back has an empty key set that can still be queried.
        Result result = new ResultBuilder().setId(98L).setSummary("SUCCESS").setResults(new HashMap<String, Object>()).create();

        Result readBack = MAPPER.readValue(MAPPER.writeValueAsString(result), Result.class);
        assertTrue(readBack.getSubResultKeys().isEmpty());
    }

    /** A summary stored as "warning" is compared like "WARNING", by either overload. */
    @Test
    public void worseStatusReplacesLowerCaseSummary() {
        // FAILURE is worse than WARNING, so it replaces the lower-case stored value. The stored
        // text is matched ignoring case.
        assertEquals("FAILURE", new ResultBuilder().setSummary("warning").setSummaryIfWorse(Result.ResultStatus.FAILURE).getSummary());
        // SUCCESS is not worse, so the summary keeps its original spelling in lower case.
        assertEquals("warning", new ResultBuilder().setSummary("warning").setSummaryIfWorse(Result.ResultStatus.SUCCESS).getSummary());
    }

    @Test
    public void logMediaTypeFromContentTypeIgnoresParametersAndRejectsUnsupportedTypes() {
        // Parameters after ";" are ignored.
        assertEquals(Log.LogMediaType.TEXT, Log.LogMediaType.byHttpMediaType("text/plain; charset=UTF-8"));
        // The type name matches ignoring case.
        assertEquals(Log.LogMediaType.JSON, Log.LogMediaType.byHttpMediaType("Application/JSON"));
        assertEquals(Log.LogMediaType.BINARY, Log.LogMediaType.byHttpMediaType("application/octet-stream"));
        // An unsupported type gives null rather than an exception, and so does a null header on
        // the next line.
        assertNull(Log.LogMediaType.byHttpMediaType("image/png"));
        assertNull(Log.LogMediaType.byHttpMediaType(null));
    }

    @Test
    public void implicitStateExpiresOnlyOpenTasksPastTheirDeadline() {
        // Both deadlines are relative to now: one a second in the past, one an hour ahead.
        Timestamp past = new Timestamp(System.currentTimeMillis() - 1000);
        Timestamp future = new Timestamp(System.currentTimeMillis() + 3_600_000);

        // With useImplicitState, a RUNNING task whose deadline has passed reports EXPIRED instead
        // of its stored state.
        assertEquals(Task.State.EXPIRED, new TaskBuilder().setId(1L).setState(Task.State.RUNNING).setDeadline(past)
                .useImplicitState().create().getState());
        // Before its deadline a task keeps its stored state.
        assertEquals(Task.State.CREATED, new TaskBuilder().setId(2L).setState(Task.State.CREATED).setDeadline(future)
                .useImplicitState().create().getState());
        // A CANCELLED task keeps that state even after its deadline has passed.
        assertEquals(Task.State.CANCELLED, new TaskBuilder().setId(3L).setState(Task.State.CANCELLED).setDeadline(past)
                .useImplicitState().create().getState());
    }
}
