package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * GUI config sets, resources and resource classes as their resources and the GUI config DAO
 * build, write and read them.
 */
public class GuiConfigJsonTest {
    private static final String BASE = "http://fedmon.example.org/api/";
    private static final UriTool URI_TOOL = JsonLdObjectsMetaData
            .getInstance(Resource.class.getPackage().getName()).makeUriTool(BASE, null);

    private static ObjectMapper mapper() {
        ObjectMapper mapper = Jackson.newObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        return mapper;
    }

    /** An id-only server, as the DAOs make them. */
    private static Server server(int id) {
        return new ServerBuilder().setId(id).createMinimized(Minimization.ID_ONLY);
    }

    @Test
    public void guiConfigSetRoundTripsWithServerLinksAndStoredJson() throws Exception {
        ObjectMapper mapper = mapper();
        GuiConfigSet orig = URI_TOOL.setUriRecursive(new GuiConfigSetBuilder().setId("cs")
                .setBindableServers(Arrays.asList(server(7), server(8)))
                .setHideServers(Collections.singletonList(server(9)))
                .setFlag("showAll", true)
                .setGtsConfig(mapper.readValue("{\"url\":\"https://gts.example.org\",\"opts\":{\"a\":[1,2]}}", GtsConfig.class))
                .setTriggeredMessages(Collections.singletonList(mapper.readValue("{\"trigger\":\"login\",\"text\":\"hi\"}", TriggeredMessage.class)))
                .setLoginSites(Collections.singletonList(mapper.readValue("{\"name\":\"site\"}", LoginSite.class)))
                .setDescription("test set")).createMinimized(Minimization.FULL_WITH_MINIMAL_LINK_IDS);
        JsonNode json = mapper.valueToTree(orig);

        assertEquals(BASE + "guiconfigset/cs", json.get("@id").asText());
        assertEquals("[\"" + BASE + "server/7\",\"" + BASE + "server/8\"]", json.get("bindableServers").toString());
        assertEquals("https://gts.example.org", json.get("gtsConfig").get("url").asText());
        assertEquals("[1,2]", json.get("gtsConfig").get("opts").get("a").toString());
        assertEquals("login", json.get("triggeredMessages").get(0).get("trigger").asText());

        GuiConfigSet read = mapper.treeToValue(json, GuiConfigSet.class);
        assertEquals(orig, read);
        assertEquals("7,8", read.getBindableServersIdCsv());
        assertEquals("9", read.getHideServersIdCsv());
        // The stored column text reads back equal, as the DAO reads it.
        assertEquals(orig.getGtsConfig(), mapper.readValue(orig.getGtsConfigAsJsonString(), GtsConfig.class));
    }

    @Test
    public void resourceRoundTripsWithServerAndResourceClassLinks() throws Exception {
        ObjectMapper mapper = mapper();
        Resource orig = URI_TOOL.setUriRecursive(new ResourceBuilder().setId(5)
                .setServer(server(7))
                .setResourceClass(new ResourceClassBuilder().setId("node").createMinimized(Minimization.MINIMAL_ID_ONLY))
                .setSliverType("raw-pc")
                .setDefaultExclusive(true)).create();
        JsonNode json = mapper.valueToTree(orig);

        assertEquals(BASE + "resource/5", json.get("@id").asText());
        assertEquals(BASE + "server/7", json.get("server").asText());
        assertEquals(BASE + "resourceclass/node", json.get("resourceClass").asText());

        Resource read = mapper.treeToValue(json, Resource.class);
        assertEquals(orig, read);
        assertEquals(Integer.valueOf(7), read.getServerId());
        assertEquals("node", read.getResourceClassId());
    }

    /**
     * The GET /guiconfig path: the DAO gives resource class builders (the resource resource filters
     * them into a Set), the UriTool sets the URIs, and FULL_EMBED_ONLY_CHILDREN embeds the classes
     * and their resources while servers and default resources stay links.
     */
    @Test
    public void guiConfigEmbedsResourceClassesAndTheirResources() throws Exception {
        ObjectMapper mapper = mapper();
        ResourceBuilder resource = new ResourceBuilder().setId(5).setServer(server(7)).setSliverType("raw-pc");
        ResourceClassBuilder resourceClass = new ResourceClassBuilder().setId("node").setHrn("Node").setWeight(3)
                .setParent(new ResourceClassBuilder().setId("generic").createMinimized(Minimization.ID_ONLY))
                .addResourceBuilder(resource)
                .addDefaultResourceBuilder(resource);
        JFedExperimenterGuiConfigBuilder builder = new JFedExperimenterGuiConfigBuilder()
                .setBindableServers(Collections.singletonList(server(7)))
                .setResourceClassBuilders(new HashSet<>(Collections.singletonList(resourceClass)));
        URI_TOOL.setUriRecursive(builder);
        JsonNode json = mapper.valueToTree(builder.createMinimized(Minimization.FULL_EMBED_ONLY_CHILDREN));

        assertFalse(json.has("@id"));
        assertEquals(BASE + "server/7", json.get("bindableServers").get(0).asText());
        JsonNode rc = json.get("resourceClasses").get(0);
        assertEquals(BASE + "resourceclass/node", rc.get("@id").asText());
        assertEquals(BASE + "resourceclass/generic", rc.get("parent").asText());
        assertEquals(BASE + "resource/5", rc.get("defaultResources").get(0).asText());
        JsonNode res = rc.get("resources").get(0);
        assertEquals(BASE + "resource/5", res.get("@id").asText());
        assertEquals(BASE + "server/7", res.get("server").asText());
        assertEquals("raw-pc", res.get("sliverType").asText());

        ResourceClass read = mapper.treeToValue(rc, ResourceClass.class);
        assertEquals(resourceClass.create(), read);
        assertEquals(Collections.singletonList(5), read.getDefaultResourceIds());
    }

    @Test(expected = IllegalStateException.class)
    public void resourceClassRefusesResourcesInBothForms() {
        new ResourceClassBuilder().setId("node")
                .setResources(Collections.singletonList(new ResourceBuilder().setId(5).create()))
                .addResourceBuilder(new ResourceBuilder().setId(6))
                .create();
    }

    /**
     * The jFed version rules of the GUI config: missing parts are 0, parts compare as numbers, a
     * suffix is ignored, and text that is no version gives no version numbers.
     */
    @Test
    public void jFedVersionNumbers() {
        VersionNumbers v = new UserInfoBuilder().setVersionJFed("5.7.3-SNAPSHOT").create().getVersion().getjFedVersionNumbers();
        assertEquals(new VersionNumbers("5.7.3.0"), v);
        assertEquals(new VersionNumbers("5.7.3").hashCode(), v.hashCode());
        assertTrue(v.isGreaterThanOrEqual(new VersionNumbers("5.7")));
        assertTrue(v.isLessThan(new VersionNumbers("5.10")));
        assertFalse(v.isLessThan(new VersionNumbers("5.7.3")));

        assertNull(new UserInfoBuilder().setVersionJFed("unknown").create().getVersion().getjFedVersionNumbers());
        assertNull(new UserInfoBuilder().setUrn("urn:publicid:IDN+example.org+user+me").create().getVersion());
    }
}
