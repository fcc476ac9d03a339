/*
 * Turns one database row describing a resource into a ResourceBuilder, whether the row arrives as
 * a JDBC ResultSet from JDBI or as a column-name map. Both entry points wrap the row in a
 * DaoCommon row handler and share one mapping method. That method copies scalar columns, flags and
 * string arrays, replaces the server foreign key with an ID-only Server, and parses the link_info
 * JSON text with a shared Jackson mapper that ignores unknown properties. The id column name is
 * per-instance state and must be set before mapping if a query selects the resource id under
 * another name.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ResourceMapper implements ResultSetMapper<ResourceBuilder> {
    /**
     * Defaults to "id". Every other column name read below is fixed, so only the resource's own
     * key column can be renamed.
     */
    private String idColumnName = "id";

    /**
     * Affects every later map call on this same instance, including calls from other queries that
     * share it.
     */
    public void setIdColumnName(String idColumnName) {
        this.idColumnName = idColumnName;
    }

    /**
     * JDBI calls this once per result row. The row index and statement context are not used.
     */
    @Override
    public ResourceBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        return map(new DaoCommon.ResultSetRowHandler(r));
    }
    /**
     * Lets rows already fetched as column-name maps go through the same field mapping as JDBI
     * result sets.
     */
    public ResourceBuilder map(Map<String, Object> row) throws SQLException {
        return map(new DaoCommon.MapRowHandler(row));
    }

    /**
     * Reads every column by name through the handler, so a query feeding this mapper is expected
     * to supply all of them. The server foreign key must come as server_id and the link data as
     * JSON text in link_info_jsontext.
     */
    public ResourceBuilder map(DaoCommon.RowHandler r) throws SQLException {
        final ResourceBuilder resource = new ResourceBuilder();

        resource.setId(r.getInt(idColumnName));
        resource.setRspecElementName(r.getString("rspec_element_name"));
        resource.setComponentUrn(r.getString("component_urn"));
        resource.setDiskImage(r.getString("disk_image"));
        resource.setSliverType(r.getString("sliver_type"));
        resource.setHardwareType(r.getString("hardware_type"));
        resource.setDefaultExclusive(r.getBoolean("exclusive"));
        resource.setAllowModifyExclusive(r.getBoolean("allow_modify_exclusive"));
        resource.setLayer3(r.getBoolean("layer3"));
        resource.setRequireFixedNodeAssignment(r.getBoolean("require_fixed_node_assignment"));
        resource.setRequireDiskImage(r.getBoolean("require_disk_image"));
        resource.setRequireHardwareType(r.getBoolean("require_hardware_type"));
        resource.setAllowFixedNodeAssignment(r.getBoolean("allow_fixed_node_assignment"));
        resource.setAllowDiskImage(r.getBoolean("allow_disk_image"));
        resource.setAllowHardwareType(r.getBoolean("allow_hardware_type"));

        // Only the server id is kept: the foreign key becomes an ID_ONLY minimized Server rather
        // than a full server record.
        resource.setServer(idToServer( r.getInt("server_id") ));

        resource.setAllowedSliverTypes(r.getStringArray("allowed_sliver_types"));

        resource.setAllowLinks(r.getBoolean("allow_links"));
        resource.setAllowStitchedLinks(r.getBoolean("allow_stitched_links"));
        resource.setDefaultLinkType(r.getString("default_link_type"));
        resource.setAllowedLinkTypes(r.getStringArray("allowed_link_types"));

        resource.setAutoFilterFixedNodesByHardwareType(r.getBoolean("auto_filter_fixed_nodes_by_hardware_type"));
        resource.setAutoFilterFixedNodesBySliverType(r.getBoolean("auto_filter_fixed_nodes_by_sliver_type"));

        // NOTE: In DB it is saved as comma separated string for ease of programmatic ...
        // NOTE: ... processing (it is a list from frontend point-of-view)
        resource.setFilterFixedNodesByHardwareType(r.getStringArray("filter_fixed_nodes_by_hardware_type_csv"));
        resource.setFilterFixedNodesBySliverType(r.getStringArray("filter_fixed_nodes_by_sliver_type_csv"));

        // The column holds a JSON array of link info objects. A NULL column leaves linkInfo null
        // rather than setting an empty list.
        resource.setLinkInfo( linkInfoFromJsonString(r.getString("link_info_jsontext")) );

        resource.setOverwriteServerName( r.getString("overwrite_server_name") );

        resource.setAllowSiteSelection( r.getBoolean("allow_site_selection") );

        return resource;
    }

    /**
     * A null id yields null, so the resource ends up with no server set.
     */
    private static Server idToServer(Integer serverId) {
        if (serverId == null)
            return null;
        return new ServerBuilder().setId(serverId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }

    // TODO: get these from a common location
    private final static ObjectMapper MAPPER;
    /**
     * Unlike the glimpse mapper, this one ignores unknown JSON properties, so extra keys in stored
     * link info are dropped instead of failing the row.
     */
    static
    {
        MAPPER = Jackson.newObjectMapper();
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    /**
     * Passes a List<Resource.LinkInfo> collection type, because List.class alone would make
     * Jackson build maps as elements. Parse failures become HTTP 500 errors.
     * JsonProcessingException must be caught before IOException, its superclass, or the second
     * catch would not compile.
     */
    private List<Resource.LinkInfo> linkInfoFromJsonString(String json) {
        if (json == null)
            return null;
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, Resource.LinkInfo.class));
        }catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting Resource.LinkInfo from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }catch (IOException e) {
            throw new WebApplicationException("IOException converting Resource.LinkInfo from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
