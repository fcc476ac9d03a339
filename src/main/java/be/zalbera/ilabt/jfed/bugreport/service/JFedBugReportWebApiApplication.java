/*
 * Adds the bug report API to a running application. It creates the two DAOs on the given DBI,
 * builds one OAuthResource and hands it to BugReportResource, and registers both resources with
 * Jersey. The configuration object implements both configuration interfaces, so it is passed in
 * for each of them.
 */
package be.zalbera.ilabt.jfed.bugreport.service;

import be.zalbera.ilabt.jfed.bugreport.dao.BugReportCallDao;
import be.zalbera.ilabt.jfed.bugreport.dao.BugReportDao;
import be.zalbera.ilabt.jfed.bugreport.resource.BugReportResource;
import be.zalbera.ilabt.jfed.bugreport.resource.OAuthResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.util.EmailSender;

import io.dropwizard.setup.Environment;

import org.skife.jdbi.v2.DBI;

/**
 * Adds the bug report API (/bugreport) to an application whose configuration holds both the web
 * API and the bug report settings.
 */
public class JFedBugReportWebApiApplication {

    public static <C extends AbstractWebApiConfigurationIface & JFedBugReportWebApiConfigurationIface>
    void initializeDaosAndResourcesHelper(C configuration, Environment environment, DBI jdbi, EmailSender emailSender) {
        // onDemand DAOs take a handle for each call and release it afterwards, so they can be
        // shared without holding a connection open.
        final BugReportDao bugReportDao = jdbi.onDemand(BugReportDao.class);
        final BugReportCallDao bugReportCallDao = jdbi.onDemand(BugReportCallDao.class);

        // The same configuration object serves as both the bug report configuration and the web
        // API configuration.
        final OAuthResource oAuthResource = new OAuthResource(configuration, configuration);
        final BugReportResource bugReportResource = new BugReportResource(
                bugReportDao, bugReportCallDao, configuration, configuration, emailSender, oAuthResource);

        environment.jersey().register(oAuthResource);
        // BugReportResource was given the same OAuthResource instance that is registered above, so
        // the client stored by the OAuth callback is the one it can get.
        environment.jersey().register(bugReportResource);
    }
}
