/*
 * Exercises the GUI configuration endpoints against the running application that the class rule
 * starts. APP calls with full rights and NOBODY with no level, so the status codes show which
 * calls need which right. All tests share one database, in which addServer inserts testbed tb and
 * server 5, so the set, class and user ids differ between tests. A typical test creates sets,
 * mappings, classes and resources by POST and then reads /guiconfig for a user urn, extra set ids
 * and a client version. It checks how the sets were merged, how they are filtered by version, and
 * how later writes update or remove them.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.AppTestSupport;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;

import com.fasterxml.jackson.databind.JsonNode;

import io.dropwizard.testing.junit.DropwizardAppRule;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The GUI configuration jobs through the running application: /guiconfig, /guiconfigset,
 * /resourceclass, /resource, /userconfigsetmapping and /resourcemapping.
 */
public class GuiConfigJobsTest {
    /**
     * A helper around the running app. Its rule is the class rule below, so the app starts once
     * for the whole class.
     */
    private static final AppTestSupport APP = new AppTestSupport();
    /**
     * The same helper acting with no level, for calls that must be served to anyone or refused to
     * anyone.
     */
    private static final AppTestSupport NOBODY = APP.as(AppTestSupport.NO_LEVEL);

    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = APP.rule;

    /**
     * The link of server 5 as the app writes it. The JSON bodies refer to the server by this link.
     */
    private static final String SERVER = "http://fedmon.test.example/server/5";

    /**
     * Runs once before all tests. Every posted resource refers to server 5, and the server row
     * references testbed tb, so tb is inserted first.
     */
    @BeforeClass
    public static void addServer() {
        try (Handle h = APP.dbi().open()) {
            h.execute("INSERT INTO testbed (id) VALUES ('tb')");
            h.execute("INSERT INTO server (id, testbed_id) VALUES (5, 'tb')");
        }
    }

    /** JSON written with ' for ". */
    private static String json(String s) {
        // Lets bodies be written with ' inside Java strings. A body therefore cannot contain a
        // real apostrophe, because it would become a quote as well.
        return s.replace('\'', '"');
    }

    private static void ok(AppTestSupport.Reply reply) {
        // Accepts both 200 and 204, since create, update and delete may answer with either. The
        // reply's text becomes the failure message.
        assertTrue(reply.toString(), reply.status == 200 || reply.status == 204);
    }

    private static int newResource(String body) {
        AppTestSupport.Reply reply = APP.post("/resource", json(body));
        ok(reply);
        // The server assigns the resource id, so it is taken from the reply for the later
        // mappings.
        return reply.json().get("id").asInt();
    }

    private static JsonNode guiConfig(String query) {
        // Read as NOBODY, so /guiconfig must be served to clients without any level.
        AppTestSupport.Reply reply = NOBODY.get("/guiconfig?" + query);
        assertEquals(reply.toString(), 200, reply.status);
        return reply.json();
    }

