/*
 * Serves the REST endpoints for jFed feedback reports: it stores new reports and their recorded
 * API calls, returns them, and returns a report's screenshot as PNG. Reading is allowed for admins
 * or for the user whose URN matches the report's reporter URN. Creation runs in a fixed order:
 * insert into the DAO, derive the report URIs into CreatedBugReportInfo, then file or link a Jira
 * issue (or fall back), and finally send the notification mails. The Jira step records its outcome
 * in EmailCreationInfo, and the mail step reads it to choose recipients, subject and body. The
 * only state shared across requests is the injected DAOs, configuration, mail sender and the
 * static JSON mapper.
 */
package be.zalbera.ilabt.jfed.bugreport.resource;

import be.zalbera.ilabt.jfed.bugreport.dao.BugReportCallDao;
import be.zalbera.ilabt.jfed.bugreport.dao.BugReportDao;
import be.zalbera.ilabt.jfed.bugreport.jira.JiraClient;
import be.zalbera.ilabt.jfed.bugreport.model.BugReport;
import be.zalbera.ilabt.jfed.bugreport.model.BugReportBuilder;
import be.zalbera.ilabt.jfed.bugreport.service.JFedBugReportAccess;
import be.zalbera.ilabt.jfed.bugreport.service.JFedBugReportWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.util.EmailSender;
import be.zalbera.ilabt.jfed.lowlevel.resourceid.ResourceUrn;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.jfed.util.common.IOUtils;
import be.zalbera.ilabt.jfed.util.common.TextUtil;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint below is relative to /bugreport and produces JSON by default. getCall and
 * getScreenshot override the media type.
 */
@Path("/bugreport")
@Produces(MediaType.APPLICATION_JSON)
public class BugReportResource {
    private static final Logger LOG = LoggerFactory.getLogger(BugReportResource.class);

    private static final boolean USE_SECURE_CREATE = false;

    @Context
    UriInfo uriInfo;

    private final BugReportDao bugReportDao;
    private final BugReportCallDao bugReportCallDao;
    private final JFedBugReportWebApiConfigurationIface bugReportConfiguration;
    private final AbstractWebApiConfigurationIface webApiConfiguration;
    private final EmailSender emailSender;
    private final OAuthResource oAuthResource;

    /**
     * All dependencies are required. The OAuthResource is asked for a Jira client on each insert,
     * not once here, so whether Jira is enabled is decided per request.
     */
    public BugReportResource(
            @Nonnull BugReportDao bugReportDao,
            @Nonnull BugReportCallDao bugReportCallDao,
            @Nonnull JFedBugReportWebApiConfigurationIface bugReportConfiguration,
            @Nonnull AbstractWebApiConfigurationIface webApiConfiguration,
            @Nonnull EmailSender emailSender,
            @Nonnull OAuthResource oAuthResource) {
        this.bugReportDao = bugReportDao;
        this.bugReportCallDao = bugReportCallDao;
        this.bugReportConfiguration = bugReportConfiguration;
        this.webApiConfiguration = webApiConfiguration;
        this.emailSender = emailSender;
        this.oAuthResource = oAuthResource;
    }

