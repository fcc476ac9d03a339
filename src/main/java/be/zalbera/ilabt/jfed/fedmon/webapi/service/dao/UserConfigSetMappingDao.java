/*
 * Gives SQL access to user_configset_map through JDBI's SQL Object API. JDBI implements the
 * abstract methods at runtime and binds named parameters either from @Bind arguments or, for
 * @BindBean, from the getters of a UserConfigSetMapping. The lookup method returns only config set
 * ids, while findAll reads whole rows that the registered UserConfigSetMappingMapper turns into
 * objects. insert and delete take the same mapping type, so a row read by findAll or received as
 * JSON can be passed back unchanged to remove it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps users to GUI config sets (table user_configset_map). A row maps one user of an authority,
 * or, with a NULL username, every user of that authority. Authority and username are stored in
 * the encoded form of the user URN parts.
 */
@RegisterMapper(UserConfigSetMappingDao.UserConfigSetMappingMapper.class)
public abstract class UserConfigSetMappingDao {

    /**
     * Never null: a user without mappings gives an empty list.
     */
    @SqlQuery("SELECT DISTINCT configset_id FROM user_configset_map" +
            " WHERE authority = :authority AND (username IS NULL OR username = :username)" +
            " ORDER BY configset_id")
    public abstract List<String> getGuiConfigSetIdFromUserUrn(@Bind("authority") String encodedTopLevelAuthority,
                                                             @Bind("username") String encodedUsername);

    /**
     * Sorted by authority, then username, then config set id, so the listing order stays the same
     * between calls.
     */
    @SqlQuery("SELECT authority, username, configset_id FROM user_configset_map ORDER BY authority, username, configset_id")
    public abstract List<UserConfigSetMapping> findAll();

    /**
     * The :guiConfigSetId parameter is filled from getGuiConfigSetId, so it is the bean property
     * name that must match here, not the column name configset_id. A mapping with a null username
     * stores an authority-wide row. The result is the JDBC update count, which is 1 for the
     * inserted row.
     */
    @SqlUpdate("INSERT INTO user_configset_map (authority, username, configset_id) VALUES (:authority, :username, :guiConfigSetId)")
    public abstract int insert(@BindBean UserConfigSetMapping mapping);

    /**
     * A NULL username only matches a NULL username, so an authority-wide row is removed only by a
     * mapping without username.
     */
    @SqlUpdate("DELETE FROM user_configset_map" +
            " WHERE authority = :authority AND username IS NOT DISTINCT FROM :username AND configset_id = :guiConfigSetId")
    public abstract int delete(@BindBean UserConfigSetMapping mapping);

    /**
     * One row of user_configset_map, as read and written by this DAO and served as JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class UserConfigSetMapping {
        private final String authority;
        private final String username;
        /**
         * Named after the bean property that the SQL binds as :guiConfigSetId and that the JSON
         * uses, while the column it maps to is configset_id.
         */
        private final String guiConfigSetId;

        /**
         * Both Jackson, for incoming JSON, and the row mapper call this constructor. No argument
         * is checked, so any field may be null.
         */
        @JsonCreator
        public UserConfigSetMapping(@JsonProperty("authority") String authority,
                                    @JsonProperty("username") String username,
                                    @JsonProperty("guiConfigSetId") String guiConfigSetId) {
            this.authority = authority;
            this.username = username;
            this.guiConfigSetId = guiConfigSetId;
        }

        @JsonProperty
        public String getAuthority() {
            return authority;
        }

        @JsonProperty
        public String getUsername() {
            return username;
        }

        @JsonProperty
        public String getGuiConfigSetId() {
            return guiConfigSetId;
        }
    }

    /**
     * Registered on the DAO class, so JDBI uses it for every query that returns
     * UserConfigSetMapping, here findAll. Columns are read by name, so such a query must return
     * columns named authority, username and configset_id.
     */
    public static class UserConfigSetMappingMapper implements ResultSetMapper<UserConfigSetMapping> {
        @Override
        public UserConfigSetMapping map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            // getString gives null for a SQL NULL username. That null keeps an authority-wide row
            // recognisable, and through NON_NULL it leaves the username out of the row's JSON.
            return new UserConfigSetMapping(r.getString("authority"), r.getString("username"), r.getString("configset_id"));
        }
    }
}
