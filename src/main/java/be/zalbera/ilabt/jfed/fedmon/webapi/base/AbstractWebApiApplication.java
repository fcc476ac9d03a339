/*
 * Base Dropwizard application that wires up the parts every web API shares. initialize registers a
 * database migrations bundle that uses the migrations file given by the subclass. run then builds
 * the admin email sender, the exception mappers and a JDBI handle, calls
 * initializeDaosAndResources, adds three CORS filters and may mail the admin on startup.
 * emailSender and jdbi stay null until run sets them, so getJdbi and getEmailSender return null
 * before then.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.base;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.util.EmailSender;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.util.JFedLoggingExceptionMapper;

import io.dropwizard.Application;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.jersey.errors.EarlyEofExceptionMapper;
import io.dropwizard.jersey.jackson.JsonProcessingExceptionMapper;
import io.dropwizard.jersey.setup.JerseyEnvironment;
import io.dropwizard.jetty.setup.ServletEnvironment;
import io.dropwizard.migrations.MigrationsBundle;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.skife.jdbi.v2.DBI;

public abstract class AbstractWebApiApplication<Conf extends AbstractWebApiConfiguration> extends Application<Conf> {

    protected final String migrationsFile;
    protected EmailSender emailSender;
    protected DBI jdbi;
    
    protected AbstractWebApiApplication(String migrationsFile) {
        this.migrationsFile = migrationsFile;
    }

    @Override
    public void initialize(Bootstrap<Conf> bootstrap) {
        bootstrap.addBundle(new MigrationsBundle<Conf>() {
            @Override
            public DataSourceFactory getDataSourceFactory(Conf configuration) {
                return configuration.getDataSourceFactory();
            }

            @Override
            public String getMigrationsFileName() {
                return migrationsFile;
            }
        });
    }

    public DBI getJdbi() {
        return jdbi;
    }

    public EmailSender getEmailSender() {
        return emailSender;
    }

    @Override
    public void run(Conf configuration,
                    Environment environment) {
        // Early initialize
        configuration.getJsonLdObjectsMetaData();

        emailSender = new EmailSender(configuration.getAdminEmail());

        final JerseyEnvironment jerseyEnvironment = environment.jersey();

        // The empty braces create an anonymous subclass, which keeps the Throwable type argument
        // visible through reflection; Jersey uses that argument to choose which exceptions the
        // mapper catches, here all of them.
        jerseyEnvironment.register(
            new JFedLoggingExceptionMapper<Throwable>(emailSender) {}
        );
        // Jersey picks the mapper with the closest exception type, so JSON parsing errors and
        // early EOFs go to these two rather than to the catch-all mapper above.
        jerseyEnvironment.register(
            new JsonProcessingExceptionMapper()
        );
        jerseyEnvironment.register(
            new EarlyEofExceptionMapper()
        );

        final DBIFactory factory = new DBIFactory();
        // "postgresql" names the managed data source for health checks and metrics; the same
        // handle goes to the subclass and is returned by getJdbi.
        jdbi =  factory.build(environment, configuration.getDataSourceFactory(), "postgresql");

        // Subclasses register their DAOs and resources here, with jdbi and emailSender already
        // set; the CORS filters are added only after this returns.
        initializeDaosAndResources(configuration, environment, jdbi);

        // allow restricted headers such as Content-Length
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

        final ServletEnvironment servletEnvironment = environment.servlets();

        // read-only access from any origin
        final FilterRegistration.Dynamic filter = servletEnvironment.addFilter("CORSFilter", CrossOriginFilter.class);
        // With origin "*", this filter permits only the read methods OPTIONS, GET and HEAD from
        // any site.
        filter.setInitParameter("allowedOrigins", "*");
        filter.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin");
        filter.setInitParameter("allowedMethods", "OPTIONS,GET,HEAD");
        // Passing true places the mapping after filters already declared, and the mapping covers
        // all dispatcher types, including forwards, includes, errors and async dispatches.
        filter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");

        // write access from a local origin
        final FilterRegistration.Dynamic filter2 = servletEnvironment.addFilter("CORSFilterForWriteLocal", CrossOriginFilter.class);
        // This filter and the next add the write methods PUT, POST and DELETE, but only for the
        // origins they list.
        filter2.setInitParameter("allowedOrigins", "http://localhost:9001");
        filter2.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin");
        filter2.setInitParameter("allowedMethods", "OPTIONS,GET,HEAD,PUT,POST,DELETE");
        filter2.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");

        // write access from the monitoring sites
        final FilterRegistration.Dynamic filter3 = servletEnvironment.addFilter("CORSFilterForWrite", CrossOriginFilter.class);
        filter3.setInitParameter("allowedOrigins", "https://status.example,https://monitor.example");
        filter3.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin");
        filter3.setInitParameter("allowedMethods", "OPTIONS,GET,HEAD,PUT,POST,DELETE");
        filter3.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");

        // The startup mail goes out only when the email configuration is valid and startup
        // notification is switched on.
        if (emailSender.hasValidConfig() && emailSender.getConfig().getNotifyOnStartup()) {
            emailSender.sendToAdmin("Fedmon API: Succesfull start", "The Fedmon wep API service has started.");
        }
    }

    /**
     * Called once from run, after the exception mappers and JDBI are set up.
     */
    public abstract void initializeDaosAndResources(Conf configuration,
                                                    Environment environment,
                                                    DBI jdbi);

}