    /**
     * Shared by all requests and configured exactly once by the static initializer below, before
     * any request can use it. getCall writes call details with it.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }

    @GET
    @Path("{bugReportId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public BugReport get(@NotNull @PathParam("bugReportId") Integer bugReportId, @Context HttpServletRequest request) {
        // An admin skips the ownership block entirely, so for admins a missing report is only
        // detected by the full fetch further down.
        boolean hasAdminAccess = webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);
        if (!hasAdminAccess) {
            // if not admin: check if user is admin or the user that made the report
            GeniUrn authenticatedUser = webApiConfiguration.getAuthenticatedUserUrn(request);
            if (authenticatedUser == null) {
                LOG.info("Denied permission to get a BugReport because not authenticated. bugReportId=" + bugReportId + " ");
                throw new WebApplicationException("Permission denied. You need to be an authenticated user.", Response.Status.FORBIDDEN);
            }

            // Only the basic fields are needed for the ownership check. The full record, with call
            // ids, is loaded after the check passes.
            BugReport bugReport = bugReportDao.getBasics(bugReportId);
            if (bugReport == null) {
                throw new NotFoundException("There is no BugReport with id=" + bugReportId);
            }
            // Ownership is an exact string match between the stored reporter URN and the
            // authenticated user's URN value. A report with no reporter URN can therefore only be
            // read by admins.
            if (bugReport.getReporterUrn() == null || !bugReport.getReporterUrn().equals(authenticatedUser.getValue())) {
                LOG.info("Denied permission to get bugreport call: bugReport.getReporterUrn()=" + bugReport.getReporterUrn() + " authenticatedUser=" + authenticatedUser + " bugReportId=" + bugReportId + " ");
                throw new WebApplicationException("Permission denied. You are not authorized to read this bugreport.", Response.Status.FORBIDDEN);
            }
        }

        // This second read can still return null, for example if the report disappears between the
        // two DAO calls, so the 404 check is repeated.
        BugReport res = bugReportDao.get(bugReportId);
        if (res == null) {
            throw new NotFoundException("There is no BugReport with id=" + bugReportId);
        }

        BugReportBuilder bugReportBuilder = new BugReportBuilder(res);
        // Links inside the builder are set to authenticated HTTPS URIs before the call ids are
        // turned into call URIs. Both steps use the same URI type, so the links stay consistent.
        webApiConfiguration.getUriTool(AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS).setUriRecursive(bugReportBuilder);
        setBugReportCallIdsToURIs(bugReportBuilder, AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS);

        // Minimization keeps the full content but reduces linked objects to minimal ids.
        return bugReportBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<BugReport> getAll(@Context HttpServletRequest request) {
        webApiConfiguration.assureAccessAllowed(JFedBugReportAccess.ADMIN, request);

        List<BugReport> res = bugReportDao.getAllBasics();

        // A null result from the DAO is reported as 404 rather than as an empty list.
        if (res == null) {
            throw new NotFoundException("There are no bugreports");
        }

        // Each basic report is wrapped in a builder and gets its URIs set. Unlike get, call ids
        // are not mapped to call URIs here.
        List<BugReportBuilder> resBuilder = res.stream()
                .map(BugReportBuilder::new)
                .map(brb -> webApiConfiguration.getUriTool(AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS).setUriRecursive(brb))
                .collect(Collectors.toList());

        // Built with create() rather than the minimized form that get uses.
        return resBuilder.stream()
                .map(BugReportBuilder::create)
                .collect(Collectors.toList());
    }

    @GET
    @Path("{bugReportId}/call/{callId}")
    @Produces(MediaType.WILDCARD)
    @Timed
    public Response getCall(@NotNull @PathParam("bugReportId") Integer bugReportId, @NotNull @PathParam("callId") Integer callId, @Context HttpServletRequest request) {
        boolean hasAdminAccess = webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);
        GeniUrn authenticatedUser = null;
        // Only the authentication check happens here. The ownership check needs the report, so it
        // is deferred until after the report lookup.
        if (!hasAdminAccess) {
            // if not admin: check if user is admin or the user that made the report
            authenticatedUser = webApiConfiguration.getAuthenticatedUserUrn(request);
            if (authenticatedUser == null) {
                LOG.info("Denied permission to get a BugReport call because not authenticated. bugReportId=" + bugReportId + " callId=" + callId);
                throw new WebApplicationException("Permission denied. You need to be an authenticated user.", Response.Status.FORBIDDEN);
            }
        }

        // This lookup runs for admins too, so an unknown report id gives 404 for everyone.
        BugReport bugReport = bugReportDao.getBasics(bugReportId);
        if (bugReport == null) {
            throw new NotFoundException("There is no BugReport with id=" + bugReportId);
        }

        if (!hasAdminAccess) {
            // authenticatedUser is non-null at this point, because a non-admin without a user
            // already got 403 above.
            if ( !(bugReport.getReporterUrn() != null && bugReport.getReporterUrn().equals(authenticatedUser.getValue())) ) {
                LOG.info("Denied permission to get bugreport call: bugReport.getReporterUrn()=" + bugReport.getReporterUrn() + " authenticatedUser=" + authenticatedUser + " bugReportId=" + bugReportId + " callId=" + callId);
                throw new WebApplicationException("Permission denied. You are not authorized to get calls of this bugreport.", Response.Status.FORBIDDEN);
            }
        }


        // The call is looked up by both ids, so a call id that belongs to another report is
        // reported as not found.
        SerializableApiCallDetails res = bugReportCallDao.get(bugReportId, callId);

        if (res == null) {
            throw new NotFoundException("There is no SerializableApiCallDetails with bugReportId=" + bugReportId + " callId=" + callId );
        }

        // Accept header json --> give json
        // else --> gives html
        boolean acceptJson = false;
        // The comparison ignores case but requires the whole header to equal application/json. For
        // example, "application/json" gives JSON, while "application/json, text/plain" or a value
        // with a charset parameter falls through to HTML.
        String acceptHeader = request.getHeader("Accept");
        if (acceptHeader != null) {
            acceptJson = acceptHeader.equalsIgnoreCase(MediaType.APPLICATION_JSON);
        }

        if (acceptJson) {
            // Serialization is deferred until the container writes the response body. It captures
            // res, which is effectively final.
            StreamingOutput stream = new StreamingOutput() {
                @Override
                public void write(OutputStream os) throws IOException,
                        WebApplicationException {
                    MAPPER.writer().writeValue(os, res);
                }
            };
            return Response.ok(stream, MediaType.APPLICATION_JSON).build();

        } else {

            // The HTML writer is built eagerly from the report and the call, but rendering only
            // happens inside the stream callback.
            BugReportCallHtmlWriter htmlWriter = new BugReportCallHtmlWriter(bugReport, res);

            StreamingOutput stream = new StreamingOutput() {
                @Override
                public void write(OutputStream os) throws IOException,
                        WebApplicationException {
                    // Wraps the container stream in a UTF-8 writer. Closing it flushes the
                    // buffered characters; without the close, part of the page could be lost.
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os, "UTF-8");
                    htmlWriter.toHtml(outputStreamWriter, false);
                    outputStreamWriter.close();
                }
            };
            return Response.ok(stream, MediaType.TEXT_HTML).build();
        }
    }

    @GET
    @Path("{bugReportId}/call")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<SerializableApiCallDetails> getAllCalls(@NotNull @PathParam("bugReportId") Integer bugReportId, @Context HttpServletRequest request) {
        boolean hasAdminAccess = webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);
        if (!hasAdminAccess) {
            // if not admin: check if user is admin or the user that made the report
            GeniUrn authenticatedUser = webApiConfiguration.getAuthenticatedUserUrn(request);
            if (authenticatedUser == null) {
                LOG.info("Denied permission to get all BugReport calls because not authenticated. bugReportId=" + bugReportId + " ");
                throw new WebApplicationException("Permission denied. You need to be an authenticated user.", Response.Status.FORBIDDEN);
            }

            BugReport bugReport = bugReportDao.getBasics(bugReportId);
            if (bugReport == null) {
                throw new NotFoundException("There is no BugReport with id=" + bugReportId);
            }
            if (bugReport.getReporterUrn() == null || !bugReport.getReporterUrn().equals(authenticatedUser.getValue())) {
                LOG.info("Denied permission to get all bugreport calls: bugReport.getReporterUrn()=" + bugReport.getReporterUrn() + " authenticatedUser=" + authenticatedUser + " bugReportId=" + bugReportId);
                throw new WebApplicationException("Permission denied. You are not authorized to get all calls of this bugreport.", Response.Status.FORBIDDEN);
            }
        }

        BugReport bugReport = bugReportDao.get(bugReportId);
        if (bugReport == null) {
            throw new NotFoundException("There is no BugReport with id=" + bugReportId);
        }

        // A report whose call id list is null returns an empty list without querying the call DAO.
        // An empty but non-null list still goes through the query.
        if (bugReport.getApiCallDetailIds() == null) {
            return Collections.emptyList();
        }

        // Calls are read by report id from the call DAO, not from the id list checked above.
        return bugReportCallDao.getMinimalAllForBugReport(bugReportId);
    }

    /** Get the screenshot of the bugreport as png.
     *
     * @param bugReportId bugreport id
     * @param request http request  (for auth)
     * @return response with wanted data or error
     */
    @GET
    @Path("{bugReportId}/screenshot")
    @Produces("image/png")
    @Timed
    public Response getScreenshot(@NotNull @PathParam("bugReportId") Integer bugReportId, @Context HttpServletRequest request) {
        // Uses the same admin-or-reporter check as the other read endpoints, including the 403 and
        // 404 outcomes.
        boolean hasAdminAccess = webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);
        if (!hasAdminAccess) {
            // if not admin: check if user is admin or the user that made the report
            GeniUrn authenticatedUser = webApiConfiguration.getAuthenticatedUserUrn(request);
            if (authenticatedUser == null) {
                LOG.info("Denied permission to get all BugReport calls because not authenticated. bugReportId=" + bugReportId + " ");
                throw new WebApplicationException("Permission denied. You need to be an authenticated user.", Response.Status.FORBIDDEN);
            }

            BugReport bugReport = bugReportDao.getBasics(bugReportId);
            if (bugReport == null) {
                throw new NotFoundException("There is no BugReport with id=" + bugReportId);
            }
            if (bugReport.getReporterUrn() == null || !bugReport.getReporterUrn().equals(authenticatedUser.getValue())) {
                LOG.info("Denied permission to get all bugreport calls: bugReport.getReporterUrn()=" + bugReport.getReporterUrn() + " authenticatedUser=" + authenticatedUser + " bugReportId=" + bugReportId);
                throw new WebApplicationException("Permission denied. You are not authorized to get all calls of this bugreport.", Response.Status.FORBIDDEN);
            }
        }

