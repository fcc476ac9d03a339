// Stand-in server (not part of the maker's library): a small Jira for tests and local runs.
// Plain HTTP on 127.0.0.1 (JDK HttpServer). It keeps in memory what it is sent and answers from that:
//   GET  /rest/api/2/search?jql=…              text ~ "…" (substring of summary, description or a comment,
//                                              any case), project = KEY, (resolution != Duplicate OR
//                                              resolution IS EMPTY); clauses joined with AND
//   GET  /rest/api/2/issue/createmeta          the projects with their issue types
//   GET  /rest/api/2/issue/{key}               the issue
//   POST /rest/api/2/issue                     creates an issue (project id, issue type id, summary checked)
//   POST /rest/api/2/issue/{key}/comment       adds a comment
//   POST /rest/api/2/issueLink                 links two issues (201 with an empty body, as Jira does)
//   GET  /rest/servicedeskapi/servicedesk      one service desk per project
//   GET  /rest/servicedeskapi/servicedesk/{id}/customer, …/{id}/requesttype
//   POST /rest/servicedeskapi/customer         creates a customer
//   GET  /rest/servicedesk/1/pages/people/customers/pagination/{desk}/search?query=…   finds customers
//   POST /rest/servicedeskapi/request          creates a customer request (an issue of the desk's project)
// Callers authenticate with HTTP basic auth (the one account given), or with OAuth 1.0a RSA-SHA1 once
// setOAuthConsumer is called: the signature is checked with the consumer's public key and the token must
// be an access token this server gave out. The OAuth token calls are a plain stand-in of Jira's:
//   POST /plugins/servlet/oauth/request-token, GET …/authorize (approves at once and redirects to the
//   callback with the verifier), POST …/access-token.
// Run alone: java … be.zalbera.ilabt.jfed.standin.StandInJira <port> <username> <password> <PROJECTKEY>...
//   [--oauth <consumerKey> <consumer public key, PEM file>]
package be.zalbera.ilabt.jfed.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;
import net.oauth.signature.RSA_SHA1;

/**
 * Serves Jira and Jira Service Management REST replies from in-memory maps, all under one lock.
 * handle lets the OAuth token calls through without a login. Every other call must authenticate
 * first; its JSON body is then parsed and route dispatches on the method and a normalized path.
 * Any Reply thrown along the way becomes the status and error body. Issue ids, comment ids and
 * customer keys all draw on the one nextId counter.
 */
public class StandInJira implements AutoCloseable {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<String> ISSUE_TYPES = Arrays.asList("Bug", "New Feature", "Task", "Improvement");
    private static final List<String> REQUEST_TYPES = Arrays.asList("Incident", "Service Request", "Problem");
    private static final List<String> LINK_TYPES = Arrays.asList("Relates", "Duplicate", "Blocks", "Cloners");

    private final HttpServer server;
    private final String username;
    private final String password;
    /** Project key to project id; the service desk of the n-th project has id n. */
    private final Map<String, String> projects = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> issues = new LinkedHashMap<>();
    private final List<Map<String, Object>> customers = new ArrayList<>();
    private int nextId = 10000;

    private String oAuthConsumerKey;
    private PublicKey oAuthPublicKey;
    /** request token to {callback, verifier (once approved)} */
    private final Map<String, Map<String, String>> requestTokens = new HashMap<>();
    private final List<String> accessTokens = new ArrayList<>();

