/*
 * Talks to a Jira server over its REST API: it searches issues with JQL, reads descriptions, adds
 * comments, creates issues with Relates links, and creates service desk requests and customers.
 * Every HTTP call goes through a JiraCallClient chosen by the constructor (OAuth or basic auth),
 * whose get and post return Maps that the methods inspect by key; request bodies are built as Maps
 * and serialized with Jackson. Project and issue type metadata, the service desk list, and
 * per-desk request types and customers are fetched lazily, checked for the keys later lookups
 * cast, and kept in fields for the life of the object. The name-to-id helpers read these caches,
 * and createIssue and createRequest resolve all names through them before posting. Malformed
 * replies raise JiraException, while unknown names raise IllegalArgumentException.
 */
package be.zalbera.ilabt.jfed.bugreport.jira;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.oauth.OAuthAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple JiraClient, using either basic auth or OAuth.
 */
public class JiraClient {

    /**
     * The single checked exception of this client, thrown when a reply lacks the structure the
     * parsing code expects or when a request body cannot be serialized; each constructor only
     * forwards to the matching Exception constructor.
     */
    public static class JiraException extends Exception {
        public JiraException() {
            super();
        }

        public JiraException(String message) {
            super(message);
        }

        public JiraException(String message, Throwable cause) {
            super(message, cause);
        }

        public JiraException(Throwable cause) {
            super(cause);
        }

        public JiraException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(JiraException.class);
    /**
     * Shared Jackson mapper with default settings, used both to serialize request bodies and to
     * pretty-print replies for debug logging.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Performs every HTTP call of this client; its get and post results are Maps that each method
     * below inspects by key.
     */
    private final JiraCallClient jiraCallClient;
    /**
     * Filled lazily by getCreateMetaData and then reused for the lifetime of this client; null
     * means not fetched yet, and it is never cleared, so projects or issue types added on the
     * server later are not seen by this instance.
     */
    private Map createMetaData = null;
    /**
     * Same lazy, never-cleared caching as createMetaData, filled by getServiceDeskList and read by
     * getServiceDeskIdByKey.
     */
    private Map serviceDeskList = null;
    /**
     * Customer list replies keyed by service desk id, filled by getCustomerList; createCustomer
     * empties the whole map so that a later call fetches again.
     */
    private Map<String, Map> customersByServiceDeskId = new HashMap<>();
    /**
     * Request type replies keyed by service desk id, filled on first use by
     * getRequestTypeDataByServiceDeskId and never invalidated.
     */
    private Map<String, Map> requestTypeDataByServiceDeskId = new HashMap<>();

    /**
     * Logs a reply at debug level, pretty-printed as JSON; if Jackson cannot serialize it, the
     * object is logged through its toString instead, so a serialization failure does not
     * propagate. The JSON string is built before the logger checks whether debug is enabled.
     */
    private static void debugDumpReply(String msg, Object jsonReply) {
            try {
                LOG.debug(msg +": {}", MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(jsonReply));
            } catch (JsonProcessingException e) {
                LOG.debug(msg +" (ignoring json write error): {}", jsonReply);
            }
    }


    /**
     * OAuth variant: all calls go through an OAuthJiraCallClient built from the accessor, which
     * must already carry an access token; the assert checks this only when the JVM runs with
     * assertions enabled.
     */
    public JiraClient(@Nonnull String jiraBaseUrl, @Nonnull OAuthAccessor oAuthAccessor) {
        assert(oAuthAccessor.accessToken!=null);
        this.jiraCallClient = new OAuthJiraCallClient(jiraBaseUrl, oAuthAccessor);
    }

    /**
     * Basic-auth variant: the credentials are handed to a BasicAuthJiraCallClient, which then
     * makes every call of this client.
     */
    public JiraClient(@Nonnull String jiraBaseUrl, @Nonnull String username, @Nonnull String password) {
        this.jiraCallClient = new BasicAuthJiraCallClient(jiraBaseUrl, username, password);
    }


    /**
     * The set jqlQuote escapes; any character found in this string, including the backslash and
     * the double quote, counts as reserved.
     */
    static String RESERVED_CHARS_JQL = "+-&|!(){}[]^~*?\\:\"";

