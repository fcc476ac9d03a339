/*
 * Reads, inserts, updates and deletes rows of the resource table through jDBI, returning
 * ResourceBuilder objects mapped by ResourceMapper. Writes bind the Resource bean by property name
 * and share one COLUMNS list and one VALUES list. These must stay in the same order, because the
 * tuple UPDATE and the INSERT pair them by position. The id is never part of those lists: insert
 * lets the database assign it, and update uses it only to choose the row.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * Rows are read by ResourceMapper, with the same column aliases JFedExperimenterGuiConfigDao
 * selects. Arrays are written from comma-separated text and link_info from a JSON string.
 * allowed_sliver_types is stored as an empty array rather than NULL, because the mappers pass
 * the read list to ResourceBuilder.setAllowedSliverTypes, which does not accept null.
 */
@RegisterMapper(ResourceMapper.class)
public abstract class ResourceDao {
    /**
     * Array columns come back as comma-separated text. allowed_sliver_types and allowed_link_types
     * keep their column names as aliases, the filter arrays use _csv aliases, and link_info
     * arrives as JSON text.
     */
    private static final String SELECT_COLUMNS =
            "SELECT r.id AS id, r.server_id, r.rspec_element_name, r.layer3," +
            "       r.require_fixed_node_assignment, r.require_disk_image, r.require_hardware_type," +
            "       r.allow_fixed_node_assignment, r.allow_disk_image, r.allow_hardware_type," +
            "       r.exclusive, r.allow_modify_exclusive," +
            "       r.sliver_type, r.hardware_type, r.disk_image, r.component_urn," +
            "       array_to_string(r.allowed_sliver_types, ',') AS allowed_sliver_types," +
            "       r.allow_links, r.allow_stitched_links, r.default_link_type," +
            "       array_to_string(r.allowed_link_types, ',') AS allowed_link_types," +
            "       r.auto_filter_fixed_nodes_by_hardware_type, r.auto_filter_fixed_nodes_by_sliver_type," +
            "       array_to_string(r.filter_fixed_nodes_by_hardware_type, ',') AS filter_fixed_nodes_by_hardware_type_csv," +
            "       array_to_string(r.filter_fixed_nodes_by_sliver_type, ',') AS filter_fixed_nodes_by_sliver_type_csv," +
            "       CAST(r.link_info AS text) AS link_info_jsontext," +
            "       r.overwrite_server_name, r.allow_site_selection" +
            "  FROM resource r ";

    /**
     * Each parameter name is a Resource bean property, and :defaultExclusive fills the exclusive
     * column. Only allowed_sliver_types falls back to '{}' when its csv is null; the other arrays
     * stay NULL, and string_to_array of '' gives an empty array.
     */
    private static final String VALUES =
            "       :serverId, :rspecElementName, :layer3," +
            "       :requireFixedNodeAssignment, :requireDiskImage, :requireHardwareType," +
            "       :allowFixedNodeAssignment, :allowDiskImage, :allowHardwareType," +
            "       :defaultExclusive, :allowModifyExclusive," +
            "       :sliverType, :hardwareType, :diskImage, :componentUrn," +
            "       COALESCE(CAST(string_to_array(:allowedSliverTypesAsCsv, ',') AS text[]), '{}')," +
            "       :allowLinks, :allowStitchedLinks, :defaultLinkType," +
            "       CAST(string_to_array(:allowedLinkTypesAsCsv, ',') AS text[])," +
            "       :autoFilterFixedNodesByHardwareType, :autoFilterFixedNodesBySliverType," +
            "       CAST(string_to_array(:filterFixedNodesByHardwareTypeAsCsv, ',') AS text[])," +
            "       CAST(string_to_array(:filterFixedNodesBySliverTypeAsCsv, ',') AS text[])," +
            "       CAST(:linkInfoAsJson AS jsonb)," +
            "       :overwriteServerName, :allowSiteSelection";

    /**
     * Position n here receives position n of VALUES; for example, the sixteenth entry,
     * allowed_sliver_types, gets the COALESCE expression.
     */
    private static final String COLUMNS =
            "server_id, rspec_element_name, layer3," +
            " require_fixed_node_assignment, require_disk_image, require_hardware_type," +
            " allow_fixed_node_assignment, allow_disk_image, allow_hardware_type," +
            " exclusive, allow_modify_exclusive," +
            " sliver_type, hardware_type, disk_image, component_urn," +
            " allowed_sliver_types," +
            " allow_links, allow_stitched_links, default_link_type," +
            " allowed_link_types," +
            " auto_filter_fixed_nodes_by_hardware_type, auto_filter_fixed_nodes_by_sliver_type," +
            " filter_fixed_nodes_by_hardware_type," +
            " filter_fixed_nodes_by_sliver_type," +
            " link_info," +
            " overwrite_server_name, allow_site_selection";

    @SqlQuery(SELECT_COLUMNS + " ORDER BY r.id")
    public abstract List<ResourceBuilder> findAll();

    /**
     * Ordered by id, so the resources of one server come back in a stable order; an unknown server
     * gives an empty list.
     */
    @SqlQuery(SELECT_COLUMNS + " WHERE r.server_id = :serverId ORDER BY r.id")
    public abstract List<ResourceBuilder> findByServerId(@Bind("serverId") Integer serverId);

    /**
     * Null when no row has this id.
     */
    @SqlQuery(SELECT_COLUMNS + " WHERE r.id = :id")
    public abstract ResourceBuilder findById(@Bind("id") Integer id);

    /**
     * The id of the resource is ignored; the database assigns one and it is returned.
     */
    @SqlQuery("INSERT INTO resource (" + COLUMNS + ") VALUES (" + VALUES + ") RETURNING id")
    public abstract Integer insert(@BindBean Resource resource);

    /**
     * No row count is returned, so deleting an unknown id is silent.
     */
    @SqlUpdate("DELETE FROM resource WHERE id = :id")
    public abstract void delete(@Bind("id") Integer id);

    /**
     * Every column in COLUMNS is overwritten from the bean, so a null property clears it, except
     * allowed_sliver_types, which becomes an empty array.
     */
    @SqlUpdate("UPDATE resource SET (" + COLUMNS + ") = (" + VALUES + ") WHERE id = :id")
    public abstract void update(@BindBean Resource resource);
}
