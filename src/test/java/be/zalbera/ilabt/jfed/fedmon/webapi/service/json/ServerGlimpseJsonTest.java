/*
 * Checks that a ServerGlimpse survives the glimpse JSON, both in its current shape and in the
 * older create_v1 shape. One shared builder sets a server link, node and link counts, hardware
 * counts, a sliver type, three components of true, false and unknown availability, health,
 * reputation and one maintenance entry. The tests then inspect the JSON tree and the typed getters
 * of the copy that is read back. The older advertisement is also fed through
 * ServerGlimpseMapper.advertisementInfoFromJson to show that its counts still parse.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseMapper;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts.CountScope;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts.CountedObject;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse.AdvertisementInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse.AdvertisementInfo.ComponentDetails;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Server glimpses as ServerGlimpseDao stores them and the glimpse endpoints write them.
 */
public class ServerGlimpseJsonTest {
    private static final String BASE = "http://fedmon.example.org/api/";
    /**
     * Built once from the package of ServerGlimpse, so it can link every JSON type of that package
     * under BASE.
     */
    private static final UriTool URI_TOOL = JsonLdObjectsMetaData
            .getInstance(ServerGlimpse.class.getPackage().getName()).makeUriTool(BASE, null);

    /**
     * Returns a fresh mapper on each call that rejects unknown fields, so no mapper state is
     * shared between tests.
     */
    private static ObjectMapper mapper() {
        ObjectMapper mapper = Jackson.newObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        return mapper;
    }

    private static ServerGlimpseBuilder glimpseBuilder() throws Exception {
        // The maintenance entry is read from JSON rather than built, so its own deserializer is
        // exercised. It names node n1.
        MaintenanceInfo maintenance = mapper().readValue(
                "{\"start\":\"2021-03-01T08:00:00Z\",\"message\":\"upgrade\",\"nodes\":[\"n1\"]}", MaintenanceInfo.class);
        ServerGlimpseBuilder builder = new ServerGlimpseBuilder()
                .setServer(new ServerBuilder().setId(7).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .setAdvertisementTimestamp(Timestamp.valueOf("2021-03-01 10:00:00"))
                .setAdvertisementResultId(100L)
                .setCount(CountedObject.NODE, 10, 4)
                .setCount(CountedObject.LINK, CountScope.ALL, 3)
                .setHwCount("pc", 6, 2)
                .mergeSliverTypeInfo("raw-pc", Collections.singletonList("pc"), Collections.singletonList("big"), "ubuntu")
                .addComponentDetails(new ComponentDetails("n1", Collections.singletonList("pc"), true))
                .addComponentDetails(new ComponentDetails("n2", Collections.singletonList("pc"), false))
                .addComponentDetails(new ComponentDetails("n3", Collections.singletonList("pc"), null))
                .setHealthTimestamp(Timestamp.valueOf("2021-03-01 10:05:00"))
                .setHealth(90)
                .setHealthStatus("OK")
                .setReputation(75)
                .addMaintenance(maintenance);
        // Links are set on the builder and on everything nested before create, so the glimpse's
        // "@id" is BASE + "serverglimpse/7", taken from its server id.
        return URI_TOOL.setUriRecursive(builder);
    }

    @Test
    public void glimpseRoundTripsAndCountsPerObjectAndScope() throws Exception {
        ObjectMapper mapper = mapper();
        ServerGlimpse orig = glimpseBuilder().create();
        JsonNode json = mapper.valueToTree(orig);

        assertEquals(BASE + "serverglimpse/7", json.get("@id").asText());
        assertEquals(BASE + "server/7", json.get("server").asText());
        // Counts are flattened into a counts object under keys such as nodes_available.
        assertEquals(4, json.get("advertisementInfo").get("counts").get("nodes_available").asInt());
        assertEquals("upgrade", json.get("maintenance").get(0).get("message").asText());

        ServerGlimpse read = mapper.treeToValue(json, ServerGlimpse.class);
        // The copy read back must serialize to the identical tree, so no field may be lost or
        // added on read.
        assertEquals(json, mapper.valueToTree(read));
        assertEquals(orig.getMaintenance(), read.getMaintenance());
        assertEquals(Integer.valueOf(75), read.getReputation());
        assertEquals(Integer.valueOf(90), read.getHealthInfo().getHealth());
        assertEquals(Integer.valueOf(7), read.getServerId());

        AdvertisementInfo ad = read.getAdvertisementInfo();
        assertEquals(Integer.valueOf(10), ad.getCount(CountedObject.NODE, CountScope.ALL));
        assertEquals(Integer.valueOf(4), ad.getCount(CountedObject.NODE, CountScope.AVAILABLE));
        assertEquals(Integer.valueOf(3), ad.getCount(CountedObject.LINK, CountScope.ALL));
        // No available count was set for links, so that count is null rather than 0.
        assertNull(ad.getCount(CountedObject.LINK, CountScope.AVAILABLE));
        // The hardware type lookup ignores case: PC finds pc.
        assertEquals(Integer.valueOf(2), ad.getHwCount("PC", CountScope.AVAILABLE));
        assertEquals(Collections.singletonList("pc"), ad.getHwCountKeys());
        // Three count entries: nodes in all, nodes available, and links in all.
        assertEquals(3, ad.getCountEntries().size());
        // The first hardware entry is the ALL scope of pc, with the value 6.
        AdvertisementHwCountEntry hwAll = ad.getHwCountEntries().iterator().next();
        assertEquals(Arrays.asList("pc", CountScope.ALL, 6), Arrays.asList(hwAll.getHwType(), hwAll.getScope(), hwAll.getCount()));
    }

    /**
     * The older shape: no hardware counts, reputation, maintenance or flavors, and availability as
     * id lists (a component of unknown availability is unavailable). Its advertisement still reads
     * with the glimpse mapper.
     */
    @Test
    public void createV1GivesOlderShape() throws Exception {
        // create_v1 is called on the same builder that the current shape uses.
        JsonNode json = mapper().valueToTree(glimpseBuilder().create_v1());

        assertEquals("ServerGlimpse", json.get("@type").asText());
        assertEquals(BASE + "serverglimpse/7", json.get("@id").asText());
        assertEquals(BASE + "server/7", json.get("server").asText());
        assertFalse(json.has("reputation") || json.has("maintenance"));
        JsonNode ad = json.get("advertisementInfo");
        assertFalse(ad.has("hwCounts") || ad.has("componentDetails"));
        assertFalse(ad.get("sliverTypeInfo").get(0).has("flavors"));
        // In this shape availability becomes two id lists. n3, whose availability is null, lands
        // among the unavailable ids.
        assertEquals("[\"n1\"]", ad.get("availableComponentIds").toString());
        assertEquals("[\"n2\",\"n3\"]", ad.get("unavailableComponentIds").toString());
        assertEquals(90, json.get("healthInfo").get("health").asInt());

        // The older advertisement shape still parses through ServerGlimpseMapper, and the
        // available node count of 4 comes through.
        AdvertisementInfo read = ServerGlimpseMapper.advertisementInfoFromJson(ad.toString());
        assertEquals(Integer.valueOf(4), read.getCount(CountedObject.NODE, CountScope.AVAILABLE));
    }
}
