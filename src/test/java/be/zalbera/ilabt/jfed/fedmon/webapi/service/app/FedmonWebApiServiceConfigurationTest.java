package be.zalbera.ilabt.jfed.fedmon.webapi.service.app;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfiguration;

import io.dropwizard.configuration.YamlConfigurationFactory;
import io.dropwizard.jackson.Jackson;
import io.dropwizard.jersey.validation.Validators;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;

import org.eclipse.jetty.server.Request;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FedmonWebApiServiceConfigurationTest {
    /**
     * createTaskAndResultUsers holds a space-padded URN and a non-URN entry; binding and
     * validation must accept both, or bindYaml and with it every test fails.
     */
    private static final String YAML = String.join("\n",
            "baseUrl: http://localhost:8080/",
            "rrdDbDir: /tmp/rrd",
            "database:",
            "  driverClass: org.postgresql.Driver",
            "  url: jdbc:postgresql://localhost:5432/fedmon",
            "  user: fedmon",
            "adminHosts: [127.0.0.2]",
            "createTaskAndResultHosts: [127.0.0.1]",
            "adminUsers: ['urn:publicid:IDN+example.org+user+alice']",
            "createTaskAndResultUsers: [' urn:publicid:IDN+example.org+user+bob ', 'not a urn']",
            "");

    private static FedmonWebApiServiceConfiguration configuration;

    @BeforeClass
    public static void bindYaml() throws Exception {
        // The source provider ignores the path and always returns YAML, so "test.yml" is only a
        // name. "dw" is the prefix for system-property overrides.
        configuration = new YamlConfigurationFactory<>(FedmonWebApiServiceConfiguration.class,
                Validators.newValidator(), Jackson.newObjectMapper(), "dw")
                .build(path -> new ByteArrayInputStream(YAML.getBytes(StandardCharsets.UTF_8)), "test.yml");
    }

    private static HttpServletRequest request(String remoteIp, boolean withAliceCertificate) throws Exception {
        // A bare Jetty Request with no channel; the checks below read only its remote address and
        // attributes.
        Request request = new Request(null, null);
        request.setRemoteAddr(new InetSocketAddress(remoteIp, 40000));
        if (withAliceCertificate) {
            // Its subjectAltName holds URI:urn:publicid:IDN+example.org+user+alice
            try (InputStream in = FedmonWebApiServiceConfigurationTest.class.getResourceAsStream("user-alice-cert.pem")) {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                // The servlet attribute for the client certificate chain, here a chain of one.
                request.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] { cert });
            }
        }
        return request;
    }

    @Test
    public void hostsGetOnlyTheLevelsListedForThem() throws Exception {
        HttpServletRequest monitor = request("127.0.0.1", false);
        assertTrue(configuration.isAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, monitor));
        assertFalse(configuration.isAccessAllowed(FedmonAccess.ADMIN, monitor));

        HttpServletRequest admin = request("127.0.0.2", false);
        assertTrue(configuration.isAccessAllowed(FedmonAccess.ADMIN, admin));
        assertFalse(configuration.isAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, admin));

        HttpServletRequest other = request("127.0.0.3", false);
        // An address in neither host list, with no certificate, gets none of the FedmonAccess
        // levels.
        assertFalse(configuration.hasAnyAccess(other, FedmonAccess.values()));
    }

    @Test
    public void clientCertificateUserGetsTheLevelsListedForItsUrn() throws Exception {
        HttpServletRequest alice = request("127.0.0.3", true);
        assertEquals("urn:publicid:IDN+example.org+user+alice", configuration.getAuthenticatedUserUrn(alice).getValue());
        assertTrue(configuration.isAccessAllowed(FedmonAccess.ADMIN, alice));
        assertFalse(configuration.isAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, alice));
        // A level of another API's enum (such as the bug report's ADMIN) matches by name.
        AbstractWebApiConfiguration.AccessEnum foreignAdmin = () -> "ADMIN";
        assertTrue(configuration.isAccessAllowed(foreignAdmin, alice));
    }

    @Test
    public void assureAccessAllowedAnswers403WhenRefused() throws Exception {
        // An allowed level returns normally; an exception here fails the test.
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request("127.0.0.1", false));
        try {
            configuration.assureAccessAllowed(FedmonAccess.ADMIN, request("127.0.0.1", false));
            fail("expected 403");
        } catch (WebApplicationException e) {
            // A refusal surfaces as a WebApplicationException whose response carries 403.
            assertEquals(403, e.getResponse().getStatus());
        }
    }
}
