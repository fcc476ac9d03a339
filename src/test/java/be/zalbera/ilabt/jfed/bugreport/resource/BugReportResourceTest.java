package be.zalbera.ilabt.jfed.bugreport.resource;

import be.zalbera.ilabt.fedmon.app.CombinedWebApiApplication;
import be.zalbera.ilabt.fedmon.app.CombinedWebApiConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDb;
import be.zalbera.ilabt.jfed.standin.StandInJira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The bug report API in the running CombinedWebApiApplication, with the Jira stand-in and GreenMail as
 * SMTP server. Callers are told apart by their TLS client certificates (admin, the reporter alice, bob).
 */
public class BugReportResourceTest {
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String ALICE = "urn:publicid:IDN+test.example+user+alice";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    private static final StandInJira JIRA = startJira();
    private static final GreenMail MAIL = startMail();
    private static final File DIR = tempDir();
    private static final KeyStore.PrivateKeyEntry ADMIN_KEY = key("admin", "uri:urn:publicid:IDN+test.example+user+admin");
    private static final KeyStore.PrivateKeyEntry ALICE_KEY = key("alice", "uri:" + ALICE);
    private static final KeyStore.PrivateKeyEntry BOB_KEY = key("bob", "uri:urn:publicid:IDN+test.example+user+bob");
    private static final String SERVER_KEYSTORE = serverStores();
    private static final String DB = freshDb();

    @ClassRule
    public static final DropwizardAppRule<CombinedWebApiConfiguration> APP = new DropwizardAppRule<>(
            CombinedWebApiApplication.class, ResourceHelpers.resourceFilePath("bugreport-test-config.yml"), overrides());

    private static ConfigOverride[] overrides(ConfigOverride... more) {
        List<ConfigOverride> res = new java.util.ArrayList<>(Arrays.asList(
                ConfigOverride.config("database.url", DB),
                ConfigOverride.config("server.applicationConnectors[1].keyStorePath", SERVER_KEYSTORE),
                ConfigOverride.config("server.applicationConnectors[1].trustStorePath", new File(DIR, "trust.p12").getPath()),
                ConfigOverride.config("rrdDbDir", DIR.getPath()),
                ConfigOverride.config("jiraBaseUrl", JIRA.getBaseUrl())));
        res.addAll(Arrays.asList(more));
        return res.toArray(new ConfigOverride[0]);
    }

