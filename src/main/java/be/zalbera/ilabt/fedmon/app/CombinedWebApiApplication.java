/*
 * Starts a Dropwizard service that runs the Fedmon web API and the bug report web API in one
 * process, on one configuration and one database. Initialisation sets up Sentry and registers a
 * migrations bundle that reads its data source from the combined configuration. When the parent
 * class calls initializeDaosAndResources, Fedmon's helper runs first and its result is kept in
 * sharedResourceCache; the bug report helper then registers its DAOs and resources on the same
 * environment and DBI.
 */
package be.zalbera.ilabt.fedmon.app;

import be.zalbera.ilabt.jfed.bugreport.service.JFedBugReportWebApiApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.util.sentry.SentryUtil;

import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.migrations.MigrationsBundle;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import org.skife.jdbi.v2.DBI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CombinedWebApiApplication extends FedmonWebApiServiceApplication<CombinedWebApiConfiguration> {
    private static final Logger LOG = LoggerFactory.getLogger(CombinedWebApiApplication.class);

    public static void main(String[] args) throws Exception {
        new CombinedWebApiApplication().run(args);
    }

    @Override
    public String getName() {
        return "fedmon-webapi";
    }

    @Override
    public void initialize(final Bootstrap<CombinedWebApiConfiguration> bootstrap) {
        // Sentry is set up before the bundle is added, so it is ready before any later startup
        // step runs.
        SentryUtil.initSentry();
        bootstrap.addBundle(new MigrationsBundle<CombinedWebApiConfiguration>() {
            @Override
            public DataSourceFactory getDataSourceFactory(CombinedWebApiConfiguration configuration) {
                return configuration.getDataSourceFactory();
            }

            @Override
            public String getMigrationsFileName() {
                return "all-migrations.xml";
            }
        });
    }

    @Override
    public void initializeDaosAndResources(CombinedWebApiConfiguration configuration, Environment environment, DBI jdbi) {
        sharedResourceCache = initializeDaosAndResourcesHelper(configuration, environment, jdbi, getEmailSender());
        // Runs after the Fedmon setup and passes the emailSender field, not a fresh
        // getEmailSender() call.
        JFedBugReportWebApiApplication.initializeDaosAndResourcesHelper(configuration, environment, jdbi, emailSender);
    }

}