    private static class Reply extends Exception {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    public StandInJira(int port, String username, String password, String... projectKeys) throws IOException {
        this.username = username;
        this.password = password;
        for (String key : projectKeys) {
            projects.put(key, String.valueOf(10000 + projects.size()));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        final int oAuth = Arrays.asList(args).indexOf("--oauth");
        StandInJira jira = new StandInJira(Integer.parseInt(args[0]), args[1], args[2],
                Arrays.copyOfRange(args, 3, oAuth < 0 ? args.length : oAuth));
        if (oAuth >= 0) {
            final String pem = new String(Files.readAllBytes(Paths.get(args[oAuth + 2])), StandardCharsets.US_ASCII);
            final byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            jira.setOAuthConsumer(args[oAuth + 1], KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
        }
        System.out.println("Jira stand-in at " + jira.getBaseUrl());
    }

    /** Accepts OAuth calls signed by this consumer. */
    public synchronized void setOAuthConsumer(String consumerKey, PublicKey publicKey) {
        this.oAuthConsumerKey = consumerKey;
        this.oAuthPublicKey = publicKey;
    }

    /** scheme://host:port, without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The issue as stored (its "fields" include comment.comments and issuelinks), or null. */
    @Nullable
    public synchronized Map<String, Object> getIssue(String key) {
        return issues.get(key);
    }

    public synchronized List<String> getIssueKeys() {
        return new ArrayList<>(issues.keySet());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            final String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
            final Map<String, String> query = new HashMap<>();
            if (exchange.getRequestURI().getRawQuery() != null) {
                query.putAll(OAuth.newMap(OAuth.decodeForm(exchange.getRequestURI().getRawQuery())));
            }
            final String method = exchange.getRequestMethod();
            final String content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/plugins/servlet/oauth/")) {
                final String form = oAuthCall(exchange, method, path.substring("/plugins/servlet/oauth/".length()), query);
                if (form == null) {
                    return;
                }
                send(exchange, 200, "text/plain", form.getBytes(StandardCharsets.UTF_8));
                return;
            }
            authenticate(exchange, query);
            final Map request = content.isEmpty() ? Collections.emptyMap() : MAPPER.readValue(content, Map.class);
            status = "POST".equals(method) ? 201 : 200;
            body = route(method, path, query, request);
        } catch (Reply r) {
            status = r.status;
            body = r.body;
        } catch (RuntimeException | IOException e) {
            status = 400;
            body = errors(e.toString());
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        } else {
            send(exchange, status, "application/json;charset=UTF-8", MAPPER.writeValueAsBytes(body));
        }
    }

    private Object route(String method, String path, Map<String, String> query, Map request) throws Reply {
        final String[] p = path.substring(1).split("/");
        final String route = method + " " + path.replaceAll("^/rest/api/2/issue/(?!createmeta$)[^/]+", "/rest/api/2/issue/{key}")
                .replaceAll("^/rest/servicedeskapi/servicedesk/[^/]+/", "/rest/servicedeskapi/servicedesk/{id}/")
                .replaceAll("^/rest/servicedesk/1/pages/people/customers/pagination/[^/]+/search$", "/rest/servicedesk/customers/search");
        switch (route) {
            case "GET /rest/api/2/search":
                return search(query.get("jql"));
            case "GET /rest/api/2/issue/createmeta":
                return createMeta();
            case "GET /rest/api/2/issue/{key}":
                return existingIssue(p[4]);
            case "POST /rest/api/2/issue":
                return createIssue(fields(request));
            case "POST /rest/api/2/issue/{key}/comment":
                return addComment(p[4], request);
            case "POST /rest/api/2/issueLink":
                link(request);
                return null;
            case "GET /rest/servicedeskapi/servicedesk":
                return values(serviceDesks());
            case "GET /rest/servicedeskapi/servicedesk/{id}/customer":
                serviceDeskProject(p[3]);
                // Every customer created through any desk is listed here, whatever desk id is
                // given. Jira Service Management lists only the customers added to that desk. The
                // customer search in findCustomers likewise ignores its desk id.
                return values(customers);
            case "GET /rest/servicedeskapi/servicedesk/{id}/requesttype":
                serviceDeskProject(p[3]);
                return values(requestTypes(p[3]));
            case "POST /rest/servicedeskapi/customer":
                return createCustomer(request);
            case "GET /rest/servicedesk/customers/search":
                return findCustomers(query.get("query"));
            case "POST /rest/servicedeskapi/request":
                return createRequest(request);
            default:
                throw new Reply(404, errors("No stand-in for " + method + " " + path));
        }
    }

