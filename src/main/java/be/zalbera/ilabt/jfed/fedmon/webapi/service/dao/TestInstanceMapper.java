/*
 * Rebuilds a TestInstance from a testinstance row. It first decodes the jsonb parameters text into
 * a map, then merges the server_id and user_id columns back in under "server" and "user", and
 * passes everything to TestInstanceBuilder. Column names follow TestInstanceDao.SELECT_COLUMNS, so
 * the two must change together.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps a testinstance row (see TestInstanceDao.SELECT_COLUMNS). The server_id and user_id columns
 * are put back into the parameters as "server" (an id, which TestInstance turns into an id-only
 * Server) and "user" (an id-only User).
 */
public class TestInstanceMapper implements ResultSetMapper<TestInstance> {
    /**
     * Private to this mapper and reused for every row.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    @Override
    public TestInstance map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        Map<String, Object> parameters = null;
        String parametersJson = r.getString("parameters_json_text");
        if (parametersJson != null) {
            try {
                // Parsed into a HashMap so that the puts below can add keys. Malformed stored JSON
                // fails the whole query.
                parameters = MAPPER.readValue(parametersJson, new TypeReference<HashMap<String, Object>>() {});
            } catch (IOException e) {
                throw new RuntimeException("Failed to convert JSON for \"parameters\" in DB to a map", e);
            }
        }
        Integer serverId = DaoCommon.rowInteger(r, "server_id");
        String userId = r.getString("user_id");
        // Example: JSON {"a":1} with server_id 5 and user_id "u" gives {"a":1, "server":5,
        // "user":User with id "u"}. With NULL JSON and both columns NULL, parameters stays null.
        // With NULL JSON and only server_id 5, a new map {"server":5} is created.
        if (serverId != null || userId != null) {
            if (parameters == null)
                parameters = new HashMap<>();
            // Column values win over any "server" or "user" key already in the JSON, since put
            // replaces them.
            if (serverId != null)
                parameters.put("server", serverId);
            if (userId != null)
                parameters.put("user", new UserBuilder().setId(userId).create());
        }

        return new TestInstanceBuilder()
                .setId(DaoCommon.rowInteger(r, "id"))
                .setName(r.getString("name"))
                .setTestDefinition(r.getString("testdefinition_id"))
                .setTestVersion(r.getString("test_version"))
                .setEnabled(DaoCommon.rowBoolean(r, "enabled"))
                .setFrequency(DaoCommon.rowInteger(r, "frequency_id"))
                .setParameters(parameters)
                .setSelfTestImmune(DaoCommon.rowBoolean(r, "self_test_immune"))
                .create();
    }
}