    @Test
    public void guiConfigMergesTheSetsOfAuthorityExtraIdsAndClientVersion() {
        // Four sets: auth-set is reached through the user's authority and extra-set through the
        // extra parameter. espec is mapped nowhere here, yet it appears for a new enough client.
        // unused-set is selected by nothing.
        ok(APP.post("/guiconfigset", json("{'id':'auth-set','flags':{'a':1},'bindableServers':['" + SERVER + "']}")));
        ok(APP.post("/guiconfigset", json("{'id':'extra-set','flags':{'b':2},'gtsConfig':{'url':'https://gts.example'},"
                + "'triggeredMessages':[{'text':'hi'}],'loginSites':[{'name':'site'}]}")));
        ok(APP.post("/guiconfigset", json("{'id':'espec','flags':{'c':3},'hideServers':['" + SERVER + "']}")));
        ok(APP.post("/guiconfigset", json("{'id':'unused-set','flags':{'d':4}}")));
        // Maps every user of the authority example.org to auth-set.
        ok(APP.post("/userconfigsetmapping", json("{'authority':'example.org','guiConfigSetId':'auth-set'}")));
        ok(APP.post("/resourceclass", json("{'id':'node','hrn':'Node','configSetIds':['auth-set']}")));
        // The resource links server 5 and allows links, and the mapping below puts it under class
        // node within auth-set.
        int resourceId = newResource("{'server':'" + SERVER + "','sliverType':'raw-pc','allowLinks':true}");
        ok(APP.post("/resourcemapping", json("{'resourceClassId':'node','resourceId':" + resourceId + ",'guiConfigSetId':'auth-set'}")));

        // The urn is URL-encoded, with %2B standing for +, so the authority it names is
        // example.org.
        String user = "userurn=urn:publicid:IDN%2Bexample.org%2Buser%2Balice&extra=extra-set";
        JsonNode config = guiConfig(user + "&version-jfed=6.0.0");
        // The flags of the three selected sets are merged into one object. The d flag of
        // unused-set is absent because nothing selects that set.
        assertEquals(json("{'a':1,'b':2,'c':3}"), config.get("flags").toString());
        assertEquals(SERVER, config.get("bindableServers").get(0).asText());
        assertEquals(SERVER, config.get("hideServers").get(0).asText());
        assertEquals("https://gts.example", config.get("gtsConfig").get("url").asText());
        assertEquals("hi", config.get("triggeredMessages").get(0).get("text").asText());
        assertEquals("site", config.get("loginSites").get(0).get("name").asText());
        JsonNode resource = config.get("resourceClasses").get(0).get("resources").get(0);
        assertEquals(resourceId, resource.get("id").asInt());
        assertTrue(resource.get("allowLinks").asBoolean());

        // A client before 5.7.4 gets no "espec" set, before 5.8.1 no link fields on resources.
        config = guiConfig(user + "&version-jfed=5.7.0");
        // At 5.7.0 the c flag of espec is gone, and the resource carries no allowLinks field.
        assertEquals(json("{'a':1,'b':2}"), config.get("flags").toString());
        assertFalse(config.get("resourceClasses").get(0).get("resources").get(0).has("allowLinks"));

        // Deleting the class (its mappings go with it) shows in the next GET.
        ok(APP.delete("/resourceclass/node"));
        assertEquals(0, guiConfig(user + "&version-jfed=6.0.0").get("resourceClasses").size());
    }

    @Test
    public void guiConfigSetsAreListedAsJsonOrHtmlAndWritten() {
        AppTestSupport.Reply created = APP.post("/guiconfigset", json("{'id':'set-x','description':'<b>x</b>','flags':{'f':true}}"));
        assertEquals(created.toString(), "http://fedmon.test.example/guiconfigset/set-x", created.json().get("@id").asText());
        assertEquals(400, APP.post("/guiconfigset", json("{'id':'ab'}")).status);
        // A PUT whose body id differs from the id in the path is refused.
        assertEquals(400, APP.put("/guiconfigset/set-x", json("{'id':'set-y'}")).status);
        AppTestSupport.Reply updated = APP.put("/guiconfigset/set-x", json("{'id':'set-x','description':'<b>x2</b>','flags':{'f':false}}"));
        assertEquals(updated.toString(), "false", updated.json().get("flags").get("f").asText());
        assertEquals("<b>x2</b>", APP.get("/guiconfigset/set-x").json().get("description").asText());

        // The same path answers with JSON or with HTML depending on the Accept header.
        AppTestSupport.Reply list = APP.call("GET", "/guiconfigset", null, "Accept: application/json");
        assertTrue(list.toString(), list.json().findValuesAsText("id").contains("set-x"));
        AppTestSupport.Reply html = APP.call("GET", "/guiconfigset", null, "Accept: text/html");
        assertTrue(html.head, html.head.contains("text/html"));
        // In HTML the description's markup is escaped, not rendered.
        assertTrue(html.body, html.body.contains("<dd>&lt;b&gt;x2&lt;/b&gt;</dd>"));

        // The list for one user holds only the sets mapped to the user's authority.
        ok(APP.post("/userconfigsetmapping", json("{'authority':'example.net','guiConfigSetId':'set-x'}")));
        JsonNode forUser = APP.call("GET", "/guiconfigset?userUrn=urn:publicid:IDN%2Bexample.net%2Buser%2Bbob", null,
                "Accept: application/json").json();
        assertEquals(1, forUser.size());
        assertEquals("set-x", forUser.get(0).get("id").asText());
        // A userUrn that is not a urn is a bad request.
        assertEquals(400, APP.get("/guiconfigset?userUrn=nonsense").status);

        // Reading a single set needs a level, unlike /guiconfig.
        assertEquals(403, NOBODY.get("/guiconfigset/set-x").status);
        // Deleting twice gives 204 and then 404, and afterwards the set cannot be read.
        assertEquals(204, APP.delete("/guiconfigset/set-x").status);
        assertEquals(404, APP.delete("/guiconfigset/set-x").status);
        assertEquals(404, APP.get("/guiconfigset/set-x").status);
    }

