/*
 * Implements JiraCallClient by sending each request to Jira with Apache HttpClient and an OAuth
 * 1.0a Authorization header from the given accessor. get and post both go through call, which
 * builds the URL from base URL, path and query parameters, signs exactly that URL, sends it, and
 * turns the reply into a Map. A status outside 2xx, a signing or URL failure, and any I/O or JSON
 * parse error all become JiraException. get also treats an empty reply as an error; post returns
 * null for it.
 */
package be.zalbera.ilabt.jfed.bugreport.jira;

import be.zalbera.ilabt.jfed.util.common.IOUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Calls Jira with OAuth 1.0a: every request carries an Authorization header signed by the accessor
 * (RSA-SHA1 with the consumer's private key, and the access token). The URL, status and JSON rules
 * are those of BasicAuthJiraCallClient.
 */
public class OAuthJiraCallClient implements JiraCallClient {
    /**
     * A plain Jackson mapper, used only to read reply bodies into Maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Nonnull
    private final String jiraBaseUrl;
    @Nonnull
    private final OAuthAccessor accessor;

    public OAuthJiraCallClient(@Nonnull String jiraBaseUrl, @Nonnull OAuthAccessor accessor) {
        this.jiraBaseUrl = jiraBaseUrl;
        this.accessor = accessor;
    }

    @Nonnull
    @Override
    public Map get(@Nonnull String path, @Nonnull Map<String, String> parameters) throws JiraClient.JiraException {
        // Sends no body. An empty reply comes back from call as null, and get turns that into an
        // error because it promises a JSON object.
        final Map res = call(new HttpGet(), path, parameters, null, null);
        if (res == null) {
            throw new JiraClient.JiraException("no content returned");
        }
        return res;
    }

    @Nullable
    @Override
    public Map post(@Nonnull String path, @Nullable String contentType, @Nullable String content) throws JiraClient.JiraException {
        // No query parameters, so the signed URL is just base plus path.
        return call(new HttpPost(), path, Collections.emptyMap(), contentType, content);
    }

    @Nullable
    private Map call(HttpRequestBase request, String path, Map<String, String> parameters,
                     @Nullable String contentType, @Nullable String content) throws JiraClient.JiraException {
        try {
            // One slash between base and path: the signed URL must be the one HttpClient sends.
            final URIBuilder uriBuilder = new URIBuilder(jiraBaseUrl.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", ""));
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                // setParameter replaces any parameter of the same name already in the URL.
                uriBuilder.setParameter(e.getKey(), e.getValue());
            }
            // toASCIIString percent-encodes non-ASCII characters, so the signed string is the
            // encoded form that goes on the wire.
            final String url = uriBuilder.build().toASCIIString();

            // The query parameters are part of the URL and so of the signature; a JSON body is not.
            final OAuthMessage message = accessor.newRequestMessage(request.getMethod(), url, Collections.emptyList());
            // Built from the same builder as the signed URL, so the URI that is sent matches the
            // signature.
            request.setURI(uriBuilder.build());
            // A null realm leaves the realm out of the header.
            request.addHeader("Authorization", message.getAuthorizationHeader(null));
            request.addHeader("Accept", "*/*");
            if (request instanceof HttpPost) {
                // Every POST carries this opt-in header, whether or not it has a body.
                request.addHeader("X-ExperimentalApi", "opt-in");
                // A body is attached only when both content and type are given; otherwise the POST
                // is sent empty. The text is encoded as UTF-8.
                if (content != null && contentType != null) {
                    ((HttpPost) request).setEntity(new StringEntity(content,
                            ContentType.create(contentType, StandardCharsets.UTF_8.name())));
                }
            }

            // A new client is created for each call and closed together with the response, so no
            // connections are kept between calls.
            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(request)) {
                final HttpEntity entity = response.getEntity();
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode < 200 || statusCode >= 300) {
                    // The error message carries the status, the URL and the reply body, which
                    // helps when Jira explains a refusal.
                    throw new JiraClient.JiraException("Error calling jira. Got status " + statusCode +
                            " url=" + url +
                            " content=" + (entity != null ? IOUtils.streamToString(entity.getContent(), "UTF-8") : ""));
                }
                // getContentLength is -1 when the length is unknown, for example with a chunked
                // reply, so only an explicit length of zero counts as empty; -1 goes on to be
                // parsed.
                if (entity == null || entity.getContentLength() == 0) {
                    return null;
                }
                // A reply that is valid JSON but not an object fails to map and ends up below as
                // "Error querying jira".
                return MAPPER.readValue(entity.getContent(), Map.class);
            }
        } catch (URISyntaxException e) {
            throw new JiraClient.JiraException("Internal bug: Problem constructing URL", e);
        } catch (OAuthException e) {
            throw new JiraClient.JiraException("Error signing the jira request", e);
        } catch (IOException e) {
            throw new JiraClient.JiraException("Error querying jira", e);
        }
    }
}
