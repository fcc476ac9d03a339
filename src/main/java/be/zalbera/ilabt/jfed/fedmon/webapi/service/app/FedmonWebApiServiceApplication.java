/*
 * Boots the monitoring web service: it builds every JDBI data access object, wires them into the
 * REST resource objects, and registers those resources with Jersey. Most DAOs are JDBI on-demand
 * proxies. LogDao and GraphDao are instead built directly around the DBI. One SharedResourceCache
 * is created from several DAOs and the testbed resource, and the same instance is handed to many
 * resources. The static helper returns that cache, and initializeDaosAndResources stores it in a
 * field so getSharedResourceCache can expose it later. The helper also makes the shared Jackson
 * mapper reject request JSON that has unknown fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.app;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.AdminDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationTestbedMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GraphDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GuiConfigSetDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.JFedExperimenterGuiConfigDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.LogDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.OrganisationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ProxyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceClassDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResultDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedCategoryDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserConfigSetMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.AdminResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.FederationResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.FrequencyResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.GraphResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.GuiConfigSetResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.JFedExperimenterGuiConfigResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.LogResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.OrganisationResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ProxyResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceClassResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceMappingResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResultResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.RootResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.RrdResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ServerGlimpseResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ServerResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ServiceResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.SharedResourceCache;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TaskResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestDefinitionResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestInstanceResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestInstanceStatisticsResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestbedCategoryResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestbedResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestbedXmlResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.UserConfigSetMappingResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.UserResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.util.EmailSender;

import com.fasterxml.jackson.databind.DeserializationFeature;

import io.dropwizard.setup.Environment;

import org.skife.jdbi.v2.DBI;

/**
 * Conf is bounded by FedmonWebApiServiceConfiguration, so the helper can always take the
 * configuration as that type, and subclasses may plug in a richer configuration.
 */
public class FedmonWebApiServiceApplication<Conf extends FedmonWebApiServiceConfiguration> extends AbstractWebApiApplication<Conf> {

    /**
     * Stays null until initializeDaosAndResources has run, and every later caller of
     * getSharedResourceCache shares the same instance.
     */
    protected SharedResourceCache sharedResourceCache;

    public static void main(final String[] args) throws Exception {
        // The diamond has no target type here, so Conf is inferred as its bound,
        // FedmonWebApiServiceConfiguration. The command-line arguments go unchanged to the
        // inherited run method.
        new FedmonWebApiServiceApplication<>().run(args);
    }

    public FedmonWebApiServiceApplication() {
        // The migrations resource name goes to the base class as is. Its use lives entirely in
        // AbstractWebApiApplication.
        super("migrations.xml");
    }

    @Override
    public String getName() {
        return "fedmon-webapi-service";
    }

    @Override
    public void initializeDaosAndResources(Conf configuration, Environment environment, DBI jdbi) {
        // This override only delegates to the static helper, passing the inherited e-mail sender.
        // It keeps the returned cache so the rest of the application can reach the same instance
        // the resources use.
        sharedResourceCache = initializeDaosAndResourcesHelper(configuration, environment, jdbi, getEmailSender());
    }