    @Test
    public void resourceClassAndResourceWritesShowInTheNextGuiConfig() {
        ok(APP.post("/guiconfigset", json("{'id':'set-r'}")));
        ok(APP.post("/resourceclass", json("{'id':'vm','hrn':'VM','weight':2,'configSetIds':['set-r']}")));
        int resourceId = newResource("{'server':'" + SERVER + "','sliverType':'xen'}");
        ok(APP.post("/resourcemapping", json("{'resourceClassId':'vm','resourceId':" + resourceId + ",'guiConfigSetId':'set-r'}")));
        assertEquals("VM", guiConfig("extra=set-r").get("resourceClasses").get(0).get("hrn").asText());

        // The weight of 2 is stored and read back unchanged.
        assertEquals(2, NOBODY.get("/resourceclass/vm").json().get("weight").asInt());
        assertTrue(NOBODY.get("/resourceclass").json().findValuesAsText("id").contains("vm"));
        assertTrue(NOBODY.get("/resource").json().findValuesAsText("sliverType").contains("xen"));
        // serverId filters the resources by server: server 5 has the resource and server 6 has
        // none.
        assertTrue(NOBODY.get("/resource?serverId=5").json().findValuesAsText("sliverType").contains("xen"));
        assertEquals(0, NOBODY.get("/resource?serverId=6").json().size());
        // Changing a class needs a level, and for APP the id in the body must still match the
        // path.
        assertEquals(403, NOBODY.put("/resourceclass/vm", json("{'id':'vm','hrn':'VM2'}")).status);
        assertEquals(400, APP.put("/resourceclass/vm", json("{'id':'other'}")).status);

        // The PUT repeats configSetIds, and the next /guiconfig shows the new hrn at once.
        ok(APP.put("/resourceclass/vm", json("{'id':'vm','hrn':'VM2','configSetIds':['set-r']}")));
        assertEquals("VM2", guiConfig("extra=set-r").get("resourceClasses").get(0).get("hrn").asText());
        // The resource body repeats its own id and its server. The changed sliver type then shows
        // both in /resource and in /guiconfig.
        ok(APP.put("/resource/" + resourceId, json("{'id':" + resourceId + ",'server':'" + SERVER + "','sliverType':'kvm'}")));
        assertEquals("kvm", NOBODY.get("/resource/" + resourceId).json().get("sliverType").asText());
        assertEquals("kvm", guiConfig("extra=set-r").get("resourceClasses").get(0).get("resources").get(0).get("sliverType").asText());

        ok(APP.delete("/resource/" + resourceId));
        assertEquals(404, NOBODY.get("/resource/" + resourceId).status);
        // After its only resource is deleted, the class is still listed. path() gives size 0
        // whether the resources field is empty or absent.
        assertEquals(0, guiConfig("extra=set-r").get("resourceClasses").get(0).path("resources").size());
        ok(APP.delete("/resourceclass/vm"));
        assertEquals(404, NOBODY.get("/resourceclass/vm").status);
    }