    /**
     * Each reserved character is prefixed with two backslash characters, because the result is
     * placed inside a double-quoted JQL string literal that consumes one of them. For example
     * "a+b(c)" becomes a\\+b\\(c\\). A double quote also gets the literal's own escape, so a"b
     * becomes a\\\"b. An empty input gives an empty result, and characters outside
     * RESERVED_CHARS_JQL pass through unchanged.
     */
    private static String jqlQuote(String orig) {
        String res = "";
        for (int i = 0; i<orig.length(); i++) {
            char c = orig.charAt(i);
            if (RESERVED_CHARS_JQL.indexOf(c)!=-1) {
                res = res + "\\\\";
                if (c == '"')
                    res = res + "\\"; // the double quote would otherwise end the string literal
                res = res + c;
            } else {
                res = res + c;
            }
        }
        return res;
    }

    /**
     *
     * @param textsToMatch list with strings that must all be in the searchable text of jira tickets for the ticket to be included in the result
     * @return list with the keys of the matching jira issues, if any
     */
    @Nonnull
    public List<String> getIssueKeysMatchingSummarySearch(@Nonnull String project, @Nonnull List<String> textsToMatch, boolean onlyNonDuplicate) throws JiraException {
        // With an empty list the loop adds nothing and the query would begin with AND; the assert
        // rejects that case only when assertions are enabled.
        assert(!textsToMatch.isEmpty());

        // Each text becomes a quoted text ~ clause joined by AND. For example, texts [NPE, login]
        // with onlyNonDuplicate true and project FOO give: text ~ "NPE" AND text ~ "login" AND
        // (resolution != Duplicate OR resolution IS EMPTY) AND project = FOO.
        String jql = "";
        for (String textToMatch: textsToMatch) {
            if (!jql.isEmpty())
                jql += " AND ";
            jql = jql + "text ~ \"" + jqlQuote(textToMatch) + "\"";
        }

        // Issues that have no resolution at all are kept explicitly through the IS EMPTY branch.
        if (onlyNonDuplicate)
            jql = jql + " AND (resolution != Duplicate OR resolution IS EMPTY)";

        // The project key is appended as given, without the quoting and escaping applied to the
        // search texts.
        jql = jql + " AND project = " + project;


        // The reply is limited to key, summary and description; only key is read below.
        Map<String, String> params = new HashMap<>();
        params.put("jql", jql);
        params.put("fields", "key,summary,description");
        LOG.debug("getIssueKeysMatchingSummarySearch jql=" + jql);
        // A single search call is made: only the issues listed in this one reply are collected,
        // and no further pages are requested.
        Map queryResultMap = jiraCallClient.get("/rest/api/2/search", params);


        List<String> res = new ArrayList<>();

        // Any reply other than an issues list of objects that each carry a string key raises
        // JiraException, so callers get either the full key list or an exception, never a partial
        // list. An empty issues list gives an empty result.
        if (queryResultMap.get("issues")==null || !(queryResultMap.get("issues") instanceof List))
            throw new JiraException("Unexpected result format: issues=" +queryResultMap.get("issues"));

        List issues = (List)queryResultMap.get("issues");

        for (Object issue: issues) {
            if (issue==null || !(issue instanceof Map))
                throw new JiraException("Unexpected result format issue=" +issue);

            Map issueMap = (Map)issue;
            if (issueMap.get("key")==null || !(issueMap.get("key") instanceof String))
                throw new JiraException("Unexpected result format key=" +issueMap.get("key") + " in issue="+issue);

            String key = (String) issueMap.get("key");

            res.add(key);
        }


        return res;
    }

    @Nonnull
    public String getIssueDescription(@Nonnull String issueKey) throws JiraException {
        Map<String, String> params = new HashMap<>();
        params.put("fields","key,summary,description");

        // The issue key is appended to the path as given, without URL encoding.
        Map resultIssueMap = jiraCallClient.get("/rest/api/2/issue/" + issueKey, params);


        // A missing fields object, or a description that is absent or null in the reply, raises
        // JiraException rather than returning an empty string, so callers must handle issues
        // without a description.
        if (resultIssueMap.get("fields")==null || !(resultIssueMap.get("fields") instanceof Map))
            throw new JiraException("Unexpected result format: fields=" +resultIssueMap.get("fields"));

        Map fields = (Map)resultIssueMap.get("fields");

        Object description = fields.get("description");

        if (description==null || !(description instanceof String))
            throw new JiraException("Unexpected result format description=" +description);

        return (String)description;
    }


