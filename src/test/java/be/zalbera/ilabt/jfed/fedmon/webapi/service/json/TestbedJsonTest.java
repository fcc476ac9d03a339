/*
 * Tests round trips and minimization of the Testbed tree. A private builder assembles one testbed
 * with a category, an organisation, two servers (one holding an AM service that is also its
 * default), an id-only default server, a proxy and a federation. withUris sets the links on this
 * builder and creates the testbed at a given Minimization. The tests check that links, bare ids
 * and embedded objects all read back as equal testbeds, which fields each minimization keeps, how
 * builder mode resolves the default server, and how categories and unknown properties are read.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.dropwizard.jackson.Jackson;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The testbed tree (testbed, categories, organisation, servers, services, proxies, federations) as
 * TestbedDao builds it and TestbedResource writes and reads it.
 */
public class TestbedJsonTest {
    /**
     * Every expected link is this base plus the type's path and the id, such as proxy/2 or
     * testbedcategory/3.
     */
    private static final String BASE = "http://fedmon.example.org/api/";
    /** Stored jsonb whose fields no code names. */
    private static final String F4F_JSON = "{\"status\":\"member\",\"since\":2017,\"extra\":{\"x\":[1,2]}}";
    /**
     * Built from the package of Testbed, so one tool can link every JSON type in the tree.
     */
    private static final UriTool URI_TOOL = JsonLdObjectsMetaData
            .getInstance(Testbed.class.getPackage().getName()).makeUriTool(BASE, null);

    /** Configured like the service's environment mapper. */
    private static ObjectMapper mapper() {
        ObjectMapper mapper = Jackson.newObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        return mapper;
    }

    /**
     * Builder mode, the way TestbedDao.query(deep=true) fills it: the default server is an id-only
     * builder, the services and proxies are builders.
     */
    private static TestbedBuilder testbedBuilder() {
        ServiceBuilder am = new ServiceBuilder().setApi("Geni.AM").setApiVersion("3")
                .setUrn("urn:publicid:IDN+tb.example.org+authority+cm").setUrl("https://tb.example.org/am");
        // Service 21 is used both as the default AM service and in the service list of server 12.
        // Its link is checked later as BASE + "service/21".
        am.setId(21);
        // Server 12 is the full server named main, while server 13 carries only a name.
        ServerBuilder server12 = new ServerBuilder().setName("main").setBaseUrl("https://tb.example.org")
                .setLocation(new Location("BE", 51.0, 3.7)).setDefaultAMServiceBuilder(am).addServiceBuilder(am);
        server12.setId(12);
        ServerBuilder server13 = new ServerBuilder().setName("second");
        server13.setId(13);
        ProxyBuilder proxy = new ProxyBuilder().setName("bastion").setType("SSH").setHostname("bastion.example.org")
                .setPortRange("22-30").setUsernamePattern("fed4fire_{username}");
        proxy.setId(2);
        OrganisationBuilder organisation = new OrganisationBuilder().setName("Example Org");
        organisation.setId("org");
        // The federation is a finished object rather than a builder, and it stays a link in every
        // embedding mode.
        Federation federation = new FederationBuilder().setId("fed").create();

        return new TestbedBuilder().setId("tb")
                .setLongName("Example testbed")
                .setDefaultComponentManagerUrn("urn:publicid:IDN+tb.example.org+authority+cm")
                .setGeniId("tb-geni")
                .addCategory(3, "wireless")
                .setOrganisation(organisation.create())
                .addServerBuilder(server12)
                .addServerBuilder(server13)
                .setDefaultServerBuilder(new ServerBuilder().setId(12))
                .setProxyBuilders(Collections.singletonList(proxy))
                .setFederations(Collections.singletonList(federation))
                .setPrimaryContactEmails(Arrays.asList("a@example.org", "b@example.org"));
    }

    /**
     * Links are set on the builder before minimizing, so every minimization sees the same links.
     */
    private static Testbed withUris(Minimization minimization) {
        return URI_TOOL.setUriRecursive(testbedBuilder()).createMinimized(minimization);
    }

