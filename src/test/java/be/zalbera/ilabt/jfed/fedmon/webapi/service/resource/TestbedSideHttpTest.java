package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.AppTestSupport;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.AppTestSupport.Reply;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;

import com.fasterxml.jackson.databind.JsonNode;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The testbed side of the API through the running FedmonWebApiServiceApplication: two testbeds are
 * created once over HTTP (wall1 with a server, an AM service, a proxy, an organisation and category
 * "wired" and a flag; wall2 without servers in category "wireless") and read back through every resource.
 */
public class TestbedSideHttpTest {
    private static final String BASE = "http://fedmon.test.example/";
    private static final String WALL1_CM = "urn:publicid:IDN+wall1.example+authority+cm";
    private static final String WALL2_CM = "urn:publicid:IDN+wall2.example+authority+cm";

    private static final AppTestSupport APP = new AppTestSupport();
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = APP.rule;

    private static int wall1ServerId;

    @BeforeClass
    public static void createTestbeds() {
        Reply wall1 = APP.post("/testbed", "{\"id\":\"wall1\",\"longName\":\"Virtual Wall 1\"," +
                "\"organisation\":{\"id\":\"imec\",\"name\":\"imec\",\"technicalContactEmails\":[\"tech@imec.example\"]}," +
                "\"primaryContactEmails\":[\"boss@wall.example\"],\"categories\":[{\"name\":\"wired\"}]," +
                "\"servers\":[{\"name\":\"wall1-server\",\"flags\":[\"reconnect_each_time\"],\"services\":[{\"api\":\"Geni.AM\",\"apiVersion\":\"3\"," +
                "  \"urn\":\"" + WALL1_CM + "\",\"url\":\"https://wall1.example:12369/am/3.0\"}]}]," +
                "\"proxies\":[{\"name\":\"bastion\",\"type\":\"SSH\",\"hostname\":\"bastion.example\",\"portRange\":\"22\"}]}");
        assertEquals(wall1.toString(), 200, wall1.status);
        wall1ServerId = wall1.json().get("servers").get(0).get("id").asInt();
        Reply wall2 = APP.post("/testbed", "{\"id\":\"wall2\",\"longName\":\"Virtual Wall 2\"," +
                "\"defaultComponentManagerUrn\":\"" + WALL2_CM + "\",\"categories\":[{\"name\":\"wireless\"}]}");
        assertEquals(wall2.toString(), 200, wall2.status);
    }

    @Test
    public void rootListsTheCollections() {
        JsonNode root = APP.as(AppTestSupport.NO_LEVEL).get("/").json();
        assertEquals(BASE + "testbed", root.get("testbed").asText());
        assertEquals(BASE + "serverglimpse", root.get("serverglimpse").asText());
    }

    @Test
    public void disablingAllTestsCancelsOpenTasks() {
        long running, finished;
        try (Handle h = APP.dbi().open()) {
            running = h.createQuery("INSERT INTO task (state, deadline) VALUES ('RUNNING', now() + interval '1 hour') RETURNING id").mapTo(Long.class).first();
            finished = h.createQuery("INSERT INTO task (state, deadline) VALUES ('FINISHED', now() + interval '1 hour') RETURNING id").mapTo(Long.class).first();
        }
        Reply admin = APP.put("/admin", "{\"disableAllTests\":true,\"disableProductionTests\":false}");
        assertTrue(admin.toString(), admin.json().get("disableAllTests").asBoolean());
        assertEquals("CANCELLING", APP.get("/task/" + running).json().get("state").asText());
        assertEquals("FINISHED", APP.get("/task/" + finished).json().get("state").asText());
        assertFalse(APP.put("/admin", "{\"disableAllTests\":false,\"disableProductionTests\":false}").json().get("disableAllTests").asBoolean());
    }