    /**
     * Posts {"body": comment} to the issue's comment endpoint. The reply of post is not read, so
     * only an exception from the post call reaches the caller.
     */
    public void addComment(@Nonnull String issueKey, @Nonnull String comment) throws JiraException {
        Map<String, Object> createRequestMap = Collections.singletonMap("body", comment);

        final String requestContent;
        try {
            // Jackson escapes quotes and newlines inside the comment text, so any string yields a
            // valid JSON body.
            requestContent = MAPPER.writeValueAsString(createRequestMap);
        } catch (JsonProcessingException e) {
            throw new JiraException("Failed to create request", e);
        }

        jiraCallClient.post("/rest/api/2/issue/" + issueKey + "/comment", "application/json", requestContent);
    }


    @Nonnull
    public Map getCreateMetaData() throws JiraException {
        // The local variable below shadows the field. A failed fetch or a failed check leaves the
        // field null, so the next call fetches again.
        if (createMetaData==null) {
            //fetch it
            Map createMetaData = jiraCallClient.get("/rest/api/2/issue/createmeta", Collections.emptyMap());

            //validate it
            if (createMetaData == null)
                throw new JiraException("Error fetching /rest/api/2/issue/createmeta: no content in reply");
            // These checks establish what getProjectIdByKey and getIssueTypeIdByName later cast
            // without checking: projects is a non-empty list whose entries are maps holding id,
            // key and issuetypes. An empty project list counts as an error, not as zero projects.
            if (!createMetaData.containsKey("projects"))
                throw new JiraException("Error fetching /rest/api/2/issue/createmeta: no projects in reply");
            if (!(createMetaData.get("projects") instanceof List))
                throw new JiraException("Error fetching /rest/api/2/issue/createmeta: no projects List in reply " + createMetaData.get("projects").getClass().getName());

            List projects = (List) createMetaData.get("projects");
            if (projects.isEmpty())
                throw new JiraException("Error fetching /rest/api/2/issue/createmeta: empty projects List in reply");
            for (Object proj : projects) {
                if (!(proj instanceof Map)) {
                    throw new JiraException("Error fetching /rest/api/2/issue/createmeta: projects has non object item " + proj.getClass().getName());
                } else {
                    Map projMap = (Map) proj;
                    if (!projMap.containsKey("id"))
                        throw new JiraException("Error fetching /rest/api/2/issue/createmeta: project has no id");
                    if (!projMap.containsKey("key"))
                        throw new JiraException("Error fetching /rest/api/2/issue/createmeta: project has no key");
                    if (!projMap.containsKey("issuetypes"))
                        throw new JiraException("Error fetching /rest/api/2/issue/createmeta: project has no issuetypes");

                    // there would be more project info then this, but for now this is all we care about
                }
            }

            LOG.info("Got createMetaData: {}", createMetaData);
            // Cached only once it passed the checks above.
            this.createMetaData = createMetaData;
        }

        return createMetaData;
    }

    @Nonnull
    public Map getServiceDeskList() throws JiraException {
        final String urlPrefix = "rest/servicedeskapi/servicedesk";

        // getServiceDeskIdByKey relies on each entry having id and projectKey, both checked below
        // before anything is cached.
        if (serviceDeskList==null) {
            //fetch it
            Map serviceDeskList = jiraCallClient.get(urlPrefix, Collections.emptyMap());

            debugDumpReply("serviceDeskList res", serviceDeskList);

            //validate it
            if (serviceDeskList == null)
                throw new JiraException("Error fetching " + urlPrefix +": no content in reply");
            // The checks mirror getCreateMetaData: values must be a non-empty list of maps, each
            // holding id, projectId and projectKey. Any gap raises JiraException and leaves the
            // cache empty.
            if (!serviceDeskList.containsKey("values"))
                throw new JiraException("Error fetching " + urlPrefix +": no values in reply");
            if (!(serviceDeskList.get("values") instanceof List))
                throw new JiraException("Error fetching " + urlPrefix +": no values List in reply " + serviceDeskList.get("values").getClass().getName());

            List values = (List) serviceDeskList.get("values");
            if (values.isEmpty())
                throw new JiraException("Error fetching " + urlPrefix +": empty values List in reply");
            for (Object sd : values) {
                if (!(sd instanceof Map)) {
                    throw new JiraException("Error fetching " + urlPrefix +": values has non object item " + sd.getClass().getName());
                } else {
                    Map sdMap = (Map) sd;
                    if (!sdMap.containsKey("id"))
                        throw new JiraException("Error fetching " + urlPrefix +": service desk has no id");
                    if (!sdMap.containsKey("projectId"))
                        throw new JiraException("Error fetching " + urlPrefix +": service desk has no projectId");
                    if (!sdMap.containsKey("projectKey"))
                        throw new JiraException("Error fetching " + urlPrefix +": service desk has no key");
                }
            }

            LOG.info("Got serviceDeskList: {}", serviceDeskList);
            // Cached only once it passed the checks above.
            this.serviceDeskList = serviceDeskList;
        }

        return serviceDeskList;
    }

