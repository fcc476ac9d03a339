/*
 * Starts the web API once per test class on a freshly migrated database and a new temporary RRD
 * directory, then talks to it over raw sockets. Each request's local address is the chosen
 * loopback host, which the server sees as the caller. The public constructor wipes the database
 * and builds the rule. Instances made by as() share that rule and differ only in fromHost. get,
 * post, put and delete all go through call, which writes one HTTP/1.0 request, reads until the
 * server closes the connection and splits the answer into a Reply.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.app;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.Application;
import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.skife.jdbi.v2.DBI;

/**
 * Test helper: FedmonWebApiServiceApplication running on a fresh test database (TestDb) with
 * fedmon-test-config.yml, and a small HTTP client that sends its requests from a chosen loopback
 * address, which decides the caller's access level.
 * <pre>
 * private static final AppTestSupport APP = new AppTestSupport();
 * &#64;ClassRule public static final DropwizardAppRule&lt;FedmonWebApiServiceConfiguration&gt; RULE = APP.rule;
 * ... APP.post("/testbed", json).status ... APP.as(AppTestSupport.NO_LEVEL).put(...) ...
 * </pre>
 */
public class AppTestSupport {
    /** ADMIN and CREATE_TASK_AND_RESULT. */
    public static final String ADMIN = "127.0.0.1";
    /** CREATE_TASK_AND_RESULT only. */
    public static final String CREATE_TASK_AND_RESULT = "127.0.0.3";
    /** No access level. */
    public static final String NO_LEVEL = "127.0.0.2";

    /**
     * Shared by call, to serialise bodies, and by Reply.json, to parse them, so both sides use
     * Dropwizard's Jackson setup.
     */
    public static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    public final DropwizardAppRule<FedmonWebApiServiceConfiguration> rule;
    /**
     * Local address the client socket binds to; the server sees it as the remote address, and the
     * access level follows from it as the constants describe.
     */
    private final String fromHost;

    /** Empties the test database, applies migrations.xml and prepares the (class) rule. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AppTestSupport(ConfigOverride... extraOverrides) {
        // Runs before the rule exists, so the application starts on an empty, migrated schema; it
        // also empties the database under any other AppTestSupport still in use.
        TestDb.fresh();
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and the
        // extra overrides are appended to it.
        List<ConfigOverride> overrides = new ArrayList<>(Arrays.asList(
                ConfigOverride.config("database.url", TestDb.URL),
                ConfigOverride.config("rrdDbDir", tempDir())));
        overrides.addAll(Arrays.asList(extraOverrides));
        // The cast through the raw Class is what the unchecked and rawtypes suppressions cover; it
        // lets the application class pass as the rule's generic parameter.
        this.rule = new DropwizardAppRule<>((Class<? extends Application<FedmonWebApiServiceConfiguration>>) (Class) FedmonWebApiServiceApplication.class,
                ResourceHelpers.resourceFilePath("fedmon-test-config.yml"), overrides.toArray(new ConfigOverride[0]));
        // Callers from the public constructor act as ADMIN, which holds both levels.
        this.fromHost = ADMIN;
    }

    private AppTestSupport(DropwizardAppRule<FedmonWebApiServiceConfiguration> rule, String fromHost) {
        this.rule = rule;
        this.fromHost = fromHost;
    }

    /** The same application, called from another loopback address (ADMIN, CREATE_TASK_AND_RESULT, NO_LEVEL). */
    public AppTestSupport as(String fromHost) {
        // Reuses the rule, so no second application starts and the database is not reset.
        return new AppTestSupport(rule, fromHost);
    }

    /** A DBI on the test database, to put in rows that no endpoint writes. */
    public DBI dbi() {
        // Uses the same URL and role as the application, so rows written through it are visible to
        // the endpoints.
        return new DBI(TestDb.URL, TestDb.USER, TestDb.PASSWORD);
    }

    public Reply get(String path) {
        return call("GET", path, null);
    }

    public Reply post(String path, Object body) {
        return call("POST", path, body);
    }

    public Reply put(String path, Object body) {
        return call("PUT", path, body);
    }

    public Reply delete(String path) {
        return call("DELETE", path, null);
    }

    /**
     * One HTTP/1.0 request to the application port. A body that is not a String is written as JSON
     * with the Dropwizard mapper; extra header lines look like "Accept: application/json".
     */
    public Reply call(String method, String path, Object body, String... headerLines) {
        try (Socket socket = new Socket(InetAddress.getByName(ADMIN), rule.getLocalPort(), InetAddress.getByName(fromHost), 0)) {
            // A null body sends no bytes and no content headers. A String is sent as is, so
            // invalid JSON can be posted. Anything else is serialised to JSON.
            byte[] content = body == null ? new byte[0]
                    : (body instanceof String ? (String) body : MAPPER.writeValueAsString(body)).getBytes(StandardCharsets.UTF_8);
            // HTTP/1.0 makes the server close the connection after replying, which is how the read
            // loop finds the end. It also keeps chunked transfer coding out of the reply.
            StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: localhost\r\n");
            // Caller headers come before the content headers, so a caller's own Content-Type would
            // be sent alongside the fixed one.
            for (String headerLine : headerLines)
                head.append(headerLine).append("\r\n");
            // Content-Length counts UTF-8 bytes, not characters: the body "é" gives 2.
            if (body != null)
                head.append("Content-Type: application/json\r\nContent-Length: ").append(content.length).append("\r\n");
            head.append("\r\n");
            OutputStream out = socket.getOutputStream();
            // The head is encoded separately from the body, in ISO-8859-1 as HTTP heads are, and
            // the body follows it in UTF-8.
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();

            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Ends only when read returns -1 at end of stream; a non-empty buffer never yields 0.
            for (int n; (n = in.read(buf)) > 0; )
                all.write(buf, 0, n);
            // The whole response is decoded as UTF-8, headers included.
            String response = new String(all.toByteArray(), StandardCharsets.UTF_8);
            int headEnd = response.indexOf("\r\n\r\n");
            // The status is the three characters after "HTTP/1.x " in the status line, so
            // "HTTP/1.1 404 Not Found" gives 404. The head stops before the blank line, and the
            // body starts after it.
            return new Reply(Integer.parseInt(response.substring(9, 12)), response.substring(0, headEnd),
                    response.substring(headEnd + 4));
        } catch (IOException e) {
            // Wrapped unchecked, so get, post, put and delete declare no exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Makes a new directory under the system temp directory for each AppTestSupport; nothing here
     * deletes it.
     */
    private static String tempDir() {
        try {
            return Files.createTempDirectory("fedmon-rrd").toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final class Reply {
        public final int status;
        /** Status line and header lines. */
        public final String head;
        /**
         * Everything after the first blank line; an empty string when the reply has no body.
         */
        public final String body;

        Reply(int status, String head, String body) {
            this.status = status;
            this.head = head;
            this.body = body;
        }

        /**
         * Parses the body again on every call; a non-JSON body fails with the body text in the
         * message.
         */
        public JsonNode json() {
            try {
                return MAPPER.readTree(body);
            } catch (IOException e) {
                throw new UncheckedIOException("Not JSON: " + body, e);
            }
        }

        @Override
        public String toString() {
            // Status and body only, which keeps assertion messages short.
            return status + " " + body;
        }
    }
}
