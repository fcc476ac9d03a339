/*
 * Maps a JDBI result row to a BugReport through BugReportBuilder. The builder is seeded from the
 * JSON in content_json_text when that column exists, and is empty otherwise. An integer array of
 * call ids is added when the bugreport$call_ids column exists. id, commit_time, reporter_urn and
 * email are then always read from their columns, so those values override whatever the JSON held.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.bugreport.model.BugReport;
import be.zalbera.ilabt.jfed.bugreport.model.BugReportBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class BugReportMapper implements ResultSetMapper<BugReport> {
    /**
     * Shared strict mapper: unknown fields in stored JSON fail the row with HTTP 500.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }


    @Override
    public BugReport map(int index,
                                          ResultSet r,
                                          StatementContext ctx) throws SQLException {

        BugReportBuilder bugReportBuilder;

        if (BugReportMapper.hasColumn(r, "content_json_text")) {
            final String json = r.getString("content_json_text");
            final BugReport base;
            try {
                base = MAPPER.readValue(json, BugReport.class);
            } catch (JsonProcessingException e) {
                throw new WebApplicationException("Error converting BugReport from JSON in DB", e, Response.Status.INTERNAL_SERVER_ERROR);
            } catch (IOException e) {
                throw new WebApplicationException("IOException converting BugReport from JSON in DB", e, Response.Status.INTERNAL_SERVER_ERROR);
            }
            // The builder starts from the decoded report, so fields with no column keep their JSON
            // values.
            bugReportBuilder = new BugReportBuilder(base);
        } else
            bugReportBuilder = new BugReportBuilder();


        // Only queries that select this aliased array column get call ids; otherwise the builder
        // keeps whatever ids the JSON seed or default gave it.
        if (BugReportMapper.hasColumn(r, "bugreport$call_ids")) {
            final List<Integer> callIds = DaoCommon.rowIntegerArray(r, "bugreport$call_ids");
            bugReportBuilder.setApiCallDetailIds(callIds);
        }


        bugReportBuilder = bugReportBuilder
                .setId(r.getInt("id"))
                .setCommitTime(r.getTimestamp("commit_time").toInstant())
                .setReporterUrn(r.getString("reporter_urn"))
                .setMail(r.getString("email"))
        ;

        return bugReportBuilder.create();
    }

    /**
     * The same exact, case-sensitive column-name scan as BugReportCallMapper.hasColumn.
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
