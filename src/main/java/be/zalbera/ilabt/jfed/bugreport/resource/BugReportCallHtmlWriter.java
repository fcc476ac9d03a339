/*
 * Writes one API call of a bug report as HTML to a Writer. toHtml writes an optional page head, a
 * heading and table of the report's basic fields, a second heading and table with every call
 * field, and an optional page end. Each field goes through row, which skips null values, formats
 * Dates as RFC 3339 and escapes everything. escape is applied to all text taken from the report or
 * the call, so that data cannot add markup to the page.
 */
package be.zalbera.ilabt.jfed.bugreport.resource;

import be.zalbera.ilabt.jfed.bugreport.model.BugReport;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.util.common.RFC3339Util;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The HTML view of one API call of a bug report: the report's basics, then every field of the call
 * that has a value.
 */
public class BugReportCallHtmlWriter {
    private final BugReport bugReport;
    private final SerializableApiCallDetails call;

    public BugReportCallHtmlWriter(@Nonnull BugReport bugReport, @Nonnull SerializableApiCallDetails call) {
        this.bugReport = bugReport;
        this.call = call;
    }

    /**
     * @param bodyOnly true: only the content, to put inside another page; false: a complete page
     */
    public void toHtml(Writer w, boolean bodyOnly) throws IOException {
        // A missing id appears as "null" in the title.
        final String title = "Bug report " + bugReport.getId() + ", call " + call.getId();
        // With bodyOnly set, neither the document head nor the closing tags are written, so the
        // output can be placed inside another page.
        if (!bodyOnly) {
            w.write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>" + escape(title) + "</title>\n"
                    + "<style>th { text-align: left; vertical-align: top; } pre { margin: 0; white-space: pre-wrap; }</style>\n"
                    + "</head>\n<body>\n");
        }
        w.write("<h1>" + escape(title) + "</h1>\n<table>\n");
        // Rows with a null value are left out by row, so a report without mail simply has no Mail
        // row.
        row(w, "Bug report", bugReport.getId());
        row(w, "Reporter", bugReport.getReporterUrn());
        row(w, "Mail", bugReport.getMail());
        row(w, "Reported at", bugReport.getCommitTime());
        // escape turns a null API or method name into an empty string, so the heading stays valid
        // with part of it missing.
        w.write("</table>\n<h2>" + escape(call.getApiName()) + " " + escape(call.getGeniMethodName()) + "</h2>\n<table>\n");
        row(w, "Call", call.getId());
        row(w, "Authority", call.getAuthorityName());
        row(w, "Authority URN", call.getAuthorityUrn());
        row(w, "Server type", call.getServerType());
        row(w, "Server URL", call.getCallServerUrl());
        row(w, "Server API version", call.getServerApiVersion());
        row(w, "User", call.getUserUrn());
        row(w, "Connection", call.getConnectionInfo());
        row(w, "API", call.getApiName());
        row(w, "Java method", call.getJavaMethodName());
        row(w, "GENI method", call.getGeniMethodName());
        row(w, "Arguments", call.getRequestArguments());
        row(w, "Slice", call.getSliceUrn());
        row(w, "Slivers", call.getSliverUrns());
        row(w, "Start", call.getStartTime());
        row(w, "Stop", call.getStopTime());
        row(w, "Attempt", call.getAttempt());
        row(w, "Success", call.getSuccess());
        row(w, "Result code", call.getResultCode());
        row(w, "Result summary", call.getResultSummary());
        row(w, "Result output", call.getResultOutput());
        row(w, "Result value", call.getResultValue());
        row(w, "Error", call.getErrorMessage());
        row(w, "Exception", call.getExceptionClass());
        row(w, "Exception message", call.getExceptionMessage());
        row(w, "Exception stacktrace", call.getExceptionStacktrace());
        row(w, "Request HTTP headers", call.getRequestHttpHeaders());
        row(w, "Request HTTP content", call.getRequestHttpContent());
        row(w, "Response HTTP status", call.getResponseHttpStatus());
        row(w, "Response HTTP headers", call.getResponseHttpHeaders());
        row(w, "Response HTTP content", call.getResponseHttpContent());
        // The log messages are joined with newlines; the pre element keeps them on separate lines.
        row(w, "Log", call.getLogMessages() == null ? null : String.join("\n", call.getLogMessages()));
        row(w, "Thread", call.getThreadName());
        row(w, "Client version", call.getClientVersion());
        row(w, "Comment", call.getComment());
        w.write("</table>\n");
        if (!bodyOnly) {
            w.write("</body>\n</html>\n");
        }
    }

    /**
     * Leaves out the whole row when the value is null, rather than writing an empty cell.
     */
    private static void row(Writer w, String label, @Nullable Object value) throws IOException {
        if (value == null) {
            return;
        }
        // Only java.util.Date gets RFC 3339 formatting; every other value, including other time
        // types, goes through toString.
        final String text = value instanceof Date ? RFC3339Util.dateToRFC3339String((Date) value) : value.toString();
        // The pre element keeps whitespace and line breaks, and the page's CSS makes long lines
        // wrap.
        w.write("<tr><th>" + escape(label) + "</th><td><pre>" + escape(text) + "</pre></td></tr>\n");
    }

    private static String escape(@Nullable String s) {
        if (s == null) {
            return "";
        }
        // & must be replaced first, or the & of the entities added later would be escaped again.
        // Example: <a & b> becomes &lt;a &amp; b&gt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