        BugReport bugReport = bugReportDao.get(bugReportId);
        if (bugReport == null) {
            throw new NotFoundException("There is no BugReport with id=" + bugReportId);
        }

        // A missing or blank screenshot becomes a plain-text 404 response instead of an exception,
        // so the content type is overridden from image/png to text/plain.
        if (bugReport.getScreenshot() == null || bugReport.getScreenshot().trim().isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("This bugreport contains no screenshot")
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        // The stored screenshot is a Base64 string. Commons Codec decodes it into the raw bytes,
        // which are sent unchanged as the PNG body.
        byte[] decodedImage = Base64.decodeBase64(bugReport.getScreenshot());
        if (decodedImage == null) {
            throw new WebApplicationException("The stored screenshot could not be decoded", Response.Status.INTERNAL_SERVER_ERROR);
        }

        return Response.ok(decodedImage, "image/png").build();
    }

    /**
     * Values derived right after the database insert. They are passed into both the Jira step and
     * the mail step so the two share the same id and links. newUriAsString is only used to extract
     * the last path segment.
     */
    private static class CreatedBugReportInfo {
        private Integer newId;
        private URI newUri;
        private String newUriAsString;
        /**
         * Null when the viewer URI could not be built. Every consumer checks for null before using
         * it.
         */
        private URI bugreportViewerUri;
    }
    /**
     * Outcome of the Jira step, read by sendNewBugReportMail. The defaults mean "no issue known":
     * mail the Jira addresses directly, with no issue key in the subject and no duplicate banner.
     */
    private static class EmailCreationInfo {
        /**
         * When true, the admin mail body starts with a banner saying the issue was already
         * reported.
         */
        private boolean duplicateIssue = false;
        /**
         * Checked before any mail is sent. It starts true and is never cleared in this class.
         */
        private boolean sendEmailNeeded = true;
        private String issueKeyInEmailSubject = null;
        /**
         * Extra CC addresses added to both the admin mail and the public-list mail. Entries that
         * fail to parse are logged and skipped.
         */
        @NotNull private final List<String> additionalCC = new ArrayList<>();
        private URI issueUriForEmail = null;
        /**
         * When true, the configured Jira addresses are direct recipients of the mail. When false,
         * they are only put in Reply-To.
         */
        private boolean sendEmailToJira = true;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public Response insert(@NotNull BugReport bugReport, @Context HttpServletRequest request) {
        webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);

