package be.zalbera.ilabt.jfed.bugreport.resource;

import be.zalbera.ilabt.fedmon.app.CombinedWebApiConfiguration;
import be.zalbera.ilabt.jfed.bugreport.jira.JiraClient;
import be.zalbera.ilabt.jfed.standin.StandInJira;

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.dropwizard.jackson.Jackson;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import net.oauth.OAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The OAuth 1.0a authorization with Jira (the stand-in), after which the Jira client signs its calls. */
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
    public void authorizedClientSignsItsCalls() throws Exception {
        KeyPair keys = rsaKeys();
        jira.setOAuthConsumer("fedmon", keys.getPublic());
        OAuthResource resource = oAuthResource(keys);
        assertNull(resource.getJiraClient());

        Response toJira = resource.authorize(requestFrom("127.0.0.1"));
        assertEquals(303, toJira.getStatus());
        HttpURLConnection approval = (HttpURLConnection) toJira.getLocation().toURL().openConnection();
        approval.setInstanceFollowRedirects(false);
        URI callback = URI.create(approval.getHeaderField("Location"));
        assertEquals("/bugreport/oauth/callback", callback.getPath());
        Map<String, String> query = OAuth.newMap(OAuth.decodeForm(callback.getRawQuery()));
        resource.callback(query.get("oauth_token"), query.get("oauth_verifier"));

        JiraClient client = resource.getJiraClient();
        String key = client.createIssue("FEDIBBTDEV", "Login fails (code 7) & more", "d", "Bug", null, null, null, null, null);
        assertEquals(Collections.singletonList(key),
                client.getIssueKeysMatchingSummarySearch("FEDIBBTDEV", Collections.singletonList("fails (code 7) &"), true));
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
