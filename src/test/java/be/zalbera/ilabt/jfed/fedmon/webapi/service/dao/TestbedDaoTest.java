package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

import static org.junit.Assert.assertEquals;

/**
 * The testbed-side DAO rules that the HTTP tests do not reach: the mapping DAOs replace the whole
 * set, and inserts with a forced id (TestbedResource.create with forceIds) keep the sequence ahead.
 */
public class TestbedDaoTest {
    private DBI dbi;
    private TestbedDao testbedDao;

    @Before
    public void setUp() {
        dbi = TestDb.fresh();
        testbedDao = dbi.onDemand(TestbedDao.class);
        testbedDao.insert(new TestbedBuilder().setId("tb1").create());
    }

    private List<String> federationIds() {
        return testbedDao.findById(null, "tb1").create().getFederations().stream().map(f -> f.getId()).collect(Collectors.toList());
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
        categoryDao.addTestbedToCategory("tb1", "wireless", true);
        categoryDao.addTestbedToCategory("tb1", "wired", true);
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
        assertEquals(Integer.valueOf(100), serverDao.insertWithForcedId(
                new ServerBuilder().setId(100).setTestbedId("tb1").setBaseUrl("https://forced.example").create()));
        assertEquals(Integer.valueOf(101), serverDao.insert(new ServerBuilder().setTestbedId("tb1").create()));

        assertEquals(Integer.valueOf(50), serviceDao.insertWithForcedId(new ServiceBuilder().setId(50).setServerId(100).setApi("Geni.AM").create()));
        assertEquals(Integer.valueOf(51), serviceDao.insert(new ServiceBuilder().setServerId(100).setApi("Geni.SA").create()));
    }
}