        // The insert happens first because the new id is needed in the Jira summary, the issue
        // links and the mail subject. If the insert throws, no issue or mail is produced.
        CreatedBugReportInfo createdBugReportInfo = createdBugReport(bugReport);

        /*
         * Create issue in jira
         */
        EmailCreationInfo emailCreationInfo;
        // createJiraIssue already catches client failures itself. This outer catch covers anything
        // else it throws, reports it to the admin and falls back to the default mail routing.
        try {
            emailCreationInfo = createJiraIssue(bugReport, createdBugReportInfo);
        } catch (Exception e) {
            LOG.error("Failed to create jira issue. Will fall back to safe email settings.");
            emailSender.sendToAdmin("Error in createJiraIssue", "There was an internal error while processing calling createJiraIssue.\n" +
                    "The fallback was triggered, so a mail will still be sent.\n" +
                    "\n" +
                    "Stacktrace:\n" +
                    IOUtils.exceptionToStacktraceString(e));
            emailCreationInfo = withoutJiraIssue(bugReport, createdBugReportInfo);
        }

        /*
         * create mail
         */
        sendNewBugReportMail(bugReport, createdBugReportInfo, emailCreationInfo);

        // The Location header is the authenticated HTTPS URI of the new report, the same URI used
        // in the mails and the Jira description.
        return Response.created(createdBugReportInfo.newUri).build();
    }

    @Nonnull
    private CreatedBugReportInfo createdBugReport(@NotNull BugReport bugReport) {
        CreatedBugReportInfo createdBugReportInfo = new CreatedBugReportInfo();

        createdBugReportInfo.newId = bugReportDao.insert(bugReport);
        createdBugReportInfo.newUri = getBugReportURI(createdBugReportInfo.newId, AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS);
        // toASCIIString escapes any non-ASCII characters, so the string is safe to split on '/'.
        createdBugReportInfo.newUriAsString = createdBugReportInfo.newUri.toASCIIString();

        int lastSlashIndex = createdBugReportInfo.newUriAsString.lastIndexOf('/');
        try {
            // Without a slash there is no id segment, so the viewer's generic list page is used
            // instead.
            if (lastSlashIndex != -1) {
                String issueId = createdBugReportInfo.newUriAsString.substring(lastSlashIndex + 1);

                createdBugReportInfo.bugreportViewerUri = new URI("https://monitor.example/bugreport/detail/" + issueId );
            } else {
                createdBugReportInfo.bugreportViewerUri = new URI("https://monitor.example/bugreport/");
            }
        } catch (URISyntaxException e) {
            LOG.error("Should not occur", e);
            createdBugReportInfo.bugreportViewerUri = null;
        }

        return createdBugReportInfo;
    }