    @Test
    public void reportsGoToJiraAndMailAndAreReadByAdminAndReporter() throws Exception {
        String https = "https://127.0.0.1:" + APP.getPort(1) + "/bugreport";
        Client admin = client(ADMIN_KEY), alice = client(ALICE_KEY), bob = client(BOB_KEY), anonymous = client(null);
        int before = JIRA.getIssueKeys().size();

        // feedback: a Jira issue of its type, and the mail to the admins with the user in CC
        Response created = alice.target(https).request().post(Entity.json(report("BUG", "Cannot create slice", true)));
        assertEquals(201, created.getStatus());
        String id = last(created.getLocation());
        assertEquals("/bugreport/" + id, created.getLocation().getPath());
        String feedbackKey = JIRA.getIssueKeys().get(before);
        Map fields = (Map) JIRA.getIssue(feedbackKey).get("fields");
        assertEquals("FB #" + id + " (alice): Cannot create slice", fields.get("summary"));
        assertEquals("Bug", ((Map) fields.get("issuetype")).get("name"));
        assertEquals(Arrays.asList("fedmon_feedback"), fields.get("labels"));

        // uncaught exceptions: new, duplicate (a comment, no new issue), related (a new issue linked to the first)
        String trace = "java.lang.IllegalStateException: boom\n\tat be.x.Y.run(Y.java:12)@";
        String first = last(post(alice, https, report("UNCAUGHT_EXCEPTION", trace + "1a2b", false)));
        post(alice, https, report("UNCAUGHT_EXCEPTION", trace + "1a2b", false));
        post(alice, https, report("UNCAUGHT_EXCEPTION", trace + "9f9f", false));
        assertEquals(before + 3, JIRA.getIssueKeys().size());
        String newKey = JIRA.getIssueKeys().get(before + 1), relatedKey = JIRA.getIssueKeys().get(before + 2);
        Map uncaught = (Map) JIRA.getIssue(newKey).get("fields");
        assertEquals(Arrays.asList("uncaught_exception"), uncaught.get("labels"));
        assertEquals(1, ((List) ((Map) uncaught.get("comment")).get("comments")).size());
        assertEquals(newKey, ((Map) ((Map) ((List) ((Map) JIRA.getIssue(relatedKey).get("fields"))
                .get("issuelinks")).get(0)).get("outwardIssue")).get("key"));

        MimeMessage mail = awaitMail("jFed Feedback #" + id + " (" + feedbackKey + "): Cannot create slice");
        assertEquals(Arrays.asList(new InternetAddress("jfed-admins@test.example")), Arrays.asList(mail.getRecipients(Message.RecipientType.TO)));
        assertEquals(Arrays.asList(new InternetAddress("alice@test.example")), Arrays.asList(mail.getRecipients(Message.RecipientType.CC)));
        assertTrue(awaitMail("jFed UncaughtEx #" + (Integer.parseInt(first) + 1) + " (" + newKey + ")").getContent().toString()
                .contains("This issue was already reported"));

        // reading: admin and reporter yes, others 403; only the admin lists
        JsonNode read = json(admin.target(https + "/" + id).request().get(String.class));
        assertEquals("Cannot create slice", read.get("subject").asText());
        assertEquals("log", read.get("logLines").get(0).get("text").asText());
        assertEquals(ALICE, json(alice.target(https + "/" + id).request().get(String.class)).get("reporterUrn").asText());
        assertEquals(403, bob.target(https + "/" + id).request().get().getStatus());
        assertEquals(403, anonymous.target(https + "/" + id).request().get().getStatus());
        JsonNode all = json(admin.target(https).request().get(String.class));
        assertEquals(id, all.get(all.size() - 4).get("id").asText());
        assertEquals(403, alice.target(https).request().get().getStatus());

        // screenshot
        Response png = alice.target(https + "/" + id + "/screenshot").request().get();
        assertEquals("image/png", png.getMediaType().toString());
        assertArrayEquals(PNG, png.readEntity(byte[].class));
        assertEquals(404, admin.target(https + "/" + first + "/screenshot").request().get().getStatus());

        // calls: posted, listed, read as JSON and as HTML
        String call = "{\"id\":5,\"authorityName\":\"Wall 1\",\"callServerUrl\":\"https://wall1.example/am\",\"apiName\":\"AM v3\","
                + "\"geniMethodName\":\"ListResources\",\"startTime\":\"2020-09-13T12:26:40.123Z\",\"requestHttpContent\":\"<methodCall/>\"}";
        Response posted = alice.target(https + "/" + id + "/call").request().post(Entity.json(call));
        assertEquals(201, posted.getStatus());
        assertEquals("/bugreport/" + id + "/call/5", posted.getLocation().getPath());
        JsonNode list = json(alice.target(https + "/" + id + "/call").request().get(String.class));
        assertEquals("2020-09-13T12:26:40.123Z", list.get(0).get("startTime").asText());
        assertFalse(list.get(0).has("requestHttpContent"));
        assertEquals("<methodCall/>", json(admin.target(https + "/" + id + "/call/5").request("application/json").get(String.class))
                .get("requestHttpContent").asText());
        Response html = admin.target(https + "/" + id + "/call/5").request("text/html").get();
        assertEquals("text/html", html.getMediaType().toString());
        assertTrue(html.readEntity(String.class).contains("&lt;methodCall/&gt;"));
        assertTrue(json(admin.target(https + "/" + id).request().get(String.class)).get("apiCallDetailUris").get(0).asText()
                .endsWith("/bugreport/" + id + "/call/5"));

        // deletes
        assertEquals(501, admin.target(https + "/" + id).request().delete().getStatus());
        assertEquals(501, admin.target(https + "/" + id + "/call/5").request().delete().getStatus());
        assertEquals(403, alice.target(https + "/" + id).request().delete().getStatus());
    }