    /**
     * Per-desk customer list, cached by service desk id until createCustomer clears the map. The
     * reply must hold a non-empty values list whose entries carry accountId and emailAddress, so a
     * desk with no customers raises JiraException and nothing is cached for it.
     */
    @Nonnull
    @Deprecated
    public Map getCustomerList(@Nonnull String serviceDeskId, boolean forceReload) throws JiraException {
        final String urlPrefix = "rest/servicedeskapi/servicedesk/"+serviceDeskId+"/customer";

        // A cached reply for this id is returned as is, without a new request.
        Map res = customersByServiceDeskId.get(serviceDeskId);

        if (res==null) {
            //fetch it
            res = jiraCallClient.get(urlPrefix, Collections.emptyMap());

            //validate it
            if (res == null)
                throw new JiraException("Error fetching " + urlPrefix +": no content in reply");
            if (!res.containsKey("values"))
                throw new JiraException("Error fetching " + urlPrefix +": no values in reply");
            if (!(res.get("values") instanceof List))
                throw new JiraException("Error fetching " + urlPrefix +": no values List in reply " + res.get("values").getClass().getName());

            List values = (List) res.get("values");
            if (values.isEmpty())
                throw new JiraException("Error fetching " + urlPrefix +": empty values List in reply");

            for (Object customer : values) {
                if (!(customer instanceof Map)) {
                    throw new JiraException("Error fetching " + urlPrefix +": values has non object item " + customer.getClass().getName());
                } else {
                    Map customerMap = (Map) customer;
                    if (!customerMap.containsKey("accountId"))
                        throw new JiraException("Error fetching " + urlPrefix +": service desk has no id");
                    if (!customerMap.containsKey("emailAddress"))
                        throw new JiraException("Error fetching " + urlPrefix +": service desk has no key");

                    // there would be more customer info then this, but for now this is all we care about
                }
            }

            LOG.info("Got customers for {}: {}", serviceDeskId, res);

            customersByServiceDeskId.put(serviceDeskId, res);
        }

        return res;
    }

