/*
 * Maps a resourceclass row to a ResourceClassBuilder through one row-reading method, which works
 * on either a JDBC result set or a column map, each wrapped in a DaoCommon row handler.
 * Per-instance settings choose the id column and whether the array columns are read, so one mapper
 * can serve queries that alias the id or leave those columns out. A mapper left at its defaults
 * reads id and both arrays.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Turns one resourceclass row into a ResourceClassBuilder, from a JDBC ResultSet or from a row
 * map, like ResourceMapper. Parent, instantiate-as and default resources become id-only links.
 * The default resources (default_resource_id_csv) and the config set ids (configset_id_csv) are
 * read only when included.
 */
public class ResourceClassMapper implements ResultSetMapper<ResourceClassBuilder> {
    /**
     * Lets a query that selects the resource class id under another alias be mapped.
     */
    private String idColumnName = "id";
    private boolean includeConfigSetIds = true;
    private boolean includeDefaultResources = true;

    public void setIdColumnName(String idColumnName) {
        this.idColumnName = idColumnName;
    }

    public void setIncludeConfigSetIds(boolean includeConfigSetIds) {
        this.includeConfigSetIds = includeConfigSetIds;
    }

    public void setIncludeDefaultResources(boolean includeDefaultResources) {
        this.includeDefaultResources = includeDefaultResources;
    }

    @Override
    public ResourceClassBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        return map(new DaoCommon.ResultSetRowHandler(r));
    }

    /**
     * For rows that are already column maps rather than a live ResultSet.
     */
    public ResourceClassBuilder map(Map<String, Object> row) throws SQLException {
        return map(new DaoCommon.MapRowHandler(row));
    }

    /**
     * Every column except the id is read under a fixed name, whatever idColumnName is set to.
     */
    public ResourceClassBuilder map(DaoCommon.RowHandler r) throws SQLException {
        final ResourceClassBuilder resourceClass = new ResourceClassBuilder();
        resourceClass.setId(r.getString(idColumnName));
        resourceClass.setImageUrl(r.getString("image_url"));
        resourceClass.setImageId(r.getString("image_id"));
        resourceClass.setHrn(r.getString("hrn"));
        resourceClass.setVisibleInToolbox(r.getBoolean("visible_in_toolbox"));
        resourceClass.setDraggableFromToolbox(r.getBoolean("draggable_from_toolbox"));
        resourceClass.setParent(idToResourceClass(r.getString("parent_id")));
        resourceClass.setInstantiateAs(idToResourceClass(r.getString("instantiate_as_id")));
        resourceClass.setWeight(r.getInt("weight"));
        // Skipped when disabled, so a query without default_resource_id_csv can still be mapped.
        if (includeDefaultResources)
            resourceClass.setDefaultResources(JFedExperimenterGuiConfigDao.idToResource(r.getIntegerArray("default_resource_id_csv")));
        if (includeConfigSetIds)
            resourceClass.setConfigSetIds(r.getStringArray("configset_id_csv"));
        return resourceClass;
    }

    /**
     * A null id gives a null link; otherwise the link is an id-only class with no other fields
     * read.
     */
    private static ResourceClass idToResourceClass(String resourceClassId) {
        if (resourceClassId == null)
            return null;
        return new ResourceClassBuilder()
                .setId(resourceClassId)
                .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }
}