    @Test
    public void usersAreWrittenByAdminsAndReadWithTheTaskAndResultLevel() {
        assertEquals(200, APP.post("/user", "{\"id\":\"mon1\",\"authorityUrn\":\"" + WALL1_CM + "\",\"username\":\"mon1\",\"privateKeyAndCertPem\":\"PEM\"}").status);
        assertEquals("mon1", APP.as(AppTestSupport.CREATE_TASK_AND_RESULT).get("/user/mon1").json().get("username").asText());
        assertEquals(403, APP.as(AppTestSupport.NO_LEVEL).get("/user").status);
        assertEquals(400, APP.put("/user/mon1", "{\"id\":\"other\",\"authorityUrn\":\"a\",\"username\":\"u\",\"privateKeyAndCertPem\":\"p\"}").status);
        assertEquals(400, APP.post("/user", "{\"id\":\"mon2\",\"authorityUrn\":\"a\",\"privateKeyAndCertPem\":\"p\"}").status);
    }

    @Test
    public void freshDatabaseOffersTheSeededFrequencies() {
        JsonNode hourly = APP.get("/frequency/2").json();
        assertEquals("0 * * * *", hourly.get("cron").asText());
        assertEquals(BASE + "frequency/2", hourly.get("@id").asText());
        assertTrue(APP.get("/frequency/4").json().get("never").asBoolean());
        assertEquals(4, APP.get("/frequency").json().size());
        assertEquals(404, APP.get("/frequency/99999").status);
    }

    @Test
    public void testbedCategoriesComeFromTheCreatedTestbeds() {
        JsonNode categories = APP.get("/testbedcategory").json();
        List<String> names = new ArrayList<>();
        categories.forEach(c -> names.add(c.get("name").asText()));
        assertTrue(names.toString(), names.contains("wired") && names.contains("wireless"));
        int wiredId = categories.get(names.indexOf("wired")).get("id").asInt();
        assertTrue(APP.get("/testbedcategory/" + wiredId).json().get("testbeds").toString().contains(BASE + "testbed/wall1"));
        assertEquals(501, APP.put("/testbedcategory/" + wiredId, "{\"id\":" + wiredId + ",\"name\":\"x\"}").status);
    }

    @Test
    public void organisationsShowTechnicalEmailsOnlyWithTheTaskAndResultLevel() {
        assertEquals("tech@imec.example", APP.as(AppTestSupport.CREATE_TASK_AND_RESULT).get("/organisation/imec").json().get("technicalContactEmails").get(0).asText());
        assertFalse(APP.as(AppTestSupport.NO_LEVEL).get("/organisation/imec").json().has("technicalContactEmails"));
        assertTrue(APP.as(AppTestSupport.CREATE_TASK_AND_RESULT).get("/organisation").body.contains("tech@imec.example"));
        assertFalse(APP.as(AppTestSupport.NO_LEVEL).get("/organisation").body.contains("tech@imec.example"));
        assertEquals(200, APP.post("/organisation", "{\"id\":\"ugent\",\"name\":\"UGent\"}").status);
        assertEquals("Ghent University", APP.put("/organisation/ugent", "{\"id\":\"ugent\",\"name\":\"Ghent University\"}").json().get("name").asText());
        assertEquals(400, APP.put("/organisation/ugent", "{\"id\":\"other\",\"name\":\"x\"}").status);
        assertEquals(501, APP.post("/organisation", "{\"id\":\"withtb\",\"testbeds\":[\"wall1\"]}").status);
    }

    @Test
    public void createdTestbedIsReadBackWithLinksOrEmbedded() {
        JsonNode linked = APP.get("/testbed/wall1").json();
        assertEquals(WALL1_CM, linked.get("defaultComponentManagerUrn").asText());
        assertEquals(BASE + "server/" + wall1ServerId, linked.get("servers").get(0).asText());
        assertEquals(BASE + "server/" + wall1ServerId, linked.get("defaultServer").asText());
        assertEquals(BASE + "organisation/imec", linked.get("organisation").asText());

        JsonNode embedded = APP.get("/testbed/wall1?embed=true").json();
        assertEquals("wall1-server", embedded.get("servers").get(0).get("name").asText());
        assertEquals("bastion", embedded.get("proxies").get(0).get("name").asText());
        assertEquals("wired", embedded.get("categories").get(0).get("name").asText());

        assertEquals(409, APP.post("/testbed", "{\"id\":\"wall1\"}").status);
        assertEquals(400, APP.post("/testbed", "{\"id\":\"wall9\",\"servers\":[{\"id\":5,\"name\":\"s\"}]}").status);
        assertEquals(404, APP.get("/testbed/nope").status);
    }

