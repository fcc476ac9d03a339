/*
 * Reads and writes GUI config sets in the configset table through jDBI SQL objects: jDBI
 * implements each abstract method from its annotated SQL, binds the named parameters and turns
 * each selected row into a GuiConfigSet with GuiConfigSetMapper. Integer array columns and jsonb
 * columns cross the boundary as text. They are joined or cast to text in the SELECT and split or
 * cast back in INSERT and UPDATE, so the bean's csv and JSON string properties must use that
 * format.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * Rows are read by GuiConfigSetMapper, so the SELECTs use its column aliases: the server id arrays
 * as comma-separated text and the jsonb columns as text.
 */
@RegisterMapper(GuiConfigSetMapper.class)
public abstract class GuiConfigSetDao {
    /**
     * Shared by both queries; the trailing space keeps the appended ORDER BY or WHERE clause apart
     * from the table name.
     */
    private static final String SELECT_COLUMNS =
            "SELECT id," +
            "       array_to_string(bindable_servers_id, ',') AS bindable_servers_id_csv," +
            "       array_to_string(hide_servers_id, ',') AS hide_servers_id_csv," +
            "       CAST(flags AS text) AS flags_jsonstr," +
            "       CAST(gts AS text) AS gts_jsonstr," +
            "       CAST(triggered_messages AS text) AS triggered_messages_jsonstr," +
            "       CAST(login_sites AS text) AS login_sites_jsonstr," +
            "       description" +
            "  FROM configset ";

    /**
     * Sorted by id so the list order is stable between calls.
     */
    @SqlQuery(SELECT_COLUMNS + " ORDER BY id")
    public abstract List<GuiConfigSet> findAll();

    /**
     * jDBI returns the first mapped row, or null when no config set has this id.
     */
    @SqlQuery(SELECT_COLUMNS + " WHERE id = :id")
    public abstract GuiConfigSet findById(@Bind("id") String id);

    /**
     * Returns the number of rows deleted: 0 when the id is unknown.
     */
    @SqlUpdate("DELETE FROM configset WHERE id = :id")
    public abstract int delete(@Bind("id") String id);

    @SqlUpdate("UPDATE configset SET" +
            "       bindable_servers_id = CAST(string_to_array(:bindableServersIdCsv, ',') AS int[])," +
            "       hide_servers_id = CAST(string_to_array(:hideServersIdCsv, ',') AS int[])," +
            "       flags = CAST(:flagsAsJsonString AS jsonb)," +
            "       gts = CAST(:gtsConfigAsJsonString AS jsonb)," +
            "       triggered_messages = CAST(:triggeredMessagesAsJsonString AS jsonb)," +
            "       login_sites = CAST(:loginSitesAsJsonString AS jsonb)," +
            "       description = :description" +
            " WHERE id = :id")
    public abstract void update(@BindBean GuiConfigSet guiConfigSet);

    /**
     * The id is chosen by the caller; the stored id is returned.
     */
    @SqlQuery("INSERT INTO configset (id, bindable_servers_id, hide_servers_id, flags, gts, triggered_messages, login_sites, description)" +
            " VALUES (:id," +
            "         CAST(string_to_array(:bindableServersIdCsv, ',') AS int[])," +
            "         CAST(string_to_array(:hideServersIdCsv, ',') AS int[])," +
            "         CAST(:flagsAsJsonString AS jsonb)," +
            "         CAST(:gtsConfigAsJsonString AS jsonb)," +
            "         CAST(:triggeredMessagesAsJsonString AS jsonb)," +
            "         CAST(:loginSitesAsJsonString AS jsonb)," +
            "         :description)" +
            " RETURNING id")
    public abstract String insert(@BindBean GuiConfigSet guiConfigSet);
}