    @Test
    public void withoutJiraTheMailGoesToJiraUntilOAuthIsAuthorized() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        JIRA.setOAuthConsumer("fedmon", keys.getPublic());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DropwizardTestSupport<CombinedWebApiConfiguration> app = new DropwizardTestSupport<>(CombinedWebApiApplication.class,
                ResourceHelpers.resourceFilePath("bugreport-test-config.yml"), overrides(
                ConfigOverride.config("server.applicationConnectors[0].port", "" + port),
                ConfigOverride.config("jiraClientMethod", "oauth"),
                ConfigOverride.config("oAuthConsumerKey", "fedmon"),
                ConfigOverride.config("oAuthConsumerCallbackUrl", "http://127.0.0.1:" + port + "/bugreport/oauth/callback"),
                ConfigOverride.config("privateOAuthConsumerPemKey", "-----BEGIN PRIVATE KEY-----\n"
                        + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----")));
        app.before();
        try {
            String https = "https://127.0.0.1:" + app.getPort(1) + "/bugreport";
            Client admin = client(ADMIN_KEY);
            int issues = JIRA.getIssueKeys().size();

            String id = last(post(client(ALICE_KEY), https, report("QUESTION", "How do I get an account", false)));
            MimeMessage mail = awaitMail("jFed Feedback #" + id + ": How do I get an account");
            assertTrue(Arrays.asList(mail.getRecipients(Message.RecipientType.TO)).contains(new InternetAddress("jira@test.example")));
            assertEquals(issues, JIRA.getIssueKeys().size());

            Response toJira = admin.property(ClientProperties.FOLLOW_REDIRECTS, false).target(https + "/oauth/authorize").request().get();
            assertEquals(303, toJira.getStatus());
            HttpURLConnection approval = (HttpURLConnection) toJira.getLocation().toURL().openConnection();
            approval.setInstanceFollowRedirects(false);
            assertEquals(200, ClientBuilder.newClient().target(approval.getHeaderField("Location")).request().get().getStatus());

            String second = last(post(client(ALICE_KEY), https, report("QUESTION", "And a project", false)));
            Map fields = (Map) JIRA.getIssue(JIRA.getIssueKeys().get(issues)).get("fields");
            assertEquals("FB #" + second + " (alice): And a project", fields.get("summary"));
            assertEquals("Task", ((Map) fields.get("issuetype")).get("name"));
        } finally {
            app.after();
        }
    }

    private static String report(String type, String subject, boolean screenshot) throws Exception {
        Map<String, Object> report = new java.util.LinkedHashMap<>();
        report.put("subject", subject);
        report.put("description", "What happened");
        report.put("reporterUrn", ALICE);
        report.put("mail", "alice@test.example");
        report.put("reportType", type);
        report.put("version", "6.5");
        report.put("logLines", Arrays.asList(java.util.Collections.singletonMap("text", "log")));
        if (screenshot) {
            report.put("screenshot", Base64.getEncoder().encodeToString(PNG));
        }
        return MAPPER.writeValueAsString(report);
    }

    private static URI post(Client client, String url, String json) {
        Response response = client.target(url).request().post(Entity.json(json));
        assertEquals(201, response.getStatus());
        return response.getLocation();
    }

    private static String last(URI uri) {
        String path = uri.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static JsonNode json(String text) throws Exception {
        return MAPPER.readTree(text);
    }

    /** The first received mail whose subject starts with the text; the mail sender pauses 10 s after each mail. */
    private static MimeMessage awaitMail(String subjectStart) throws Exception {
        for (int i = 0; i < 120; i++) {
            for (MimeMessage m : MAIL.getReceivedMessages()) {
                if (m.getSubject().startsWith(subjectStart)) {
                    return m;
                }
            }
            Thread.sleep(500);
        }
        fail("No mail " + subjectStart);
        return null;
    }

    private static Client client(KeyStore.PrivateKeyEntry identity) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, PASSWORD);
        if (identity != null) {
            keyStore.setKeyEntry("me", identity.getPrivateKey(), PASSWORD, identity.getCertificateChain());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return ClientBuilder.newBuilder().sslContext(ssl).hostnameVerifier((host, session) -> true).build();
    }

    private static StandInJira startJira() {
        try {
            return new StandInJira(0, "bugreporter", "secret", "FEDIBBTDEV");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static GreenMail startMail() {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        // EmailSender has no port setting: javax.mail reads it from the system properties
        System.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
        return mail;
    }

    private static File tempDir() {
        try {
            return Files.createTempDirectory("bugreport-test").toFile();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String freshDb() {
        TestDb.fresh("all-migrations.xml");
        return TestDb.URL;
    }

    /** A key with a self-signed certificate, made by the JDK's keytool. */
    private static KeyStore.PrivateKeyEntry key(String name, String subjectAltNames) {
        try {
            File file = new File(DIR, name + ".p12");
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "key", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "2", "-dname", "CN=" + name, "-ext", "SAN=" + subjectAltNames, "-keystore", file.getPath(),
                    "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin").inheritIO().start();
            assertEquals(0, process.waitFor());
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
            return (KeyStore.PrivateKeyEntry) keyStore.getEntry("key", new KeyStore.PasswordProtection(PASSWORD));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The server's key store, and the trust store with the three client certificates. */
    private static String serverStores() {
        try {
            key("server", "ip:127.0.0.1");
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, PASSWORD);
            trust.setCertificateEntry("admin", ADMIN_KEY.getCertificate());
            trust.setCertificateEntry("alice", ALICE_KEY.getCertificate());
            trust.setCertificateEntry("bob", BOB_KEY.getCertificate());
            try (FileOutputStream out = new FileOutputStream(new File(DIR, "trust.p12"))) {
                trust.store(out, PASSWORD);
            }
            return new File(DIR, "server.p12").getPath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
