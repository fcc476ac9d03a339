/*
 * Reads, adds and removes rows of resourceclass_resource_map through jDBI SQL objects.
 * ResourceMappingMapper turns each row into an immutable ResourceMapping, and @BindBean takes the
 * insert and delete parameters from that same class's getters. A mapping is identified by all
 * three columns. delete compares the config set with IS NOT DISTINCT FROM, so a mapping with a
 * null guiConfigSetId removes only the rows whose configset_id is NULL, which a plain equals would
 * never match.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * The rows of resourceclass_resource_map: which resources a resource class offers in which GUI
 * config set. JFedExperimenterGuiConfigDao joins this table to build the GUI config.
 */
@RegisterMapper(ResourceMappingDao.ResourceMappingMapper.class)
public abstract class ResourceMappingDao {

    /**
     * Sorted on every column, so the list order is the same between calls.
     */
    @SqlQuery("SELECT resourceclass_id, resource_id, configset_id FROM resourceclass_resource_map" +
            " ORDER BY resourceclass_id, resource_id, configset_id")
    public abstract List<ResourceMapping> findAll();

    /**
     * Returns the number of rows written, 1 on success; a null guiConfigSetId is stored as NULL.
     */
    @SqlUpdate("INSERT INTO resourceclass_resource_map (resourceclass_id, resource_id, configset_id)" +
            " VALUES (:resourceClassId, :resourceId, :guiConfigSetId)")
    public abstract int insert(@BindBean ResourceMapping mapping);

    /**
     * Returns the number of rows removed; 0 when no row matches.
     */
    @SqlUpdate("DELETE FROM resourceclass_resource_map" +
            " WHERE resourceclass_id = :resourceClassId AND resource_id = :resourceId" +
            "   AND configset_id IS NOT DISTINCT FROM :guiConfigSetId")
    public abstract int delete(@BindBean ResourceMapping mapping);

    /**
     * One row of resourceclass_resource_map, as read and written by this DAO and served as JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ResourceMapping {
        /**
         * The fields are final and set only by the constructor; a null field is left out of the
         * JSON because of the NON_NULL rule on the class.
         */
        private final String resourceClassId;
        private final Integer resourceId;
        private final String guiConfigSetId;

        /**
         * Jackson uses this constructor to read request bodies; a property missing from the JSON
         * arrives as null.
         */
        @JsonCreator
        public ResourceMapping(@JsonProperty("resourceClassId") String resourceClassId,
                               @JsonProperty("resourceId") Integer resourceId,
                               @JsonProperty("guiConfigSetId") String guiConfigSetId) {
            this.resourceClassId = resourceClassId;
            this.resourceId = resourceId;
            this.guiConfigSetId = guiConfigSetId;
        }

        @JsonProperty
        public String getResourceClassId() {
            return resourceClassId;
        }

        @JsonProperty
        public Integer getResourceId() {
            return resourceId;
        }

        @JsonProperty
        public String getGuiConfigSetId() {
            return guiConfigSetId;
        }
    }

    public static class ResourceMappingMapper implements ResultSetMapper<ResourceMapping> {
        @Override
        public ResourceMapping map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            // getObject keeps a NULL resource_id as null, where getInt would give 0.
            return new ResourceMapping(r.getString("resourceclass_id"), (Integer) r.getObject("resource_id"), r.getString("configset_id"));
        }
    }
}
