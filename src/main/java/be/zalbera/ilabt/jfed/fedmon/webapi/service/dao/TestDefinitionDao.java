/*
 * Reads and writes testdefinition rows through jdbi SQL objects. Queries return rows built by
 * TestDefinitionMapper. Writes go through the public insert and update, which flatten a
 * TestDefinition into separate bind values and turn its parameter list into a JSON string that the
 * SQL casts to jsonb.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * Test definitions; the id is chosen by the client. The parameter list is stored as jsonb.
 */
@RegisterMapper(TestDefinitionMapper.class)
public abstract class TestDefinitionDao {
    /**
     * Package-private so that TestDefinitionMapper parses the stored parameters with the same
     * mapper that parametersToJson writes them with.
     */
    static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * The jsonb column comes back as text under the alias parameters_json_text, the name
     * TestDefinitionMapper reads. The trailing space lets a WHERE or ORDER BY clause be appended
     * directly.
     */
    private static final String SELECT_COLUMNS =
            "SELECT id, type, description, max_test_duration_ms, CAST(parameters AS text) AS parameters_json_text FROM testdefinition ";

    @SqlQuery(SELECT_COLUMNS + " WHERE id = :id")
    public abstract TestDefinition findById(@Bind("id") String id);

    @SqlQuery(SELECT_COLUMNS + " ORDER BY id")
    public abstract List<TestDefinition> findAll();

    public void insert(TestDefinition testDefinition) {
        insert(testDefinition.getId(), testDefinition.getType(), testDefinition.getDescription(),
                testDefinition.getMaxTestDurationMs(), parametersToJson(testDefinition));
    }

    /**
     * Matches rows on the client-chosen id. If no row has that id, the UPDATE changes nothing and
     * no error is raised here.
     */
    public void update(TestDefinition testDefinition) {
        update(testDefinition.getId(), testDefinition.getType(), testDefinition.getDescription(),
                testDefinition.getMaxTestDurationMs(), parametersToJson(testDefinition));
    }

    /**
     * A null parametersJson stores SQL NULL, because casting NULL to jsonb stays NULL. Every other
     * value must be valid JSON or the database rejects the statement.
     */
    @SqlUpdate("INSERT INTO testdefinition (id, type, description, max_test_duration_ms, parameters)" +
            " VALUES (:id, :type, :description, :maxTestDurationMs, CAST(:parameters AS jsonb))")
    abstract void insert(@Bind("id") String id, @Bind("type") String type, @Bind("description") String description,
                         @Bind("maxTestDurationMs") long maxTestDurationMs, @Bind("parameters") String parametersJson);

    @SqlUpdate("UPDATE testdefinition SET type = :type, description = :description," +
            "       max_test_duration_ms = :maxTestDurationMs, parameters = CAST(:parameters AS jsonb)" +
            " WHERE id = :id")
    abstract void update(@Bind("id") String id, @Bind("type") String type, @Bind("description") String description,
                         @Bind("maxTestDurationMs") long maxTestDurationMs, @Bind("parameters") String parametersJson);

    /**
     * Returns null for null parameters, so the column becomes NULL instead of a JSON null. An
     * empty list becomes "[]". Jackson failures are rethrown unchecked because insert and update
     * declare no checked exceptions.
     */
    private static String parametersToJson(TestDefinition testDefinition) {
        if (testDefinition.getParameters() == null)
            return null;
        try {
            return MAPPER.writeValueAsString(testDefinition.getParameters());
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Error converting TestDefinition parameters to JSON", e);
        }
    }
}
