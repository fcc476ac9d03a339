/*
 * Checks the GUI config JSON types without the running application. A GuiConfigSet and a Resource
 * get links from a UriTool, are turned into Jackson trees and read back. A ResourceClassBuilder is
 * expected to refuse mixed resource input, and client version strings taken from UserInfo are
 * parsed and compared. Each test builds its own mapper that fails on unknown properties, so a
 * field that is written but cannot be read back breaks the round trip.
 */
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

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules and links of the GUI config classes that the HTTP jobs do not reach.
 */
public class GuiConfigJsonTest {
    /**
     * The UriTool puts this base in front of every link it makes, and every expected link string
     * in the assertions is built from it, so changing it here moves all of them together.
     */
    private static final String BASE = "http://fedmon.example.org/api/";

    /**
     * Builds a Server that carries only its id, the form used as a link target. Once the UriTool
     * has run, server(7) serializes as BASE + "server/7".
     */
    private static Server server(int id) {
        return new ServerBuilder().setId(id).createMinimized(Minimization.ID_ONLY);
    }

    /** Server and resource class references are written as "@id" links and read back. */
    @Test
    public void guiConfigSetAndResourceRoundTripWithTheirLinks() throws Exception {
        // Unknown properties fail the read, so every field the types write must also be accepted
        // when they are read back.
        ObjectMapper mapper = Jackson.newObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        UriTool uriTool = JsonLdObjectsMetaData.getInstance(Resource.class.getPackage().getName()).makeUriTool(BASE, null);
        // setUriRecursive fills the links on the builder and on the nested servers before
        // createMinimized. FULL_WITH_MINIMAL_LINK_IDS keeps the set's own fields but writes each
        // referenced server as a bare link string.
        GuiConfigSet set = uriTool.setUriRecursive(new GuiConfigSetBuilder().setId("cs").setBindableServers(Arrays.asList(server(7), server(8)))
                .setHideServers(Collections.singletonList(server(9))).setFlag("showAll", true))
                .createMinimized(Minimization.FULL_WITH_MINIMAL_LINK_IDS);
        JsonNode setJson = mapper.valueToTree(set);
        // The list keeps its order: servers 7 then 8 become a JSON array of two link strings, not
        // of objects.
        assertEquals("[\"" + BASE + "server/7\",\"" + BASE + "server/8\"]", setJson.get("bindableServers").toString());
        assertEquals(BASE + "server/9", setJson.get("hideServers").get(0).asText());
        // Reading the links back must give an object equal to the written one, so each link has to
        // parse back into the same server id.
        assertEquals(set, mapper.treeToValue(setJson, GuiConfigSet.class));

        // The resource class is created at MINIMAL_ID_ONLY and the resource with plain create(),
        // yet both references still serialize as link strings.
        Resource resource = uriTool.setUriRecursive(new ResourceBuilder().setId(5).setServer(server(7))
                .setResourceClass(new ResourceClassBuilder().setId("node").createMinimized(Minimization.MINIMAL_ID_ONLY))
                .setSliverType("raw-pc")).create();
        JsonNode json = mapper.valueToTree(resource);
        assertEquals(Arrays.asList(BASE + "server/7", BASE + "resourceclass/node"),
                Arrays.asList(json.get("server").asText(), json.get("resourceClass").asText()));
        // On read the ids are taken back out of the link URIs: "server/7" gives the integer 7 and
        // "resourceclass/node" gives the string node, as the next assertion checks.
        Resource read = mapper.treeToValue(json, Resource.class);
        assertEquals(resource, read);
        assertEquals(Arrays.asList(7, "node"), Arrays.asList(read.getServerId(), read.getResourceClassId()));
    }

    /**
     * Resources may be given either as finished objects or as builders. create() is expected to
     * throw IllegalStateException when a list of one form is combined with a builder of the other.
     */
    @Test(expected = IllegalStateException.class)
    public void resourceClassRefusesResourcesInBothForms() {
        new ResourceClassBuilder().setId("node")
                .setResources(Collections.singletonList(new ResourceBuilder().setId(5).create()))
                .addResourceBuilder(new ResourceBuilder().setId(6))
                .create();
    }

    /**
     * The client version rules of the GUI config: missing parts are 0, parts compare as numbers, a
     * suffix is ignored, and text that is no version gives no version numbers.
     */
    @Test
    public void clientVersionNumbers() {
        // "5.7.3-SNAPSHOT" drops its suffix and the missing fourth part counts as 0, so it equals
        // 5.7.3.0.
        VersionNumbers v = new UserInfoBuilder().setVersionJFed("5.7.3-SNAPSHOT").create().getVersion().getjFedVersionNumbers();
        assertEquals(new VersionNumbers("5.7.3.0"), v);
        assertEquals(new VersionNumbers("5.7.3").hashCode(), v.hashCode());
        assertTrue(v.isGreaterThanOrEqual(new VersionNumbers("5.7")));
        // Parts compare as numbers: 7 < 10, so 5.7.3 is less than 5.10, where comparing the text
        // would give the opposite answer.
        assertTrue(v.isLessThan(new VersionNumbers("5.10")));
        assertFalse(v.isLessThan(new VersionNumbers("5.7.3")));

        // Text that is not a version gives null version numbers rather than an exception.
        assertNull(new UserInfoBuilder().setVersionJFed("unknown").create().getVersion().getjFedVersionNumbers());
        // A UserInfo built from a urn alone, with no version value set, has a null version.
        assertNull(new UserInfoBuilder().setUrn("urn:publicid:IDN+example.org+user+me").create().getVersion());
    }
}