    @Nonnull
    public String getCustomerIdByEmail(@Nonnull String serviceDeskKey, @Nonnull String email) throws JiraException {
        // The email is URL-encoded as UTF-8 so that characters such as + or @ keep their meaning
        // in the query string; only page 1 of the search is requested.
        final String urlPrefix = "rest/servicedesk/1/pages/people/customers/pagination/"+serviceDeskKey+"/search?query="+URLEncoder.encode(email, StandardCharsets.UTF_8)+"&page=1";
        //TODO: uses jira internal rest ...

        Map res = jiraCallClient.get(urlPrefix, Collections.emptyMap());
        debugDumpReply("getCustomerIdByEmail res", res);


        //validate it
        if (res == null)
            throw new JiraException("Error fetching " + urlPrefix +": no content in reply");
        if (!res.containsKey("results"))
            throw new JiraException("Error fetching " + urlPrefix +": no results in reply");
        if (!(res.get("results") instanceof List))
            throw new JiraException("Error fetching " + urlPrefix +": no results List in reply " + res.get("results").getClass().getName());

        List values = (List) res.get("results");
        // Unlike the cached lookups, an empty results list is not an error here: it means no
        // customer matched, and the null returned is what getOrCreateCustomerAccountId uses to
        // decide on creating one.
        if (values.isEmpty())
            return null; //does not exist

        // Entries are checked and compared in reply order, and the first entry whose email equals
        // the searched email ignoring case wins, so an address differing only in letter case still
        // matches. An entry failing the key checks raises JiraException even if a later entry
        // would have matched.
        for (Object customer : values) {
            if (!(customer instanceof Map)) {
                throw new JiraException("Error fetching " + urlPrefix +": results has non object item " + customer.getClass().getName());
            } else {
                Map customerMap = (Map) customer;
                if (!customerMap.containsKey("identifier"))
                    throw new JiraException("Error fetching " + urlPrefix +": customer has no identifier");
                if (!customerMap.containsKey("email"))
                    throw new JiraException("Error fetching " + urlPrefix +": customer has no email");
                if (!customerMap.containsKey("displayName"))
                    throw new JiraException("Error fetching " + urlPrefix +": customer has no displayName");

                String curEmail = (String) customerMap.get("email");
                String curDisplayName = (String) customerMap.get("displayName");
                String curId = (String) customerMap.get("identifier");

                if (curEmail.equalsIgnoreCase(email)) {
                    return curId;
                }
            }
        }

        // Null is also returned when the search gave results but none has the requested email.
        return null; //no customer with this email
    }

    @Nonnull
    public Map getRequestTypeDataByServiceDeskId(@Nonnull String serviceDeskId) throws JiraException {
        // Cached per service desk id; getRequestTypeIdByName reads the values list this method
        // validates, where each entry holds id and name.
        Map res = requestTypeDataByServiceDeskId.get(serviceDeskId);

        if (res==null) {
            final String urlPrefix = "rest/servicedeskapi/servicedesk/" + serviceDeskId + "/requesttype";

            //fetch it
            res = jiraCallClient.get(urlPrefix, Collections.emptyMap());

            debugDumpReply("getRequestTypeDataByServiceDeskId res", res);

            //validate it
            if (res == null)
                throw new JiraException("Error fetching " + urlPrefix +": no content in reply");
            if (!res.containsKey("values"))
                throw new JiraException("Error fetching " + urlPrefix +": no values in reply");
            if (!(res.get("values") instanceof List))
                throw new JiraException("Error fetching " + urlPrefix +": no values List in reply " + res.get("values").getClass().getName());

            List values = (List) res.get("values");
            // A desk with no request types raises JiraException instead of caching an empty list.
            if (values.isEmpty())
                throw new JiraException("Error fetching " + urlPrefix +": empty values List in reply");

            for (Object reqType : values) {
                if (!(reqType instanceof Map)) {
                    throw new JiraException("Error fetching " + urlPrefix +": values has non object item " + reqType.getClass().getName());
                } else {
                    Map reqTypeMap = (Map) reqType;
                    if (!reqTypeMap.containsKey("id"))
                        throw new JiraException("Error fetching " + urlPrefix +": service desk has no id");
                    if (!reqTypeMap.containsKey("name"))
                        throw new JiraException("Error fetching " + urlPrefix +": service desk has no key");

                    // there would be more request type info then this, but for now this is all we care about
                }
            }

            LOG.info("Got request types for {}: {}", serviceDeskId, res);

            requestTypeDataByServiceDeskId.put(serviceDeskId, res);
        }

        return res;
    }

    /**
     * Resolves a project key to its id from the cached create metadata; the casts rely on the
     * checks in getCreateMetaData. An unknown key throws the unchecked IllegalArgumentException,
     * not JiraException, so callers that catch only JiraException will not see it handled.
     */
    @Nonnull
    public String getProjectIdByKey(String projectKey) throws JiraException {
        Map createMetaData = getCreateMetaData();
        List projects = (List) createMetaData.get("projects");

        for (Object projObj : projects) {
            Map project = (Map) projObj;
            String curProjectId = (String) project.get("id");
            String curProjectKey = (String) project.get("key");
            if (Objects.equals(curProjectKey, projectKey))
                return curProjectId;
        }

        throw new IllegalArgumentException("Project \"" + projectKey + "\" does not exist.");
    }

