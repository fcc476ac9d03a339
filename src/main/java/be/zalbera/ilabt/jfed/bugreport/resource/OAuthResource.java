/*
 * Owns the Jira client the bug report API uses and runs the OAuth 1.0a authorization that creates
 * it. With basic auth, getJiraClient builds the client on first use. With OAuth, an admin calls
 * authorize, which gets a request token from Jira, keeps its accessor as pendingAccessor and
 * redirects the browser to Jira. Jira then calls callback, which trades the token for an access
 * token and stores a new JiraClient. Until that callback succeeds, getJiraClient returns null. The
 * methods that touch the shared fields are synchronized, so a callback cannot interleave with
 * another authorize or with a client lookup.
 */
package be.zalbera.ilabt.jfed.bugreport.resource;

import be.zalbera.ilabt.jfed.bugreport.jira.JiraClient;
import be.zalbera.ilabt.jfed.bugreport.service.JFedBugReportAccess;
import be.zalbera.ilabt.jfed.bugreport.service.JFedBugReportWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.util.common.IOUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;
import net.oauth.signature.RSA_SHA1;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the JiraClient the bug reports use, as jiraClientMethod says:
 * "basic": username and password; "oauth": OAuth 1.0a (RSA-SHA1 with privateOAuthConsumerPemKey, consumer
 * oAuthConsumerKey), once an admin has opened /bugreport/oauth/authorize and approved the access in Jira,
 * which sends the browser back to oAuthConsumerCallbackUrl (/bugreport/oauth/callback). The access token
 * is kept in memory only. Without jiraBaseUrl or with another method, there is no client.
 */
@Path("/bugreport/oauth")
@Produces(MediaType.TEXT_PLAIN)
public class OAuthResource {
    private static final Logger LOG = LoggerFactory.getLogger(OAuthResource.class);

    private final JFedBugReportWebApiConfigurationIface bugReportConfiguration;
    private final AbstractWebApiConfigurationIface webApiConfiguration;

    /**
     * Set lazily by getJiraClient for basic auth, or by callback for OAuth; it lives only in this
     * object, so a restart needs a new OAuth authorization.
     */
    private JiraClient jiraClient = null;
    /** The accessor with the request token of an authorization that waits for its callback. */
    private OAuthAccessor pendingAccessor = null;

    public OAuthResource(@Nonnull JFedBugReportWebApiConfigurationIface bugReportConfiguration,
                         @Nonnull AbstractWebApiConfigurationIface webApiConfiguration) {
        this.bugReportConfiguration = bugReportConfiguration;
        this.webApiConfiguration = webApiConfiguration;
    }

    /**
     * The method name is compared ignoring case, and the answer is false whenever no Jira base URL
     * is configured.
     */
    private boolean isJiraClientMethod(String method) {
        return bugReportConfiguration.getJiraBaseUrl() != null && method.equalsIgnoreCase(bugReportConfiguration.getJiraClientMethod());
    }

    /** The client, or null when Jira is off (or OAuth is not authorized yet). */
    @Nullable
    public synchronized JiraClient getJiraClient() {
        // The basic client is built once and cached. In OAuth mode this branch never runs, so the
        // field stays null until a callback sets it.
        if (jiraClient == null && isJiraClientMethod("basic")) {
            jiraClient = new JiraClient(bugReportConfiguration.getJiraBaseUrl(),
                    bugReportConfiguration.getJiraClientUsername(), bugReportConfiguration.getJiraClientPassword());
        }
        return jiraClient;
    }

