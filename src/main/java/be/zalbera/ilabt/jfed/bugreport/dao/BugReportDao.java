/*
 * Stores and reads bug reports in table bugreport. insert serializes the whole report to JSON,
 * copies reporter URN and mail out into their own columns, and lets the database set commit_time
 * and the id. The read queries choose how much BugReportMapper gets: only the basic columns
 * (getBasics, getAllBasics), or also the JSON content and the ids of the attached calls (get). All
 * the reads share one column list, so the mapper always sees the same names.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.bugreport.model.BugReport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * Bug reports: the posted report is kept whole as JSON in content; id, commit_time, reporter_urn
 * and email are columns of their own, and BugReportMapper lets them win over the JSON.
 */
@RegisterMapper(BugReportMapper.class)
public abstract class BugReportDao {
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * Every query using this list must alias bugreport as b in its FROM clause.
     */
    private static final String BASIC_COLUMNS = "b.id, b.commit_time, b.reporter_urn, b.email";

    /**
     * Without content_json_text the mapper only gets the basic columns to build the report from;
     * with no row the result is null.
     */
    @SqlQuery("SELECT " + BASIC_COLUMNS + " FROM bugreport b WHERE b.id = :id")
    public abstract BugReport getBasics(@Bind("id") Integer id);

    /**
     * Also gives the ids of the report's calls, as CSV in "bugreport$call_ids" (NULL when it has
     * none).
     */
    @SqlQuery("SELECT " + BASIC_COLUMNS + ", CAST(b.content AS text) AS content_json_text," +
            "       (SELECT string_agg(CAST(c.call_id AS text), ',' ORDER BY c.call_id)" +
            "          FROM bugreport_call c WHERE c.bugreport_id = b.id) AS \"bugreport$call_ids\"" +
            "  FROM bugreport b WHERE b.id = :id")
    public abstract BugReport get(@Bind("id") Integer id);

    /**
     * Sorted by id, so the reports come back in the order they were inserted.
     */
    @SqlQuery("SELECT " + BASIC_COLUMNS + " FROM bugreport b ORDER BY b.id")
    public abstract List<BugReport> getAllBasics();

    /**
     * Stores the report with the current time as commit time, and returns its new id.
     */
    public int insert(BugReport bugReport) {
        // Declared final outside the try so it is definitely assigned when insertJson runs.
        final String json;
        try {
            json = MAPPER.writeValueAsString(bugReport);
        } catch (JsonProcessingException e) {
            // A serialization failure surfaces as HTTP 500 and nothing is inserted.
            throw new WebApplicationException("Error converting BugReport to JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
        // Reporter URN and mail are stored twice: inside the JSON and in their own columns, which
        // are the ones the basic queries read.
        return insertJson(bugReport.getReporterUrn(), bugReport.getMail(), json);
    }

    /**
     * Uses SqlQuery rather than SqlUpdate because RETURNING id gives back a row, and that value is
     * the int returned. commit_time comes from the database's now(), not from any commit time in
     * the report.
     */
    @SqlQuery("INSERT INTO bugreport (commit_time, reporter_urn, email, content)" +
            " VALUES (now(), :reporterUrn, :email, CAST(:content AS jsonb)) RETURNING id")
    abstract int insertJson(@Bind("reporterUrn") String reporterUrn, @Bind("email") String email, @Bind("content") String content);
}