    @Nonnull
    private EmailCreationInfo createJiraIssue(@NotNull BugReport bugReport, CreatedBugReportInfo createdBugReportInfo) {
        EmailCreationInfo emailCreationInfo = new EmailCreationInfo();

        // A null client means Jira is disabled, so the default routing is returned and the Jira
        // addresses receive the mail directly.
        JiraClient jiraClient = oAuthResource.getJiraClient();
        if (jiraClient == null) {
            LOG.info("Jira client disabled: will not try to create jira issue");
            return withoutJiraIssue(bugReport, createdBugReportInfo);
        }

        if (bugReport.getReportType() == BugReport.ReportType.UNCAUGHT_EXCEPTION) {
            // For this report type the subject holds the exception text used as the search key.
            String stackTraceFull = bugReport.getSubject();
            // remove message
            int atLocation = stackTraceFull.lastIndexOf("@");
            // Everything from the last '@' onward is dropped for the looser search. For example
            // "a@b@c" becomes "a@b", and text without '@' is kept whole.
            String stackTracePartial = atLocation != -1 ? stackTraceFull.substring(0, atLocation) : stackTraceFull;

            try {
                List<String> issueKeys = jiraClient.getIssueKeysMatchingSummarySearch("FEDIBBTDEV", Collections.singletonList(stackTraceFull), true);
                // Only the first matching key is used, and its comment links both the JSON URI and
                // the viewer URI. The duplicate flag makes the mail carry the already-reported
                // banner.
                if (!issueKeys.isEmpty()) {
                    emailCreationInfo.issueKeyInEmailSubject = issueKeys.get(0);
                    jiraClient.addComment(issueKeys.get(0), "Another bugreport had the same error: " + createdBugReportInfo.newUri.toASCIIString() + "  " + (createdBugReportInfo.bugreportViewerUri == null ? "" : createdBugReportInfo.bugreportViewerUri.toASCIIString()));
                    emailCreationInfo.sendEmailToJira = false;
                    emailCreationInfo.duplicateIssue = true;
                } else {
                    // Issues whose summary matches the partial text are passed to createIssue as
                    // related issues of the new one.
                    List<String> relatedIssueKeys = jiraClient.getIssueKeysMatchingSummarySearch("FEDIBBTDEV", Collections.singletonList(stackTracePartial), true);
                    // no duplicate of whole stacktrace, create new issue in jira

                    emailCreationInfo.issueKeyInEmailSubject = jiraClient.createIssue("FEDIBBTDEV",
                            bugReport.getSubject(),
                            createIssueDescription(bugReport, createdBugReportInfo.newUri, createdBugReportInfo.bugreportViewerUri),
                            "Bug",
                            Arrays.asList("uncaught_exception"),
                            Collections.singletonList("jFed experimenter GUI"),
                            "",
                            null,
                            relatedIssueKeys);

                    emailCreationInfo.sendEmailToJira = false;
                    emailCreationInfo.duplicateIssue = false;
                }
                // The key can only be null here if createIssue returned null. In that case the
                // mail simply carries no issue link.
                if (emailCreationInfo.issueKeyInEmailSubject != null) {
                    emailCreationInfo.issueUriForEmail = new URI( "https://jira.example/browse/" + emailCreationInfo.issueKeyInEmailSubject);
                }
            } catch (Exception e) {
                // sendEmailToJira is not reset in this catch. A failure before it was cleared
                // therefore leaves the mail going directly to the Jira addresses.
                emailSender.sendToAdmin("Error processing UNCAUGHT_EXCEPTION", "There was an internal error while processing an UNCAUGHT_EXCEPTION:\n\n" + IOUtils.exceptionToStacktraceString(e));

                emailCreationInfo.issueKeyInEmailSubject = null;
                emailCreationInfo.issueUriForEmail = null;

                emailCreationInfo.duplicateIssue = false;
            }
        } else {
            try {
                // The username shown in the summary comes from the parsed reporter URN, with "?"
                // used when parsing yields null. For example, id 42 from a user named user1 gives
                // the summary "FB #42 (user1): " followed by the subject.
                GeniUrn userUrn = GeniUrn.parse(bugReport.getReporterUrn());
                String username = userUrn == null ? "?" : userUrn.getEncodedResourceName();
                String summary = "FB #" + createdBugReportInfo.newId + " (" + username + "): " + bugReport.getSubject();
                String issueTypeName = "Bug";
                String requestTypeName = "Incident";
                boolean aboutExperimenterGui = false;
                boolean sendToServiceDesk = false;
                // A null report type keeps the default issue type "Bug". Only BUG also tags the
                // issue with the experimenter GUI component.
                if (bugReport.getReportType() != null) {
                    switch (bugReport.getReportType()) {
                        case BUG:
                            issueTypeName = "Bug";
                            aboutExperimenterGui = true;
                            break;
                        case CONNECTIVITY:
                            issueTypeName = "Task";
                            requestTypeName = "Problem";
                            sendToServiceDesk = true;
                            break;
                        case FEATURE:
                            issueTypeName = "New Feature";
                            break;
                        case QUESTION:
                            issueTypeName = "Task";
                            requestTypeName = "Service Request";
                            sendToServiceDesk = true;
                            break;
                        case OTHER:
                            issueTypeName = "Task";
                            requestTypeName = "Service Request";
                            sendToServiceDesk = true;
                            break;
                        default:
                            // keep defaults
                            issueTypeName = "Bug";
                            break;
                    }
                }

                List<String> requestParticipants = new ArrayList<>();
                String assignee = "";
                // Reports touching a testbed whose authority contains "wilab" get a fixed assignee
                // and an extra address copied on the mails.
                if (isWilabBugReport(bugReport)) {
                    assignee = "jdoe";
                    emailCreationInfo.additionalCC.add("jane.doe@mail.example");
                    requestParticipants.add("jane.doe@mail.example");
                }

                // Unlike the uncaught-exception branch, no related issues are passed here. The
                // labels and components differ as well.
                emailCreationInfo.issueKeyInEmailSubject = jiraClient.createIssue("FEDIBBTDEV",
                        summary,
                        createIssueDescription(bugReport, createdBugReportInfo.newUri, createdBugReportInfo.bugreportViewerUri),
                        issueTypeName, Collections.singletonList("fedmon_feedback"),
                        aboutExperimenterGui ? Collections.singletonList("jFed experimenter GUI") : Collections.emptyList(),
                        assignee,
                        null,
                        null);

                // The issue now exists, so the Jira addresses only appear in Reply-To and the mail
                // subject carries the new key.
                emailCreationInfo.sendEmailToJira = false;
                emailCreationInfo.issueUriForEmail = new URI( "https://jira.example/browse/" + emailCreationInfo.issueKeyInEmailSubject);
                emailCreationInfo.duplicateIssue = false;
            } catch (Exception e) {
                emailSender.sendToAdmin("Error processing fedmon feedback", "There was an internal error while processing fedmon feedback:\n\n" + IOUtils.exceptionToStacktraceString(e));

                emailCreationInfo.issueKeyInEmailSubject = null;
                emailCreationInfo.issueUriForEmail = null;

                emailCreationInfo.duplicateIssue = false;
            }
        }



        return emailCreationInfo;
    }


    private boolean isImecBugReport(BugReport bugReport) {
        return bugReport.getRelatedTestbeds().stream().map(GeniUrn::getEncodedTopLevelAuthority).anyMatch(tld -> tld.contains("ilabt."));
    }

    /**
     * True when any related testbed's encoded top-level authority contains "wilab". A null testbed
     * list gives false.
     */
    private boolean isWilabBugReport(BugReport bugReport) {
        return bugReport.getRelatedTestbeds() != null && bugReport.getRelatedTestbeds().stream().map(GeniUrn::getEncodedTopLevelAuthority).anyMatch(tld -> tld.contains("wilab"));
    }

    @Nonnull
    private EmailCreationInfo withoutJiraIssue(@NotNull BugReport bugReport, CreatedBugReportInfo createdBugReportInfo) {
        EmailCreationInfo emailCreationInfo = new EmailCreationInfo();

        /*
         * Fallback in case connection to jira fails, misconfiguration, ...
         */
        emailCreationInfo.issueKeyInEmailSubject = null;
        emailCreationInfo.issueUriForEmail = null;
        emailCreationInfo.sendEmailNeeded = true;
        emailCreationInfo.sendEmailToJira = true;

        return emailCreationInfo;
    }


