/*
 * Sends Jira REST calls over HTTP with basic authentication and parses the JSON replies into
 * untyped Maps. Each call builds the URL from the base URL and a path, then makes a new
 * credentials provider, auth cache, context and HTTP client, and closes the client and response
 * when it is done. Any status outside 2xx becomes a JiraException that carries the status, the URL
 * and the error body. URL-building failures and I/O failures are also wrapped as JiraException.
 * The base URL and credentials are final fields, set once in the constructor and read by both
 * calls.
 */
package be.zalbera.ilabt.jfed.bugreport.jira;

import be.zalbera.ilabt.jfed.util.common.IOUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAuthJiraCallClient implements JiraCallClient {
    private static final Logger LOG = LoggerFactory.getLogger(BasicAuthJiraCallClient.class);

    @Nonnull
    private final String jiraBaseUrl;
    @Nonnull
    private final String username;
    @Nonnull
    private final String password;

    /**
     * Shared by both methods to turn response bodies into raw Maps; nothing else is configured on
     * it.
     */
    private final static ObjectMapper MAPPER = new ObjectMapper();


    public BasicAuthJiraCallClient(@Nonnull final String jiraBaseUrl,
                              @Nonnull final String username,
                              @Nonnull final String password) {
        this.jiraBaseUrl = jiraBaseUrl;
        this.username = username;
        this.password = password;
    }

    @Nonnull
    @Override
    public Map get(@Nonnull final String path,
                   @Nonnull final Map<String, String> parameters) throws JiraClient.JiraException {
        try {
            final String url = jiraBaseUrl + (jiraBaseUrl.endsWith("/")?"":"/") + path;
            final URIBuilder uriBuilder = new URIBuilder(url);
            // setParameter replaces any parameter of the same name, including one already written
            // into the path's query string.
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                uriBuilder.setParameter(e.getKey(), e.getValue());
            }

            final CredentialsProvider provider = new BasicCredentialsProvider();

            final UsernamePasswordCredentials credentials =
                    new UsernamePasswordCredentials(username, password);

            // AuthScope.ANY offers these credentials to whatever host or realm asks for them.
            provider.setCredentials(AuthScope.ANY, credentials);
            final HttpHost httpHost = HttpHost.create(jiraBaseUrl);

            // pre-populate the auth cache so basic auth is sent preemptively
            final AuthCache authCache = new BasicAuthCache();
            // The auth cache is keyed on the host built from the base URL, so preemptive basic
            // auth applies only to requests whose target matches that host.
            authCache.put(httpHost, new BasicScheme());

            final HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(provider);
            context.setAuthCache(authCache);
            final HttpUriRequest httpUriRequest = new HttpGet(uriBuilder.build());
            httpUriRequest.addHeader("Accept", "*/*");

            // The provider is set both as the client default and in the context;
            // try-with-resources closes the response first and then the client.
            try (final CloseableHttpClient httpClient = HttpClientBuilder.create()
                    .setDefaultCredentialsProvider(provider).build();
                 final CloseableHttpResponse response = httpClient.execute(httpUriRequest, context)) {
                final HttpEntity entity = response.getEntity();

                // A missing status line gives -1, which fails the 2xx check below and is reported
                // as status -1.
                final int statusCode = response.getStatusLine() == null ? -1 :
                        response.getStatusLine().getStatusCode();

                // For example, 200 and 204 pass this check, while 404 throws. The error body is
                // read as UTF-8 and placed in the message.
                if (statusCode < 200 || statusCode >= 300) {
                    final String resultContent = entity != null ?
                            IOUtils.streamToString(entity.getContent(), "UTF-8")
                            : "";

                    throw new JiraClient.JiraException("Error calling jira. Got status " + statusCode +
                            " url=" + uriBuilder.build().toASCIIString() +
                            " content=" + resultContent);
                }

                // Unlike post, a GET with no body is treated as an error rather than returning
                // null.
                if (entity == null) {
                    throw new JiraClient.JiraException("no content returned");
                }

                // Only a top-level JSON object fits Map. A top-level array or malformed JSON makes
                // Jackson throw an IOException subtype, which is reported below as "Error querying
                // jira".
                return MAPPER.readValue(entity.getContent(), Map.class);
            }
        } catch (URISyntaxException | MalformedURLException e) {
            // This clause must come before the IOException clause, because MalformedURLException
            // is itself an IOException.
            throw new JiraClient.JiraException("Internal bug: Problem constructing URL", e);
        } catch (IOException e) {
            throw new JiraClient.JiraException("Error querying jira", e);
        }
    }

    @Override
    @Nullable
    public Map post(@Nonnull final String path,
                    @Nullable final String contentType,
                    @Nullable final String content) throws JiraClient.JiraException {
        // Logs the whole request body, unredacted, at debug level.
        LOG.debug("POST @ " + path + " content:\n" + content);
        try {
            final String url = jiraBaseUrl + (jiraBaseUrl.endsWith("/")?"":"/") + path;
            final URIBuilder uriBuilder = new URIBuilder(url);

            final CredentialsProvider provider = new BasicCredentialsProvider();

            final UsernamePasswordCredentials credentials =
                    new UsernamePasswordCredentials(username, password);

            provider.setCredentials(AuthScope.ANY, credentials);
            final HttpHost httpHost = HttpHost.create(jiraBaseUrl);

            // pre-populate the auth cache so basic auth is sent preemptively
            final AuthCache authCache = new BasicAuthCache();
            authCache.put(httpHost, new BasicScheme());

            final HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(provider);
            context.setAuthCache(authCache);
            final HttpPost httpUriRequest = new HttpPost(uriBuilder.build());
            // A body is attached only when both content and contentType are non-null; otherwise
            // the POST has no entity. The charset is always forced to UTF-8, so "application/json"
            // is sent as "application/json; charset=UTF-8".
            if (content != null && contentType != null) {
                final HttpEntity body = new StringEntity(content,
                        ContentType.create(contentType, StandardCharsets.UTF_8.name()));
                httpUriRequest.setEntity(body);
            }
            httpUriRequest.addHeader("Accept", "*/*");
            // This opt-in header is added only to POST requests, not to GET.
            httpUriRequest.addHeader("X-ExperimentalApi", "opt-in");

            try (final CloseableHttpClient httpClient = HttpClientBuilder.create()
                    .setDefaultCredentialsProvider(provider).build();
                 final CloseableHttpResponse response = httpClient.execute(httpUriRequest, context)) {
                final HttpEntity entity = response.getEntity();

                final int statusCode = response.getStatusLine() == null ? -1 :
                        response.getStatusLine().getStatusCode();

                // A 201 passes here, and the empty-body check below handles it.
                if (statusCode < 200 || statusCode >= 300) {
                    final String resultContent = entity != null ?
                            IOUtils.streamToString(entity.getContent(), "UTF-8")
                            : "";

                    throw new JiraClient.JiraException("Error calling jira. Got status " + statusCode +
                            " url=" + uriBuilder.build().toASCIIString() +
                            " content=" + resultContent);
                }

                // Jira answers some POSTs (e.g. issueLink) with 201 and an empty body.
                if (entity == null || entity.getContentLength() == 0) {
                    // getContentLength returns -1 when the length is unknown, for example with a
                    // chunked reply, so such bodies go on to parsing. A truly empty chunked body
                    // would make Jackson fail instead.
                    return null;
                }

                return MAPPER.readValue(entity.getContent(), Map.class);
            }
        } catch (URISyntaxException | MalformedURLException e) {
            throw new JiraClient.JiraException("Internal bug: Problem constructing URL", e);
        } catch (IOException e) {
            // Read or parse errors from the reply end up here, the same as connection failures.
            throw new JiraClient.JiraException("Error querying jira", e);
        }
    }
}
