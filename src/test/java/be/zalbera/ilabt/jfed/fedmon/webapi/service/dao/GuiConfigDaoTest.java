package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSetBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GuiConfigDaoTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DBI dbi;
    private GuiConfigSetDao guiConfigSetDao;

    @Before
    public void setUp() {
        dbi = TestDb.fresh();
        try (Handle h = dbi.open()) {
            h.execute("INSERT INTO testbed (id) VALUES ('tb')");
            h.execute("INSERT INTO server (id, testbed_id) VALUES (1, 'tb'), (2, 'tb'), (3, 'tb')");
        }
        guiConfigSetDao = dbi.onDemand(GuiConfigSetDao.class);
    }

    private static Server server(int id) {
        return new ServerBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }

    private static GuiConfigSet configSet(String id, List<Server> bindable, List<Server> hide, String flagsJson) throws Exception {
        Map<String, Object> flags = MAPPER.readValue(flagsJson, TreeMap.class);
        return new GuiConfigSetBuilder()
                .setId(id)
                .setBindableServers(bindable)
                .setHideServers(hide)
                .setFlags(flags)
                .setGtsConfig(MAPPER.readValue("{\"url\":\"https://gts.example\",\"port\":443}", GtsConfig.class))
                .setTriggeredMessages(Collections.singletonList(MAPPER.readValue("{\"trigger\":\"login\",\"text\":\"hi\"}", TriggeredMessage.class)))
                .setLoginSites(Collections.singletonList(MAPPER.readValue("{\"name\":\"site\",\"url\":\"https://login.example\"}", LoginSite.class)))
                .setDescription("set " + id)
                .create();
    }

    @Test
    public void configSetWrittenUpdatedReadBackAndDeleted() throws Exception {
        GuiConfigSet set = configSet("setA", Arrays.asList(server(1), server(2)), Collections.singletonList(server(3)), "{\"a\":1,\"b\":{\"c\":true}}");
        assertEquals("setA", guiConfigSetDao.insert(set));
        assertEquals(set, guiConfigSetDao.findById("setA"));

        GuiConfigSet changed = new GuiConfigSetBuilder(configSet("setA", Collections.emptyList(), null, "{\"x\":\"y\"}"))
                .setGtsConfig(null).setDescription(null).create();
        guiConfigSetDao.update(changed);
        assertEquals(Collections.singletonList(changed), guiConfigSetDao.findAll());

        assertEquals(1, guiConfigSetDao.delete("setA"));
        assertEquals(0, guiConfigSetDao.delete("setA"));
        assertNull(guiConfigSetDao.findById("setA"));
    }

    @Test
    public void userMappingSelectsSetsAndGuiConfigGivesTheirContent() throws Exception {
        guiConfigSetDao.insert(configSet("setA", Collections.singletonList(server(1)), null, "{\"a\":1}"));
        guiConfigSetDao.insert(configSet("setB", null, Collections.singletonList(server(2)), "{\"b\":2}"));

        UserConfigSetMappingDao userMappingDao = dbi.onDemand(UserConfigSetMappingDao.class);
        userMappingDao.insert(new UserConfigSetMappingDao.UserConfigSetMapping("example.org", null, "setA"));
        userMappingDao.insert(new UserConfigSetMappingDao.UserConfigSetMapping("example.org", "bob", "setB"));
        userMappingDao.insert(new UserConfigSetMappingDao.UserConfigSetMapping("other.org", "alice", "setB"));
        assertEquals(Collections.singletonList("setA"), userMappingDao.getGuiConfigSetIdFromUserUrn("example.org", "alice"));
        assertEquals(Arrays.asList("setA", "setB"), userMappingDao.getGuiConfigSetIdFromUserUrn("example.org", "bob"));
        assertEquals(Collections.emptyList(), userMappingDao.getGuiConfigSetIdFromUserUrn("unknown.org", "bob"));

        ResourceDao resourceDao = dbi.onDemand(ResourceDao.class);
        Integer r1 = resourceDao.insert(new ResourceBuilder().setServer(server(1)).setSliverType("vm").create());
        Integer r2 = resourceDao.insert(new ResourceBuilder().setServer(server(2)).setSliverType("raw").create());
        ResourceClassDao resourceClassDao = dbi.onDemand(ResourceClassDao.class);
        resourceClassDao.insert(new ResourceClassBuilder().setId("rcA").setHrn("A").setWeight(1)
                .setConfigSetIds(Collections.singletonList("setA")).create());
        resourceClassDao.insert(new ResourceClassBuilder().setId("rcB").setHrn("B").setWeight(2)
                .setConfigSetIds(Collections.singletonList("setB")).create());
        ResourceMappingDao resourceMappingDao = dbi.onDemand(ResourceMappingDao.class);
        resourceMappingDao.insert(new ResourceMappingDao.ResourceMapping("rcA", r1, "setA"));
        resourceMappingDao.insert(new ResourceMappingDao.ResourceMapping("rcB", r2, "setB"));

        JFedExperimenterGuiConfig config = dbi.onDemand(JFedExperimenterGuiConfigDao.class)
                .getConfig(userMappingDao.getGuiConfigSetIdFromUserUrn("example.org", "alice"))
                .createMinimized(JsonLdObjectsMetaData.Minimization.FULL_EMBED_ONLY_CHILDREN);
        assertEquals(Collections.singletonList(server(1)), config.getBindableServers());
        assertNull(config.getHideServers());
        assertEquals(Collections.singletonMap("a", 1), config.getFlags());
        assertEquals(1, config.getResourceClasses().size());
        ResourceClass rcA = config.getResourceClasses().iterator().next();
        assertEquals("rcA", rcA.getId());
        assertEquals(1, rcA.getResources().size());
        assertEquals(r1, rcA.getResources().get(0).getId());
        assertEquals("vm", rcA.getResources().get(0).getSliverType());

        assertEquals(1, resourceMappingDao.delete(new ResourceMappingDao.ResourceMapping("rcB", r2, "setB")));
        assertEquals(1, resourceMappingDao.findAll().size());
        assertEquals(1, userMappingDao.delete(new UserConfigSetMappingDao.UserConfigSetMapping("example.org", null, "setA")));
        assertEquals(Collections.singletonList("setB"), userMappingDao.getGuiConfigSetIdFromUserUrn("example.org", "bob"));
    }

    @Test
    public void resourceClassAndResourceWrittenUpdatedReadAndDeleted() {
        ResourceDao resourceDao = dbi.onDemand(ResourceDao.class);
        Resource resource = new ResourceBuilder()
                .setServer(server(1)).setRspecElementName("node").setLayer3(true).setDefaultExclusive(false)
                .setSliverType("vm").setAllowedSliverTypes(Arrays.asList("vm", "raw"))
                .setAllowedLinkTypes(Arrays.asList("lan", "gre")).setDefaultLinkType("lan")
                .setFilterFixedNodesByHardwareType(Collections.singletonList("pc"))
                .setOverwriteServerName("srv").setAllowSiteSelection(true)
                .create();
        Integer id = resourceDao.insert(resource);
        assertEquals(new ResourceBuilder(resource).setId(id).create(), resourceDao.findById(id).create());

        Resource updated = new ResourceBuilder(resource).setId(id).setServer(server(2)).setDefaultExclusive(true)
                .setAllowedLinkTypes(null).setOverwriteServerName(null).create();
        resourceDao.update(updated);
        assertEquals(updated, resourceDao.findById(id).create());
        assertEquals(Collections.emptyList(), resourceDao.findByServerId(1));
        assertEquals(1, resourceDao.findByServerId(2).size());

        ResourceClassDao resourceClassDao = dbi.onDemand(ResourceClassDao.class);
        resourceClassDao.insert(new ResourceClassBuilder().setId("parent").create());
        ResourceClass resourceClass = new ResourceClassBuilder().setId("rc").setImageUrl("https://img.example/rc.png")
                .setHrn("rc-hrn").setVisibleInToolbox(true).setDraggableFromToolbox(false).setWeight(5)
                .setParent(new ResourceClassBuilder().setId("parent").createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .setDefaultResources(Collections.singletonList(new ResourceBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY)))
                .setConfigSetIds(Arrays.asList("setA", "setB"))
                .create();
        resourceClassDao.insert(resourceClass);
        assertEquals(resourceClass, resourceClassDao.findById("rc").create());

        ResourceClass changedClass = new ResourceClassBuilder(resourceClass).setParent(null).setWeight(7)
                .setConfigSetIds(Collections.emptyList()).create();
        resourceClassDao.update(changedClass);
        assertEquals(changedClass, resourceClassDao.findById("rc").create());
        assertEquals(2, resourceClassDao.findAll().size());

        resourceClassDao.delete("rc");
        resourceDao.delete(id);
        assertNull(resourceClassDao.findById("rc"));
        assertNull(resourceDao.findById(id));
    }
}
