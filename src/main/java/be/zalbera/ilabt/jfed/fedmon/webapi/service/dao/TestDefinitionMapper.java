/*
 * Builds a TestDefinition from one row selected by TestDefinitionDao. The parameter list is
 * decoded from the jsonb text using the DAO's shared Jackson mapper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionParameter;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps a testdefinition row; its parameter list is read from the jsonb column selected as
 * parameters_json_text.
 */
public class TestDefinitionMapper implements ResultSetMapper<TestDefinition> {
    @Override
    public TestDefinition map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // Stays null when the column is NULL, so a definition stored without parameters reads back
        // with null parameters, not an empty list.
        List<TestDefinitionParameter> parameters = null;
        String parametersJson = r.getString("parameters_json_text");
        if (parametersJson != null) {
            try {
                // The anonymous TypeReference subclass keeps the generic element type. Without it,
                // Jackson would build plain maps instead of TestDefinitionParameter objects.
                parameters = TestDefinitionDao.MAPPER.readValue(parametersJson, new TypeReference<List<TestDefinitionParameter>>() {});
            } catch (IOException e) {
                // Malformed stored JSON fails the whole query, not only this row.
                throw new RuntimeException("Failed to convert JSON for \"parameters\" in DB to List<TestDefinitionParameter>", e);
            }
        }
        return new TestDefinitionBuilder()
                .setId(r.getString("id"))
                .setType(r.getString("type"))
                .setDescription(r.getString("description"))
                .setMaxTestDurationMs(DaoCommon.rowLong(r, "max_test_duration_ms"))
                .setParameters(parameters)
                .create();
    }
}
