/*
 * Collects the fields of a BugReport and builds one. The JSON-LD annotation registers this builder
 * for BugReport. The copy constructor takes every field from an existing report, so a caller can
 * replace just the few fields with setters (commit time, reporter, mail, call ids and URIs) and
 * create a changed report. create passes all fields, plus id and uri from the base builder;
 * createMinimized drops fields according to a Minimization.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.time.Instant;
import java.util.List;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = BugReport.class)
public class BugReportBuilder extends PrimaryIdObjectBuilder<Integer, BugReport, BugReportBuilder> {
    /**
     * The fields follow the parameter order of the BugReport constructor used in create and
     * createMinimized.
     */
    private Instant commitTime;
    private String description;
    private String environment;
    private String version;
    private String reporterUrn;
    private String loggedInUserInfo;
    private String mail;
    private String preferences;
    private List<Integer> apiCallDetailIds;
    private List<URI> apiCallDetailUris;
    private List<ConnectivityTestResult> connectivityTestResults;
    private List<LogLine> logLines;
    private List<Slice> slices;
    private String screenshot;
    private List<StitchingJobReport> stitchingJobReports;
    private BugReport.ReportType reportType;
    private BugReport.ReportTarget reportTarget;
    private List<GeniUrn> relatedTestbeds;
    private String subject;
    private Boolean postOnPublicList;

    public BugReportBuilder() {
    }

    /**
     * Copies every field one by one; only some of them have setters here, so the copy is how the
     * other fields reach a new report.
     */
    public BugReportBuilder(BugReport orig) {
        super(orig);
        this.commitTime = orig.getCommitTime();
        this.description = orig.getDescription();
        this.environment = orig.getEnvironment();
        this.version = orig.getVersion();
        this.reporterUrn = orig.getReporterUrn();
        this.loggedInUserInfo = orig.getLoggedInUserInfo();
        this.mail = orig.getMail();
        this.preferences = orig.getPreferences();
        this.apiCallDetailIds = orig.getApiCallDetailIds();
        this.apiCallDetailUris = orig.getApiCallDetailUris();
        this.connectivityTestResults = orig.getConnectivityTestResults();
        this.logLines = orig.getLogLines();
        this.slices = orig.getSlices();
        this.screenshot = orig.getScreenshot();
        this.stitchingJobReports = orig.getStitchingJobReports();
        this.reportType = orig.getReportType();
        this.reportTarget = orig.getReportTarget();
        this.relatedTestbeds = orig.getRelatedTestbeds();
        this.subject = orig.getSubject();
        this.postOnPublicList = orig.getPostOnPublicList();
    }

    public BugReportBuilder setCommitTime(Instant commitTime) {
        this.commitTime = commitTime;
        return this;
    }

    public BugReportBuilder setReporterUrn(String reporterUrn) {
        this.reporterUrn = reporterUrn;
        return this;
    }

    public BugReportBuilder setMail(String mail) {
        this.mail = mail;
        return this;
    }

    /**
     * Ids and URIs are set separately, and nothing here keeps the two lists the same length or in
     * step.
     */
    public BugReportBuilder setApiCallDetailIds(List<Integer> apiCallDetailIds) {
        this.apiCallDetailIds = apiCallDetailIds;
        return this;
    }

    public BugReportBuilder setApiCallDetailUris(List<URI> apiCallDetailUris) {
        this.apiCallDetailUris = apiCallDetailUris;
        return this;
    }

    /**
     * Lets a caller read the call ids before create is run.
     */
    public List<Integer> getApiCallDetailIds() {
        return apiCallDetailIds;
    }

    @Override
    public BugReport create() {
        // The arguments must stay in the constructor's exact order; many are Strings, so a swap
        // would still compile. The last argument comes from the base builder's rule for
        // non-minimized creation.
        return new BugReport(id, uri, commitTime, description, environment, version, reporterUrn, loggedInUserInfo,
                mail, preferences, apiCallDetailIds, apiCallDetailUris, connectivityTestResults, logLines, slices,
                screenshot, stitchingJobReports, reportType, reportTarget, relatedTestbeds, subject, postOnPublicList,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * A bug report links to nothing, so the id and uri follow includeId and every other field
     * follows includeOtherProperties.
     */
    @Override
    public BugReport createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Example: includeId true and includeOtherProperties false gives a report with only id and
        // uri set and every other field null.
        final boolean all = minimization.includeOtherProperties();
        return new BugReport(
                minimization.includeId() ? id : null,
                minimization.includeId() ? uri : null,
                all ? commitTime : null,
                all ? description : null,
                all ? environment : null,
                all ? version : null,
                all ? reporterUrn : null,
                all ? loggedInUserInfo : null,
                all ? mail : null,
                all ? preferences : null,
                all ? apiCallDetailIds : null,
                all ? apiCallDetailUris : null,
                all ? connectivityTestResults : null,
                all ? logLines : null,
                all ? slices : null,
                all ? screenshot : null,
                all ? stitchingJobReports : null,
                all ? reportType : null,
                all ? reportTarget : null,
                all ? relatedTestbeds : null,
                all ? subject : null,
                all ? postOnPublicList : null,
                minimization.serializeAsEmbeddedObject());
    }
}
