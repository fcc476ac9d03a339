package be.zalbera.ilabt.jfed.bugreport.resource;

import be.zalbera.ilabt.fedmon.app.CombinedWebApiConfiguration;
import be.zalbera.ilabt.jfed.standin.StandInJira;

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.dropwizard.jackson.Jackson;

import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The OAuth authorization refusals (the authorization itself runs in BugReportResourceTest). */
public class OAuthResourceTest {
    private StandInJira jira;

    @Before
    public void setUp() throws Exception {
        jira = new StandInJira(0, null, null, "FEDIBBTDEV");
    }

    @After
    public void tearDown() {
        jira.close();
    }

    private static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private OAuthResource oAuthResource(KeyPair keys) throws Exception {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        String yaml = "baseUrl: https://webapi.example/\nadminHosts: [127.0.0.1]\n"
                + "jiraBaseUrl: " + jira.getBaseUrl() + "\njiraClientMethod: oauth\noAuthConsumerKey: fedmon\n"
                + "oAuthConsumerCallbackUrl: https://webapi.example/bugreport/oauth/callback\n"
                + "privateOAuthConsumerPemKey: |\n  " + pem.replace("\n", "\n  ");
        CombinedWebApiConfiguration conf = Jackson.newObjectMapper(new YAMLFactory()).readValue(yaml, CombinedWebApiConfiguration.class);
        return new OAuthResource(conf, conf);
    }

    private static HttpServletRequest requestFrom(String remoteAddress) {
        return (HttpServletRequest) Proxy.newProxyInstance(OAuthResourceTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getRemoteAddr") ? remoteAddress : null);
    }

    @Test
    public void otherKeyOrNonAdminIsRefused() throws Exception {
        jira.setOAuthConsumer("fedmon", rsaKeys().getPublic());
        OAuthResource resource = oAuthResource(rsaKeys());
        try {
            resource.authorize(requestFrom("192.0.2.1"));
            fail();
        } catch (WebApplicationException e) {
            assertEquals(403, e.getResponse().getStatus());
        }
        try {
            resource.authorize(requestFrom("127.0.0.1"));
            fail();
        } catch (WebApplicationException e) {
            assertEquals(502, e.getResponse().getStatus());
        }
        assertNull(resource.getJiraClient());
    }
}
