/*
 * Checks TestbedDao and its helper DAOs against a fresh database that holds one bare testbed, tb1.
 * One test writes every field through the DAOs and reads the testbed back, both deep and shallow.
 * One shows that the mapping DAOs replace whole link sets. One shows that inserts with a forced id
 * move the sequence past that id. Objects are rebuilt with their generated ids before writing, so
 * later equals comparisons with the read-back values can hold.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.F4FFederationStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GDPRInfo;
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

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

import static org.junit.Assert.assertEquals;

/**
 * The testbed-side DAO rules that the HTTP tests do not reach: every written column reads back, the
 * mapping DAOs replace the whole set, and inserts with a forced id (TestbedResource.create with forceIds) keep the sequence ahead.
 */
public class TestbedDaoTest {
    /**
     * Used both as the AM service's URN and as the default component manager URN of the server and
     * the testbed.
     */
    private static final String CM = "urn:publicid:IDN+tb1.example+authority+cm";

    private DBI dbi;
    private TestbedDao testbedDao;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts with only tb1, which all later links point
        // to.
        dbi = TestDb.fresh();
        testbedDao = dbi.onDemand(TestbedDao.class);
        testbedDao.insert(new TestbedBuilder().setId("tb1").create());
    }

    private List<String> federationIds() {
        // Reads tb1 through findById and keeps only federation ids, in the order returned.
        return testbedDao.findById(null, "tb1").create().getFederations().stream().map(f -> f.getId()).collect(Collectors.toList());
    }

    /**
     * Every column the DAOs write reads back through TestbedDao.query: a testbed with all its fields,
     * its organisation, a server with a service, a proxy, a category and a federation, deep and shallow.
     */
    @Test
    public void writtenTestbedReadsBackDeepAndShallow() throws Exception {
        // The organisation lists tb1 as its testbed because it is later compared with the
        // organisation read back through tb1.
        Organisation organisation = new OrganisationBuilder().setId("org1").setName("Org").setSiteUrl("https://org.example")
                .setLogoUrl("https://org.example/logo.png").setLocation(new Location("BE", 51.05, 3.72))
                .setTechnicalContactEmails(Arrays.asList("a@org.example", "b@org.example"))
                .setTestbeds(Collections.singletonList(new TestbedBuilder().setId("tb1").create())).create();
        dbi.onDemand(OrganisationDao.class).insert(organisation);
        ServerDao serverDao = dbi.onDemand(ServerDao.class);
        // The server is inserted bare to get an id for its service; update then fills in the rest.
        Integer serverId = serverDao.insert(new ServerBuilder().setTestbedId("tb1").create());
        Service am = new ServiceBuilder().setServerId(serverId).setApi("Geni.AM").setApiVersion("3").setUrn(CM)
                .setUrl("https://tb1.example/am").create();
        // Rebuilt with the id the insert returned, so it can equal the service read back.
        am = new ServiceBuilder(am).setId(dbi.onDemand(ServiceDao.class).insert(am)).create();
        Server server = new ServerBuilder().setId(serverId).setTestbedId("tb1").setName("main").setBaseUrl("https://tb1.example")
                .setAllowedCertificateAlias("tb1").setCertificateChain("PEM").setLocation(new Location("BE", 51.0, 3.7))
                .setServerType("protogeni").setUrnTld("tb1.example").setFlags(Collections.singletonList("RECONNECT_EACH_TIME"))
                .setServices(Collections.singletonList(am)).setDefaultAMService(am).setDefaultComponentManagerUrn(CM).create();
        // Sets every server column, including the default AM service, which must already exist.
        serverDao.update(server);
        ProxyDao proxyDao = dbi.onDemand(ProxyDao.class);
        Proxy proxy = new ProxyBuilder().setName("gw").setType("SSH").setHostname("gw.tb1.example").setPortRange("22-30")
                .setHostKey("ssh-rsa AAAA").setUsernamePattern("{username}").create();
        // Rebuilt with its generated id, as with the service.
        proxy = new ProxyBuilder(proxy).setId(proxyDao.insert(proxy)).create();
        proxyDao.linkTestbedAndProxy(proxy.getId(), "tb1");
        // On a fresh database this creates the category that the expected testbed lists with id 1
        // and name "wired".
        dbi.onDemand(TestbedCategoryDao.class).addTestbedToCategory("tb1", "wired", true);
        dbi.onDemand(FederationDao.class).insert(new FederationBuilder().setId("fed4fire").create());
        dbi.onDemand(FederationTestbedMappingDao.class).updateFederationsForTestbed("tb1", Collections.singletonList("fed4fire"));

        ObjectMapper mapper = Jackson.newObjectMapper();
        // The expected testbed holds every field with the nested objects as they should read back.
        // The F4F status includes an extra "x" field, which must round trip too.
        Testbed testbed = new TestbedBuilder().setId("tb1").setLongName("Testbed One").setInterfaceUrl("https://tb1.example")
                .setPingHost("tb1.example").setInfoUrl("https://tb1.example/info").setHelpUrl("https://tb1.example/help")
                .setOtrsName("TB1").setDescription("first").setGeniId("tb1-geni").setGeniHref(new URI("https://geni.example/tb1"))
                .setColor("#ff0000").setLogo("tb1.png").setNodesLocationVisualisationImageUrl("https://tb1.example/map.png")
                .setNodesLocationVisualisationCoordinatesUrl("https://tb1.example/coords").setAllowLinks(true)
                .setOrganisation(organisation).setDefaultServer(server).setDefaultComponentManagerUrn(CM)
                .setPrimaryContactEmails(Collections.singletonList("p@tb1.example"))
                .setTechnicalContactEmails(Arrays.asList("t1@tb1.example", "t2@tb1.example"))
                .setGdprContactEmails(Collections.singletonList("g@tb1.example"))
                .setTestbedAdminUrns(Collections.singletonList(new GeniUrn("urn:publicid:IDN+tb1.example+user+admin")))
                .setSoftware(Arrays.asList("client", "ESpec")).setNotes("notes")
                .setF4fFederationStatus(mapper.readValue("{\"status\":\"full\",\"x\":[1]}", F4FFederationStatus.class))
                .setGdprInfo(mapper.readValue("{\"policy\":\"https://tb1.example/gdpr\"}", GDPRInfo.class))
                .setCategories(Collections.singletonList(new TestbedCategoryBuilder().setId(1).setName("wired").create()))
                .setServers(Collections.singletonList(server)).setProxies(Collections.singletonList(proxy))
                .setFederations(Collections.singletonList(new FederationBuilder().setId("fed4fire").create())).create();
        // Writes the testbed's own columns; servers, proxies, categories and federations come from
        // the links made above.
        testbedDao.update(testbed);

        // Selected by id only; this and findById below must both return the full testbed.
        Testbed deep = testbedDao.query(null, null, null, null, null, "tb1", true).get(0).create();
        assertEquals(testbed, deep);
        assertEquals(Arrays.asList(organisation, server, proxy), Arrays.asList(deep.getOrganisation(), deep.getServers().get(0), deep.getProxies().get(0)));
        // The serverId is set on the read-back service before comparing, so the check covers every
        // other service field.
        assertEquals(new ServiceBuilder(deep.getServers().get(0).getServices().get(0)).setServerId(serverId).create(), am);
        assertEquals(testbed, testbedDao.findById(null, "tb1").create());
        // the geni id filter, which no HTTP test uses
        assertEquals(Arrays.asList(1, 0), Arrays.asList(testbedDao.search(null, null, Collections.singletonList("tb1-geni"), null, null).size(),
                testbedDao.search(null, null, Collections.singletonList("other"), null, null).size()));
    }

    @Test
    public void mappingDaosReplaceTheWholeSet() {
        FederationDao federationDao = dbi.onDemand(FederationDao.class);
        FederationTestbedMappingDao ftMappingDao = dbi.onDemand(FederationTestbedMappingDao.class);
        federationDao.insert(new FederationBuilder().setId("fed4fire").create());
        federationDao.insert(new FederationBuilder().setId("geni").create());
        ftMappingDao.updateFederationsForTestbed("tb1", Collections.singletonList("fed4fire"));
        ftMappingDao.updateFederationsForTestbed("tb1", Collections.singletonList("geni"));
        assertEquals(Collections.singletonList("geni"), federationIds());
        ftMappingDao.updateTestbedsForFederation("geni", Collections.emptyList());
        assertEquals(Collections.emptyList(), federationIds());
        ftMappingDao.updateTestbedsForFederation("fed4fire", Collections.singletonList("tb1"));
        assertEquals(Collections.singletonList("fed4fire"), federationIds());

        TestbedCategoryDao categoryDao = dbi.onDemand(TestbedCategoryDao.class);
        // On a fresh database wireless gets id 1 and wired id 2, in this order.
        categoryDao.addTestbedToCategory("tb1", "wireless", true);
        categoryDao.addTestbedToCategory("tb1", "wired", true);
        // Replaces tb1's whole category set with id 2, so tb1 leaves wireless (id 1).
        categoryDao.setCategoryIdsForTestbed("tb1", Collections.singletonList(2));
        Testbed testbed = testbedDao.findById(null, "tb1").create();
        assertEquals(Collections.singletonList(2), testbed.getCategories().stream()
                .map(TestbedCategory::getId).collect(Collectors.toList()));
        assertEquals(Collections.emptySet(), categoryDao.findById(1).getTestbedIds());
    }

    @Test
    public void forcedIdsKeepTheSequenceAhead() {
        ServerDao serverDao = dbi.onDemand(ServerDao.class);
        ServiceDao serviceDao = dbi.onDemand(ServiceDao.class);
        // The forced id is returned as given, and the next plain insert gets 101, one past it.
        assertEquals(Integer.valueOf(100), serverDao.insertWithForcedId(
                new ServerBuilder().setId(100).setTestbedId("tb1").setBaseUrl("https://forced.example").create()));
        assertEquals(Integer.valueOf(101), serverDao.insert(new ServerBuilder().setTestbedId("tb1").create()));

        // The service's forced id works the same way; its server must exist, so it uses the server
        // forced to 100.
        assertEquals(Integer.valueOf(50), serviceDao.insertWithForcedId(new ServiceBuilder().setId(50).setServerId(100).setApi("Geni.AM").create()));
        assertEquals(Integer.valueOf(51), serviceDao.insert(new ServiceBuilder().setServerId(100).setApi("Geni.SA").create()));
    }
}