    /** Asks Jira for a request token and sends the (admin's) browser to Jira to approve it. */
    @GET
    @Path("authorize")
    public synchronized Response authorize(@Context HttpServletRequest request) {
        // The admin check runs before anything else, so other callers cannot start an
        // authorization.
        webApiConfiguration.assureAccessAllowed(JFedBugReportAccess.ADMIN, request);
        if (!isJiraClientMethod("oauth")) {
            throw new WebApplicationException("Jira OAuth is not configured", Response.Status.NOT_FOUND);
        }

        // Only one trailing slash is removed; a base URL ending in two slashes keeps one.
        final String base = bugReportConfiguration.getJiraBaseUrl().replaceAll("/$", "");
        final OAuthServiceProvider serviceProvider = new OAuthServiceProvider(
                base + "/plugins/servlet/oauth/request-token",
                base + "/plugins/servlet/oauth/authorize",
                base + "/plugins/servlet/oauth/access-token");
        // The consumer secret is null because RSA-SHA1 signs with the private key set just below,
        // not with a shared secret.
        final OAuthConsumer consumer = new OAuthConsumer(bugReportConfiguration.getOAuthConsumerCallbackUrl(),
                bugReportConfiguration.getOAuthConsumerKey(), null, serviceProvider);
        consumer.setProperty(OAuth.OAUTH_SIGNATURE_METHOD, OAuth.RSA_SHA1);
        consumer.setProperty(RSA_SHA1.PRIVATE_KEY, bugReportConfiguration.getPrivateOAuthConsumerPemKey());
        final OAuthAccessor accessor = new OAuthAccessor(consumer);

        // The request-token call sends the callback URL, which is where Jira later sends the
        // browser.
        final Map<String, String> reply = tokenCall(accessor, serviceProvider.requestTokenURL,
                OAuth.newList(OAuth.OAUTH_CALLBACK, consumer.callbackURL));
        accessor.requestToken = reply.get(OAuth.OAUTH_TOKEN);
        accessor.tokenSecret = reply.get(OAuth.OAUTH_TOKEN_SECRET);
        // Replaces any earlier pending authorization, so only the callback for the latest request
        // token is accepted.
        pendingAccessor = accessor;

        try {
            // Answers 303 See Other, so the browser goes to Jira's authorize page with the request
            // token as oauth_token.
            return Response.seeOther(new URI(OAuth.addParameters(serviceProvider.userAuthorizationURL,
                    OAuth.OAUTH_TOKEN, accessor.requestToken))).build();
        } catch (IOException | URISyntaxException e) {
            throw new WebApplicationException("Bad Jira authorization URL", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /** Where Jira sends the browser after the approval: trades the request token for an access token. */
    @GET
    @Path("callback")
    public synchronized String callback(@QueryParam("oauth_token") String token, @QueryParam("oauth_verifier") String verifier) {
        final OAuthAccessor accessor = pendingAccessor;
        // The token must match the pending request token; a stale, repeated or made-up callback
        // gets HTTP 400.
        if (accessor == null || token == null || !token.equals(accessor.requestToken)) {
            throw new WebApplicationException("Unknown OAuth request token", Response.Status.BAD_REQUEST);
        }

        final Map<String, String> reply = tokenCall(accessor, accessor.consumer.serviceProvider.accessTokenURL,
                OAuth.newList(OAuth.OAUTH_TOKEN, token, OAuth.OAUTH_VERIFIER, verifier));
        // The access token replaces the request token, and the token secret from this reply
        // replaces the one from the request-token step.
        accessor.requestToken = null;
        accessor.accessToken = reply.get(OAuth.OAUTH_TOKEN);
        accessor.tokenSecret = reply.get(OAuth.OAUTH_TOKEN_SECRET);
        // Clearing the pending accessor makes a second call with the same token fail the check
        // above.
        pendingAccessor = null;

        // Replaces any client already in use, so later bug reports use the new access token.
        jiraClient = new JiraClient(bugReportConfiguration.getJiraBaseUrl(), accessor);
        LOG.info("Jira OAuth access authorized");
        return "Jira access authorized: new bug reports will create Jira issues.";
    }

    /** A signed POST to one of Jira's OAuth token URLs; the form-encoded reply as a map. */
    private static Map<String, String> tokenCall(OAuthAccessor accessor, String url, List<OAuth.Parameter> parameters) {
        // A new HTTP client is created for each token call. The POST has no body; all OAuth
        // parameters travel in the signed Authorization header.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            final OAuthMessage message = accessor.newRequestMessage(OAuthMessage.POST, url, parameters);
            final HttpPost post = new HttpPost(url);
            post.addHeader("Authorization", message.getAuthorizationHeader(null));
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                final String content = response.getEntity() == null ? "" : IOUtils.streamToString(response.getEntity().getContent(), "UTF-8");
                // Only 200 counts as success; Jira's reply body is added to the error, which is
                // returned as HTTP 502.
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new WebApplicationException("Jira refused the OAuth call to " + url + ": status "
                            + response.getStatusLine().getStatusCode() + " " + content, Response.Status.BAD_GATEWAY);
                }
                // Jira answers form-encoded, as oauth_token=...&oauth_token_secret=...; trim
                // removes surrounding whitespace such as a trailing newline before decoding.
                return OAuth.newMap(OAuth.decodeForm(content.trim()));
            }
        } catch (IOException | OAuthException | URISyntaxException e) {
            // Network, signing and URL failures all become HTTP 502, since the problem lies in the
            // call to Jira.
            throw new WebApplicationException("OAuth call to Jira failed: " + url, e, Response.Status.BAD_GATEWAY);
        }
    }
}