    @Nonnull
    String getServiceDeskIdByKey(@Nonnull String serviceDeskKey) throws JiraException {
        // Service desks are matched by projectKey, and the value returned is the desk's own id,
        // not its projectId.
        Map serviceDeskList = getServiceDeskList();
        debugDumpReply("serviceDeskList res2", serviceDeskList);

        // No type check here, because getServiceDeskList returns only a list it has already
        // validated.
        List serviceDesks = (List) serviceDeskList.get("values");

        for (Object sdObj : serviceDesks) {
            Map serviceDesk = (Map) sdObj;
            String curId = (String) serviceDesk.get("id");
            String curKey = (String) serviceDesk.get("projectKey");
            if (Objects.equals(curKey, serviceDeskKey)) {
                assert curId!=null;
                return curId;
            }
        }

        LOG.error("Did not find serviceDesk {} in {}", serviceDeskKey, serviceDeskList);
        throw new IllegalArgumentException("Service Desk \"" + serviceDeskKey + "\" does not exist.");
    }

    /**
     *
     * @param serviceDeskId
     * @param email
     * @param custumerDisplayName only needed if creating new customer. If not provided, email will be used as display name
     * @return the new customer accountId
     */

    String createCustomer(@Nonnull String serviceDeskId, @Nonnull String email, @Nullable String custumerDisplayName) throws JiraException {
        final String urlPrefix = "rest/servicedeskapi/customer";

        Map<String, String> createRequestMap = new HashMap<>();
        // Without a display name the email doubles as fullName; a null name therefore sends the
        // email in both fields.
        createRequestMap.put("fullName", custumerDisplayName==null?email:custumerDisplayName);
        createRequestMap.put("email", email);

        final String requestContent;
        try {
            requestContent = MAPPER
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(createRequestMap);
        } catch (JsonProcessingException e) {
            throw new JiraException("Failed to create customer", e);
        }

        Map response = jiraCallClient.post(urlPrefix, "application/json", requestContent);
        debugDumpReply("createCustomer response", response);
        // The new account id is read from the reply's key field; a reply without it yields null,
        // which is returned as is.
        String customerId = (String)response.get("key");

        // Any cached customer list may now be out of date, so every desk's entry is dropped, not
        // only this desk's.
        customersByServiceDeskId.clear(); //invalidate the customer cache

        LOG.info("Created customer {} with id={}", email, customerId);

        return customerId;
    }


    @Nonnull
    String getOrCreateCustomerAccountId(@Nonnull String serviceDeskId, @Nonnull String custumerEmail, @Nullable String custumerDisplayName) throws JiraException {
        // Search first, and create a customer only when the search returns null; an email that the
        // search finds is therefore never created again.
        String id = getCustomerIdByEmail(serviceDeskId, custumerEmail);
        if (id != null)
            return id;
        LOG.info("Did not find customer {} in {} -> will create it", custumerEmail, serviceDeskId);
        return createCustomer(serviceDeskId, custumerEmail, custumerDisplayName);
    }

    @Nonnull
    String getIssueTypeIdByName(String projectKey, String issueTypeName) throws JiraException {
        // Uses the same cached metadata as getProjectIdByKey and compares issue type names exactly
        // and case-sensitively. An unknown project key finds nothing and ends in the same
        // IllegalArgumentException as an unknown type.
        Map createMetaData = getCreateMetaData();
        List projects = (List) createMetaData.get("projects");

        for (Object projObj : projects) {
            Map project = (Map) projObj;
            String curProjectKey = (String) project.get("key");
            if (curProjectKey.equals(projectKey)) {
                List<Map> issueTypes = (List) project.get("issuetypes");
                for (Map issueType : issueTypes) {
                    String curIssueTypeId = (String) issueType.get("id");
                    String curIssueTypeName = (String) issueType.get("name");
                    if (curIssueTypeName.equals(issueTypeName)) {
                        return curIssueTypeId;
                    }
                }
            }
        }

        throw new IllegalArgumentException("issueTypeName \"" + issueTypeName + "\" does not exist in project \"" + projectKey + "\".");
    }

