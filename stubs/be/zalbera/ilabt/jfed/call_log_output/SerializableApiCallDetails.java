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

    @JsonProperty("id")
    public int getId() {
        return id;
    }

    @JsonProperty("authorityName")
    public String getAuthorityName() {
        return authorityName;
    }

    @JsonProperty("authorityUrn")
    public String getAuthorityUrn() {
        return authorityUrn;
    }

    @JsonProperty("serverType")
    public String getServerType() {
        return serverType;
    }

    @JsonProperty("callServerUrl")
    public String getCallServerUrl() {
        return callServerUrl;
    }

    @JsonProperty("serverApiVersion")
    public String getServerApiVersion() {
        return serverApiVersion;
    }

    @JsonProperty("userUrn")
    public String getUserUrn() {
        return userUrn;
    }

    @JsonProperty("connectionInfo")
    public String getConnectionInfo() {
        return connectionInfo;
    }

    @JsonProperty("requestHttpHeaders")
    public String getRequestHttpHeaders() {
        return requestHttpHeaders;
    }

    @JsonProperty("requestHttpContent")
    public String getRequestHttpContent() {
        return requestHttpContent;
    }

    @JsonProperty("responseHttpStatus")
    public Integer getResponseHttpStatus() {
        return responseHttpStatus;
    }

    @JsonProperty("responseHttpHeaders")
    public String getResponseHttpHeaders() {
        return responseHttpHeaders;
    }

    @JsonProperty("responseHttpContent")
    public String getResponseHttpContent() {
        return responseHttpContent;
    }

    @JsonProperty("requestArguments")
    public String getRequestArguments() {
        return requestArguments;
    }

    @JsonProperty("sliceUrn")
    public String getSliceUrn() {
        return sliceUrn;
    }

    @JsonProperty("sliverUrns")
    public List<String> getSliverUrns() {
        return sliverUrns;
    }

    @JsonProperty("resultCode")
    public Integer getResultCode() {
        return resultCode;
    }

    @JsonProperty("resultOutput")
    public String getResultOutput() {
        return resultOutput;
    }

    @JsonProperty("resultValue")
    public String getResultValue() {
        return resultValue;
    }

    @JsonProperty("apiName")
    public String getApiName() {
        return apiName;
    }

    @JsonProperty("javaMethodName")
    public String getJavaMethodName() {
        return javaMethodName;
    }

    @JsonProperty("geniMethodName")
    public String getGeniMethodName() {
        return geniMethodName;
    }

    @JsonProperty("success")
    public Boolean getSuccess() {
        return success;
    }

    @JsonProperty("errorMessage")
    public String getErrorMessage() {
        return errorMessage;
    }

    @JsonProperty("exceptionClass")
    public String getExceptionClass() {
        return exceptionClass;
    }

    @JsonProperty("exceptionMessage")
    public String getExceptionMessage() {
        return exceptionMessage;
    }

    @JsonProperty("exceptionStacktrace")
    public String getExceptionStacktrace() {
        return exceptionStacktrace;
    }

    @JsonProperty("logMessages")
    public List<String> getLogMessages() {
        return logMessages;
    }

    @JsonProperty("threadName")
    public String getThreadName() {
        return threadName;
    }

    @JsonProperty("clientVersion")
    public String getClientVersion() {
        return clientVersion;
    }

    @JsonProperty("resultSummary")
    public String getResultSummary() {
        return resultSummary;
    }

    @JsonProperty("startTime")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "UTC")
    public Date getStartTime() {
        return startTime;
    }

    @JsonProperty("stopTime")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "UTC")
    public Date getStopTime() {
        return stopTime;
    }

    @JsonProperty("attempt")
    public Integer getAttempt() {
        return attempt;
    }

    @JsonProperty("comment")
    public String getComment() {
        return comment;
    }
}