    /**
     * Sends the admin mail and, when requested for a wall2 user, a second mail that also goes to
     * the public list. Any Throwable is logged and reported to the admin. Failures never reach
     * insert, and a failure after the first send leaves that mail sent.
     */
    private void sendNewBugReportMail(@NotNull BugReport bugReport, CreatedBugReportInfo createdBugReportInfo, EmailCreationInfo emailCreationInfo) {
        if (emailCreationInfo.sendEmailNeeded) {
            try {
                // This copies the configured recipient list, so adding Jira or public addresses
                // below never changes the configuration's own list.
                List<InternetAddress> tos = new ArrayList<>(bugReportConfiguration.getBugReportTos()); // to admin
                List<InternetAddress> replyTos = new ArrayList<>();
                if (bugReportConfiguration.getBugReportJiraAddresses()!= null) {
                    // When replies are redirected, the sender address comes first in Reply-To.
                    // replyTos is non-empty only in this case, and later steps use that to decide
                    // whether to extend it.
                    if (emailCreationInfo.sendEmailToJira) {
                        tos.addAll(bugReportConfiguration.getBugReportJiraAddresses()); // to email-jira
                    } else {
                        replyTos.add(bugReportConfiguration.getBugReportFrom());
                        replyTos.addAll(bugReportConfiguration.getBugReportJiraAddresses()); // to email-jira
                    }
                }

                List<InternetAddress> ccsWithoutUser = new ArrayList<>(); // cc without user
                List<InternetAddress> ccsWithUser = new ArrayList<>(); // cc with user
                // The user is copied on every type except uncaught exceptions. An unparsable
                // address is logged and the mails go out without it.
                if (bugReport.getMail() != null && !bugReport.getMail().trim().isEmpty()) {
                    if ( ! bugReport.getReportTypeOrDefault().equals(BugReport.ReportType.UNCAUGHT_EXCEPTION)) {
                        // don't add user email if it's a bugreport for an uncaught exception
                        try {
                            InternetAddress userAddress = new InternetAddress(bugReport.getMail()); // CC to user
                            ccsWithUser.add(userAddress);
                            if (!replyTos.isEmpty()) {
                                replyTos.add(userAddress); // reply to user
                            }
                        } catch (AddressException e) {
                            LOG.warn("Invalid user email address \"" + bugReport.getMail() + "\". Will not try to CC to user.", e);
                        }
                    } else {
                        LOG.debug("Skipped adding user email because this is an UNCAUGHT_EXCEPTION bugreport.");
                    }
                }

                // A wall2 user is recognised purely by the reporter URN prefix. Only such users
                // may have their feedback mailed to the public list.
                boolean isWall2User = bugReport.getReporterUrn() != null && bugReport.getReporterUrn().startsWith("urn:publicid:IDN+wall2.ilabt.zalbera.be+user+");


                String body = createMailBody(false, emailCreationInfo.duplicateIssue, bugReport, createdBugReportInfo.newUri, createdBugReportInfo.bugreportViewerUri, emailCreationInfo.issueUriForEmail);
                // The issue key is appended only when one is known. For example, id 42 with key
                // ABC-7 gives "#42 (ABC-7)", and id 42 without a key gives "#42".
                String idHelper = "#" + createdBugReportInfo.newId + (emailCreationInfo.issueKeyInEmailSubject == null ? "" : " (" + emailCreationInfo.issueKeyInEmailSubject + ")");
                String subject = "jFed Feedback " + idHelper + ": " + bugReport.getSubject();
                if (bugReport.getReportTypeOrDefault().equals(BugReport.ReportType.UNCAUGHT_EXCEPTION)) {
                    subject = "jFed UncaughtEx " + idHelper + ": " + bugReport.getSubject();
                }

                // When the public list mail is sent (only for wall2 users), the user is in CC of that one instead.
                List<InternetAddress> finalAdminMailCCs = new ArrayList<>(bugReport.getPostOnPublicListOrDefault() && isWall2User ? ccsWithoutUser : ccsWithUser);
                List<InternetAddress> finalPublicMailCCs = new ArrayList<>(ccsWithUser);

                // Each extra address is parsed twice, once for each list, and a bad entry is
                // skipped for both.
                if (!emailCreationInfo.additionalCC.isEmpty()) {
                    for(String cc : emailCreationInfo.additionalCC) {
                        try {
                            finalAdminMailCCs.add(new InternetAddress(cc));
                            finalPublicMailCCs.add(new InternetAddress(cc));
                        } catch (AddressException e) {
                            LOG.error("AddressException adding additionalCC \"" + cc + "\". Will ignore. ");
                        }

                    }
                }

                emailSender.sendTo(bugReportConfiguration.getBugReportFrom(), replyTos, tos, finalAdminMailCCs, subject, body);


                if (bugReport.getPostOnPublicListOrDefault()) {
                    if (isWall2User) {
                        // This extends the same tos list as the admin mail, so the public mail
                        // also reaches the admin recipients and any Jira addresses that were added
                        // to To.
                        tos.addAll(bugReportConfiguration.getBugReportPublicTos()); // public list
                        if ( ! replyTos.isEmpty()) {
                            replyTos.addAll(bugReportConfiguration.getBugReportPublicTos()); // public list
                        }
                        // The public body omits the admin details and the duplicate banner, and
                        // the subject carries no issue key.
                        body = createMailBody(true, false, bugReport, createdBugReportInfo.newUri, createdBugReportInfo.bugreportViewerUri, null);
                        subject = "jFed Feedback #" + createdBugReportInfo.newId + ": " + bugReport.getSubject();
                        if (bugReport.getReportTypeOrDefault().equals(BugReport.ReportType.UNCAUGHT_EXCEPTION)) {
                            subject = "jFed UncaughtEx #" + createdBugReportInfo.newId + ": " + bugReport.getSubject();
                        }
                        emailSender.sendTo(bugReportConfiguration.getBugReportFrom(), replyTos, tos, finalPublicMailCCs, subject, body);
                    } else {
                        LOG.info("Skipping public list mail because user is not a wall2 user.");
                    }
                }

            } catch (Throwable t) {
                LOG.error("Something went wrong sending a mail to the admin about a new bugreport", t);
                try {
                    emailSender.sendExceptionToAdmin("bugreport.create " + createdBugReportInfo.newId, t);
                } catch (Throwable t2) {
                    LOG.error("Something went wrong sending a mail to the admin about the error creating a new bugreport", t2);
                }
            }
        }
    }