    @Nonnull
    String getRequestTypeIdByName(String serviceDeskId, String requestTypeName) throws JiraException {
        Map reqTypeData = getRequestTypeDataByServiceDeskId(serviceDeskId);
        List values = (List) reqTypeData.get("values");

        // Exact, case-sensitive name match; the first entry with that name supplies the id, read
        // as a String.
        for (Object reqTypeObj: values) {
            Map reqType = (Map) reqTypeObj;
            String curName = (String) reqType.get("name");
            if (requestTypeName.equals(curName)) {
                return (String) reqType.get("id");
            }
        }

        LOG.error("Did not find requestType {} for serviceDesk {} in {}", requestTypeName, serviceDeskId, reqTypeData);
        throw new IllegalArgumentException("requestType \"" + requestTypeName + "\" does not exist in service desk \"" + serviceDeskId + "\".");
    }

    @Nonnull
    public String createIssue(@Nonnull String projectKey, @Nonnull String summary, @Nonnull String description,
                              @Nullable String issueTypeName,
                              @Nullable List<String> labels,
                              @Nullable List<String> component,
                              @Nullable String assignee,
                              @Nullable String affectsVersion,
                              @Nullable List<String> relatesTo) throws JiraException {
        // Both lookups run before anything is posted, so an unknown project or issue type throws
        // IllegalArgumentException without creating an issue.
        String projectId = getProjectIdByKey(projectKey);
        String issueTypeId = issueTypeName == null ? null : getIssueTypeIdByName(projectKey, issueTypeName);

        final String urlPrefix = "/rest/api/2/issue/";
        // Builds {"fields": {...}}. fieldsMap is placed in createRequestMap first and filled
        // afterwards, which works because the outer map holds it by reference until serialization.
        Map<String, Object> createRequestMap = new HashMap<>();
        Map<String, Object> fieldsMap = new HashMap<>();

        createRequestMap.put("fields", fieldsMap);

        // Project and issue type are referenced by id, while assignee, versions and components are
        // referenced by name.
        fieldsMap.put("project", Collections.singletonMap("id", projectId));
        fieldsMap.put("summary", summary);
        fieldsMap.put("description", description);

        if (issueTypeName != null) {
            fieldsMap.put("issuetype", Collections.singletonMap("id", issueTypeId));
        }

        if (assignee!=null) {
            fieldsMap.put("assignee", Collections.singletonMap("name", assignee));
        }

        // Null and empty lists are both left out, so no labels key is sent at all; components are
        // handled the same way.
        if (labels!=null && !labels.isEmpty()) {
            fieldsMap.put("labels", labels);
        }

        if (affectsVersion!=null){
            // A single affects version becomes a one-element list: 2.0 is sent as versions:
            // [{"name": "2.0"}].
            fieldsMap.put("versions", Collections.singletonList(Collections.singletonMap("name", affectsVersion)));
        }

        if (component!=null && !component.isEmpty()){
            // Each component name becomes its own object: [ui, core] is sent as components:
            // [{"name": "ui"}, {"name": "core"}].
            fieldsMap.put("components", component.stream().map(compName -> Collections.singletonMap("name", compName)).collect(Collectors.toList()));
        }

        final String requestContent;
        try {
            requestContent = MAPPER
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(createRequestMap);
        } catch (JsonProcessingException e) {
            throw new JiraException("Failed to create request", e);
        }

        Map response = jiraCallClient.post(urlPrefix, "application/json", requestContent);
        // The new issue's key comes from the reply's key field and is also used as the inward side
        // of each link below.
        String issueKey = (String)response.get("key");
        LOG.debug("Created issue "+issueKey);

        // Link the related issues
        if (relatesTo!=null && !relatesTo.isEmpty()) {
            // Links are posted one by one after the issue exists. If one post throws, the issue
            // and any earlier links stay in place, and the key is not returned to the caller.
            for (String relatedIssueKey : relatesTo) {
                Map<String, Object> linkMap = new HashMap<>();
                linkMap.put("type", Collections.singletonMap("name", "Relates"));
                linkMap.put("inwardIssue", Collections.singletonMap("key", issueKey));
                // Each link pairs the new issue (inward) with one related key (outward) under the
                // link type named Relates.
                linkMap.put("outwardIssue", Collections.singletonMap("key", relatedIssueKey));

                final String linkRequestContent;
                try {
                    linkRequestContent = MAPPER
                            .writerWithDefaultPrettyPrinter()
                            .writeValueAsString(linkMap);
                } catch (JsonProcessingException e) {
                    throw new JiraException("Failed to create request", e);
                }

                jiraCallClient.post("/rest/api/2/issueLink/", "application/json", linkRequestContent);
            }
        }

        return issueKey;
    }