    @Test
    public void testbedSearchFilters() {
        assertEquals(ids("wall2"), ids(APP.get("/testbed?category=wireless").json()));
        assertEquals(ids("wall1"), ids(APP.get("/testbed?urn=" + WALL1_CM.replace("+", "%2B")).json()));
        assertEquals(ids("wall1", "wall2"), ids(APP.get("/testbed?id=wall1,wall2").json()));
        // searches leave out the contact e-mails unless full=true
        assertFalse(APP.get("/testbed?id=wall1").json().get(0).has("primaryContactEmails"));
        assertTrue(APP.get("/testbed?id=wall1&full=true").json().get(0).has("primaryContactEmails"));
    }

    @Test
    public void testbedCategoryAndFederationLinks() {
        String wiredUri = APP.get("/testbed/wall1/categories").json().get(0).asText();
        String wirelessUri = APP.get("/testbed/wall2/categories").json().get(0).asText();
        assertEquals(200, APP.put("/testbed/wall2/categories", "[\"" + wiredUri + "\",\"" + wirelessUri + "\"]").status);
        assertEquals(ids("wall1", "wall2"), ids(APP.get("/testbed?category=wired").json()));

        assertEquals(200, APP.post("/federation", "{\"id\":\"fedlinks\"}").status);
        Reply linked = APP.put("/testbed/wall2/federations", "[\"" + BASE + "federation/fedlinks\"]");
        assertEquals("[\"" + BASE + "federation/fedlinks\"]", linked.body);
        assertEquals(BASE + "testbed/wall2", APP.get("/federation/fedlinks").json().get("testbeds").get(0).asText());
        assertEquals(404, APP.get("/testbed/unknown/categories").status);
        assertEquals(404, APP.get("/testbed/unknown/federations").status);
    }

    @Test
    public void contactEmailsAreMungedForReadersWithoutTheTaskAndResultLevel() {
        JsonNode hidden = APP.as(AppTestSupport.NO_LEVEL).get("/testbed/wall1?embed=true").json();
        assertEquals("boss (AT) wall -DOT- example", hidden.get("primaryContactEmails").get(0).asText());
        assertEquals("tech (AT) imec -DOT- example", hidden.get("organisation").get("technicalContactEmails").get(0).asText());
        JsonNode shown = APP.as(AppTestSupport.CREATE_TASK_AND_RESULT).get("/testbed/wall1").json();
        assertEquals("boss@wall.example", shown.get("primaryContactEmails").get(0).asText());
    }

    @Test
    public void testbedsXmlListsTheTestbedsAsAuthorities() {
        Reply xml = APP.get("/testbeds.xml");
        assertTrue(xml.head, xml.head.contains("application/xml"));
        assertTrue(xml.body, xml.body.contains("<authority urn=\"" + WALL1_CM + "\" reconnectEachTime=\"true\""));
        assertTrue(xml.body, xml.body.contains("<specialCase>reconnect_each_time</specialCase>"));
        assertTrue(xml.body, xml.body.contains("<url role=\"AM\" version=\"3\">https://wall1.example:12369/am/3.0</url>"));
        assertTrue(xml.body, xml.body.contains("<proxy hostname=\"bastion.example\" portRange=\"22\" proxyType=\"jFed SSH Proxy\"/>"));
        assertTrue(xml.body, xml.body.contains("<authority urn=\"" + WALL2_CM + "\" type=\"fake\""));
    }

    @Test
    public void serversAndServices() {
        JsonNode server = APP.get("/server/" + wall1ServerId).json();
        String serviceUri = server.get("services").get(0).asText();
        assertEquals(serviceUri, server.get("defaultAMService").asText());
        JsonNode service = APP.get(serviceUri.substring(BASE.length() - 1)).json();
        assertEquals("Geni.AM", service.get("api").asText());
        assertEquals(BASE + "server/" + wall1ServerId, service.get("server").asText());

        Reply created = APP.post("/server", "{\"testbed\":\"wall2\",\"name\":\"wall2-server\",\"services\":[{\"api\":\"Geni.AM\"," +
                "\"apiVersion\":\"2\",\"urn\":\"" + WALL2_CM + "\",\"url\":\"https://wall2.example/am\"}]}");
        assertEquals(created.toString(), BASE + "testbed/wall2", created.json().get("testbed").asText());
        assertEquals(1, created.json().get("services").size());
        int id = created.json().get("id").asInt();
        assertEquals(400, APP.put("/server/" + id, "{\"id\":" + id + ",\"testbed\":\"wall2\",\"services\":[{\"api\":\"x\"}]}").status);
        assertEquals(400, APP.post("/server", "{\"name\":\"no-testbed\"}").status);
    }

