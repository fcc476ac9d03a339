/*
 * Turns one row of a ResultDao query into a Result. The plain columns go to a ResultBuilder, and
 * the JSON text of the results is parsed into a sorted map before create().
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.SortedMap;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps a result row. The query must also select the test definition id of the result's test
 * instance (testdefinition_id) and the results jsonb as text (results_json_text).
 */
public class ResultMapper implements ResultSetMapper<Result> {
    /**
     * One mapper is shared by all rows; Jackson's ObjectMapper can be used from several threads
     * once configured.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    @Override
    public Result map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        ResultBuilder builder = new ResultBuilder()
                .setId(DaoCommon.rowLong(r, "id"))
                .setTask(DaoCommon.rowLong(r, "task_id"), null)
                .setTestInstance(DaoCommon.rowInteger(r, "testinstance_id"), r.getString("testdefinition_id"))
                .setTestDefinitionId(r.getString("testdefinition_id"))
                .setCreated(r.getTimestamp("created"))
                .setExpire(r.getTimestamp("expire"))
                .setSummary(r.getString("summary"))
                .setLogFile(r.getString("log_file"))
                .setLogUrl(r.getString("log_url"));

        // NULL when the result has no results; the builder then never gets setResults.
        String resultsJson = r.getString("results_json_text");
        if (resultsJson != null) {
            try {
                // The SortedMap keeps the keys in String order, whatever order the jsonb text has.
                SortedMap<String, Object> results = MAPPER.readValue(resultsJson, new TypeReference<SortedMap<String, Object>>() {});
                builder.setResults(results);
            } catch (IOException e) {
                // map may only throw SQLException, so a parse failure becomes an unchecked
                // exception and fails the whole query.
                throw new RuntimeException("Failed to convert JSON for \"results\" in DB to a map", e);
            }
        }
        return builder.create();
    }
}
