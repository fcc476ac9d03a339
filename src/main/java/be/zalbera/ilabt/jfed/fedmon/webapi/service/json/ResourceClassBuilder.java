/*
 * Gathers resource class fields and turns them into ResourceClass objects, either full or
 * minimized. Each of the two resource lists has an object form and a builder form. usedResources
 * picks the filled form, builds or minimizes it, and rejects the case where both are filled.
 * create keeps every field, while createMinimized nulls fields per minimization group and reduces
 * linked classes through the static minimize methods, which first copy a finished ResourceClass
 * into a new builder. Lists handed to the setters are stored as given and only copied when a
 * ResourceClass is constructed.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder for {@link ResourceClass}. Like TestbedBuilder it has two modes: the resources (and
 * default resources) are given either as Resource objects or as ResourceBuilders, which are built
 * when the ResourceClass is created. Setting both forms of one list makes create() throw.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = ResourceClass.class)
public class ResourceClassBuilder extends PrimaryIdObjectBuilder<String, ResourceClass, ResourceClassBuilder> {
    private String imageUrl;
    private String imageId;
    private String hrn;
    private Boolean visibleInToolbox;
    private Boolean draggableFromToolbox;
    private ResourceClass parent;
    private ResourceClass instantiateAs;
    private Integer weight;
    private List<String> configSetIds;

    /**
     * The object and builder forms of each list share one name in the reference annotations
     * ("resources" or "defaultResources"), and builderReference tells them apart.
     */
    private List<Resource> resources;
    private List<ResourceBuilder> resourceBuilders;
    private List<Resource> defaultResources;
    private List<ResourceBuilder> defaultResourceBuilders;

    public ResourceClassBuilder() {
    }

    /**
     * Direct mode: the resource lists are copied, their elements shared.
     */
    public ResourceClassBuilder(ResourceClass orig) {
        super(orig);
        this.imageUrl = orig.getImageUrl();
        this.imageId = orig.getImageId();
        this.hrn = orig.getHrn();
        this.visibleInToolbox = orig.getVisibleInToolbox();
        this.draggableFromToolbox = orig.getDraggableFromToolbox();
        this.parent = orig.getParent();
        this.instantiateAs = orig.getInstantiateAs();
        this.weight = orig.getWeight();
        this.configSetIds = newListOrNull(orig.getConfigSetIds());
        this.resources = newListOrNull(orig.getResources());
        this.defaultResources = newListOrNull(orig.getDefaultResources());
    }

    /**
     * Gives the builder its own modifiable list, since the lists of a ResourceClass are read-only.
     * Null stays null, so an unset list still counts as unset in usedResources.
     */
    @Nullable
    private static <T> List<T> newListOrNull(@Nullable Collection<T> in) {
        return in == null ? null : new ArrayList<>(in);
    }

    public ResourceClassBuilder setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public ResourceClassBuilder setImageId(String imageId) {
        this.imageId = imageId;
        return this;
    }

    public ResourceClassBuilder setHrn(String hrn) {
        this.hrn = hrn;
        return this;
    }

    public ResourceClassBuilder setVisibleInToolbox(Boolean visibleInToolbox) {
        this.visibleInToolbox = visibleInToolbox;
        return this;
    }

    public ResourceClassBuilder setDraggableFromToolbox(Boolean draggableFromToolbox) {
        this.draggableFromToolbox = draggableFromToolbox;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, name = "parent")
    public ResourceClassBuilder setParent(ResourceClass parent) {
        this.parent = parent;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = ResourceClass.class, name = "instantiateAs")
    public ResourceClassBuilder setInstantiateAs(ResourceClass instantiateAs) {
        this.instantiateAs = instantiateAs;
        return this;
    }

    public ResourceClassBuilder setWeight(Integer weight) {
        this.weight = weight;
        return this;
    }

    /**
     * Stored as given. Later edits to the list show up in the next create, but not in objects
     * already created, because ResourceClass copies the list.
     */
    public ResourceClassBuilder setConfigSetIds(List<String> configSetIds) {
        this.configSetIds = configSetIds;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Resource.class, name = "resources")
    public ResourceClassBuilder setResources(List<Resource> resources) {
        this.resources = resources;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Resource.class, name = "resources", builderReference = true)
    public ResourceClassBuilder setResourceBuilders(List<ResourceBuilder> resourceBuilders) {
        // Replaces any builders added earlier through addResourceBuilder, and addResourceBuilder
        // afterwards appends to this same list.
        this.resourceBuilders = resourceBuilders;
        return this;
    }

    public ResourceClassBuilder addResourceBuilder(ResourceBuilder resourceBuilder) {
        // Created lazily, so an untouched builder list stays null and counts as unset in the
        // both-set check.
        if (resourceBuilders == null)
            resourceBuilders = new ArrayList<>();
        resourceBuilders.add(resourceBuilder);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Resource.class, name = "defaultResources")
    public ResourceClassBuilder setDefaultResources(List<Resource> defaultResources) {
        this.defaultResources = defaultResources;
        return this;
    }

    /**
     * The builder may also be one of the resource builders; it is then built twice, into equal
     * Resources.
     */
    public ResourceClassBuilder addDefaultResourceBuilder(ResourceBuilder resourceBuilder) {
        if (defaultResourceBuilders == null)
            defaultResourceBuilders = new ArrayList<>();
        defaultResourceBuilders.add(resourceBuilder);
        return this;
    }

    /**
     * Builds the given resources: builders with create() when the minimization is null, otherwise
     * with createMinimized; objects are minimized unless the minimization is null.
     */
    @Nullable
    private static List<Resource> usedResources(String what, @Nullable List<Resource> objects,
                                                @Nullable List<ResourceBuilder> builders,
                                                @Nullable JsonLdObjectsMetaData.Minimization minimization) {
        // Example: with what = "resources", having used both setResources and addResourceBuilder
        // makes this throw, whatever the minimization.
        if (objects != null && builders != null)
            throw new IllegalStateException("Either none, only " + what + " or only " + what + "Builders must be set, not both.");
        if (builders != null) {
            List<Resource> res = new ArrayList<>();
            // Every call builds all builders again, so repeated creates give new Resource objects
            // that reflect each builder's state at that moment.
            for (ResourceBuilder b : builders)
                res.add(minimization == null ? b.create() : b.createMinimized(minimization));
            return res;
        }
        // With neither form set and no minimization, the result is null, which leaves the field
        // out of the JSON.
        return minimization == null ? objects : ResourceBuilder.minimize(minimization, objects);
    }

    @Override
    public ResourceClass create() {
        // defaultResources is resolved before resources, so when both lists conflict, the
        // defaultResources message is the one thrown.
        return new ResourceClass(id, imageUrl, imageId, hrn, visibleInToolbox, draggableFromToolbox,
                parent, instantiateAs,
                usedResources("defaultResources", defaultResources, defaultResourceBuilders, null),
                weight,
                usedResources("resources", resources, resourceBuilders, null),
                configSetIds, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The id and uri follow includeId and the hrn includeExtraIds. The parent is kept under
     * includeParent, minimized with the parent minimization. The resources are kept under
     * includeChildren, minimized with the children minimization. The default resources and
     * instantiateAs are kept with the other properties, as id-only links.
     */
    @Override
    public ResourceClass createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Both lists are resolved before any include switch is read, so a conflicting pair throws
        // even when this minimization would drop that list.
        List<Resource> usedDefaultResources = usedResources("defaultResources", defaultResources, defaultResourceBuilders,
                JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        List<Resource> usedResources = usedResources("resources", resources, resourceBuilders,
                minimization.getChildrenMinimization());
        return new ResourceClass(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? imageUrl : null,
                minimization.includeOtherProperties() ? imageId : null,
                minimization.includeExtraIds() ? hrn : null,
                minimization.includeOtherProperties() ? visibleInToolbox : null,
                minimization.includeOtherProperties() ? draggableFromToolbox : null,
                minimization.includeParent() ? minimize(minimization.getParentMinimization(), parent) : null,
                minimization.includeOtherProperties() ? minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, instantiateAs) : null,
                minimization.includeOtherProperties() ? usedDefaultResources : null,
                minimization.includeOtherProperties() ? weight : null,
                minimization.includeChildren() ? usedResources : null,
                minimization.includeOtherProperties() ? configSetIds : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    @Nullable
    public static ResourceClass minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                         @Nullable ResourceClass in) {
        if (in == null)
            return null;
        // Copying into a builder puts the class in object mode, so its resources pass through
        // ResourceBuilder.minimize instead of being rebuilt.
        return new ResourceClassBuilder(in).createMinimized(minimization);
    }

    @Nullable
    public static List<ResourceClass> minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                               @Nullable Collection<ResourceClass> in) {
        if (in == null)
            return null;
        List<ResourceClass> res = new ArrayList<>();
        // Each element goes through the single-object minimize, so the order is kept and a null
        // element becomes a null entry.
        for (ResourceClass rc : in)
            res.add(minimize(minimization, rc));
        return res;
    }

    /**
     * These builder getters return the stored references, not copies. The metadata annotations
     * pair each of them with the setter of the same name.
     */
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, name = "parent")
    public ResourceClass getParent() {
        return parent;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = ResourceClass.class, name = "instantiateAs")
    public ResourceClass getInstantiateAs() {
        return instantiateAs;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Resource.class, name = "resources")
    public List<Resource> getResources() {
        return resources;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Resource.class, name = "resources", builderReference = true)
    public List<ResourceBuilder> getResourceBuilders() {
        return resourceBuilders;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Resource.class, name = "defaultResources")
    public List<Resource> getDefaultResources() {
        return defaultResources;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Resource.class, name = "defaultResources", builderReference = true)
    public List<ResourceBuilder> getDefaultResourceBuilders() {
        return defaultResourceBuilders;
    }
}