    @Test
    public void proxies() {
        JsonNode all = APP.get("/proxy").json();
        assertEquals("bastion", all.get(0).get("name").asText());
        assertEquals("bastion.example", APP.get("/proxy/" + all.get(0).get("id").asInt()).json().get("hostname").asText());
        assertEquals(404, APP.get("/proxy/99999").status);
    }

    @Test
    public void federations() {
        Reply created = APP.post("/federation", "{\"id\":\"fed4fire\",\"testbeds\":[\"wall1\"]}");
        assertEquals(created.toString(), BASE + "testbed/wall1", created.json().get("testbeds").get(0).asText());
        assertEquals(409, APP.post("/federation", "{\"id\":\"fed4fire\"}").status);
        assertTrue(APP.get("/federation").body.contains(BASE + "federation/fed4fire"));
        assertEquals(BASE + "federation/fed4fire", APP.get("/testbed/wall1/federations").json().get(0).asText());
        assertEquals(400, APP.put("/federation/fed4fire", "{\"id\":\"other\"}").status);
        // an unknown id is a 404, not a 500 from the cache loader
        assertEquals(404, APP.get("/federation/nope").status);
    }

    @Test
    public void serverGlimpses() {
        String path = "/serverglimpse/" + wall1ServerId;
        AppTestSupport monitor = APP.as(AppTestSupport.CREATE_TASK_AND_RESULT);
        assertEquals(3, monitor.put(path, "{\"server\":" + wall1ServerId + ",\"reputation\":3}").json().get("reputation").asInt());
        // a second PUT writes only what it carries
        JsonNode both = monitor.put(path, "{\"server\":" + wall1ServerId + ",\"healthInfo\":{\"timestamp\":\"2026-12-14T10:00:00Z\"}}").json();
        assertEquals(3, both.get("reputation").asInt());
        assertEquals("2026-12-14T10:00:00Z", both.get("healthInfo").get("timestamp").asText());
        assertEquals(400, monitor.put(path, "{\"server\":99999,\"reputation\":1}").status);

        assertEquals(403, monitor.post(path + "/maintenance", "{\"reason\":\"upgrade\"}").status);
        assertEquals("upgrade", APP.post(path + "/maintenance", "{\"reason\":\"upgrade\"}").json().get("maintenance").get(0).get("reason").asText());
        assertEquals(0, APP.put(path + "/maintenance", "[]").json().get("maintenance").size());
        assertTrue(APP.get("/serverglimpse").body.contains(BASE + "serverglimpse/" + wall1ServerId));

        assertEquals(204, APP.delete(path).status);
        assertEquals(404, APP.get(path).status);
    }

    @Test
    public void writesAreRefusedWithoutTheLevel() {
        String body = "{\"id\":\"wall3\",\"longName\":\"Virtual Wall 3\"}";
        assertEquals(403, APP.as(AppTestSupport.NO_LEVEL).post("/testbed", body).status);
        assertEquals(403, APP.as(AppTestSupport.CREATE_TASK_AND_RESULT).post("/testbed", body).status);
        assertEquals(403, APP.as(AppTestSupport.NO_LEVEL).put("/serverglimpse/" + wall1ServerId, "{\"server\":" + wall1ServerId + ",\"reputation\":1}").status);
        assertEquals(404, APP.get("/testbed/wall3").status);
    }

    private static List<String> ids(String... ids) {
        return java.util.Arrays.asList(ids);
    }

    private static List<String> ids(JsonNode testbeds) {
        List<String> res = new ArrayList<>();
        testbeds.forEach(t -> res.add(t.get("id").asText()));
        res.sort(null);
        return res;
    }
}
