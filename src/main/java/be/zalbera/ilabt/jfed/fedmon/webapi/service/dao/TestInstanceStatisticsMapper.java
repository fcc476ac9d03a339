/*
 * Turns a TestInstanceStatisticsDao row into TestInstanceStatistics. The test instance, the active
 * task and each last result become id-only links, and the statistics and summation JSON are
 * decoded into their nested types. addLastResult reads one pair of prefixed columns per filter.
 * fromJson gives both JSON columns the same null and error handling.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps a row of TestInstanceStatisticsDao: the runs and active task of a test instance, its stored
 * RRD statistics and summation JSON, and its last result under the filters "any" and
 * "anyButCancelled" (columns any_* and notcancelled_*).
 */
public class TestInstanceStatisticsMapper implements ResultSetMapper<TestInstanceStatistics> {
    /**
     * Created with Jackson defaults and shared by all rows for fromJson.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public TestInstanceStatistics map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        Long activeTaskId = DaoCommon.rowLong(r, "active_task_id");
        List<TestInstanceStatistics.LastResultInfo> lastResults = new ArrayList<>();
        // Entries always come in this order. With no results the list is empty; with only
        // cancelled results it holds just "any"; otherwise it holds both. A non-cancelled result
        // is also a result, so "anyButCancelled" never appears without "any".
        addLastResult(lastResults, r, "any", "any");
        addLastResult(lastResults, r, "anyButCancelled", "notcancelled");
        return new TestInstanceStatisticsBuilder()
                .setTestInstance(new TestInstanceBuilder().setId(DaoCommon.rowInteger(r, "id")).create())
                .setNextRun(r.getTimestamp("next_run"))
                .setLastRun(r.getTimestamp("last_run"))
                .setLastResults(lastResults)
                .setActiveTask(activeTaskId == null ? null : new TaskBuilder().setId(activeTaskId).create())
                .setRrdStatistics(fromJson(r.getString("test_statistics_json_text"), TestInstanceStatistics.RrdStatistics.class))
                .setSummation(fromJson(r.getString("summation_json_text"), TestInstanceStatistics.Summation.class))
                .create();
    }

    /**
     * filter is the label stored in the entry, while columnPrefix selects the columns. For
     * example, "notcancelled" reads notcancelled_result_id and notcancelled_created.
     */
    private static void addLastResult(List<TestInstanceStatistics.LastResultInfo> lastResults, ResultSet r,
                                      String filter, String columnPrefix) throws SQLException {
        Long resultId = DaoCommon.rowLong(r, columnPrefix + "_result_id");
        // A NULL id means the lateral join found no result. No entry is added, rather than one
        // with null fields.
        if (resultId == null)
            return;
        lastResults.add(new TestInstanceStatisticsBuilder.LastResultInfoBuilder()
                .setFilter(filter)
                .setDate(r.getTimestamp(columnPrefix + "_created"))
                .setResult(new ResultBuilder().setId(resultId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .create());
    }

    /**
     * A NULL column gives null, so statistics never written read back as null. Malformed stored
     * JSON throws and fails the whole query.
     */
    private static <T> T fromJson(String json, Class<T> type) {
        if (json == null)
            return null;
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new RuntimeException("Failed to convert JSON in DB to " + type.getSimpleName(), e);
        }
    }
}