    @Nonnull
    private String createIssueDescription(@Nonnull BugReport bugReport, @Nonnull URI newUri, @Nullable URI bugreportViewerUri) {
        String desc = "";
        desc += "BugReport json: [" + newUri.toASCIIString() + "]" + "\n";
        if (bugreportViewerUri != null) {
            desc += "BugReport view: [" + bugreportViewerUri.toASCIIString() + "]" + "\n";
        }
        desc += "\n";

        desc += "User email: [mailto:" + bugReport.getMail() + "]\n";
        desc += "User URN: {{" + bugReport.getReporterUrn() + "}}\n";
        desc += "\n";

        desc += "Feedback:\n";
        // A type or target equal to OTHER is left out of the description rather than printed.
        if ( ! bugReport.getReportTypeOrDefault().equals(BugReport.ReportType.OTHER)) {
            desc += "* Type: {{" + bugReport.getReportTypeOrDefault().getHrn() + "}}\n";
        }
        if ( ! bugReport.getReportTargetOrDefault().equals(BugReport.ReportTarget.OTHER)) {
            desc += "* About: {{" + bugReport.getReportTargetOrDefault().getHrn() + "}}\n";
        }
        if (bugReport.getRelatedTestbeds() != null && ! bugReport.getRelatedTestbeds().isEmpty()) {
            desc += "* Related testbeds:\n";
            desc += bugReport.getRelatedTestbeds().stream()
                    .map(ResourceUrn::getValue)
                    .map(s -> "** {{" + s + "}}")
                    .collect(Collectors.joining("\n")) + "\n";
        }
        desc += "* Description:\n";
        desc += "{quote}\n";
        desc += bugReport.getDescription() + "\n";
        desc += "{quote}\n";
        desc += "* jFed Version: " + bugReport.getVersion() + "\n";
        desc += "* jFed Environment: " + bugReport.getEnvironment() + "\n";
        desc += "* Send to mailinglist: " + (bugReport.getPostOnPublicListOrDefault() ? "??Yes??" : "??No??") + "\n";
        // A null call id list is shown as unknown, because calls can be attached after creation
        // through insertCall.
        desc += "* Included calls: " + (bugReport.getApiCallDetailIds() == null ? "Unknown (at time of issue creation)" : "" + bugReport.getApiCallDetailIds().size()) + "\n";
        // This matches the path served by getScreenshot, so Jira can embed the image straight from
        // this resource.
        String screenshotUri = newUri.toASCIIString() + "/screenshot";
        if (bugReport.getScreenshot() != null && !bugReport.getScreenshot().trim().isEmpty()) {
            desc += "* Includes screenshot: Yes:\n";
            desc += "!" + screenshotUri + "|align=right, vspace=4!" + "\n";
        } else {
            desc += "* Includes screenshot: No\n";
        }
        desc += "\n\n";
        return desc;
    }