    private Map<String, Object> search(String jql) throws Reply {
        final List<String> texts = new ArrayList<>();
        String project = null;
        boolean skipDuplicates = false;
        String rest = jql == null ? "" : jql.trim();
        while (!rest.isEmpty()) {
            if (rest.startsWith("AND ")) {
                rest = rest.substring(4).trim();
            } else if (rest.startsWith("text ~ \"")) {
                final StringBuilder text = new StringBuilder();
                int i = "text ~ \"".length();
                for (; i < rest.length() && rest.charAt(i) != '"'; i++) {
                    if (rest.charAt(i) == '\\') {
                        i++; // JQL escape
                    }
                    text.append(rest.charAt(i));
                }
                // then the search text's own escape of reserved characters
                texts.add(text.toString().replaceAll("\\\\(.)", "$1").toLowerCase(Locale.ROOT));
                rest = rest.substring(i + 1).trim();
            } else if (rest.startsWith("(resolution != Duplicate OR resolution IS EMPTY)")) {
                skipDuplicates = true;
                rest = rest.substring("(resolution != Duplicate OR resolution IS EMPTY)".length()).trim();
            } else if (rest.startsWith("project = ")) {
                project = rest.substring("project = ".length()).split(" ")[0];
                rest = rest.substring("project = ".length() + project.length()).trim();
            } else {
                throw new Reply(400, errors("Error in the JQL Query: " + rest));
            }
        }
        final List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> issue : issues.values()) {
            final Map fields = (Map) issue.get("fields");
            final StringBuilder all = new StringBuilder(fields.get("summary") + "\n" + fields.get("description"));
            for (Object c : (List) ((Map) fields.get("comment")).get("comments")) {
                all.append('\n').append(((Map) c).get("body"));
            }
            final String allText = all.toString().toLowerCase(Locale.ROOT);
            if ((project == null || project.equals(((Map) fields.get("project")).get("key")))
                    && !(skipDuplicates && fields.get("resolution") != null && "Duplicate".equals(((Map) fields.get("resolution")).get("name")))
                    && texts.stream().allMatch(allText::contains)) {
                found.add(issue);
            }
        }
        // The startAt and maxResults query parameters are ignored: every match is returned at
        // once, with startAt 0 and maxResults 50 always reported. Real Jira pages the results by
        // those parameters.
        final Map<String, Object> res = new LinkedHashMap<>();
        res.put("startAt", 0);
        res.put("maxResults", 50);
        res.put("total", found.size());
        res.put("issues", found);
        return res;
    }

    private Map<String, Object> createMeta() {
        final List<Object> projectList = new ArrayList<>();
        projects.forEach((key, id) -> {
            final List<Object> types = new ArrayList<>();
            for (String t : ISSUE_TYPES) {
                types.add(map("id", String.valueOf(ISSUE_TYPES.indexOf(t) + 1), "name", t));
            }
            projectList.add(map("id", id, "key", key, "name", key, "issuetypes", types));
        });
        return map("projects", projectList);
    }

    private Map<String, Object> existingIssue(String key) throws Reply {
        final Map<String, Object> issue = issues.get(key);
        if (issue == null) {
            throw new Reply(404, errors("Issue Does Not Exist"));
        }
        return issue;
    }

    private static Map fields(Map request) throws Reply {
        if (!(request.get("fields") instanceof Map)) {
            throw new Reply(400, errors("fields: missing"));
        }
        return (Map) request.get("fields");
    }

