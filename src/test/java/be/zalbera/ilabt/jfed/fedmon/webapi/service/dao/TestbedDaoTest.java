package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.F4FFederationStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategoryBuilder;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TestbedDaoTest {
    private TestbedDao testbedDao;
    private OrganisationDao organisationDao;
    private ServerDao serverDao;
    private ServiceDao serviceDao;
    private ProxyDao proxyDao;
    private TestbedCategoryDao categoryDao;
    private FederationDao federationDao;
    private FederationTestbedMappingDao ftMappingDao;

    private Organisation organisation;
    private Testbed testbed;
    private Server amServer;
    private Server bareServer;
    private Service am;
    private Service sa;
    private Proxy proxy;

    @Before
    public void setUp() throws Exception {
        DBI dbi = TestDb.fresh();
        testbedDao = dbi.onDemand(TestbedDao.class);
        organisationDao = dbi.onDemand(OrganisationDao.class);
        serverDao = dbi.onDemand(ServerDao.class);
        serviceDao = dbi.onDemand(ServiceDao.class);
        proxyDao = dbi.onDemand(ProxyDao.class);
        categoryDao = dbi.onDemand(TestbedCategoryDao.class);
        federationDao = dbi.onDemand(FederationDao.class);
        ftMappingDao = dbi.onDemand(FederationTestbedMappingDao.class);

        // written in the order TestbedResource.create uses
        organisation = new OrganisationBuilder().setId("org1").setName("Org One").setSiteUrl("https://org.example")
                .setLogoUrl("https://org.example/logo.png").setLocation(new Location("BE", 51.05, 3.72))
                .setTechnicalContactEmails(Arrays.asList("a@org.example", "b@org.example"))
                .setTestbeds(Collections.singletonList(idOnlyTestbed("tb1"))).create();
        organisationDao.insert(organisation);

        TestbedBuilder tb = new TestbedBuilder().setId("tb1").setLongName("Testbed One")
                .setInterfaceUrl("https://tb1.example").setPingHost("tb1.example").setInfoUrl("https://tb1.example/info")
                .setHelpUrl("https://tb1.example/help").setOtrsName("TB1").setDescription("first testbed")
                .setGeniId("tb1-geni").setGeniHref(new URI("https://geni.example/tb1")).setColor("#ff0000")
                .setLogo("tb1.png").setNodesLocationVisualisationImageUrl("https://tb1.example/map.png")
                .setNodesLocationVisualisationCoordinatesUrl("https://tb1.example/coords").setAllowLinks(true)
                .setOrganisation(organisation)
                .setPrimaryContactEmails(Collections.singletonList("p@tb1.example"))
                .setTechnicalContactEmails(Arrays.asList("t1@tb1.example", "t2@tb1.example"))
                .setGdprContactEmails(Collections.singletonList("g@tb1.example"))
                .setTestbedAdminUrns(Collections.singletonList(new GeniUrn("urn:publicid:IDN+tb1.example+user+admin")))
                .setSoftware(Arrays.asList("jFed", "ESpec")).setNotes("some notes")
                .setF4fFederationStatus(Jackson.newObjectMapper().readValue("{\"status\":\"full\"}", F4FFederationStatus.class));
        testbedDao.insert(tb.create());

        Integer amServerId = serverDao.insert(new ServerBuilder().setTestbedId("tb1").setName("main")
                .setBaseUrl("https://tb1.example:443").setAllowedCertificateAlias("tb1").setCertificateChain("PEM")
                .setLocation(new Location("BE", 51.0, 3.7)).setServerType("protogeni").setUrnTld("tb1.example")
                .setFlags(Collections.singletonList("RECONNECT_EACH_TIME")).create());
        am = serviceWithId(serviceDao.insert(service(amServerId, "Geni.AM", "3", "urn:publicid:IDN+tb1.example+authority+cm")),
                amServerId, "Geni.AM", "3", "urn:publicid:IDN+tb1.example+authority+cm");
        sa = serviceWithId(serviceDao.insert(service(amServerId, "Geni.SA", "2", "urn:publicid:IDN+tb1.example+authority+sa")),
                amServerId, "Geni.SA", "2", "urn:publicid:IDN+tb1.example+authority+sa");
        amServer = new ServerBuilder().setId(amServerId).setTestbedId("tb1").setName("main")
                .setBaseUrl("https://tb1.example:443").setAllowedCertificateAlias("tb1").setCertificateChain("PEM")
                .setLocation(new Location("BE", 51.0, 3.7)).setServerType("protogeni").setUrnTld("tb1.example")
                .setFlags(Collections.singletonList("RECONNECT_EACH_TIME"))
                .setDefaultAMService(am).setDefaultComponentManagerUrn(am.getUrn())
                .setScs(Collections.singletonList(sa)).setUserAuth(Collections.singletonList(sa))
                .setDefaultScs(sa).setDefaultUserAuth(sa).create();
        serverDao.update(amServer);
        Integer bareServerId = serverDao.insert(new ServerBuilder().setTestbedId("tb1").setName("bare")
                .setBaseUrl("https://bare.tb1.example").create());
        bareServer = new ServerBuilder().setId(bareServerId).setTestbedId("tb1").setName("bare")
                .setBaseUrl("https://bare.tb1.example").create();

        categoryDao.addTestbedToCategory("tb1", "wireless", true);
        categoryDao.addTestbedToCategory("tb1", "wired", true);

        Proxy newProxy = new ProxyBuilder().setName("gw").setType("SSH").setHostname("gw.tb1.example")
                .setPortRange("22-30").setHostKey("ssh-rsa AAAA").setUsernamePattern("{username}").create();
        proxy = new ProxyBuilder(newProxy).setId(proxyDao.insert(newProxy)).create();
        proxyDao.linkTestbedAndProxy(proxy.getId(), "tb1");

        federationDao.insert(new FederationBuilder().setId("fed4fire").create());
        ftMappingDao.updateFederationsForTestbed("tb1", Collections.singletonList("fed4fire"));

        testbed = new TestbedBuilder(tb).setDefaultServer(amServer).setDefaultComponentManagerUrn(am.getUrn())
                .setCategories(Arrays.asList(category(1, "wireless"), category(2, "wired")))
                .setServers(Arrays.asList(amServer, bareServer)).setProxies(Collections.singletonList(proxy))
                .setFederations(Collections.singletonList(new FederationBuilder().setId("fed4fire").create()))
                .create();
        testbedDao.update(testbed);
    }

    @Test
    public void writtenTestbedReadsBackDeepAndShallow() {
        List<TestbedBuilder> deep = testbedDao.query(null, null, null, null, null, "tb1", true);
        assertEquals(1, deep.size());
        Testbed read = deep.get(0).create();
        assertEquals(testbed, read);
        assertEquals(organisation, read.getOrganisation());
        assertEquals(Collections.singletonList(proxy), read.getProxies());
        assertEquals(Arrays.asList("wireless", "wired"),
                read.getCategories().stream().map(TestbedCategory::getName).collect(Collectors.toList()));
        Server amServerWithServices = new ServerBuilder(amServer).setServices(Arrays.asList(am, sa)).create();
        assertEquals(new HashSet<>(Arrays.asList(amServerWithServices, bareServer)), new HashSet<>(read.getServers()));
        Server readAmServer = read.getServers().stream().filter(s -> s.getId().equals(amServer.getId())).findFirst().get();
        assertEquals(new HashSet<>(Arrays.asList(am, sa)), new HashSet<>(withServerId(readAmServer.getServices(), amServer.getId())));

        // the satellite DAOs read the same rows
        assertEquals(organisation, organisationDao.findById("org1"));
        assertEquals(amServerWithServices, serverDao.findWithServicesById(amServer.getId()));
        assertEquals(am, serviceDao.findById(am.getId()));
        assertEquals(proxy, proxyDao.getByName("gw"));
        assertEquals(Collections.singletonList("tb1"),
                federationDao.findById("fed4fire").create().getTestbeds().stream().map(Testbed::getId).collect(Collectors.toList()));

        // shallow: the organisation is id-only, servers carry only id and base URL, no services
        Testbed shallow = testbedDao.findById(null, "tb1").create();
        assertEquals(testbed, shallow);
        assertNull(shallow.getOrganisation().getName());
        Server shallowAmServer = shallow.getServers().stream().filter(s -> s.getId().equals(amServer.getId())).findFirst().get();
        assertEquals(amServer.getBaseUrl(), shallowAmServer.getBaseUrl());
        assertNull(shallowAmServer.getName());
        assertNull(shallowAmServer.getServices());
    }

    @Test
    public void queryFiltersSelectTestbeds() {
        testbedDao.insert(new TestbedBuilder().setId("tb2").setGeniId("tb2-geni")
                .setDefaultComponentManagerUrn("urn:publicid:IDN+tb2.example+authority+cm").create());

        assertEquals(Arrays.asList("tb1"), ids(testbedDao.search(null, Collections.singletonList("wired"), null, null, null)));
        assertEquals(Collections.emptyList(), ids(testbedDao.search(null, Collections.singletonList("none"), null, null, null)));
        assertEquals(Arrays.asList("tb2"), ids(testbedDao.search(null, null, Collections.singletonList("tb2-geni"), null, null)));
        assertEquals(Arrays.asList("tb1", "tb2"), ids(testbedDao.search(null, null, null, Arrays.asList("tb1", "tb2"), null)));
        assertEquals(Arrays.asList("tb1"), ids(testbedDao.search(null, null, null, null, Collections.singletonList(am.getUrn()))));
        // an empty list is no filter
        assertEquals(Arrays.asList("tb1", "tb2"), ids(testbedDao.search(null, Collections.emptyList(), null, null, null)));
        assertEquals(Arrays.asList("tb1", "tb2"), ids(testbedDao.findAll(null)));
        assertNull(testbedDao.findById(null, "tb3"));
    }

    @Test
    public void mappingDaosReplaceTheWholeSet() {
        federationDao.insert(new FederationBuilder().setId("geni").create());
        ftMappingDao.updateFederationsForTestbed("tb1", Collections.singletonList("geni"));
        assertEquals(Collections.singletonList("geni"), federationIds(testbedDao.findById(null, "tb1").create()));
        ftMappingDao.updateTestbedsForFederation("geni", Collections.emptyList());
        assertEquals(Collections.emptyList(), federationIds(testbedDao.findById(null, "tb1").create()));
        ftMappingDao.updateTestbedsForFederation("fed4fire", Collections.singletonList("tb1"));
        assertEquals(Collections.singletonList("fed4fire"), federationIds(testbedDao.findById(null, "tb1").create()));

        categoryDao.setCategoryIdsForTestbed("tb1", Collections.singletonList(2));
        assertEquals(Collections.singletonList(2), testbedDao.findById(null, "tb1").create().getCategories().stream()
                .map(TestbedCategory::getId).collect(Collectors.toList()));
        assertEquals(Collections.emptySet(), categoryDao.findById(1).getTestbedIds());
    }

    @Test
    public void forcedIdsKeepTheSequenceAhead() {
        Server forced = new ServerBuilder().setId(100).setTestbedId("tb1").setBaseUrl("https://forced.example").create();
        assertEquals(Integer.valueOf(100), serverDao.insertWithForcedId(forced));
        Integer next = serverDao.insert(new ServerBuilder().setTestbedId("tb1").create());
        assertEquals(Integer.valueOf(101), next);

        Service forcedService = new ServiceBuilder().setId(50).setServerId(100).setApi("Geni.AM").create();
        assertEquals(Integer.valueOf(50), serviceDao.insertWithForcedId(forcedService));
        assertEquals(Integer.valueOf(51), serviceDao.insert(service(100, "Geni.SA", "2", "urn:x")));
    }

    private static Testbed idOnlyTestbed(String id) {
        return new TestbedBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }

    private static TestbedCategory category(int id, String name) {
        return new TestbedCategoryBuilder().setId(id).setName(name).create();
    }

    private static Service service(Integer serverId, String api, String version, String urn) {
        return new ServiceBuilder().setServerId(serverId).setApi(api).setApiVersion(version).setUrn(urn)
                .setUrl("https://tb1.example/" + api).create();
    }

    private static Service serviceWithId(Integer id, Integer serverId, String api, String version, String urn) {
        return new ServiceBuilder(service(serverId, api, version, urn)).setId(id).create();
    }

    /** TestbedDao leaves the server link of embedded services out; it is implied by the nesting. */
    private static List<Service> withServerId(List<Service> services, Integer serverId) {
        return services.stream().map(s -> new ServiceBuilder(s).setServerId(serverId).create()).collect(Collectors.toList());
    }

    private static List<String> ids(List<TestbedBuilder> builders) {
        return builders.stream().map(b -> b.create().getId()).sorted().collect(Collectors.toList());
    }

    private static List<String> federationIds(Testbed testbed) {
        return testbed.getFederations().stream().map(f -> f.getId()).collect(Collectors.toList());
    }
}