    /**
     * Creates all DAOs and resources and registers the resources with Jersey.
     */
    public static SharedResourceCache initializeDaosAndResourcesHelper(FedmonWebApiServiceConfiguration configuration, Environment environment, DBI jdbi, EmailSender emailSender) {
        // With JDBI v2, onDemand returns a proxy that opens a database handle for each method call
        // and releases it afterwards. These DAOs therefore hold no open connection between calls
        // and can be shared by all resources.
        TaskDao taskDao = jdbi.onDemand(TaskDao.class);
        TestInstanceDao testInstanceDao = jdbi.onDemand(TestInstanceDao.class);
        TestInstanceStatisticsDao testInstanceStatisticsDao = jdbi.onDemand(TestInstanceStatisticsDao.class);
        TestDefinitionDao testDefinitionDao = jdbi.onDemand(TestDefinitionDao.class);
        ResultDao resultDao = jdbi.onDemand(ResultDao.class);
        FrequencyDao frequencyDao = jdbi.onDemand(FrequencyDao.class);
        UserDao userDao = jdbi.onDemand(UserDao.class);
        // LogDao and GraphDao are built with the DBI itself rather than as on-demand proxies, so
        // they manage their own handles.
        LogDao logDao = new LogDao(jdbi);
        GraphDao graphDao = new GraphDao(jdbi);
        AdminDao adminDao = jdbi.onDemand(AdminDao.class);

        TestbedCategoryDao testbedCategoryDao = jdbi.onDemand(TestbedCategoryDao.class);
        TestbedDao testbedDao = jdbi.onDemand(TestbedDao.class);
        OrganisationDao organisationDao = jdbi.onDemand(OrganisationDao.class);
        ProxyDao proxyDao = jdbi.onDemand(ProxyDao.class);
        ServerDao serverDao = jdbi.onDemand(ServerDao.class);
        ServiceDao serviceDao = jdbi.onDemand(ServiceDao.class);
        ServerGlimpseDao serverGlimpseDao = jdbi.onDemand(ServerGlimpseDao.class);
        FederationDao federationDao = jdbi.onDemand(FederationDao.class);
        FederationTestbedMappingDao ftMappingDao = jdbi.onDemand(FederationTestbedMappingDao.class);
        
        JFedExperimenterGuiConfigDao jFedExperimenterGuiConfigDao = jdbi.onDemand(JFedExperimenterGuiConfigDao.class);
        UserConfigSetMappingDao userConfigSetMappingDao = jdbi.onDemand(UserConfigSetMappingDao.class);
        GuiConfigSetDao guiConfigSetDao = jdbi.onDemand(GuiConfigSetDao.class);
        ResourceDao resourceDao = jdbi.onDemand(ResourceDao.class);
        ResourceClassDao resourceClassDao = jdbi.onDemand(ResourceClassDao.class);
        ResourceMappingDao resourceMappingDao = jdbi.onDemand(ResourceMappingDao.class);

        // The testbed resource must be built before the shared cache, the federation resource and
        // the result resource, because each of them takes it as a constructor argument. Moving
        // this line below them would not compile.
        TestbedResource testbedResource = new TestbedResource(testbedDao, testbedCategoryDao, serverDao, serviceDao, organisationDao, proxyDao, ftMappingDao, configuration);

        // This single cache instance is passed to the federation, RRD, test instance, test
        // definition, organisation, server, service and server-glimpse resources. Anything one of
        // them puts into it is therefore seen by the others.
        SharedResourceCache sharedResourceCache = new SharedResourceCache(configuration, testInstanceDao, testDefinitionDao, serverGlimpseDao, frequencyDao, federationDao, testbedResource);

        FrequencyResource frequencyResource = new FrequencyResource(frequencyDao, configuration);
        UserResource userResource = new UserResource(userDao, taskDao, configuration);
        FederationResource federationResource = new FederationResource(federationDao, ftMappingDao, sharedResourceCache, testbedResource, configuration);
        LogResource logResource = new LogResource(logDao, configuration);
        GraphResource graphResource = new GraphResource(graphDao, configuration);
        RrdResource rrdResource = new RrdResource(configuration, sharedResourceCache, testInstanceDao);
        AdminResource adminResource = new AdminResource(adminDao, taskDao, configuration);

        TestbedCategoryResource testbedCategoryResource = new TestbedCategoryResource(testbedCategoryDao, configuration);
        TestbedXmlResource testbedXmlResource = new TestbedXmlResource(testbedDao, serviceDao, configuration);

        TaskResource taskResource = new TaskResource(taskDao, adminDao, testInstanceDao, configuration);
        // The result resource needs the widest set of collaborators, including eight DAOs, the
        // testbed resource and the e-mail sender passed into the helper. Changing any of their
        // constructors affects it.
        ResultResource resultResource = new ResultResource(taskDao, resultDao, testInstanceDao, testInstanceStatisticsDao, frequencyDao, testDefinitionDao, adminDao, userDao, testbedResource, configuration, emailSender);
        TestInstanceResource testInstanceResource = new TestInstanceResource(testInstanceDao, configuration, sharedResourceCache);
        TestInstanceStatisticsResource testInstanceStatisticsResource = new TestInstanceStatisticsResource(testInstanceStatisticsDao, configuration);
        TestDefinitionResource testDefinitionResource = new TestDefinitionResource(testDefinitionDao, configuration, sharedResourceCache);

        OrganisationResource organisationResource = new OrganisationResource(organisationDao, configuration, sharedResourceCache);
        ServerResource serverResource = new ServerResource(serverDao, serviceDao, configuration, sharedResourceCache);
        ServiceResource serviceResource = new ServiceResource(serviceDao, configuration, sharedResourceCache);
        ProxyResource proxyResource = new ProxyResource(proxyDao, configuration);
        RootResource rootResource = new RootResource(configuration);

        ServerGlimpseResource serverGlimpseResource = new ServerGlimpseResource(serverGlimpseDao, configuration, sharedResourceCache);

        // It must exist before the resource-class, resource and resource-mapping resources, which
        // each receive this instance in their constructors.
        JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource = new JFedExperimenterGuiConfigResource(jFedExperimenterGuiConfigDao, userConfigSetMappingDao, guiConfigSetDao, resourceClassDao, resourceDao, configuration);
        GuiConfigSetResource guiConfigSetResource = new GuiConfigSetResource(guiConfigSetDao, userConfigSetMappingDao, configuration);
        ResourceClassResource resourceClassResource = new ResourceClassResource(resourceClassDao, configuration, jFedExperimenterGuiConfigResource);
        ResourceResource resourceResource = new ResourceResource(resourceDao, configuration, jFedExperimenterGuiConfigResource);
        ResourceMappingResource resourceMappingResource = new ResourceMappingResource(resourceMappingDao, configuration, jFedExperimenterGuiConfigResource);
        UserConfigSetMappingResource userConfigSetMappingResource = new UserConfigSetMappingResource(userConfigSetMappingDao, configuration);

        // Once this is set, Jackson throws on any JSON property that does not match a field of the
        // target class, so a client sending an extra or misspelled field gets an error instead of
        // having it silently dropped. The flag is set on the environment's shared mapper, so it
        // applies to every registered resource.
        environment.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

        // Every resource constructed above is registered in the lines that follow, which makes 27
        // in all. A resource that is built but not registered here serves no endpoints, so any new
        // resource needs both steps. The cache itself is not registered, because it is only a
        // collaborator.
        environment.jersey().register(adminResource);
        environment.jersey().register(testbedCategoryResource);
        environment.jersey().register(userResource);
        environment.jersey().register(logResource);

        environment.jersey().register(graphResource);
        environment.jersey().register(rrdResource);
        environment.jersey().register(frequencyResource);
        environment.jersey().register(testbedResource);
        environment.jersey().register(testbedXmlResource);
        environment.jersey().register(taskResource);
        environment.jersey().register(resultResource);
        environment.jersey().register(testInstanceResource);
        environment.jersey().register(testInstanceStatisticsResource);
        environment.jersey().register(testDefinitionResource);
        environment.jersey().register(organisationResource);
        environment.jersey().register(serverResource);
        environment.jersey().register(serviceResource);
        environment.jersey().register(proxyResource);
        environment.jersey().register(rootResource);

        environment.jersey().register(jFedExperimenterGuiConfigResource);
        environment.jersey().register(guiConfigSetResource);
        environment.jersey().register(resourceClassResource);
        environment.jersey().register(resourceResource);
        environment.jersey().register(resourceMappingResource);
        environment.jersey().register(userConfigSetMappingResource);

        environment.jersey().register(serverGlimpseResource);

        environment.jersey().register(federationResource);

        // Returning the cache lets callers keep the one instance that the resources share. Being
        // static, the helper depends only on its four arguments, so other code can reuse this
        // wiring with its own environment, DBI and e-mail sender.
        return sharedResourceCache;
    }

    public SharedResourceCache getSharedResourceCache() {
        // Returns null when called before initializeDaosAndResources.
        return sharedResourceCache;
    }
}