    private Map<String, Object> createIssue(Map fields) throws Reply {
        // The project is found only by its "id" and the issue type only by an id string from "1"
        // to "4". Real Jira also accepts a project "key" and an issue type "name"; either of those
        // gives 400 here.
        final Object projectId = fields.get("project") instanceof Map ? ((Map) fields.get("project")).get("id") : null;
        final String projectKey = projects.entrySet().stream().filter(e -> e.getValue().equals(projectId))
                .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new Reply(400, errors("project: valid project is required")));
        final Object typeId = fields.get("issuetype") instanceof Map ? ((Map) fields.get("issuetype")).get("id") : null;
        if (!(typeId instanceof String) || !typeId.toString().matches("[1-" + ISSUE_TYPES.size() + "]")) {
            throw new Reply(400, errors("issuetype: valid issue type is required"));
        }
        if (!(fields.get("summary") instanceof String) || ((String) fields.get("summary")).trim().isEmpty()) {
            throw new Reply(400, errors("summary: You must specify a summary of the issue."));
        }
        final Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("project", map("id", projectId, "key", projectKey));
        stored.put("summary", fields.get("summary"));
        stored.put("description", fields.get("description"));
        stored.put("issuetype", map("id", typeId, "name", ISSUE_TYPES.get(Integer.parseInt((String) typeId) - 1)));
        final Object assignee = fields.get("assignee") instanceof Map ? ((Map) fields.get("assignee")).get("name") : null;
        stored.put("assignee", assignee == null || "".equals(assignee) ? null : map("name", assignee));
        stored.put("labels", fields.get("labels") == null ? Collections.emptyList() : fields.get("labels"));
        stored.put("components", fields.get("components") == null ? Collections.emptyList() : fields.get("components"));
        stored.put("versions", fields.get("versions") == null ? Collections.emptyList() : fields.get("versions"));
        stored.put("resolution", null);
        stored.put("comment", map("comments", new ArrayList<>()));
        stored.put("issuelinks", new ArrayList<>());
        stored.put("created", Instant.now().toString());

