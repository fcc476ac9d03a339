/*
 * Holds one bug report or other feedback as a value object that Jackson converts to and from JSON,
 * with the JSON-LD path and id rules set by the class annotation. Jackson builds instances through
 * the annotated constructor, which forwards to the full constructor with an embedded-object flag
 * from JsonLdObjectsMetaData. Other code calls the full constructor directly. Every field is final
 * and set once there, and the plain getters return it as stored. Null fields are left out of the
 * output by the NON_NULL rule. The OrDefault getters turn a null type, target or public-list flag
 * into a fixed value. toString, equals and hashCode cover the superclass data plus every field.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import be.zalbera.ilabt.jfed.json.util.JsonGeniUrnDeserializer;
import be.zalbera.ilabt.jfed.json.util.JsonGeniUrnSerializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonInstantRFC3339Serializer;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a bugreport or other feedback
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(
		pathName = "bugreport",
		builderClass = BugReportBuilder.class,
		uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
		idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class BugReport extends PrimaryIdObject<Integer> {
	// Used only in getAsJsonString, to log a failed JSON conversion.
	private static final Logger LOG = LoggerFactory.getLogger(BugReport.class);
	
	// Written to and read from JSON as RFC 3339 text, through the serializer annotations on
	// getCommitTime.
	private final Instant commitTime;
	
	private final String description;
	
	private final String environment;
	
	private final String version;
	
	// Kept as a plain String and passed through untouched, unlike relatedTestbeds, whose elements
	// are GeniUrn values with their own serializers.
	private final String reporterUrn;
	
	private final String loggedInUserInfo;
	
	private final String mail;
	
	private final String preferences;
	
	// Both lists are stored, serialized and compared independently; nothing here checks that they
	// match or agree in length.
	private final List<Integer> apiCallDetailIds;
	private final List<URI> apiCallDetailUris;
	
	private final List<ConnectivityTestResult> connectivityTestResults;
	
	private final List<LogLine> logLines;
	
	private final List<Slice> slices;
	
	private final String screenshot;
	
	private final List<StitchingJobReport> stitchingJobReports;
	
	private final ReportType reportType;
	private final ReportTarget reportTarget;
	// Each element goes through the GeniUrn serializer and deserializer named on
	// getRelatedTestbeds.
	private final List<GeniUrn> relatedTestbeds;
	
	private final String subject;
	// Boxed so that an absent value (null) stays distinct from an explicit false;
	// getPostOnPublicListOrDefault collapses the two.
	private final Boolean postOnPublicList;
	
	
	// The hrn label is a display string only; Jackson writes and reads the constant name, such as
	// BUG, because no annotation here points it at the label.
	public enum ReportType {
		QUESTION("Question"),
		FEATURE("jFed Feature Request"),
		BUG("Bug Report"),
		CONNECTIVITY("Connectivity Issue"),
		UNCAUGHT_EXCEPTION("Uncaught Exception"),
		OTHER("Generic Feedback");
		
		private final String hrn;
		ReportType(String hrn) {
			this.hrn = hrn;
		}
		
		public String getHrn() {
			return hrn;
		}
	}
	
	// Like ReportType, each target has a display label in hrn, while JSON carries the constant
	// name.
	public enum ReportTarget {
		JFED("jFed"),
		TESTBED("Testbed(s)"),
		OTHER("Both/Neither/Unknown/Other");
		
		private final String hrn;
		ReportTarget(String hrn) {
			this.hrn = hrn;
		}
		
		public String getHrn() {
			return hrn;
		}
	}
	
	// Jackson's entry point: the JSON key "@id" fills uri, "@context" is skipped by the class
	// annotation, and absent keys arrive as null.
	@JsonCreator
	public BugReport(
			@JsonProperty("id") Integer id,
			@JsonProperty("@id") URI uri,
			@JsonProperty("commitTime") Instant commitTime,
			@JsonProperty("description") String description,
			@JsonProperty("environment") String environment,
			@JsonProperty("version") String version,
			@JsonProperty("reporterUrn") String reporterUrn,
			@JsonProperty("loggedInUserInfo") String loggedInUserInfo,
			@JsonProperty("mail") String mail,
			@JsonProperty("preferences") String preferences,
			@JsonProperty("apiCallDetailIds") List<Integer> apiCallDetailIds,
			@JsonProperty("apiCallDetailUris") List<URI> apiCallDetailUris,
			@JsonProperty("connectivityTestResults") List<ConnectivityTestResult> connectivityTestResults,
			@JsonProperty("logLines") List<LogLine> logLines,
			@JsonProperty("slices") List<Slice> slices,
			@JsonProperty("screenshot") String screenshot,
			@JsonProperty("stitchingJobReports") List<StitchingJobReport> stitchingJobReports,
			@JsonProperty("reportType") ReportType reportType,
			@JsonProperty("reportTarget") ReportTarget reportTarget,
			@JsonProperty("relatedTestbeds") List<GeniUrn> relatedTestbeds,
			@JsonProperty("subject") String subject,
			@JsonProperty("postOnPublicList") Boolean postOnPublicList
	) {
		// The embedded-object flag is not part of the JSON, so it is taken from
		// JsonLdObjectsMetaData's constructor default for Jackson.
		this(id, uri, commitTime, description, environment, version, reporterUrn, loggedInUserInfo, mail, preferences,
				apiCallDetailIds, apiCallDetailUris, connectivityTestResults, logLines, slices, screenshot,
				stitchingJobReports, reportType, reportTarget, relatedTestbeds, subject, postOnPublicList,
				JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
	}
	
	// Full constructor for code that builds reports itself. It accepts null for every field, and
	// lists are stored as passed, so later changes to a passed list show through the getters,
	// equals and hashCode.
	public BugReport(
			Integer id,
			URI uri,
			Instant commitTime,
			String description,
			String environment,
			String version,
			String reporterUrn,
			String loggedInUserInfo,
			String mail,
			String preferences,
			List<Integer> apiCallDetailIds,
			List<URI> apiCallDetailUris,
			List<ConnectivityTestResult> connectivityTestResults,
			List<LogLine> logLines,
			List<Slice> slices,
			String screenshot,
			List<StitchingJobReport> stitchingJobReports,
			ReportType reportType,
			ReportTarget reportTarget,
			List<GeniUrn> relatedTestbeds,
			String subject,
			Boolean postOnPublicList,
			
			boolean serializeInfo_SerializeAsEmbeddedObject) {
		
		// The id, uri and embedded flag belong to the superclass, whose equals and hashCode are
		// folded into this class's versions.
		super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
		this.commitTime = commitTime;
		this.description = description;
		this.environment = environment;
		this.version = version;
		this.reporterUrn = reporterUrn;
		this.loggedInUserInfo = loggedInUserInfo;
		this.mail = mail;
		this.preferences = preferences;
		this.apiCallDetailIds = apiCallDetailIds;
		this.apiCallDetailUris = apiCallDetailUris;
		this.connectivityTestResults = connectivityTestResults;
		this.logLines = logLines;
		this.slices = slices;
		this.screenshot = screenshot;
		this.stitchingJobReports = stitchingJobReports;
		this.reportType = reportType;
		this.reportTarget = reportTarget;
		this.relatedTestbeds = relatedTestbeds;
		this.subject = subject;
		this.postOnPublicList = postOnPublicList;
	}
	
	@JsonProperty
	@JsonSerialize(using = JsonInstantRFC3339Serializer.class)
	@JsonDeserialize(using = JsonInstantRFC3339Deserializer.class)
	public Instant getCommitTime() {
		return commitTime;
	}
	
	@JsonProperty
	public String getDescription() {
		return description;
	}
	
	@JsonProperty
	public String getEnvironment() {
		return environment;
	}
	
	@JsonProperty
	public String getVersion() {
		return version;
	}
	
	@JsonProperty
	public String getReporterUrn() {
		return reporterUrn;
	}
	
	@JsonProperty
	public String getLoggedInUserInfo() {
		return loggedInUserInfo;
	}
	
	@JsonProperty
	public String getMail() {
		return mail;
	}
	
	@JsonProperty
	public String getPreferences() {
		return preferences;
	}
	
	@JsonProperty
	public List<Integer> getApiCallDetailIds() {
		return apiCallDetailIds;
	}
	
	@JsonProperty
	public List<URI> getApiCallDetailUris() {
		return apiCallDetailUris;
	}
	
	@JsonProperty
	public List<ConnectivityTestResult> getConnectivityTestResults() {
		return connectivityTestResults;
	}
	
	@JsonProperty
	public List<LogLine> getLogLines() {
		return logLines;
	}
	
	@JsonProperty
	public List<Slice> getSlices() {
		return slices;
	}
	
	@JsonProperty
	public String getScreenshot() {
		return screenshot;
	}
	
	@JsonProperty
	public List<StitchingJobReport> getStitchingJobReports() {
		return stitchingJobReports;
	}
	
	// contentUsing applies the GeniUrn converters to each list element rather than to the list as
	// a whole.
	@JsonProperty
	@JsonSerialize(contentUsing = JsonGeniUrnSerializer.class)
	@JsonDeserialize(contentUsing = JsonGeniUrnDeserializer.class)
	public List<GeniUrn> getRelatedTestbeds() {
		return relatedTestbeds;
	}
	
	@JsonProperty
	@Nullable
	public ReportType getReportType() {
		return reportType;
	}
	
	// reportType is nullable. If null, this returns OTHER
	@JsonIgnore
	@Nonnull
	public ReportType getReportTypeOrDefault() {
		// A report whose JSON had no reportType yields OTHER here, while getReportType still
		// returns null.
		return (reportType == null ? ReportType.OTHER: reportType);
	}
	
	@JsonProperty
	@Nullable
	public ReportTarget getReportTarget() {
		return reportTarget;
	}
	
	// reportTarget is nullable. If null, this returns OTHER
	@JsonIgnore
	@Nonnull
	public ReportTarget getReportTargetOrDefault() {
		// With no target given, callers get OTHER, the catch-all "Both/Neither/Unknown/Other"
		// target.
		return (reportTarget == null ? ReportTarget.OTHER: reportTarget);
	}
	
	@JsonProperty
	public String getSubject() {
		return subject;
	}
	
	// postOnPublicList is nullable
	@JsonProperty
	public Boolean getPostOnPublicList() {
		return postOnPublicList;
	}
	
	// postOnPublicList is nullable. If null, this returns false
	@JsonIgnore
	public boolean getPostOnPublicListOrDefault() {
		// Objects.equals against a boxed true gives true only for Boolean.TRUE; both null and
		// false give false.
		return Objects.equals(postOnPublicList, true);
	}
	
	@Override
	public String toString() {
		return getAsJsonString();
	}
	
	// @JsonIgnore is needed because the getter name would otherwise make Jackson treat it as a
	// property, so serializing would call this method again and recurse without end.
	@JsonIgnore
	public String getAsJsonString() {
		// A new default mapper is built on every call; the output still follows the annotations,
		// because they travel with the class.
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// On failure the error is logged and a message string is returned instead of an
			// exception, so toString does not throw from this path.
			LOG.error("Exception converting " + getClass().getName() + " to JSON", e);
			return "Exception converting Testbed " + getClass().getName() + " to JSON: " + e.getMessage();
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof BugReport)) return false;
		// The superclass part, which holds the id and uri, must match first; two reports with
		// equal fields but different ids are unequal.
		if (!super.equals(o)) return false;
		
		BugReport bugReport = (BugReport) o;
		
		// Each field comparison treats two nulls as equal and null against non-null as unequal;
		// lists compare element by element in order.
		if (commitTime != null ? !commitTime.equals(bugReport.commitTime) : bugReport.commitTime != null) return false;
		if (description != null ? !description.equals(bugReport.description) : bugReport.description != null)
			return false;
		if (environment != null ? !environment.equals(bugReport.environment) : bugReport.environment != null)
			return false;
		if (version != null ? !version.equals(bugReport.version) : bugReport.version != null) return false;
		if (reporterUrn != null ? !reporterUrn.equals(bugReport.reporterUrn) : bugReport.reporterUrn != null)
			return false;
		if (loggedInUserInfo != null ? !loggedInUserInfo.equals(bugReport.loggedInUserInfo) : bugReport.loggedInUserInfo != null)
			return false;
		if (mail != null ? !mail.equals(bugReport.mail) : bugReport.mail != null) return false;
		if (preferences != null ? !preferences.equals(bugReport.preferences) : bugReport.preferences != null)
			return false;
		if (apiCallDetailIds != null ? !apiCallDetailIds.equals(bugReport.apiCallDetailIds) : bugReport.apiCallDetailIds != null)
			return false;
		if (apiCallDetailUris != null ? !apiCallDetailUris.equals(bugReport.apiCallDetailUris) : bugReport.apiCallDetailUris != null)
			return false;
		if (connectivityTestResults != null ? !connectivityTestResults.equals(bugReport.connectivityTestResults) : bugReport.connectivityTestResults != null)
			return false;
		if (logLines != null ? !logLines.equals(bugReport.logLines) : bugReport.logLines != null) return false;
		if (slices != null ? !slices.equals(bugReport.slices) : bugReport.slices != null) return false;
		if (screenshot != null ? !screenshot.equals(bugReport.screenshot) : bugReport.screenshot != null) return false;
		if (stitchingJobReports != null ? !stitchingJobReports.equals(bugReport.stitchingJobReports) : bugReport.stitchingJobReports != null)
			return false;
		// Enum constants exist once each, so != compares them correctly, and two nulls count as
		// equal.
		if (reportType != bugReport.reportType) return false;
		if (reportTarget != bugReport.reportTarget) return false;
		if (relatedTestbeds != null ? !relatedTestbeds.equals(bugReport.relatedTestbeds) : bugReport.relatedTestbeds != null)
			return false;
		if (subject != null ? !subject.equals(bugReport.subject) : bugReport.subject != null) return false;
		// The last field's result is the answer, since every earlier difference has already
		// returned false.
		return postOnPublicList != null ? postOnPublicList.equals(bugReport.postOnPublicList) : bugReport.postOnPublicList == null;
	}
	
	@Override
	public int hashCode() {
		// Starts from the superclass hash and mixes in each field in the same order as equals,
		// using the multiplier 31 and 0 for null. For example, a superclass hash of 1 and a null
		// commitTime give 31 after the next line. Any field added to equals must also be added
		// here.
		int result = super.hashCode();
		result = 31 * result + (commitTime != null ? commitTime.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (environment != null ? environment.hashCode() : 0);
		result = 31 * result + (version != null ? version.hashCode() : 0);
		result = 31 * result + (reporterUrn != null ? reporterUrn.hashCode() : 0);
		result = 31 * result + (loggedInUserInfo != null ? loggedInUserInfo.hashCode() : 0);
		result = 31 * result + (mail != null ? mail.hashCode() : 0);
		result = 31 * result + (preferences != null ? preferences.hashCode() : 0);
		result = 31 * result + (apiCallDetailIds != null ? apiCallDetailIds.hashCode() : 0);
		result = 31 * result + (apiCallDetailUris != null ? apiCallDetailUris.hashCode() : 0);
		result = 31 * result + (connectivityTestResults != null ? connectivityTestResults.hashCode() : 0);
		result = 31 * result + (logLines != null ? logLines.hashCode() : 0);
		result = 31 * result + (slices != null ? slices.hashCode() : 0);
		result = 31 * result + (screenshot != null ? screenshot.hashCode() : 0);
		result = 31 * result + (stitchingJobReports != null ? stitchingJobReports.hashCode() : 0);
		result = 31 * result + (reportType != null ? reportType.hashCode() : 0);
		result = 31 * result + (reportTarget != null ? reportTarget.hashCode() : 0);
		result = 31 * result + (relatedTestbeds != null ? relatedTestbeds.hashCode() : 0);
		result = 31 * result + (subject != null ? subject.hashCode() : 0);
		result = 31 * result + (postOnPublicList != null ? postOnPublicList.hashCode() : 0);
		return result;
	}
}