    /**
     * Written at FULL_WITH_MINIMAL_LINK_IDS, references are "@id" links; links, bare ids and an embedded
     * server read back equal, and a stored F4F status whose fields no code names comes back unchanged.
     */
    @Test
    public void linksBareIdsAndEmbeddedObjectsReadBackEqual() throws Exception {
        ObjectMapper mapper = mapper();
        // At this level proxies and categories are written as "@id" strings, for example BASE +
        // "proxy/2".
        ObjectNode json = mapper.valueToTree(withUris(Minimization.FULL_WITH_MINIMAL_LINK_IDS));
        assertEquals(BASE + "proxy/2", json.get("proxies").get(0).asText());
        assertEquals(BASE + "testbedcategory/3", json.get("categories").get(0).asText());
        // The F4F status is put into the tree rather than the builder, so it enters through the
        // reader. orig must then survive a second write and read unchanged.
        json.set("f4fFederationStatus", mapper.readTree(F4F_JSON));
        Testbed orig = mapper.treeToValue(json, Testbed.class);
        assertEquals(orig, mapper.treeToValue(mapper.valueToTree(orig), Testbed.class));

        // From here each reference is replaced by its bare id: category 3, organisation org, proxy
        // 2 and federation fed.
        json.putArray("categories").add(3);
        json.put("organisation", "org");
        // Server 12 is embedded as a full object and server 13 is given as the bare id 13. The
        // default server is likewise given as the bare id 12.
        json.putArray("servers").add(mapper.valueToTree(withUris(Minimization.FULL).getServers().get(0))).add(13);
        json.put("defaultServer", 12);
        json.putArray("proxies").add(2);
        json.putArray("federations").add("fed");
        Testbed read = mapper.treeToValue(json, Testbed.class);
        // Links, bare ids and the embedded object must all read into a testbed equal to orig.
        assertEquals(orig, read);
        assertEquals("main", read.getServers().get(0).getName());
        // The embedded server keeps its service list, whose first service has id 21.
        assertEquals(Integer.valueOf(21), read.getServers().get(0).getServices().get(0).getId());
        // The stored status comes back as exactly the same JSON text, key order and nested array
        // included.
        assertEquals(F4F_JSON, read.getF4fFederationStatusAsJsonString());
    }

    @Test
    public void minimizationKeepsAndDropsAsTestbedBuilderSays() throws Exception {
        // FULL is exactly create().
        assertEquals(URI_TOOL.setUriRecursive(testbedBuilder()).create(), withUris(Minimization.FULL));

        // The urn and geniId are extra ids: ID_ONLY keeps them and drops descriptive fields and links.
        Testbed idOnly = withUris(Minimization.ID_ONLY);
        assertEquals("tb", idOnly.getId());
        assertEquals(BASE + "testbed/tb", idOnly.getUri().toString());
        assertEquals("urn:publicid:IDN+tb.example.org+authority+cm", idOnly.getDefaultComponentManagerUrn());
        assertEquals("tb-geni", idOnly.getGeniId());
        assertNull(idOnly.getLongName());
        assertNull(idOnly.getServers());
        assertNull(idOnly.getOrganisation());
        assertNull(idOnly.getPrimaryContactEmails());

        // MINIMAL_ID_ONLY goes further than ID_ONLY and also drops the urn and the geniId, keeping
        // only the id.
        Testbed minimal = withUris(Minimization.MINIMAL_ID_ONLY);
        assertEquals("tb", minimal.getId());
        assertNull(minimal.getDefaultComponentManagerUrn());
        assertNull(minimal.getGeniId());

        // Embedding: parents and children become objects with minimal links inside, federations
        // always stay links.
        JsonNode embedded = mapper().valueToTree(withUris(Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN));
        // At this level server 12 is a full object, but inside it the testbed and service 21 are
        // minimal link strings.
        JsonNode server12 = embedded.get("servers").get(0);
        assertEquals("main", server12.get("name").asText());
        assertEquals(BASE + "testbed/tb", server12.get("testbed").asText());
        assertEquals(BASE + "service/21", server12.get("services").get(0).asText());
        assertEquals("Example Org", embedded.get("organisation").get("name").asText());
        assertEquals("bastion", embedded.get("proxies").get(0).get("name").asText());
        assertTrue(embedded.get("federations").get(0).isTextual());
    }