        final String id = String.valueOf(nextId++);
        final String key = projectKey + "-" + (issues.keySet().stream().filter(k -> k.startsWith(projectKey + "-")).count() + 1);
        final Map<String, Object> issue = map("id", id, "key", key, "self", getBaseUrl() + "/rest/api/2/issue/" + id, "fields", stored);
        issues.put(key, issue);
        return map("id", id, "key", key, "self", issue.get("self"));
    }

    private Map<String, Object> addComment(String key, Map request) throws Reply {
        final Map fields = (Map) existingIssue(key).get("fields");
        if (!(request.get("body") instanceof String)) {
            throw new Reply(400, errors("body: Comment body can not be empty!"));
        }
        final Map<String, Object> comment = map("id", String.valueOf(nextId++), "body", request.get("body"),
                "author", map("name", username), "created", Instant.now().toString());
        ((List) ((Map) fields.get("comment")).get("comments")).add(comment);
        return comment;
    }

    private void link(Map request) throws Reply {
        final Object type = request.get("type") instanceof Map ? ((Map) request.get("type")).get("name") : null;
        if (!LINK_TYPES.contains(type)) {
            throw new Reply(404, errors("No issue link type with name '" + type + "' found."));
        }
        final String inward = (String) ((Map) request.get("inwardIssue")).get("key");
        final String outward = (String) ((Map) request.get("outwardIssue")).get("key");
        final Map inwardFields = (Map) existingIssue(inward).get("fields");
        final Map outwardFields = (Map) existingIssue(outward).get("fields");
        ((List) inwardFields.get("issuelinks")).add(map("type", map("name", type), "outwardIssue", map("key", outward)));
        ((List) outwardFields.get("issuelinks")).add(map("type", map("name", type), "inwardIssue", map("key", inward)));
    }

    private List<Object> serviceDesks() {
        final List<Object> res = new ArrayList<>();
        projects.forEach((key, id) -> res.add(map("id", String.valueOf(res.size() + 1), "projectId", id, "projectKey", key, "projectName", key)));
        return res;
    }

    /** The project key of the service desk with this id or project key. */
    private String serviceDeskProject(Object idOrKey) throws Reply {
        for (Object desk : serviceDesks()) {
            if (Objects.equals(((Map) desk).get("id"), idOrKey) || Objects.equals(((Map) desk).get("projectKey"), idOrKey)) {
                return (String) ((Map) desk).get("projectKey");
            }
        }
        throw new Reply(404, errors("Service Desk does not exist: " + idOrKey));
    }

    private static List<Object> requestTypes(String serviceDeskId) {
        final List<Object> res = new ArrayList<>();
        for (String t : REQUEST_TYPES) {
            res.add(map("id", String.valueOf(REQUEST_TYPES.indexOf(t) + 1), "name", t, "serviceDeskId", serviceDeskId));
        }
        return res;
    }

    private Map<String, Object> createCustomer(Map request) throws Reply {
        final Object email = request.get("email");
        if (!(email instanceof String) || !((String) email).contains("@")) {
            throw new Reply(400, errors("email: a valid email address is required"));
        }
        for (Map<String, Object> c : customers) {
            if (((String) c.get("emailAddress")).equalsIgnoreCase((String) email)) {
                throw new Reply(400, errors("An account already exists for this email."));
            }
        }
        final String key = "JIRAUSER" + nextId++;
        final Map<String, Object> customer = map("key", key, "accountId", key, "name", email, "emailAddress", email,
                "displayName", request.get("fullName") == null ? email : request.get("fullName"));
        customers.add(customer);
        return customer;
    }

    private Map<String, Object> findCustomers(String query) {
        final String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        final List<Object> results = new ArrayList<>();
        for (Map<String, Object> c : customers) {
            if (((String) c.get("emailAddress")).toLowerCase(Locale.ROOT).contains(q)
                    || ((String) c.get("displayName")).toLowerCase(Locale.ROOT).contains(q)) {
                results.add(map("identifier", c.get("key"), "email", c.get("emailAddress"), "displayName", c.get("displayName")));
            }
        }
        return map("results", results);
    }

    private Map<String, Object> createRequest(Map request) throws Reply {
        final String projectKey = serviceDeskProject(request.get("serviceDeskId"));
        final Object requestTypeId = request.get("requestTypeId");
        if (!(requestTypeId instanceof String) || !((String) requestTypeId).matches("[1-" + REQUEST_TYPES.size() + "]")) {
            throw new Reply(400, errors("requestTypeId: The request type does not exist."));
        }
        final Map values = request.get("requestFieldValues") instanceof Map ? (Map) request.get("requestFieldValues") : Collections.emptyMap();
        final Map<String, Object> fields = new HashMap<>();
        fields.put("project", map("id", projects.get(projectKey)));
        // Every customer request is stored as a Task, whatever its requestTypeId. In Jira Service
        // Management each request type maps to its own issue type.
        fields.put("issuetype", map("id", String.valueOf(ISSUE_TYPES.indexOf("Task") + 1)));
        fields.put("summary", values.get("summary"));
        fields.put("description", values.get("description"));
        final Map<String, Object> created = createIssue(fields);
        final Map stored = (Map) issues.get((String) created.get("key")).get("fields");
        stored.put("requestTypeId", requestTypeId);
        stored.put("reporter", request.get("raiseOnBehalfOf") == null ? map("name", username) : map("name", request.get("raiseOnBehalfOf")));
        stored.put("requestParticipants", request.get("requestParticipants"));
        return map("issueId", created.get("id"), "issueKey", created.get("key"), "requestTypeId", requestTypeId,
                "serviceDeskId", request.get("serviceDeskId"));
    }

    private void authenticate(HttpExchange exchange, Map<String, String> query) throws Reply {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ") && username != null) {
            final String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            if (pair.equals(username + ":" + password)) {
                return;
            }
        } else if (authorization != null && authorization.startsWith("OAuth ")) {
            final OAuthMessage message = checkOAuthSignature(exchange, authorization, query);
            if (accessTokens.contains(oAuthParameter(message, OAuth.OAUTH_TOKEN))) {
                return;
            }
        }
        throw new Reply(401, errors("You are not authenticated. Authentication required to perform this operation."));
    }

    private OAuthMessage checkOAuthSignature(HttpExchange exchange, String authorization, Map<String, String> query) throws Reply {
        if (oAuthPublicKey == null) {
            throw new Reply(401, errors("OAuth is not set up"));
        }
        final List<Map.Entry<String, String>> parameters = new ArrayList<>();
        for (OAuth.Parameter p : OAuthMessage.decodeAuthorization(authorization)) {
            if (p.getKey().startsWith("oauth_")) {
                parameters.add(p);
            }
        }
        parameters.addAll(query.entrySet());
        final OAuthMessage message = new OAuthMessage(exchange.getRequestMethod(),
                "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath(), parameters);
        final OAuthConsumer consumer = new OAuthConsumer(null, oAuthConsumerKey, null, null);
        consumer.setProperty(RSA_SHA1.PUBLIC_KEY, oAuthPublicKey);
        try {
            if (!oAuthConsumerKey.equals(message.getConsumerKey()) || !OAuth.RSA_SHA1.equals(message.getSignatureMethod())) {
                throw new Reply(401, errors("oauth_problem=consumer_key_unknown"));
            }
            OAuthSignatureMethod.newSigner(message, new OAuthAccessor(consumer)).validate(message);
        } catch (Reply r) {
            throw r;
        } catch (Exception e) {
            throw new Reply(401, errors("oauth_problem=signature_invalid " + e.getMessage()));
        }
        return message;
    }

    private static String oAuthParameter(OAuthMessage message, String name) throws Reply {
        try {
            return message.getParameter(name);
        } catch (IOException e) {
            throw new Reply(400, errors(e.toString()));
        }
    }

    /** The OAuth token calls; a form-encoded reply, or null when the reply (a redirect) was sent. */
    private String oAuthCall(HttpExchange exchange, String method, String call, Map<String, String> query) throws Reply, IOException {
        if ("GET".equals(method) && "authorize".equals(call)) {
            final Map<String, String> pending = requestTokens.get(query.get(OAuth.OAUTH_TOKEN));
            if (pending == null) {
                throw new Reply(400, errors("The request token is invalid."));
            }
            pending.put(OAuth.OAUTH_VERIFIER, UUID.randomUUID().toString());
            exchange.getResponseHeaders().add("Location", OAuth.addParameters(pending.get(OAuth.OAUTH_CALLBACK),
                    OAuth.OAUTH_TOKEN, query.get(OAuth.OAUTH_TOKEN), OAuth.OAUTH_VERIFIER, pending.get(OAuth.OAUTH_VERIFIER)));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return null;
        }
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(method) || authorization == null) {
            throw new Reply(401, errors("oauth_problem=parameter_absent"));
        }
        final OAuthMessage message = checkOAuthSignature(exchange, authorization, query);
        final String token = UUID.randomUUID().toString();
        final String secret = UUID.randomUUID().toString();
        if ("request-token".equals(call)) {
            final String callback = oAuthParameter(message, OAuth.OAUTH_CALLBACK);
            if (callback == null) {
                throw new Reply(400, errors("oauth_problem=parameter_absent&oauth_parameters_absent=oauth_callback"));
            }
            requestTokens.put(token, map(OAuth.OAUTH_CALLBACK, callback));
            return OAuth.formEncode(OAuth.newList(OAuth.OAUTH_TOKEN, token, OAuth.OAUTH_TOKEN_SECRET, secret,
                    OAuth.OAUTH_CALLBACK_CONFIRMED, "true"));
        }
        if ("access-token".equals(call)) {
            final Map<String, String> pending = requestTokens.get(oAuthParameter(message, OAuth.OAUTH_TOKEN));
            if (pending == null || pending.get(OAuth.OAUTH_VERIFIER) == null
                    || !pending.get(OAuth.OAUTH_VERIFIER).equals(oAuthParameter(message, OAuth.OAUTH_VERIFIER))) {
                throw new Reply(401, errors("oauth_problem=token_rejected"));
            }
            requestTokens.remove(oAuthParameter(message, OAuth.OAUTH_TOKEN));
            accessTokens.add(token);
            return OAuth.formEncode(OAuth.newList(OAuth.OAUTH_TOKEN, token, OAuth.OAUTH_TOKEN_SECRET, secret));
        }
        throw new Reply(404, errors("No stand-in for " + method + " " + call));
    }

    private static Map<String, Object> values(List<?> values) {
        // Always one page holding every item, with isLastPage true and limit 50. Any start or
        // limit parameters the caller sends are ignored, unlike the real API, which pages.
        return map("size", values.size(), "start", 0, "limit", 50, "isLastPage", true, "values", values);
    }

    private static Map<String, Object> errors(String message) {
        return map("errorMessages", Collections.singletonList(message), "errors", new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... keysAndValues) {
        final Map<String, V> res = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            res.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return res;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