    /**
     *
     * @param serviceDeskKey
     * @param summary
     * @param description
     * @param requestTypeName Name of request type, will get RequestId fetched from jira
     * @param requestParticipants list of participants
     * @return the new request key
     * @throws JiraException
     */
    @Nonnull
    public String createRequest(@Nonnull String serviceDeskKey, @Nonnull String summary, @Nonnull String description,
                                @Nullable String requestTypeName,
                                @Nonnull List<String> requestParticipants,
                                @Nullable String raiseOnBehalfOfEmail,
                                @Nullable String raiseOnBehalfOfDisplayName,
                                @Nullable String assignee
                                ) throws JiraException {
        // This lookup also fills the service desk cache, so the same lookup in the overload below
        // is answered from the cache without a second request.
        final String serviceDeskId = getServiceDeskIdByKey(serviceDeskKey);

        // Name resolution goes through getRequestTypeIdByName, which fetches and caches the desk's
        // request types on first use; an unknown name throws IllegalArgumentException.
        final String requestTypeId = requestTypeName==null?null:getRequestTypeIdByName(serviceDeskId, requestTypeName);

        // The resolved id is parsed to an Integer and then sent back as a string by the other
        // overload. Without a request type name, none is sent.
        return createRequest(serviceDeskKey, summary, description, requestTypeId==null?null:Integer.valueOf(requestTypeId), requestParticipants, raiseOnBehalfOfEmail, raiseOnBehalfOfDisplayName, assignee);
    }


    /**
     *
     * @param serviceDeskKey
     * @param summary
     * @param description
     * @param requestTypeId Id of the RequestType (fetched from jira REST interface), or null to send none
     * @param requestParticipants list of participants
     * @return the new request key
     * @throws JiraException
     */
    @Nonnull
    public String createRequest(@Nonnull String serviceDeskKey, @Nonnull String summary, @Nonnull String description,
                                @Nullable Integer requestTypeId,
                                @Nonnull List<String> requestParticipants,
                                @Nullable String raiseOnBehalfOfEmail,
                                @Nullable String raiseOnBehalfOfDisplayName,
                                @Nullable String assignee
                                ) throws JiraException {
        // The desk is resolved by key on every call; after the first call this reads the cached
        // service desk list.
        String serviceDeskId = getServiceDeskIdByKey(serviceDeskKey);
        assert(serviceDeskId!=null);

        final String urlPrefix = "/rest/servicedeskapi/request";
        Map<String, Object> createRequestMap = new HashMap<>();

        createRequestMap.put("serviceDeskId", serviceDeskId);

        // Handle request participants
        List<String> requestParticipantsAccountIds = new ArrayList<>();
        // Participant entries are copied unchanged, with no account lookup; an empty list sends an
        // empty array.
        for (String p : requestParticipants) {
            requestParticipantsAccountIds.add(p);
        }

        createRequestMap.put("requestParticipants", requestParticipantsAccountIds);

        // When no email is given, the raiseOnBehalfOf field is left out entirely.
        if (raiseOnBehalfOfEmail!=null) {
            createRequestMap.put("raiseOnBehalfOf", raiseOnBehalfOfEmail);
        }

        Map<String, Object> requestFieldValues = new HashMap<>();
        createRequestMap.put("requestFieldValues", requestFieldValues);

        requestFieldValues.put("summary", summary);
        requestFieldValues.put("description", description);

        // The id is sent as a string, so 12 becomes "12"; with a null id no requestTypeId key is
        // sent.
        if (requestTypeId!=null)
            createRequestMap.put("requestTypeId",""+requestTypeId);

        final String requestContent;
        try {
            requestContent = MAPPER
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(createRequestMap);
        } catch (JsonProcessingException e) {
            throw new JiraException("Failed to create request", e);
        }

        Map response = jiraCallClient.post(urlPrefix, "application/json", requestContent);
        // Unlike createIssue, the key is read from the reply's issueKey field; if that field is
        // absent, null is returned.
        String requestKey = (String)response.get("issueKey");
        LOG.debug("Created request "+requestKey);

        return requestKey;
    }
}