    @Test
    public void builderModeResolvesDefaultServerById() throws Exception {
        Testbed testbed = testbedBuilder().create();

        // assertSame: the default server is the list's own instance, not a separate object built
        // from the id.
        assertSame(testbed.getServers().get(0), testbed.getDefaultServer());
        assertEquals("main", testbed.getDefaultServer().getName());
        assertEquals(Integer.valueOf(12), testbed.getDefaultServerId());
        // Each server knows its testbed, and through it the proxies.
        Server server = testbed.getServers().get(1);
        assertEquals("tb", server.getTestbedId());
        // Server 13 reaches the proxy through its testbed, and the proxy's pattern turns the given
        // username into fed4fire_ followed by that username.
        assertEquals("fed4fire_alice", server.getTestbed().getProxies().get(0).transformUsername("alice"));
        // The resolved default lets the testbed go back to builder mode.
        assertEquals(testbed, new TestbedBuilder(testbed, true).create());

        // An id that is none of the servers is kept as given.
        Testbed other = testbedBuilder().setDefaultServerBuilder(new ServerBuilder().setId(99)).create();
        // Id 99 matches none of the servers, so the default stays the unresolved id-only server,
        // which the server list does not contain.
        assertEquals(Integer.valueOf(99), other.getDefaultServerId());
        assertFalse(other.getServers().contains(other.getDefaultServer()));
    }

    /**
     * A category's JSON, as GET /testbedcategory writes it, reads back through the constructor:
     * testbeds sorted, once each, in a read-only list.
     */
    @Test
    public void categoryReadsBackWithItsTestbeds() throws Exception {
        ObjectMapper mapper = mapper();
        // The testbed ids are given out of order, with tb2 listed twice.
        TestbedCategory category = URI_TOOL.setUriRecursive(new TestbedCategoryBuilder().setName("wireless")
                .setTestbedIds(Arrays.asList("tb2", "tb", "tb2")).setId(3)).createMinimized(Minimization.FULL_WITH_MINIMAL_LINK_IDS);
        ObjectNode json = mapper.valueToTree(category);
        // They are written sorted and once each: tb, then tb2.
        assertEquals("[\"" + BASE + "testbed/tb\",\"" + BASE + "testbed/tb2\"]", json.get("testbeds").toString());
        // Reading the tree and writing it again gives the identical tree.
        assertEquals(json, mapper.valueToTree(mapper.treeToValue(json, TestbedCategory.class)));

        // The same ids are fed to the reader unordered and with a duplicate. The constructor has
        // to sort and deduplicate them to match the original list.
        json.putArray("testbeds").add(BASE + "testbed/tb2").add(BASE + "testbed/tb").add(BASE + "testbed/tb2");
        TestbedCategory read = mapper.treeToValue(json, TestbedCategory.class);
        assertEquals(category.getTestbeds(), read.getTestbeds());
        // The returned list is read-only, so clear() must throw UnsupportedOperationException.
        try {
            read.getTestbeds().clear();
            fail("testbed list can be changed");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void requestBodyWithUnknownPropertyIsRefused() throws Exception {
        ObjectMapper mapper = mapper();
        // The JSON-LD keys @context and @type are accepted alongside the declared fields.
        Testbed ok = mapper.readValue("{\"@context\":\"x\",\"@type\":\"Testbed\",\"id\":\"tb\",\"longName\":\"L\"}", Testbed.class);
        assertEquals("L", ok.getLongName());
        try {
            // longname differs from longName only by case, so the mapper treats it as unknown and
            // the read fails.
            mapper.readValue("{\"@type\":\"Testbed\",\"id\":\"tb\",\"longname\":\"L\"}", Testbed.class);
            fail("unknown property accepted");
        } catch (UnrecognizedPropertyException expected) {
            // The exception names the offending property exactly as it was sent.
            assertEquals("longname", expected.getPropertyName());
        }
    }
}
