/*
 * Stores and reads graph rows: their metadata and the rendered image. Each method opens its own
 * jDBI handle and uses a plain PreparedStatement on its connection, closed by try-with-resources,
 * so no transaction spans two calls. Metadata is written with upsertFields and the image
 * separately with updateImageData, which needs the row to exist. The ON CONFLICT and string_agg
 * syntax used in these DAOs is PostgreSQL's.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

/**
 * Graph metadata and PNG images (table graph). Plain JDBC on a handle of the DBI, because the
 * image is streamed in, which jDBI cannot bind.
 */
public class GraphDao {
    /**
     * The image column is left out, so listing or fetching metadata never loads image bytes; map
     * reads exactly these column names.
     */
    private static final String SELECT_COLUMNS =
            "SELECT id, graph_definition_id, sub_type, period_string, description, period_in_seconds," +
            "       testinstance_id, testdefinition_id, graph_start_time, graph_end_time, expire FROM graph ";

    private final DBI jdbi;

    public GraphDao(DBI jdbi) {
        this.jdbi = jdbi;
    }

    public List<Graph> getByTestInstanceId(Integer testInstanceId) throws SQLException {
        // Handle and statement are closed even when the query throws.
        try (Handle h = jdbi.open();
             PreparedStatement st = h.getConnection().prepareStatement(SELECT_COLUMNS + " WHERE testinstance_id = ? ORDER BY id")) {
            // setObject with an explicit type binds SQL NULL for a null id. Since "= NULL" never
            // matches, the result is then an empty list.
            st.setObject(1, testInstanceId, Types.INTEGER);
            List<Graph> res = new ArrayList<>();
            try (ResultSet r = st.executeQuery()) {
                while (r.next())
                    res.add(map(r));
            }
            return res;
        }
    }

    /**
     * Null when there is no graph with this id.
     */
    public Graph getById(String id) throws SQLException {
        try (Handle h = jdbi.open();
             PreparedStatement st = h.getConnection().prepareStatement(SELECT_COLUMNS + " WHERE id = ?")) {
            st.setString(1, id);
            try (ResultSet r = st.executeQuery()) {
                // ON CONFLICT (id) below implies id is unique, so at most one row comes back.
                return r.next() ? map(r) : null;
            }
        }
    }

    /**
     * Null when there is no graph with this id, an empty array when the graph has no image yet.
     */
    public byte[] getImageDataById(String id) throws SQLException {
        try (Handle h = jdbi.open();
             PreparedStatement st = h.getConnection().prepareStatement("SELECT image FROM graph WHERE id = ?")) {
            st.setString(1, id);
            try (ResultSet r = st.executeQuery()) {
                if (!r.next())
                    return null;
                // A row with a NULL image becomes an empty array, so callers can tell a missing
                // graph (null) from one not rendered yet.
                byte[] image = r.getBytes("image");
                return image == null ? new byte[0] : image;
            }
        }
    }

    /**
     * Inserts the graph, or overwrites all stored fields but the image when its id exists. Returns
     * the number of rows written (1).
     */
    public int upsertFields(Graph graph) throws SQLException {
        // The image is not among the columns written, so a new row starts with a NULL image and an
        // existing row keeps its image on update.
        try (Handle h = jdbi.open();
             PreparedStatement st = h.getConnection().prepareStatement(
                     "INSERT INTO graph (id, graph_definition_id, sub_type, period_string, description, period_in_seconds," +
                     "                   testinstance_id, testdefinition_id, graph_start_time, graph_end_time, expire)" +
                     " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" +
                     " ON CONFLICT (id) DO UPDATE SET graph_definition_id = EXCLUDED.graph_definition_id," +
                     "   sub_type = EXCLUDED.sub_type, period_string = EXCLUDED.period_string," +
                     "   description = EXCLUDED.description, period_in_seconds = EXCLUDED.period_in_seconds," +
                     "   testinstance_id = EXCLUDED.testinstance_id, testdefinition_id = EXCLUDED.testdefinition_id," +
                     "   graph_start_time = EXCLUDED.graph_start_time, graph_end_time = EXCLUDED.graph_end_time," +
                     "   expire = EXCLUDED.expire")) {
            st.setString(1, graph.getId());
            st.setString(2, graph.getGraphDefinitionId());
            st.setString(3, graph.getSubType());
            st.setString(4, graph.getPeriodString());
            st.setString(5, graph.getDescription());
            // setObject with a type, unlike setLong or setInt, turns a null boxed value into SQL
            // NULL instead of throwing on unboxing.
            st.setObject(6, graph.getPeriodInSeconds(), Types.BIGINT);
            st.setObject(7, graph.getTestInstanceId(), Types.INTEGER);
            st.setString(8, graph.getTestDefinitionId());
            // A null Timestamp is bound as SQL NULL by setTimestamp.
            st.setTimestamp(9, graph.getGraphStartTime());
            st.setTimestamp(10, graph.getGraphEndTime());
            st.setTimestamp(11, graph.getExpire());
            return st.executeUpdate();
        }
    }

    /**
     * Stores the image of an existing graph. Returns 0 when the id is unknown.
     */
    public int updateImageData(String id, InputStream imageData) throws SQLException {
        try (Handle h = jdbi.open();
             PreparedStatement st = h.getConnection().prepareStatement("UPDATE graph SET image = ? WHERE id = ?")) {
            // The stream is read during executeUpdate and is not closed here; the caller owns it.
            st.setBinaryStream(1, imageData);
            st.setString(2, id);
            // 1 when the row exists, 0 when the id is unknown, since the UPDATE inserts nothing.
            return st.executeUpdate();
        }
    }

    private static Graph map(ResultSet r) throws SQLException {
        // The linked test instance and definition become objects holding only their id, or null
        // when the column is NULL.
        Integer testInstanceId = DaoCommon.rowInteger(r, "testinstance_id");
        String testDefinitionId = r.getString("testdefinition_id");
        // The last two constructor arguments are always null from this mapper.
        return new Graph(
                r.getString("id"),
                r.getString("graph_definition_id"),
                r.getString("sub_type"),
                r.getString("period_string"),
                r.getString("description"),
                DaoCommon.rowLong(r, "period_in_seconds"),
                testInstanceId == null ? null : new TestInstanceBuilder().setId(testInstanceId).create(),
                testDefinitionId == null ? null : new TestDefinitionBuilder().setId(testDefinitionId).create(),
                r.getTimestamp("graph_start_time"),
                r.getTimestamp("graph_end_time"),
                r.getTimestamp("expire"),
                null,
                null);
    }
}