    @Test
    public void userAndResourceMappingsAreListedAddedAndRemovedByAdminsOnly() {
        ok(APP.post("/guiconfigset", json("{'id':'set-m','flags':{'m':1}}")));
        // A mapping row with an authority, a username and a set.
        String mapping = json("{'authority':'example.com','username':'carol','guiConfigSetId':'set-m'}");
        assertEquals(403, NOBODY.post("/userconfigsetmapping", mapping).status);
        ok(APP.post("/userconfigsetmapping", mapping));
        // a row with a username selects the set for that user only
        String setsOf = "/guiconfigset?userUrn=urn:publicid:IDN%2Bexample.com%2Buser%2B";
        assertTrue(APP.call("GET", setsOf + "carol", null, "Accept: application/json").body.contains("set-m"));
        assertFalse(APP.call("GET", setsOf + "dave", null, "Accept: application/json").body.contains("set-m"));
        // A mapping without an authority is refused.
        assertEquals(400, APP.post("/userconfigsetmapping", json("{'guiConfigSetId':'set-m'}")).status);
        assertEquals(403, NOBODY.get("/userconfigsetmapping").status);
        // The listing must contain the exact body text, so it has to write these three fields in
        // this order with nothing between them.
        assertTrue(APP.get("/userconfigsetmapping").json().toString().contains(mapping));
        assertEquals(403, NOBODY.delete("/userconfigsetmapping?authority=example.com&username=carol&guiConfigSetId=set-m").status);
        // Without username only the authority-wide row would be removed, and there is none.
        assertEquals(404, APP.delete("/userconfigsetmapping?authority=example.com&guiConfigSetId=set-m").status);
        assertEquals(204, APP.delete("/userconfigsetmapping?authority=example.com&username=carol&guiConfigSetId=set-m").status);
        assertFalse(APP.get("/userconfigsetmapping").json().toString().contains(mapping));

        ok(APP.post("/resourceclass", json("{'id':'lan','configSetIds':['set-m']}")));
        int resourceId = newResource("{'server':'" + SERVER + "'}");
        // a class of the set is listed before any resource is mapped to it
        JsonNode unmapped = guiConfig("extra=set-m").get("resourceClasses");
        assertEquals("lan", unmapped.get(0).get("id").asText());
        assertEquals(0, unmapped.get(0).path("resources").size());
        String resourceMapping = json("{'resourceClassId':'lan','resourceId':" + resourceId + ",'guiConfigSetId':'set-m'}");
        assertEquals(403, NOBODY.post("/resourcemapping", resourceMapping).status);
        ok(APP.post("/resourcemapping", resourceMapping));
        assertEquals(403, NOBODY.get("/resourcemapping").status);
        // The same exact-text check applies to the resource mapping listing.
        assertTrue(APP.get("/resourcemapping").json().toString().contains(resourceMapping));
        assertEquals("lan", guiConfig("extra=set-m").get("resourceClasses").get(0).get("id").asText());
        String query = "/resourcemapping?resourceClassId=lan&resourceId=" + resourceId + "&guiConfigSetId=set-m";
        assertEquals(403, NOBODY.delete(query).status);
        assertEquals(204, APP.delete(query).status);
        // A second delete of the same mapping gives 404.
        assertEquals(404, APP.delete(query).status);
        // Without its mapping the resource no longer shows under lan.
        assertEquals(0, guiConfig("extra=set-m").get("resourceClasses").get(0).path("resources").size());
    }

    @Test
    public void guiConfigOfOneUserIsNotServedToAnotherOfTheSameAuthority() {
        ok(APP.post("/guiconfigset", json("{'id':'set-erin','flags':{'erin':1}}")));
        ok(APP.post("/userconfigsetmapping", json("{'authority':'example.edu','username':'erin','guiConfigSetId':'set-erin'}")));
        String user = "userurn=urn:publicid:IDN%2Bexample.edu%2Buser%2B";
        // The mapped user gets the flag of their user-specific set.
        assertEquals(1, guiConfig(user + "erin").get("flags").get("erin").asInt());
        // Another user of the same authority must get no trace of set-erin, not even its flag
        // name.
        assertFalse(guiConfig(user + "frank").toString().contains("erin"));
    }
}
