/*
 * Maps a JDBI result row describing one logged API call to SerializableApiCallDetails. If the
 * query returned a content_json_text column, the full object is decoded strictly from that JSON.
 * Otherwise a partial object is built from separate content_* columns: their values have
 * surrounding quotes stripped, the two timestamps are parsed, and every other constructor argument
 * is null. removeQuotes and hasColumn are public static helpers used by this choice.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.util.common.RFC3339Util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import javax.annotation.Nullable;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class BugReportCallMapper implements ResultSetMapper<SerializableApiCallDetails> {
    /**
     * One mapper shared by all rows; with FAIL_ON_UNKNOWN_PROPERTIES on, any extra field in the
     * stored JSON becomes a 500 error instead of being ignored.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }

    @Override
    public SerializableApiCallDetails map(int index,
                                          ResultSet r,
                                          StatementContext ctx) throws SQLException {
        // The column set is checked on every row through the metadata, so one mapper serves both
        // the full-JSON query and the column-based query.
        if (BugReportCallMapper.hasColumn(r, "content_json_text")) {
            final String json = r.getString("content_json_text");
            final SerializableApiCallDetails serializableApiCallDetails;
            try {
                serializableApiCallDetails = MAPPER.readValue(json, SerializableApiCallDetails.class);
            } catch (JsonProcessingException e) {
                // JsonProcessingException is a subclass of IOException, so it must be caught first
                // to get its own message; both end as HTTP 500.
                throw new WebApplicationException("Error converting SerializableApiCallDetails from JSON in DB", e, Response.Status.INTERNAL_SERVER_ERROR);
            } catch (IOException e) {
                throw new WebApplicationException("IOException converting SerializableApiCallDetails from JSON in DB", e, Response.Status.INTERNAL_SERVER_ERROR);
            }
            // Runs only with assertions enabled (-ea); it checks that the id inside the JSON
            // matches the row's call_id.
            assert serializableApiCallDetails.getId() == r.getInt("call_id");

            return serializableApiCallDetails;
        }


        // Each column holds a value that may be wrapped in double quotes, as a JSON string literal
        // is; a stored "abc" (with quotes) comes back as abc.
        final String authorityUrn = removeQuotes(r.getString("content_authorityUrn"));
        final String authorityName = removeQuotes(r.getString("content_authorityName"));
        final String callServerUrl = removeQuotes(r.getString("content_callServerUrl"));
        final String apiName = removeQuotes(r.getString("content_apiName"));
        final String geniMethodName = removeQuotes(r.getString("content_geniMethodName"));
        final String javaMethodName = removeQuotes(r.getString("content_javaMethodName"));
        final String startTime = removeQuotes(r.getString("content_startTime"));
        final String stopTime = removeQuotes(r.getString("content_stopTime"));

        Date startTimeDate;
        // An unparseable time becomes null instead of failing the row, so one bad timestamp does
        // not stop the call from being listed.
        if (startTime != null) {
            try {
                startTimeDate = RFC3339Util.iso8601StringToDate(startTime);
            } catch (ParseException e) {
                startTimeDate = null;
            }
        } else
            startTimeDate = null;

        Date stopTimeDate;
        if (stopTime != null) {
            try {
                stopTimeDate = RFC3339Util.iso8601StringToDate(stopTime);
            } catch (ParseException e) {
                stopTimeDate = null;
            }
        } else
            stopTimeDate = null;

        final int id = r.getInt("call_id");

        // The constructor is positional. Only id, authority name and URN, server URL, API name,
        // Java and GENI method names and the two times are set; every other slot is null.
        return new SerializableApiCallDetails(id, authorityName, authorityUrn, null,
                    callServerUrl, null, null, null,
                    null, null, null, null,
                    null, null, null, null,
                    null, null, null, apiName,
                    javaMethodName, geniMethodName, null, null,
                    null, null, null, null,
                    null, null, null, startTimeDate,
                    stopTimeDate, null, null);
    }

    @Nullable
    public static String removeQuotes(@Nullable String orig) {
        if (orig == null)
            return null;

        // Strips exactly one leading and one trailing quote: a quoted x gives x, while a lone
        // quote (length 1) or a string quoted on one side only comes back unchanged.
        if (orig.length() >= 2 && orig.startsWith("\"") && orig.endsWith("\"")) {
            return orig.substring(1, orig.length()-1);
        }

        return orig;
    }

    /**
     * Compares the name exactly, case included, against each 1-based column's getColumnName; it is
     * a linear scan that is repeated on every call.
     */
    public static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columns = rsmd.getColumnCount();
        for (int x = 1; x <= columns; x++) {
            if (columnName.equals(rsmd.getColumnName(x))) {
                return true;
            }
        }
        return false;
    }
}