    @Nonnull
    private String createMailBody(boolean publicList, boolean isDuplicate, @Nonnull BugReport bugReport, @Nonnull URI newUri, @Nullable URI bugreportViewerUri, @Nullable URI issueUri) {
        String body = "The jFed Experimenter GUI sent feedback for user " + bugReport.getMail() + "\n";
        body += "\n";

        if (isDuplicate) {
            body += "\n";
            body += "**********************************************************\n";
            body += "This issue was already reported: " + (issueUri == null ? "(unknown issue)" : issueUri.toASCIIString()) +"\n";
            body += "No new issue has been created.\n";
            body += "**********************************************************\n";
            body += "\n";
            body += "\n";
        }

        body += "Feedback:\n";
        if ( ! bugReport.getReportTypeOrDefault().equals(BugReport.ReportType.OTHER)) {
            body += "  Type: " + bugReport.getReportTypeOrDefault().getHrn() + "\n";
        }
        if ( ! bugReport.getReportTargetOrDefault().equals(BugReport.ReportTarget.OTHER)) {
            body += "  About: " + bugReport.getReportTargetOrDefault().getHrn() + "\n";
        }
        if (bugReport.getRelatedTestbeds() != null && ! bugReport.getRelatedTestbeds().isEmpty()) {
            String prefix = "  Related testbeds: ";
            // The 20 spaces equal the length of the prefix above, so each further testbed URN
            // lines up under the first one.
            String spaces =   "                    ";
            body += prefix +
                    bugReport.getRelatedTestbeds().stream()
                            .map(ResourceUrn::getValue)
                            .collect(Collectors.joining("\n" + spaces)) + "\n";
        }
        body += "\n";
        String descriptionPrefix = "Description: ";
        body += descriptionPrefix + "\n" +
                TextUtil.indent(3, bugReport.getDescription()) + "\n";

        body += "\n\n";

        if (!publicList) {
            // The same prefix test as in sendNewBugReportMail, so the warning below fires exactly
            // when the public mail is skipped.
            boolean isWall2User = bugReport.getReporterUrn() != null && bugReport.getReporterUrn().startsWith("urn:publicid:IDN+wall2.ilabt.zalbera.be+user+");

            body += "Details:\n";
            body += "  User URN: " + bugReport.getReporterUrn() + "\n";
            if ( !isWall2User && bugReport.getPostOnPublicListOrDefault()) {
                body += "            **WARNING** This is not a wall2 user, yet a mail to the public list was requested. (will not send mail to public list)\n";
            }
            body += "  User email: " + bugReport.getMail() + "\n";
            body += "  jFed Version: " + bugReport.getVersion() + "\n";
            body += "  jFed Environment: " + bugReport.getEnvironment() + "\n";
            body += "  Send to mailinglist: " + (bugReport.getPostOnPublicListOrDefault() ? "Yes" : "No") + "\n";
            body += "  Included calls: " + (bugReport.getApiCallDetailIds() == null ? "Unknown (at time of this mail)" : "" + bugReport.getApiCallDetailIds().size()) + "\n";
            String screenshotUri = newUri.toASCIIString() + "/screenshot";

            // The screenshot line appears only when a non-blank screenshot exists, and then it
            // shows the link to the screenshot endpoint.
            if (bugReport.getScreenshot() != null && !bugReport.getScreenshot().trim().isEmpty()) {
                body += "  Includes screenshot: " + ((bugReport.getScreenshot() == null || bugReport.getScreenshot().trim().isEmpty()) ? "No" : "Yes: " + screenshotUri) + "\n";
            }
            body += "\n\n";

            // Admins get the JSON URI, the viewer URI when it was built, and the Jira issue when
            // one exists.
            body += "jFed admins can find additional details at: " + newUri.toASCIIString();

            if (bugreportViewerUri != null) {
                body += " and " + bugreportViewerUri.toASCIIString();
            }

            body += "\n";

            if (issueUri != null) {
                body += "jFed admins can access the Jira issue: " + issueUri.toASCIIString() + "\n";
            }
        }
        return body;
    }

    @POST
    @Path("{bugReportId}/call")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public Response insertCall(@NotNull @PathParam("bugReportId") Integer bugReportId,
                               @NotNull SerializableApiCallDetails serializableApiCallDetails,
                               @Context HttpServletRequest request) {
        webApiConfiguration.isAccessAllowed(JFedBugReportAccess.ADMIN, request);

        int callId = serializableApiCallDetails.getId();

        int rowsInserted = bugReportCallDao.insert(bugReportId, callId, serializableApiCallDetails);
        if (rowsInserted != 1) {
            throw new WebApplicationException("Could not include call. rowsInserted=" + rowsInserted, Response.Status.INTERNAL_SERVER_ERROR);
        }

        // The Location header uses the same path shape as getCall, for example report 42 and call
        // 3 give "…/42/call/3".
        return Response.created(getBugReportCallURI(bugReportId, callId, AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS)).build();
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
        webApiConfiguration.assureAccessAllowed(JFedBugReportAccess.ADMIN, request);

        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

    @DELETE
    @Path("{bugReportId}/call/{callId}")
    @Timed
    public void deleteCall(@NotNull @PathParam("bugReportId") Integer bugReportId, @NotNull @PathParam("callId") Integer callId, @Context HttpServletRequest request) {
        webApiConfiguration.assureAccessAllowed(JFedBugReportAccess.ADMIN, request);

        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

    private URI getBugReportURI(int bugReportId, AbstractWebApiConfigurationIface.UriType uriType) {
        // The URI of a report comes from the configured URI tool for the given type, keyed by the
        // BugReport class and the id.
        return webApiConfiguration.getUriTool(uriType).getUriUsingFedmonObject(BugReport.class, bugReportId);
    }

    private URI getBugReportCallURI(int bugReportId, int callId, AbstractWebApiConfigurationIface.UriType uriType) {
        // Appends "/call/{callId}" to the report id, so report 42 and call 3 give the object path
        // "42/call/3", which matches the getCall route.
        return webApiConfiguration.getUriTool(uriType).getUriUsingFedmonObject(BugReport.class, bugReportId + "/call/" + callId);
    }

    private void setBugReportCallIdsToURIs(BugReportBuilder bugReportBuilder, AbstractWebApiConfigurationIface.UriType uriType) {
        // Without an id or a call id list there is nothing to map, and the builder is left
        // unchanged.
        if (bugReportBuilder.getId() == null || bugReportBuilder.getApiCallDetailIds() == null) {
            return;
        }

        // Each call id becomes a full call URI of the given type, so clients can follow the links
        // directly.
        bugReportBuilder.setApiCallDetailUris(
                bugReportBuilder.getApiCallDetailIds().stream()
                        .map(callId -> getBugReportCallURI(bugReportBuilder.getId(), callId, uriType))
                        .collect(Collectors.toList()));
    }

}
