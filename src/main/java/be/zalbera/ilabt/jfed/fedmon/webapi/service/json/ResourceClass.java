/*
 * An immutable JSON-LD description of a resource class with a String id, linking to a parent
 * class, to a class to instantiate as, and to two lists of Resource objects. Jackson reads it
 * through the annotated constructor, using custom deserializers for the linked classes and
 * resources, and writes it through the getters, where the link serializers decide how referenced
 * objects appear. The builder uses the full constructor, which copies every list into a read-only
 * list. The id helper getters feed equals and hashCode, so a class whose links are id-only copies
 * still equals one holding the full objects.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A kind of resource in the GUI toolbox (for example a node of some testbeds), with the
 * resources that can be picked for it. It is the parent of its {@link Resource}s.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "resourceclass",
        builderClass = ResourceClassBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class ResourceClass extends PrimaryIdObject<String> {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceClass.class);

    private final String imageUrl;
    private final String imageId;
    private final String hrn;
    private final Boolean visibleInToolbox;
    private final Boolean draggableFromToolbox;
    private final ResourceClass parent;
    private final ResourceClass instantiateAs;
    private final List<Resource> defaultResources;
    private final Integer weight;
    private final List<Resource> resources;
    private final List<String> configSetIds;

    /**
     * Jackson entry point. The embedding flag is not part of the JSON, so it comes from
     * JsonLdObjectsMetaData.
     */
    @JsonCreator
    ResourceClass(@JsonProperty("id") String id,
                  @JsonProperty("imageUrl") String imageUrl,
                  @JsonProperty("imageId") String imageId,
                  @JsonProperty("hrn") String hrn,
                  @JsonProperty("visibleInToolbox") Boolean visibleInToolbox,
                  @JsonProperty("draggableFromToolbox") Boolean draggableFromToolbox,
                  @JsonProperty("parent") ResourceClass parent,
                  @JsonProperty("instantiateAs") ResourceClass instantiateAs,
                  @JsonProperty("defaultResources") List<Resource> defaultResources,
                  @JsonProperty("weight") Integer weight,
                  @JsonProperty("resources") List<Resource> resources,
                  @JsonProperty("configSetIds") List<String> configSetIds,
                  @JsonProperty("@id") URI uri) {
        this(id, imageUrl, imageId, hrn, visibleInToolbox, draggableFromToolbox, parent, instantiateAs,
                defaultResources, weight, resources, configSetIds, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Every argument may be null; a null field is left out when writing because of the NON_NULL
     * inclusion.
     */
    ResourceClass(@Nullable String id,
                  @Nullable String imageUrl,
                  @Nullable String imageId,
                  @Nullable String hrn,
                  @Nullable Boolean visibleInToolbox,
                  @Nullable Boolean draggableFromToolbox,
                  @Nullable ResourceClass parent,
                  @Nullable ResourceClass instantiateAs,
                  @Nullable List<Resource> defaultResources,
                  @Nullable Integer weight,
                  @Nullable List<Resource> resources,
                  @Nullable List<String> configSetIds,
                  @Nullable URI uri,
                  boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.imageUrl = imageUrl;
        this.imageId = imageId;
        this.hrn = hrn;
        this.visibleInToolbox = visibleInToolbox;
        this.draggableFromToolbox = draggableFromToolbox;
        this.parent = parent;
        this.instantiateAs = instantiateAs;
        this.weight = weight;
        // Lists are copied and read-only; null stays null so NON_NULL leaves the field out.
        this.defaultResources = defaultResources == null ? null : Collections.unmodifiableList(new ArrayList<>(defaultResources));
        this.resources = resources == null ? null : Collections.unmodifiableList(new ArrayList<>(resources));
        this.configSetIds = configSetIds == null ? null : Collections.unmodifiableList(new ArrayList<>(configSetIds));
    }

    @JsonProperty
    public String getImageUrl() {
        return imageUrl;
    }

    @JsonProperty
    public String getImageId() {
        return imageId;
    }

    @JsonProperty
    public String getHrn() {
        return hrn;
    }

    @JsonProperty
    public Boolean getVisibleInToolbox() {
        return visibleInToolbox;
    }

    @JsonProperty
    public Boolean getDraggableFromToolbox() {
        return draggableFromToolbox;
    }

    /**
     * Read back by ResourceClassDeserializer, which turns the JSON link into a ResourceClass
     * again, and written by ParentLinkSerializer.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public ResourceClass getParent() {
        return parent;
    }

    @JsonIgnore
    public String getParentId() {
        // Returns null when there is no parent, so equals and hashCode compare such classes by a
        // null id.
        return parent == null ? null : parent.getId();
    }

    /**
     * Uses the same deserializer as parent but a different link serializer class on writing.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public ResourceClass getInstantiateAs() {
        return instantiateAs;
    }

    @JsonIgnore
    public String getInstantiateAsId() {
        return instantiateAs == null ? null : instantiateAs.getId();
    }

    /**
     * The resources picked by default; each is also one of the resources. Always written as links.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Resource> getDefaultResources() {
        return defaultResources;
    }

    @JsonIgnore
    public List<Integer> getDefaultResourceIds() {
        // Resource ids are Integers here. A null list stays null and an empty list gives an empty
        // list, so equals can tell "none" from "empty".
        return defaultResources == null ? null : defaultResources.stream().map(Resource::getId).collect(Collectors.toList());
    }

    @JsonProperty
    public Integer getWeight() {
        return weight;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Resource> getResources() {
        // Returns the read-only copy made in the constructor; calling add or remove on it throws
        // UnsupportedOperationException.
        return resources;
    }

    /**
     * The GUI config sets this class belongs to.
     */
    @JsonProperty
    public List<String> getConfigSetIds() {
        return configSetIds;
    }

    /**
     * The parent, instantiateAs and default resources count only by id; the resources count in
     * full.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ResourceClass that = (ResourceClass) o;
        // Example: two classes whose parent has id "a", one holding the full parent object and one
        // an id-only copy, still compare equal here, since only getParentId() is checked.
        return Objects.equals(imageUrl, that.imageUrl) &&
                Objects.equals(imageId, that.imageId) &&
                Objects.equals(hrn, that.hrn) &&
                Objects.equals(visibleInToolbox, that.visibleInToolbox) &&
                Objects.equals(draggableFromToolbox, that.draggableFromToolbox) &&
                Objects.equals(getParentId(), that.getParentId()) &&
                Objects.equals(getInstantiateAsId(), that.getInstantiateAsId()) &&
                Objects.equals(getDefaultResourceIds(), that.getDefaultResourceIds()) &&
                Objects.equals(weight, that.weight) &&
                Objects.equals(resources, that.resources) &&
                Objects.equals(configSetIds, that.configSetIds);
    }

    @Override
    public int hashCode() {
        // Uses the same id-based values as equals, so equal objects always get equal hashes.
        return Objects.hash(super.hashCode(), imageUrl, imageId, hrn, visibleInToolbox, draggableFromToolbox,
                getParentId(), getInstantiateAsId(), getDefaultResourceIds(), weight, resources, configSetIds);
    }

    @Override
    public String toString() {
        // A new ObjectMapper is made on each call. Failures are logged and returned as text rather
        // than thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting ResourceClass " + id + " to JSON", e);
            return "Exception converting ResourceClass " + id + " to JSON: " + e.getMessage();
        }
    }
}
