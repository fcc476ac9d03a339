/*
 * Stores and reads the API calls attached to bug reports in table bugreport_call, one row per
 * call, keyed by bug report id and call id, with the whole call held as one jsonb content value.
 * insert turns a SerializableApiCallDetails into JSON text and passes it to insertJson, which
 * casts it to jsonb in SQL. get returns a single call as JSON text for BugReportCallMapper to
 * parse in full. getMinimalAllForBugReport instead pulls a few fields out of the JSON with ->>, so
 * listing the calls of a report does not load every full call. JDBI implements the abstract query
 * methods and uses the registered mapper to turn each row into an object.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * The API calls attached to a bug report, each kept whole as JSON in content.
 */
@RegisterMapper(BugReportCallMapper.class)
public abstract class BugReportCallDao {
    /**
     * Built once and shared by every call; Jackson.newObjectMapper gives a mapper with
     * Dropwizard's modules already registered.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * CAST to text hands the jsonb over as one string column, which the mapper parses into the
     * full object; with no matching row the result is null.
     */
    @SqlQuery("SELECT call_id, CAST(content AS text) AS content_json_text FROM bugreport_call" +
            " WHERE bugreport_id = :bugReportId AND call_id = :callId")
    public abstract SerializableApiCallDetails get(@Bind("bugReportId") Integer bugReportId, @Bind("callId") Integer callId);

    /**
     * Only the fields BugReportCallMapper reads from "content_..." columns; no content_json_text,
     * so the mapper builds the partial objects.
     */
    @SqlQuery("SELECT call_id," +
            "       content->>'authorityUrn' AS \"content_authorityUrn\"," +
            "       content->>'authorityName' AS \"content_authorityName\"," +
            "       content->>'callServerUrl' AS \"content_callServerUrl\"," +
            "       content->>'apiName' AS \"content_apiName\"," +
            "       content->>'geniMethodName' AS \"content_geniMethodName\"," +
            "       content->>'javaMethodName' AS \"content_javaMethodName\"," +
            "       content->>'startTime' AS \"content_startTime\"," +
            "       content->>'stopTime' AS \"content_stopTime\"" +
            "  FROM bugreport_call WHERE bugreport_id = :bugReportId ORDER BY call_id")
    public abstract List<SerializableApiCallDetails> getMinimalAllForBugReport(@Bind("bugReportId") Integer bugReportId);

    /**
     * Returns the number of rows inserted (1).
     */
    public int insert(Integer bugReportId, int callId, SerializableApiCallDetails serializableApiCallDetails) {
        // Declared final outside the try so it is definitely assigned when the insert below runs.
        final String json;
        try {
            json = MAPPER.writeValueAsString(serializableApiCallDetails);
        } catch (JsonProcessingException e) {
            // The checked Jackson failure becomes an HTTP 500 for whichever resource called
            // insert, and nothing is written.
            throw new WebApplicationException("Error converting SerializableApiCallDetails to JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
        return insertJson(bugReportId, callId, json);
    }

    /**
     * The JSON is bound as a plain string and cast to jsonb by the database, so text that is not
     * valid JSON makes the statement fail. Package-private, so callers outside the dao package go
     * through insert and its serialization.
     */
    @SqlUpdate("INSERT INTO bugreport_call (bugreport_id, call_id, content) VALUES (:bugReportId, :callId, CAST(:content AS jsonb))")
    abstract int insertJson(@Bind("bugReportId") Integer bugReportId, @Bind("callId") int callId, @Bind("content") String content);
}
