// Stand-in for the maker's client library (call log output): the record of one API call the
// client made, as the client posts it with a bug report. Only the shape is reproduced: the 35-argument
// constructor the bug report code calls, JSON with one property per constructor argument, and the dates
// as RFC 3339 text (e.g. "2020-09-13T12:26:40.123Z").
package be.zalbera.ilabt.jfed.call_log_output;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SerializableApiCallDetails {
    private final int id;
    private final String authorityName;
    private final String authorityUrn;
    private final String serverType;
    private final String callServerUrl;
    private final String serverApiVersion;
    private final String userUrn;
    private final String connectionInfo;
    private final String requestHttpHeaders;
    private final String requestHttpContent;
    private final Integer responseHttpStatus;
    private final String responseHttpHeaders;
    private final String responseHttpContent;
    private final String requestArguments;
    private final String sliceUrn;
    private final List<String> sliverUrns;
    private final Integer resultCode;
    private final String resultOutput;
    private final String resultValue;
    private final String apiName;
    private final String javaMethodName;
    private final String geniMethodName;
    private final Boolean success;
    private final String errorMessage;
    private final String exceptionClass;
    private final String exceptionMessage;
    private final String exceptionStacktrace;
    private final List<String> logMessages;
    private final String threadName;
    private final String clientVersion;
    private final String resultSummary;
    private final Date startTime;
    private final Date stopTime;
    private final Integer attempt;
    private final String comment;

    @JsonCreator
    public SerializableApiCallDetails(
            @JsonProperty("id") int id,
            @JsonProperty("authorityName") String authorityName,
            @JsonProperty("authorityUrn") String authorityUrn,
            @JsonProperty("serverType") String serverType,
            @JsonProperty("callServerUrl") String callServerUrl,
            @JsonProperty("serverApiVersion") String serverApiVersion,
            @JsonProperty("userUrn") String userUrn,
            @JsonProperty("connectionInfo") String connectionInfo,
            @JsonProperty("requestHttpHeaders") String requestHttpHeaders,
            @JsonProperty("requestHttpContent") String requestHttpContent,
            @JsonProperty("responseHttpStatus") Integer responseHttpStatus,
            @JsonProperty("responseHttpHeaders") String responseHttpHeaders,
            @JsonProperty("responseHttpContent") String responseHttpContent,
            @JsonProperty("requestArguments") String requestArguments,
            @JsonProperty("sliceUrn") String sliceUrn,
            @JsonProperty("sliverUrns") List<String> sliverUrns,
            @JsonProperty("resultCode") Integer resultCode,
            @JsonProperty("resultOutput") String resultOutput,
            @JsonProperty("resultValue") String resultValue,
            @JsonProperty("apiName") String apiName,
            @JsonProperty("javaMethodName") String javaMethodName,
            @JsonProperty("geniMethodName") String geniMethodName,
            @JsonProperty("success") Boolean success,
            @JsonProperty("errorMessage") String errorMessage,
            @JsonProperty("exceptionClass") String exceptionClass,
            @JsonProperty("exceptionMessage") String exceptionMessage,
            @JsonProperty("exceptionStacktrace") String exceptionStacktrace,
            @JsonProperty("logMessages") List<String> logMessages,
            @JsonProperty("threadName") String threadName,
            @JsonProperty("clientVersion") String clientVersion,
            @JsonProperty("resultSummary") String resultSummary,
            @JsonProperty("startTime") Date startTime,
            @JsonProperty("stopTime") Date stopTime,
            @JsonProperty("attempt") Integer attempt,
            @JsonProperty("comment") String comment) {
        this.id = id;
        this.authorityName = authorityName;
        this.authorityUrn = authorityUrn;
        this.serverType = serverType;
        this.callServerUrl = callServerUrl;
        this.serverApiVersion = serverApiVersion;
        this.userUrn = userUrn;
        this.connectionInfo = connectionInfo;
        this.requestHttpHeaders = requestHttpHeaders;
        this.requestHttpContent = requestHttpContent;
        this.responseHttpStatus = responseHttpStatus;
        this.responseHttpHeaders = responseHttpHeaders;
        this.responseHttpContent = responseHttpContent;
        this.requestArguments = requestArguments;
        this.sliceUrn = sliceUrn;
        this.sliverUrns = sliverUrns;
        this.resultCode = resultCode;
        this.resultOutput = resultOutput;
        this.resultValue = resultValue;
        this.apiName = apiName;
        this.javaMethodName = javaMethodName;
        this.geniMethodName = geniMethodName;
        this.success = success;
        this.errorMessage = errorMessage;
        this.exceptionClass = exceptionClass;
        this.exceptionMessage = exceptionMessage;
        this.exceptionStacktrace = exceptionStacktrace;
        this.logMessages = logMessages;
        this.threadName = threadName;
        this.clientVersion = clientVersion;
        this.resultSummary = resultSummary;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.attempt = attempt;
        this.comment = comment;
    }

    public int getId() {
        return id;
    }

    public String getAuthorityName() {
        return authorityName;
    }

    public String getAuthorityUrn() {
        return authorityUrn;
    }

    public String getServerType() {
        return serverType;
    }

    public String getCallServerUrl() {
        return callServerUrl;
    }

    public String getServerApiVersion() {
        return serverApiVersion;
    }

    public String getUserUrn() {
        return userUrn;
    }

    public String getConnectionInfo() {
        return connectionInfo;
    }

    public String getRequestHttpHeaders() {
        return requestHttpHeaders;
    }

    public String getRequestHttpContent() {
        return requestHttpContent;
    }

    public Integer getResponseHttpStatus() {
        return responseHttpStatus;
    }

    public String getResponseHttpHeaders() {
        return responseHttpHeaders;
    }

    public String getResponseHttpContent() {
        return responseHttpContent;
    }

    public String getRequestArguments() {
        return requestArguments;
    }

    public String getSliceUrn() {
        return sliceUrn;
    }

    public List<String> getSliverUrns() {
        return sliverUrns;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public String getResultOutput() {
        return resultOutput;
    }

    public String getResultValue() {
        return resultValue;
    }

    public String getApiName() {
        return apiName;
    }

    public String getJavaMethodName() {
        return javaMethodName;
    }

    public String getGeniMethodName() {
        return geniMethodName;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getExceptionClass() {
        return exceptionClass;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public String getExceptionStacktrace() {
        return exceptionStacktrace;
    }

    public List<String> getLogMessages() {
        return logMessages;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getResultSummary() {
        return resultSummary;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "UTC")
    public Date getStartTime() {
        return startTime;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "UTC")
    public Date getStopTime() {
        return stopTime;
    }

    public Integer getAttempt() {
        return attempt;
    }

    public String getComment() {
        return comment;
    }
}
