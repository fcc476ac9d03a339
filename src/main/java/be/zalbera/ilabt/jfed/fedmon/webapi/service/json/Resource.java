/*
 * Holds one resource entry for the web API as a JSON-LD object with final fields. It links the
 * entry to a Server and a ResourceClass and carries settings for rspec element, node assignment,
 * disk image, hardware type, sliver types, fixed-node filters and links. Jackson builds instances
 * through the annotated constructor, which passes everything to the full constructor. That
 * constructor copies incoming lists into read-only lists and keeps absent values as null. The
 * OrDefault, Csv and Json getters turn those nulls into defaults or strings without changing what
 * is serialized. The nested LinkInfo type pairs an optional LinkInfoFilter with LinkInfoRules, and
 * a list of them can also be written as one JSON string.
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

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "resource",
        builderClass = ResourceBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class Resource extends PrimaryIdObject<Integer> {
    /**
     * Used only by the toString methods of Resource and LinkInfo to record serialization failures
     * before they are turned into a message string.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Resource.class);
    /**
     * Shared mapper from Dropwizard's Jackson.newObjectMapper, used only to turn linkInfo into a
     * JSON string; the toString methods build their own plain ObjectMapper instead.
     */
    private static final ObjectMapper LINKINFO_MAPPER = Jackson.newObjectMapper();

    /**
     * Whole referenced objects rather than ids; getServerId and getResourceClassId derive the ids
     * from them and return null when the reference is null.
     */
    private final Server server;
    private final ResourceClass resourceClass;
    private final String rspecElementName;
    private final Boolean layer3;
    private final Boolean requireFixedNodeAssignment;
    private final Boolean requireDiskImage;
    private final Boolean requireHardwareType;
    private final Boolean allowFixedNodeAssignment;
    private final Boolean allowDiskImage;
    private final Boolean allowHardwareType;
    /**
     * Null means "not given" and is serialized as absent;
     * getAutoFilterFixedNodesByHardwareTypeOrDefault reads null as true.
     */
    @Nullable
    private final Boolean autoFilterFixedNodesByHardwareType;
    @Nullable
    private final Boolean autoFilterFixedNodesBySliverType;
    /**
     * Either null or a read-only copy; null and empty are kept apart, so an empty list is still
     * written out while null is omitted.
     */
    @Nullable
    private final List<String> filterFixedNodesByHardwareType;
    @Nullable
    private final List<String> filterFixedNodesBySliverType;
    private final Boolean defaultExclusive;
    private final Boolean allowModifyExclusive;
    private final String sliverType;
    private final String hardwareType;
    private final String diskImage;
    private final String componentUrn;
    /**
     * Never holds the caller's list; when no list is given, the constructor fills it from
     * sliverType.
     */
    private final List<String> allowedSliverTypes;

    /**
     * The four deprecated link fields are still stored, serialized and compared in equals, so
     * removing one changes the JSON and equality; their OrDefault getters fall back to false or
     * "lan".
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    private final Boolean allowLinks;
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    private final Boolean allowStitchedLinks;
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    private final List<String> allowedLinkTypes;
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    private final String defaultLinkType;

    /**
     * Read-only copy of the per-link filter and rule pairs, or null when none were given.
     */
    private final List<LinkInfo> linkInfo;
    private final String overwriteServerName;
    /**
     * Tri-state flag: isSiteSelectionAllowed treats null the same as true.
     */
    private final Boolean allowSiteSelection;


    @JsonCreator
    Resource(
            @JsonProperty("id") Integer id,
            @JsonProperty("server") Server server,
            @JsonProperty("resourceClass") ResourceClass resourceClass,
            @JsonProperty("rspecElementName") String rspecElementName,
            @JsonProperty("layer3") Boolean layer3,
            @JsonProperty("requireFixedNodeAssignment") Boolean requireFixedNodeAssignment,
            @JsonProperty("requireDiskImage") Boolean requireDiskImage,
            @JsonProperty("requireHardwareType") Boolean requireHardwareType,
            @JsonProperty("allowFixedNodeAssignment") Boolean allowFixedNodeAssignment,
            @JsonProperty("allowDiskImage") Boolean allowDiskImage,
            @JsonProperty("allowHardwareType") Boolean allowHardwareType,
            @JsonProperty("defaultExclusive") Boolean defaultExclusive,
            @JsonProperty("allowModifyExclusive") Boolean allowModifyExclusive,
            @JsonProperty("sliverType") String sliverType,
            @JsonProperty("hardwareType") String hardwareType,
            @JsonProperty("diskImage") String diskImage,
            @JsonProperty("componentUrn") String componentUrn,
            @JsonProperty("allowedSliverTypes") List<String> allowedSliverTypes,
            @JsonProperty("allowLinks") Boolean allowLinks,
            @JsonProperty("allowStitchedLinks") Boolean allowStitchedLinks,
            @JsonProperty("allowedLinkTypes") List<String> allowedLinkTypes,
            @JsonProperty("defaultLinkType") String defaultLinkType,
            @Nullable @JsonProperty("autoFilterFixedNodesByHardwareType") Boolean autoFilterFixedNodesByHardwareType,
            @Nullable @JsonProperty("autoFilterFixedNodesBySliverType") Boolean autoFilterFixedNodesBySliverType,
            @Nullable @JsonProperty("filterFixedNodesByHardwareType") List<String> filterFixedNodesByHardwareType,
            @Nullable @JsonProperty("filterFixedNodesBySliverType") List<String> filterFixedNodesBySliverType,
            @Nullable @JsonProperty("linkInfo") List<LinkInfo> linkInfo,
            @Nullable @JsonProperty("overwriteServerName") String overwriteServerName,
            @Nullable @JsonProperty("allowSiteSelection") Boolean allowSiteSelection,

            @JsonProperty("@id") URI uri) {
        // Arguments are positional and many neighbours share a type (Boolean, String,
        // List<String>), so swapping two still compiles; keep this order in step with the full
        // constructor's parameter list.
        this(id, server, resourceClass, rspecElementName, layer3, requireFixedNodeAssignment, requireDiskImage,
                requireHardwareType, allowFixedNodeAssignment, allowDiskImage, allowHardwareType, defaultExclusive,
                allowModifyExclusive, sliverType, hardwareType, diskImage, componentUrn, allowedSliverTypes,
                allowLinks, allowStitchedLinks, allowedLinkTypes, defaultLinkType,
                autoFilterFixedNodesByHardwareType, autoFilterFixedNodesBySliverType,
                filterFixedNodesByHardwareType, filterFixedNodesBySliverType, linkInfo,
                overwriteServerName, allowSiteSelection, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Full constructor, package-private; every value may be null, and the final boolean is handed
     * to the superclass along with id and uri.
     */
    Resource(
            @Nullable Integer id,
            @Nullable Server server,
            @Nullable ResourceClass resourceClass,
            @Nullable String rspecElementName,
            @Nullable Boolean layer3,
            @Nullable Boolean requireFixedNodeAssignment,
            @Nullable Boolean requireDiskImage,
            @Nullable Boolean requireHardwareType,
            @Nullable Boolean allowFixedNodeAssignment,
            @Nullable Boolean allowDiskImage,
            @Nullable Boolean allowHardwareType,
            @Nullable Boolean defaultExclusive,
            @Nullable Boolean allowModifyExclusive,
            @Nullable String sliverType,
            @Nullable String hardwareType,
            @Nullable String diskImage,
            @Nullable String componentUrn,
            @Nullable List<String> allowedSliverTypes,
            @Nullable Boolean allowLinks,
            @Nullable Boolean allowStitchedLinks,
            @Nullable List<String> allowedLinkTypes,
            @Nullable String defaultLinkType,
            @Nullable Boolean autoFilterFixedNodesByHardwareType,
            @Nullable Boolean autoFilterFixedNodesBySliverType,
            @Nullable List<String> filterFixedNodesByHardwareType,
            @Nullable List<String> filterFixedNodesBySliverType,
            @Nullable List<LinkInfo> linkInfo,
            @Nullable String overwriteServerName,
            @Nullable Boolean allowSiteSelection,
            @Nullable URI uri,
            boolean serializeInfo_SerializeAsEmbeddedObject) {
        // The superclass receives id, uri and the embedding flag; the rest of the state lives in
        // this class.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.server = server;
        this.resourceClass = resourceClass;
        this.rspecElementName = rspecElementName;
        this.layer3 = layer3;
        this.requireFixedNodeAssignment = requireFixedNodeAssignment;
        this.requireDiskImage = requireDiskImage;
        this.requireHardwareType = requireHardwareType;
        this.allowFixedNodeAssignment = allowFixedNodeAssignment;
        this.allowDiskImage = allowDiskImage;
        this.allowHardwareType = allowHardwareType;
        this.defaultExclusive = defaultExclusive;
        this.allowModifyExclusive = allowModifyExclusive;
        this.sliverType = sliverType;
        this.hardwareType = hardwareType;
        this.diskImage = diskImage;
        this.componentUrn = componentUrn;
        this.allowLinks = allowLinks;
        this.allowStitchedLinks = allowStitchedLinks;
        this.defaultLinkType = defaultLinkType;
        // Copying into a new ArrayList before wrapping means later changes to the caller's list do
        // not show through, and callers of the getter cannot modify it; null is kept as null, not
        // turned into an empty list.
        if (allowedLinkTypes == null) {
            this.allowedLinkTypes = null;
        } else {
            this.allowedLinkTypes = Collections.unmodifiableList(new ArrayList<>(allowedLinkTypes));
        }
        // When no list is given, a single sliverType becomes a one-element list. For example, null
        // plus "x" gives ["x"], and null plus null stays null. A given list always wins and is not
        // merged with sliverType, so ["a"] plus "b" stays ["a"].
        if (allowedSliverTypes == null) {
            if (sliverType == null) {
                this.allowedSliverTypes = null;
            } else {
                this.allowedSliverTypes = Collections.singletonList(sliverType);
            }
        } else {
            this.allowedSliverTypes = Collections.unmodifiableList(new ArrayList<>(allowedSliverTypes));
        }
        this.autoFilterFixedNodesByHardwareType = autoFilterFixedNodesByHardwareType;
        this.autoFilterFixedNodesBySliverType = autoFilterFixedNodesBySliverType;
        // Same null-preserving, read-only copy as above, applied to both fixed-node filter lists.
        if (filterFixedNodesByHardwareType == null) {
            this.filterFixedNodesByHardwareType = null;
        } else {
            this.filterFixedNodesByHardwareType = Collections.unmodifiableList(new ArrayList<>(filterFixedNodesByHardwareType));
        }
        if (filterFixedNodesBySliverType == null) {
            this.filterFixedNodesBySliverType = null;
        } else {
            this.filterFixedNodesBySliverType = Collections.unmodifiableList(new ArrayList<>(filterFixedNodesBySliverType));
        }
        // Only the list is copied; the LinkInfo elements themselves are shared with the caller's
        // list.
        if (linkInfo == null) {
            this.linkInfo = null;
        } else {
            this.linkInfo = Collections.unmodifiableList(new ArrayList<>(linkInfo));
        }
        this.overwriteServerName = overwriteServerName;
        this.allowSiteSelection = allowSiteSelection;
    }

    /**
     * Read and written through the custom classes named in the annotations instead of Jackson's
     * default bean mapping; the server uses the child-link serializer, while the resource class
     * uses the parent-link one.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Server getServer() {
        return server;
    }

    /**
     * Not serialized as its own property; returns null when there is no server instead of
     * throwing.
     */
    @JsonIgnore
    public Integer getServerId() {
        return server == null ? null : server.getId();
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public ResourceClass getResourceClass() {
        return resourceClass;
    }

    /**
     * Same as getServerId, except the resource class id is a String.
     */
    @JsonIgnore
    public String getResourceClassId() {
        return resourceClass == null ? null : resourceClass.getId();
    }

    @JsonProperty
    public String getRspecElementName() {
        return rspecElementName;
    }

    @JsonProperty
    public Boolean getLayer3() {
        return layer3;
    }

    @JsonProperty
    public Boolean getRequireFixedNodeAssignment() {
        return requireFixedNodeAssignment;
    }

    @JsonProperty
    public Boolean getRequireDiskImage() {
        return requireDiskImage;
    }

    @JsonProperty
    public Boolean getRequireHardwareType() {
        return requireHardwareType;
    }

    @JsonProperty
    public Boolean getAllowFixedNodeAssignment() {
        return allowFixedNodeAssignment;
    }

    @JsonProperty
    public Boolean getAllowDiskImage() {
        return allowDiskImage;
    }

    @JsonProperty
    public Boolean getAllowHardwareType() {
        return allowHardwareType;
    }

    @JsonProperty
    public Boolean getDefaultExclusive() {
        return defaultExclusive;
    }

    @JsonProperty
    public Boolean getAllowModifyExclusive() {
        return allowModifyExclusive;
    }

    @JsonProperty
    public String getSliverType() {
        return sliverType;
    }

    @Nullable
    @JsonProperty
    public List<String> getAllowedSliverTypes() {
        return allowedSliverTypes;
    }

    /**
     * Gives callers an empty list to iterate instead of null; the field itself is unchanged.
     */
    @Nonnull
    @JsonIgnore
    public List<String> getAllowedSliverTypesNonNull() {
        return allowedSliverTypes == null ? Collections.emptyList() : allowedSliverTypes;
    }

    /**
     * Joins with a bare comma and no spaces, so ["a","b"] gives "a,b". An empty list gives "",
     * while null gives null.
     */
    @JsonIgnore
    public String getAllowedSliverTypesAsCsv() {
        return allowedSliverTypes == null ? null : String.join(",", allowedSliverTypes);
    }

    @Deprecated
    @Nullable
    @JsonProperty
    public Boolean getAllowLinks() {
        return allowLinks;
    }

    /**
     * Unboxes with null read as false; it never throws on a missing value.
     */
    @Deprecated
    @JsonIgnore
    public boolean getAllowLinksOrDefault() {
        return allowLinks == null ? false : allowLinks;
    }

    @Deprecated
    @Nullable
    @JsonProperty
    public Boolean getAllowStitchedLinks() {
        return allowStitchedLinks;
    }

    /**
     * Same unboxing rule as getAllowLinksOrDefault: null becomes false.
     */
    @Deprecated
    @JsonIgnore
    public boolean getAllowStitchedLinksOrDefault() {
        return allowStitchedLinks == null ? false : allowStitchedLinks;
    }

    @Deprecated
    @Nullable
    @JsonProperty
    public List<String> getAllowedLinkTypes() {
        return allowedLinkTypes;
    }

    @Deprecated
    @Nullable
    @JsonProperty
    public String getDefaultLinkType() {
        return defaultLinkType;
    }

    @Deprecated
    @Nullable
    @JsonIgnore
    public String getAllowedLinkTypesAsCsv() {
        // Null stays null here; getAllowedLinkTypesOrDefaultAsCsv supplies "lan" instead.
        return allowedLinkTypes == null ? null : String.join(",", allowedLinkTypes);
    }

    @Deprecated
    @Nonnull
    @JsonIgnore
    public String getAllowedLinkTypesOrDefaultAsCsv() {
        // Builds on getAllowedLinkTypesOrDefault, so a null list gives "lan", and ["lan","vlan"]
        // gives "lan,vlan".
        return String.join(",", getAllowedLinkTypesOrDefault());
    }

    @Deprecated
    @Nonnull
    @JsonIgnore
    public String getDefaultLinkTypeOrDefault() {
        // Falls back to "lan" independently of allowedLinkTypes; the two defaults are not derived
        // from each other.
        return (defaultLinkType == null) ? "lan" : defaultLinkType;
    }

    @Deprecated
    @Nonnull
    @JsonIgnore
    public List<String> getAllowedLinkTypesOrDefault() {
        // Returns a one-element read-only list when unset, so the result is never null and never
        // modifiable.
        return (allowedLinkTypes == null) ? Collections.singletonList("lan") : allowedLinkTypes;
    }

    @JsonProperty
    public String getHardwareType() {
        return hardwareType;
    }

    @JsonProperty
    public String getDiskImage() {
        return diskImage;
    }

    @JsonProperty
    public String getComponentUrn() {
        return componentUrn;
    }

    @Nullable
    @JsonProperty
    public Boolean getAutoFilterFixedNodesByHardwareType() {
        return autoFilterFixedNodesByHardwareType;
    }

    @JsonIgnore
    public boolean getAutoFilterFixedNodesByHardwareTypeOrDefault() {
        // Unlike the deprecated link flags, a null value here defaults to true, so auto-filtering
        // is on unless explicitly set to false.
        return autoFilterFixedNodesByHardwareType == null ? true : autoFilterFixedNodesByHardwareType;
    }

    @Nullable
    @JsonProperty
    public Boolean getAutoFilterFixedNodesBySliverType() {
        return autoFilterFixedNodesBySliverType;
    }

    @JsonIgnore
    public boolean getAutoFilterFixedNodesBySliverTypeOrDefault() {
        // Same rule as the hardware-type flag: null means true.
        return autoFilterFixedNodesBySliverType == null ? true : autoFilterFixedNodesBySliverType;
    }

    @Nullable
    @JsonProperty
    public List<String> getFilterFixedNodesByHardwareType() {
        return filterFixedNodesByHardwareType;
    }

    @Nonnull
    @JsonIgnore
    public List<String> getFilterFixedNodesByHardwareTypeOrDefault() {
        // Empty read-only list when unset, which lets callers skip a null check.
        return filterFixedNodesByHardwareType == null ? Collections.emptyList() : filterFixedNodesByHardwareType;
    }

    @Nullable
    @JsonIgnore
    public String getFilterFixedNodesByHardwareTypeAsCsv() {
        // Collectors.joining(",") gives the same result as String.join: null gives null, and an
        // empty list gives "".
        return filterFixedNodesByHardwareType == null ? null : filterFixedNodesByHardwareType.stream().collect(Collectors.joining(","));
    }

    @Nullable
    @JsonProperty
    public List<String> getFilterFixedNodesBySliverType() {
        return filterFixedNodesBySliverType;
    }

    @Nonnull
    @JsonIgnore
    public List<String> getFilterFixedNodesBySliverTypeOrDefault() {
        // Empty list when unset, matching the hardware-type variant.
        return filterFixedNodesBySliverType == null ? Collections.emptyList() : filterFixedNodesBySliverType;
    }

    @Nullable
    @JsonIgnore
    public String getFilterFixedNodesBySliverTypeAsCsv() {
        // Comma-joined with no spaces, for example ["a","b"] gives "a,b"; null stays null.
        return filterFixedNodesBySliverType == null ? null : filterFixedNodesBySliverType.stream().collect(Collectors.joining(","));
    }

    @Nullable
    @JsonProperty
    public List<LinkInfo> getLinkInfo() {
        return linkInfo;
    }

    /**
     * Written with the shared Dropwizard mapper. Null gives null and an empty list gives "[]". The
     * checked JsonProcessingException is wrapped in a RuntimeException so callers need not handle
     * it.
     */
    @Nullable
    @JsonIgnore
    public String getLinkInfoAsJson() {
        try {
            return linkInfo == null ? null : LINKINFO_MAPPER.writeValueAsString(linkInfo);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Unexpected LinkInfo serialization problem", e);
        }
    }

    @Nonnull
    @JsonIgnore
    public String getLinkInfoOrDefaultAsJson() {
        try {
            // With linkInfo null it writes the empty default list, giving "[]", so unlike
            // getLinkInfoAsJson it never returns null.
            return LINKINFO_MAPPER.writeValueAsString(getLinkInfoOrDefault());
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Unexpected LinkInfo serialization problem", e);
        }
    }

    @Nonnull
    @JsonIgnore
    public List<LinkInfo> getLinkInfoOrDefault() {
        // Empty read-only list when unset; getLinkInfoOrDefaultAsJson relies on this to produce
        // "[]".
        return (linkInfo == null) ? Collections.emptyList() : linkInfo;
    }

    @Nullable
    @JsonProperty
    public String getOverwriteServerName() {
        return overwriteServerName;
    }

    @JsonIgnore
    public boolean hasOverwriteServerName() {
        // True for any non-null value, whatever its content.
        return overwriteServerName != null;
    }

    @Nullable
    @JsonProperty
    public Boolean getAllowSiteSelection() {
        return allowSiteSelection;
    }

    @JsonIgnore
    public boolean isSiteSelectionAllowed() {
        // Compares against the Boolean.FALSE constant, so both null and true count as allowed;
        // only an explicit false disables site selection.
        return allowSiteSelection != Boolean.FALSE;
    }

    /**
     * Requires the exact same class, so a subclass instance is never equal, and inherited state is
     * checked through super.equals first; any field added here must also go into hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Resource resource = (Resource) o;
        return Objects.equals(server, resource.server) &&
                Objects.equals(resourceClass, resource.resourceClass) &&
                Objects.equals(rspecElementName, resource.rspecElementName) &&
                Objects.equals(layer3, resource.layer3) &&
                Objects.equals(requireFixedNodeAssignment, resource.requireFixedNodeAssignment) &&
                Objects.equals(requireDiskImage, resource.requireDiskImage) &&
                Objects.equals(requireHardwareType, resource.requireHardwareType) &&
                Objects.equals(allowFixedNodeAssignment, resource.allowFixedNodeAssignment) &&
                Objects.equals(allowDiskImage, resource.allowDiskImage) &&
                Objects.equals(allowHardwareType, resource.allowHardwareType) &&
                Objects.equals(autoFilterFixedNodesByHardwareType, resource.autoFilterFixedNodesByHardwareType) &&
                Objects.equals(autoFilterFixedNodesBySliverType, resource.autoFilterFixedNodesBySliverType) &&
                Objects.equals(filterFixedNodesByHardwareType, resource.filterFixedNodesByHardwareType) &&
                Objects.equals(filterFixedNodesBySliverType, resource.filterFixedNodesBySliverType) &&
                Objects.equals(defaultExclusive, resource.defaultExclusive) &&
                Objects.equals(allowModifyExclusive, resource.allowModifyExclusive) &&
                Objects.equals(sliverType, resource.sliverType) &&
                Objects.equals(hardwareType, resource.hardwareType) &&
                Objects.equals(diskImage, resource.diskImage) &&
                Objects.equals(componentUrn, resource.componentUrn) &&
                Objects.equals(allowedSliverTypes, resource.allowedSliverTypes) &&
                Objects.equals(allowLinks, resource.allowLinks) &&
                Objects.equals(allowStitchedLinks, resource.allowStitchedLinks) &&
                Objects.equals(allowedLinkTypes, resource.allowedLinkTypes) &&
                Objects.equals(defaultLinkType, resource.defaultLinkType) &&
                Objects.equals(linkInfo, resource.linkInfo) &&
                Objects.equals(overwriteServerName, resource.overwriteServerName) &&
                Objects.equals(allowSiteSelection, resource.allowSiteSelection);
    }

    @Override
    public int hashCode() {
        // Includes super.hashCode and the same fields as equals, keeping equal objects on equal
        // hashes.
        return Objects.hash(super.hashCode(), server, resourceClass, rspecElementName, layer3, requireFixedNodeAssignment, requireDiskImage, requireHardwareType, allowFixedNodeAssignment, allowDiskImage, allowHardwareType, autoFilterFixedNodesByHardwareType, autoFilterFixedNodesBySliverType, filterFixedNodesByHardwareType, filterFixedNodesBySliverType, defaultExclusive, allowModifyExclusive, sliverType, hardwareType, diskImage, componentUrn, allowedSliverTypes, allowLinks, allowStitchedLinks, allowedLinkTypes, defaultLinkType, linkInfo, overwriteServerName, allowSiteSelection);
    }

    /**
     * Pretty-prints the object as JSON with a fresh plain ObjectMapper. A failure is logged with
     * the inherited id and returned as a message instead of being thrown, so toString never fails
     * the caller.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Resource " + id + " to JSON", e);
            return "Exception converting Resource " + id + " to JSON: " + e.getMessage();
        }
    }

    /**
     * Optional matching criteria for one LinkInfo entry. Unlike Resource, it stores its lists
     * exactly as passed, without copying or wrapping them.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    public static class LinkInfoFilter {

        /**
         * The three match flags and the id, category and federation lists are all nullable and are
         * omitted from the JSON when null.
         */
        @Nullable
        private final Boolean matchSameResource;
        @Nullable
        private final Boolean matchAnySameServer;
        @Nullable
        private final Boolean matchAnyInterServer;
        @Nullable
        private final List<Integer> matchResourceId;
        @Nullable
        private final List<Integer> matchServerId;
        @Nullable
        private final List<String> matchCategory;
        @Nullable
        private final List<String> matchFederation;
        /**
         * Nullable, and omitted from output when null.
         */
        @Nullable
        private final Integer maxNodeCount;

        /**
         * Plain assignment of each argument, with no defaults or checks; JSON names come from the
         * parameter annotations.
         */
        public LinkInfoFilter(
                @JsonProperty("matchSameResource") @Nullable Boolean matchSameResource,
                @JsonProperty("matchAnySameServer") @Nullable Boolean matchAnySameServer,
                @JsonProperty("matchAnyInterServer") @Nullable Boolean matchAnyInterServer,
                @JsonProperty("matchResourceId") @Nullable List<Integer> matchResourceId,
                @JsonProperty("matchServerId") @Nullable List<Integer> matchServerId,
                @JsonProperty("matchCategory") @Nullable List<String> matchCategory,
                @JsonProperty("matchFederation") @Nullable List<String> matchFederation,
                @JsonProperty("maxNodeCount") @Nullable Integer maxNodeCount) {
            this.matchSameResource = matchSameResource;
            this.matchAnySameServer = matchAnySameServer;
            this.matchAnyInterServer = matchAnyInterServer;
            this.matchResourceId = matchResourceId;
            this.matchServerId = matchServerId;
            this.matchCategory = matchCategory;
            this.matchFederation = matchFederation;
            this.maxNodeCount = maxNodeCount;
        }

        @JsonProperty
        @Nullable
        public Boolean getMatchSameResource() {
            return matchSameResource;
        }

        @JsonProperty
        @Nullable
        public Boolean getMatchAnySameServer() {
            return matchAnySameServer;
        }

        @JsonProperty
        @Nullable
        public Boolean getMatchAnyInterServer() {
            return matchAnyInterServer;
        }

        @JsonProperty
        @Nullable
        public List<Integer> getMatchResourceId() {
            return matchResourceId;
        }

        @JsonProperty
        @Nullable
        public List<Integer> getMatchServerId() {
            return matchServerId;
        }

        @JsonProperty
        @Nullable
        public List<String> getMatchCategory() {
            return matchCategory;
        }

        @JsonProperty
        @Nullable
        public List<String> getMatchFederation() {
            return matchFederation;
        }

        @JsonProperty
        @Nullable
        public Integer getMaxNodeCount() {
            return maxNodeCount;
        }

        /**
         * Uses instanceof, unlike Resource.equals, so subclasses can compare equal; lists compare
         * by element order.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LinkInfoFilter)) return false;
            LinkInfoFilter that = (LinkInfoFilter) o;
            return Objects.equals(matchSameResource, that.matchSameResource) &&
                    Objects.equals(matchAnySameServer, that.matchAnySameServer) &&
                    Objects.equals(matchAnyInterServer, that.matchAnyInterServer) &&
                    Objects.equals(matchResourceId, that.matchResourceId) &&
                    Objects.equals(matchServerId, that.matchServerId) &&
                    Objects.equals(matchCategory, that.matchCategory) &&
                    Objects.equals(matchFederation, that.matchFederation) &&
                    Objects.equals(maxNodeCount, that.maxNodeCount);
        }

        @Override
        public int hashCode() {
            // Hashes the same eight fields that equals compares.
            return Objects.hash(matchSameResource, matchAnySameServer, matchAnyInterServer, matchResourceId, matchServerId, matchCategory, matchFederation, maxNodeCount);
        }
    }

    /**
     * The link rules that apply when a LinkInfo's filter matches; each field is nullable and
     * stored as passed, lists included.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    public static class LinkInfoRules {

        @Nullable
        private final Boolean allowLink;
        @Nullable
        private final Boolean allowNoLinkType;
        /**
         * Per-rule counterpart of Resource's deprecated allowedLinkTypes and defaultLinkType; no
         * "lan" fallback is applied here.
         */
        @Nullable
        private final List<String> allowedLinkTypes;
        @Nullable
        private final String defaultLinkType;

        /**
         * Stores all four values as given, with no defaults or checks.
         */
        public LinkInfoRules(@JsonProperty("allowLink") @Nullable Boolean allowLink,
                             @JsonProperty("allowNoLinkType") @Nullable Boolean allowNoLinkType,
                             @JsonProperty("allowedLinkTypes") @Nullable List<String> allowedLinkTypes,
                             @JsonProperty("defaultLinkType") @Nullable String defaultLinkType) {
            this.allowLink = allowLink;
            this.allowNoLinkType = allowNoLinkType;
            this.allowedLinkTypes = allowedLinkTypes;
            this.defaultLinkType = defaultLinkType;
        }

        @JsonProperty
        @Nullable
        public Boolean getAllowLink() {
            return allowLink;
        }

        @JsonProperty
        @Nullable
        public Boolean getAllowNoLinkType() {
            return allowNoLinkType;
        }

        @JsonProperty
        @Nullable
        public List<String> getAllowedLinkTypes() {
            return allowedLinkTypes;
        }

        @JsonProperty
        @Nullable
        public String getDefaultLinkType() {
            return defaultLinkType;
        }

        /**
         * Uses instanceof and compares all four fields, including list order.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LinkInfoRules)) return false;
            LinkInfoRules that = (LinkInfoRules) o;
            return Objects.equals(allowLink, that.allowLink) &&
                    Objects.equals(allowNoLinkType, that.allowNoLinkType) &&
                    Objects.equals(allowedLinkTypes, that.allowedLinkTypes) &&
                    Objects.equals(defaultLinkType, that.defaultLinkType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(allowLink, allowNoLinkType, allowedLinkTypes, defaultLinkType);
        }
    }


    /**
     * Pairs an optional filter with its rules; the constructor stores both without null checks, so
     * the Nonnull on rules is not enforced here.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    public static class LinkInfo {

        @Nullable
        private final LinkInfoFilter filter;
        @Nonnull
        private final LinkInfoRules rules;

        /**
         * Jackson creator; absent JSON keys arrive as the parameter values passed by the
         * deserializer.
         */
        @JsonCreator
        public LinkInfo(
                @JsonProperty("filter") @Nullable LinkInfoFilter filter,
                @JsonProperty("rules") @Nonnull LinkInfoRules rules) {
            this.filter = filter;
            this.rules = rules;
        }

        @JsonProperty
        @Nullable
        public LinkInfoFilter getFilter() {
            return filter;
        }

        @JsonProperty
        @Nonnull
        public LinkInfoRules getRules() {
            return rules;
        }

        /**
         * Equality rests on the filter and the rules, both of which define their own equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LinkInfo)) return false;
            LinkInfo linkInfo = (LinkInfo) o;
            return Objects.equals(filter, linkInfo.filter) &&
                    Objects.equals(rules, linkInfo.rules);
        }

        @Override
        public int hashCode() {
            return Objects.hash(filter, rules);
        }

        /**
         * Same pretty-printed JSON approach as Resource.toString: failures are logged through the
         * outer class's logger and returned as text.
         */
        @Override
        public String toString() {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting Resource.LinkInfo to JSON", e);
                return "Exception converting Resource.LinkInfo to JSON: " + e.getMessage();
            }
        }
    }
}
