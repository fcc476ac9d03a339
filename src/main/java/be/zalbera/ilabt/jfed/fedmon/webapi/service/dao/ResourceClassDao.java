/*
 * Reads and writes rows of the resourceclass table through jDBI. Queries return
 * ResourceClassBuilder objects rather than finished ResourceClass values. The public insert and
 * update unpack a ResourceClass into separate values, turning its default resource ids and config
 * set ids into comma-separated text with toCsv. They pass these to package-private abstract
 * overloads that jDBI implements, and the SQL casts that text back into an int[] column and a
 * text[] column.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;

import java.util.List;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * Resource classes (table resourceclass). Rows are read by ResourceClassMapper with its default
 * resources and config set ids. The resources mapped to a class (resourceclass_resource_map) are
 * not read or written here.
 */
@RegisterMapper(ResourceClassMapper.class)
public abstract class ResourceClassDao {
    /**
     * Arrays are read as comma-separated text under the csv aliases that ResourceClassMapper
     * expects; for example, default_resource_id {3,5} reads as '3,5'.
     */
    private static final String SELECT_COLUMNS =
            "SELECT id, image_url, image_id, hrn, visible_in_toolbox, draggable_from_toolbox, parent_id, instantiate_as_id," +
            "       array_to_string(default_resource_id, ',') AS default_resource_id_csv, weight," +
            "       array_to_string(configset_id, ',') AS configset_id_csv" +
            "  FROM resourceclass ";

    /**
     * Must list the same values in the same order as COLUMNS, because insert and update pair them
     * by position. A null csv gives a NULL array and an empty csv gives an empty one.
     */
    private static final String VALUES =
            ":id, :imageUrl, :imageId, :hrn, :visibleInToolbox, :draggableFromToolbox, :parentId, :instantiateAsId," +
            " CAST(string_to_array(:defaultResourceIdCsv, ',') AS int[]), :weight," +
            " CAST(string_to_array(:configSetIdCsv, ',') AS text[])";

    /**
     * Includes id, so the tuple UPDATE rewrites id with the same value it matches in WHERE.
     */
    private static final String COLUMNS =
            "id, image_url, image_id, hrn, visible_in_toolbox, draggable_from_toolbox, parent_id, instantiate_as_id," +
            " default_resource_id, weight, configset_id";

    @SqlQuery(SELECT_COLUMNS + " ORDER BY id")
    public abstract List<ResourceClassBuilder> findAll();

    @SqlQuery(SELECT_COLUMNS + " WHERE id = :id")
    public abstract ResourceClassBuilder findById(@Bind("id") String id);

    public void insert(ResourceClass resourceClass) {
        insert(resourceClass.getId(), resourceClass.getImageUrl(), resourceClass.getImageId(), resourceClass.getHrn(),
                resourceClass.getVisibleInToolbox(), resourceClass.getDraggableFromToolbox(),
                resourceClass.getParentId(), resourceClass.getInstantiateAsId(),
                toCsv(resourceClass.getDefaultResourceIds()), resourceClass.getWeight(), toCsv(resourceClass.getConfigSetIds()));
    }

    /**
     * Returns nothing, so an unknown id goes unnoticed by the caller.
     */
    @SqlUpdate("DELETE FROM resourceclass WHERE id = :id")
    public abstract void delete(@Bind("id") String id);

    /**
     * Overwrites every column, so a null property clears the stored value.
     */
    public void update(ResourceClass resourceClass) {
        update(resourceClass.getId(), resourceClass.getImageUrl(), resourceClass.getImageId(), resourceClass.getHrn(),
                resourceClass.getVisibleInToolbox(), resourceClass.getDraggableFromToolbox(),
                resourceClass.getParentId(), resourceClass.getInstantiateAsId(),
                toCsv(resourceClass.getDefaultResourceIds()), resourceClass.getWeight(), toCsv(resourceClass.getConfigSetIds()));
    }

    @SqlUpdate("INSERT INTO resourceclass (" + COLUMNS + ") VALUES (" + VALUES + ")")
    abstract void insert(@Bind("id") String id, @Bind("imageUrl") String imageUrl, @Bind("imageId") String imageId,
                         @Bind("hrn") String hrn, @Bind("visibleInToolbox") Boolean visibleInToolbox,
                         @Bind("draggableFromToolbox") Boolean draggableFromToolbox, @Bind("parentId") String parentId,
                         @Bind("instantiateAsId") String instantiateAsId, @Bind("defaultResourceIdCsv") String defaultResourceIdCsv,
                         @Bind("weight") Integer weight, @Bind("configSetIdCsv") String configSetIdCsv);

    /**
     * Assigns the whole column tuple at once; for example, default ids [3,5] become the text '3,5'
     * and then the int[] {3,5}.
     */
    @SqlUpdate("UPDATE resourceclass SET (" + COLUMNS + ") = (" + VALUES + ") WHERE id = :id")
    abstract void update(@Bind("id") String id, @Bind("imageUrl") String imageUrl, @Bind("imageId") String imageId,
                         @Bind("hrn") String hrn, @Bind("visibleInToolbox") Boolean visibleInToolbox,
                         @Bind("draggableFromToolbox") Boolean draggableFromToolbox, @Bind("parentId") String parentId,
                         @Bind("instantiateAsId") String instantiateAsId, @Bind("defaultResourceIdCsv") String defaultResourceIdCsv,
                         @Bind("weight") Integer weight, @Bind("configSetIdCsv") String configSetIdCsv);

    /**
     * Null stays null (a NULL array), an empty list gives an empty array.
     */
    private static String toCsv(List<?> values) {
        // Elements are written with toString, so their text must parse as the target array type,
        // which is int for default resources.
        return values == null ? null : values.stream().map(Object::toString).collect(Collectors.joining(","));
    }
}
