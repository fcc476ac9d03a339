/*
 * Immutable JSON value that gathers one server's latest advertisement snapshot, health snapshot,
 * reputation and maintenance entries, with the server itself held as a JSON-LD link. Jackson
 * builds every type here through its @JsonCreator or @JsonProperty constructor and reads it back
 * through the annotated getters. The outer object hands its "@id" URI to ForeignIdObject, while
 * the nested types only store their values. AdvertisementInfo copies incoming collections, sorts
 * disk images and keeps its count maps case-insensitive. It also answers the AdvertisementCounts
 * lookups by joining a key prefix and a scope suffix. Every toString renders the object as
 * pretty-printed JSON and logs, rather than throws, when that fails.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObject;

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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context", "availableComponentIds", "unavailableComponentIds"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "serverglimpse",
        builderClass = ServerGlimpseBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.FOREIGN)
public class ServerGlimpse extends ForeignIdObject {

    // Shared by the toString fallbacks of this class and every nested class, so all JSON
    // conversion failures are logged under ServerGlimpse.
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpse.class);
    private final AdvertisementInfo advertisementInfo;
    private final HealthInfo healthInfo;
    private final Server server;
    @Nullable private final Integer reputation;
    @Nullable private final List<MaintenanceInfo> maintenance;

    // Jackson's entry point, package-private so other code goes through the builder registered in
    // the class annotation. Each argument is stored as given, and the maintenance list is kept by
    // reference, not copied.
    @JsonCreator
    ServerGlimpse(
            @JsonProperty("advertisementInfo") AdvertisementInfo advertisementInfo,
            @JsonProperty("healthInfo") HealthInfo healthInfo,
            @JsonProperty("server") Server server,
            @JsonProperty("reputation") Integer reputation,
            @JsonProperty("maintenance") List<MaintenanceInfo> maintenance,
            @JsonProperty("@id") URI uri
    ) {
        // The "@id" URI goes to the ForeignIdObject superclass together with the metadata flag
        // meant for Jackson-created instances. The call has to come first, so the fields are set
        // only after the identity is in place.
        super(uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
        this.advertisementInfo = advertisementInfo;
        this.healthInfo = healthInfo;
        this.server = server;
        this.reputation = reputation;
        this.maintenance = maintenance;
    }

    @JsonProperty
    public AdvertisementInfo getAdvertisementInfo() {
        return advertisementInfo;
    }

    @JsonProperty
    public HealthInfo getHealthInfo() {
        return healthInfo;
    }

    // The server is not mapped as a plain bean: the named link deserializer reads it and the
    // JSON-LD link serializer writes it.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public Server getServer() {
        return server;
    }

    // Null-safe shortcut for callers that only need the id; a missing server gives null instead of
    // a NullPointerException. Kept out of the JSON by @JsonIgnore.
    @JsonIgnore
    public Integer getServerId() {
        return server == null ? null : server.getId();
    }

    @JsonProperty
    @Nullable
    public Integer getReputation() {
        return reputation;
    }

    @JsonProperty
    @Nullable
    public List<MaintenanceInfo> getMaintenance() {
        return maintenance;
    }

    // Uses a fresh default ObjectMapper on each call, whereas the nested classes use Dropwizard's
    // preconfigured Jackson.newObjectMapper(). On failure it returns an error text instead of
    // throwing, so logging a glimpse can't fail.
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting " + this.getClass().getSimpleName() + " to JSON", e);
            return "Exception converting " + this.getClass().getSimpleName() + " to JSON: " + e.getMessage();
        }
    }

    // Parsed advertisement snapshot. Its constructor normalises the collections once, and the
    // AdvertisementCounts methods read the two count maps through composed keys.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties({"@context", "availableComponentIds", "unavailableComponentIds"})
    public static class AdvertisementInfo implements AdvertisementCounts {
        private final Timestamp timestamp;
        private final Result result;
        private final URI rspec;
        private final List<DiskImage> diskImages;
        private final List<SliverTypeInfo> sliverTypeInfo;
        private final List<String> componentManagerIds;
        // Both count maps use case-insensitive ordering, so lookups match keys whatever their
        // letter case. The maps are only filled in the constructor.
        private final TreeMap<String, Integer> counts;
        private final TreeMap<String, Integer> hwCounts;
        private final List<ComponentDetails> componentDetails;
        private final HardwareTypeInfo hardwareTypeInfo;

        // One advertised component. The JSON uses the short names "hw", "loc", "compMan" and
        // "site" for the hardware types, location, component manager and site.
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties("@context")
        public static class ComponentDetails {
            private final String id;
            private final String componentManagerId;
            private final String siteId;
            private final List<String> hardwareTypes;
            private final Boolean available;
            private final Location location;

            @JsonCreator
            public ComponentDetails(
                    @JsonProperty("id") String id,
                    @JsonProperty("hw") List<String> hardwareTypes,
                    @JsonProperty("available") Boolean available,
                    @JsonProperty("loc") Location location,
                    @JsonProperty("compMan") String componentManagerId,
                    @JsonProperty("site") String siteId
            ) {
                this.id = id;
                // The copy is read-only, so later changes to the caller's list don't reach this
                // object, and getHardwareTypes can return it directly.
                this.hardwareTypes = hardwareTypes == null ? null : Collections.unmodifiableList(new ArrayList<>(hardwareTypes));
                this.available = available;
                this.location = location;
                this.componentManagerId = componentManagerId;
                this.siteId = siteId;
            }

            /**
             * Convenience form for callers that know only the id, the hardware types and
             * availability. Location, component manager and site are left null and therefore
             * omitted from the JSON.
             */
            public ComponentDetails(String id, List<String> hardwareTypes, Boolean available) {
                this(id, hardwareTypes, available, null, null, null);
            }

            @JsonProperty
            public String getId() {
                return id;
            }

            @JsonProperty("hw")
            public List<String> getHardwareTypes() {
                return hardwareTypes;
            }

            @JsonProperty
            public Boolean getAvailable() {
                return available;
            }

            /**
             * Negates the boxed flag, so available must be non-null here; unboxing null throws a
             * NullPointerException. The list methods further down test the flag against
             * Boolean.TRUE instead.
             */
            @JsonIgnore
            public Boolean getUnavailable() {
                return !available;
            }

            @JsonProperty("loc")
            public Location getLocation() {
                return location;
            }

            @JsonProperty("compMan")
            public String getComponentManagerId() {
                return componentManagerId;
            }

            @JsonProperty("site")
            public String getSiteId() {
                return siteId;
            }

            /**
             * Compares all six fields null-safely, and hashCode hashes the same six. Equal details
             * therefore collapse in hash-based sets.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                ComponentDetails that = (ComponentDetails) o;
                return Objects.equals(id, that.id) &&
                        Objects.equals(componentManagerId, that.componentManagerId) &&
                        Objects.equals(siteId, that.siteId) &&
                        Objects.equals(hardwareTypes, that.hardwareTypes) &&
                        Objects.equals(available, that.available) &&
                        Objects.equals(location, that.location);
            }

            @Override
            public int hashCode() {
                return Objects.hash(id, componentManagerId, siteId, hardwareTypes, available, location);
            }

            /**
             * Geographic position of a component. The country is optional, and the two-argument
             * constructor leaves it null, which drops it from the JSON.
             */
            @JsonInclude(JsonInclude.Include.NON_NULL)
            @JsonIgnoreProperties("@context")
            public static class Location {
                private String country;
                private Double lat;
                private Double lng;

                public Location(
                        @JsonProperty("country") String country,
                        @JsonProperty("lat") Double lat,
                        @JsonProperty("lng") Double lng) {
                    this.country = country;
                    this.lat = lat;
                    this.lng = lng;
                }

                public Location(
                        Double lat,
                        Double lng) {
                    this.country = null;
                    this.lat = lat;
                    this.lng = lng;
                }

                @JsonProperty("country")
                public String getCountry() {
                    return country;
                }

                @JsonProperty("lat")
                public Double getLatitude() {
                    return lat;
                }

                @JsonProperty("lng")
                public Double getLongitude() {
                    return lng;
                }

                @Override
                public boolean equals(Object o) {
                    if (this == o) return true;
                    if (o == null || getClass() != o.getClass()) return false;

                    Location location = (Location) o;

                    // Each field is compared so that two nulls count as equal and a null never
                    // equals a non-null value.
                    if (country != null ? !country.equals(location.country) : location.country != null) return false;
                    if (lat != null ? !lat.equals(location.lat) : location.lat != null) return false;
                    return lng != null ? lng.equals(location.lng) : location.lng == null;
                }

                @Override
                public int hashCode() {
                    // Standard 31-multiplier hash over the same three fields used by equals, with
                    // 0 standing in for a null field.
                    int result = country != null ? country.hashCode() : 0;
                    result = 31 * result + (lat != null ? lat.hashCode() : 0);
                    result = 31 * result + (lng != null ? lng.hashCode() : 0);
                    return result;
                }
            }
        }

        // Unlike the other nested types, this one and its entry type ignore every unknown JSON
        // key, not just "@context".
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class HardwareTypeInfo {
            @JsonInclude(JsonInclude.Include.NON_NULL)
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class HardwareTypeInfoEntry {
                @Nonnull
                private final String name;
                @Nullable
                private final String hrn;
                @Nullable
                private final String textDescription;
                @Nullable
                private final URI htmlDescription;

                public HardwareTypeInfoEntry(
                        @Nonnull @JsonProperty("name") String name,
                        @Nullable @JsonProperty("hrn") String hrn,
                        @Nullable @JsonProperty("textDescription") String textDescription,
                        @Nullable @JsonProperty("htmlDescription") URI htmlDescription) {
                    this.name = name;
                    this.hrn = hrn;
                    this.textDescription = textDescription;
                    this.htmlDescription = htmlDescription;
                }

                @Nonnull
                @JsonProperty
                public String getName() {
                    return name;
                }

                @Nullable
                @JsonProperty
                public String getHrn() {
                    return hrn;
                }

                @Nullable
                @JsonProperty
                public String getTextDescription() {
                    return textDescription;
                }

                @Nullable
                @JsonProperty
                public URI getHtmlDescription() {
                    return htmlDescription;
                }
            }

            @Nullable private final String textOverview;
            @Nullable private final URI htmlOverview;
            @Nonnull private final List<HardwareTypeInfoEntry> entries;

            public HardwareTypeInfo(
                    @Nullable @JsonProperty("textOverview") String textOverview,
                    @Nullable @JsonProperty("htmlOverview") URI htmlOverview,
                    @Nullable @JsonProperty("entries") List<HardwareTypeInfoEntry> entries) {
                this.textOverview = textOverview;
                this.htmlOverview = htmlOverview;
                // A missing "entries" becomes an empty list, so getEntries never returns null and
                // callers can iterate without a check. A non-null list is stored by reference.
                this.entries = (entries == null ? Collections.emptyList() : entries);
            }

            @Nullable
            @JsonProperty
            public String getTextOverview() {
                return textOverview;
            }

            @Nullable
            @JsonProperty
            public URI getHtmlOverview() {
                return htmlOverview;
            }

            @Nonnull
            @JsonProperty
            public List<HardwareTypeInfoEntry> getEntries() {
                return entries;
            }
        }

        // Copies each collection into a new read-only list, so the object keeps no reference to
        // the caller's collections. A null collection stays null and is then omitted from the
        // JSON.
        @JsonCreator
        AdvertisementInfo(
                @JsonProperty("timestamp") Timestamp timestamp,
                @JsonProperty("result") Result result,
                @JsonProperty("rspec") URI rspec,
                @JsonProperty("sliverTypeInfo") Collection<SliverTypeInfo> sliverTypeInfo,
                @JsonProperty("diskImages") Collection<DiskImage> diskImages,
                @JsonProperty("componentManagerIds") Collection<String> componentManagerIds,
                @JsonProperty("componentDetails") Collection<ComponentDetails> componentDetails,
                @JsonProperty("counts") Map<String, Integer> counts,
                @JsonProperty("hwCounts") Map<String, Integer> hwCounts,
                @JsonProperty("hardwareTypeInfo") HardwareTypeInfo hardwareTypeInfo) {
            this.timestamp = timestamp;
            this.result = result;
            this.rspec = rspec;
            this.hardwareTypeInfo = hardwareTypeInfo;
            this.sliverTypeInfo = sliverTypeInfo == null ? null : Collections.unmodifiableList(new ArrayList<>(sliverTypeInfo));
            if (diskImages == null) {
                this.diskImages = null;
            } else {
                List<DiskImage> newList = new ArrayList<>(diskImages);
                // Sorts images by name, then url, version, os and description in natural String
                // order. For example, "b" sorts after "a", and two images both named "a" are
                // ordered by url. With two or more images, those five fields must be non-null,
                // because the comparator calls compareTo on each extracted key. sliverTypes are
                // not compared, and Collections.sort is stable, so images equal on all five keys
                // keep their input order.
                Comparator<DiskImage> diskImageComparator = Comparator
                        .comparing(DiskImage::getName)
                        .thenComparing(DiskImage::getUrl)
                        .thenComparing(DiskImage::getVersion)
                        .thenComparing(DiskImage::getOs)
                        .thenComparing(DiskImage::getDescription);
                Collections.sort(newList, diskImageComparator);
                this.diskImages = Collections.unmodifiableList(newList);
            }
            this.componentManagerIds = componentManagerIds == null ? null : Collections.unmodifiableList(new ArrayList<>(componentManagerIds));
            this.componentDetails = componentDetails == null ? null : Collections.unmodifiableList(new ArrayList<>(componentDetails));
            // putAll into a case-insensitive TreeMap merges keys that differ only in case. With
            // {"x":3, "X":5}, one entry survives: it keeps the key inserted first and takes the
            // value inserted last, following the source map's iteration order. That is why
            // getCountEntriesSize can be smaller than the size of the incoming map.
            this.counts = counts == null ? null : new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (counts != null)
                this.counts.putAll(counts);
            this.hwCounts = hwCounts == null ? null : new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (hwCounts != null)
                this.hwCounts.putAll(hwCounts);
        }

        @JsonProperty
        public HardwareTypeInfo getHardwareTypeInfo() {
            return hardwareTypeInfo;
        }

        // The timestamp property is written and read through the RFC 3339 serializer and
        // deserializer pair, not Jackson's default date handling.
        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getTimestamp() {
            return timestamp;
        }

        // The result is read by the named link deserializer and written by the JSON-LD link
        // serializer, not mapped as a plain bean.
        @JsonProperty
        @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
        public Result getResult() {
            return result;
        }

        @JsonProperty
        public URI getRspec() {
            return rspec;
        }

        @JsonProperty
        public List<DiskImage> getDiskImages() {
            return diskImages;
        }

        @JsonProperty
        public List<SliverTypeInfo> getSliverTypeInfo() {
            return sliverTypeInfo;
        }

        @JsonProperty
        public List<String> getComponentManagerIds() {
            return componentManagerIds;
        }

        // Parses each id with GeniUrn.parse and drops the null results, so the list can be shorter
        // than componentManagerIds. Requires componentManagerIds to be non-null, because stream()
        // is called on it directly.
        @JsonIgnore
        public List<GeniUrn> getComponentManagerUrns() {
            return componentManagerIds.stream()
                    .map(GeniUrn::parse)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        @JsonProperty
        public List<ComponentDetails> getComponentDetails() {
            return componentDetails;
        }

        // Returns null when no details were given, otherwise a new list holding the ids flagged
        // TRUE. For example, components flagged true, false and null give [first] here and
        // [second, third] from getUnavailableComponentIds. Together the two lists split the
        // components, and both keep the details' input order.
        @JsonIgnore
        public List<String> getAvailableComponentIds() {
            if (componentDetails == null)
                return null;
            List<String> res = new ArrayList<>();
            for (ComponentDetails d : componentDetails)
                if (d.getAvailable() == Boolean.TRUE)
                    res.add(d.getId());
            return res;
        }

        @JsonIgnore
        public List<String> getUnavailableComponentIds() {
            if (componentDetails == null)
                return null;
            List<String> res = new ArrayList<>();
            for (ComponentDetails d : componentDetails)
                if (d.getAvailable() != Boolean.TRUE)
                    res.add(d.getId());
            return res;
        }

        // Returns a read-only view over the case-insensitive map, so the JSON lists keys in that
        // map's order and callers can't change the counts.
        @Nullable
        @JsonProperty
        public Map<String, Integer> getCounts() {
            if (counts == null)
                return null;
            return Collections.unmodifiableMap(counts);
        }

        @Nullable
        @JsonProperty
        public Map<String, Integer> getHwCounts() {
            if (hwCounts == null)
                return null;
            return Collections.unmodifiableMap(hwCounts);
        }

        // Builds the key as object.getKeyPrefixName() followed by scope.getKeySuffixName(), so
        // prefix P and suffix S look up key "PS". Because the map ignores case, "ps" would also
        // match. Returns null when the maps are absent or the key is missing.
        @Override
        @Nullable
        @JsonIgnore
        public Integer getCount(@Nonnull CountedObject object, @Nonnull CountScope scope) {
            if (counts == null)
                return null;
            return counts.get(object.getKeyPrefixName() + scope.getKeySuffixName());
        }

        @Override
        @Nullable
        @JsonIgnore
        public Integer getHwCount(@Nonnull String hwType, @Nonnull CountScope scope) {
            if (hwCounts == null)
                return null;
            return hwCounts.get(hwType + scope.getKeySuffixName());
        }

        // Tries every scope against every counted object, with scopes in the outer loop and
        // objects in enum declaration order, and keeps only the combinations that have a value.
        // Keys in counts that match no such combination never appear here.
        @Override
        @Nonnull
        @JsonIgnore
        public Collection<AdvertisementCountEntry> getCountEntries() {
            if (counts == null)
                return Collections.emptyList();

            List<AdvertisementCountEntry> res = new ArrayList<>();
            for (CountScope scope: CountScope.values()) {
                for (CountedObject obj: CountedObject.values()) {
                    Integer glimpseCount = getCount(obj, scope);
                    if (glimpseCount != null)
                        res.add(new AdvertisementCountEntry(obj, scope, glimpseCount));
                }
            }
            return res;
        }

        // Counts the raw map keys, including any that getCountEntries skips, so this can exceed
        // the size of that collection.
        @Override
        @JsonIgnore
        public int getCountEntriesSize() {
            if (counts == null) {
                return 0;
            }
            return counts.size();
        }

        // Tries every scope against each bare hardware type from getHwCountKeys and keeps the
        // combinations that have a value. The order of hardware types within a scope follows
        // getHwCountKeys and is unspecified.
        @Override
        @Nonnull
        @JsonIgnore
        public Collection<AdvertisementHwCountEntry> getHwCountEntries() {
            if (hwCounts == null)
                return Collections.emptyList();

            List<AdvertisementHwCountEntry> res = new ArrayList<>();
            for (CountScope scope: CountScope.values()) {
                for (String hwType: getHwCountKeys()) {
                    Integer glimpseCount = getHwCount(hwType, scope);
                    if (glimpseCount != null)
                        res.add(new AdvertisementHwCountEntry(hwType, scope, glimpseCount));
                }
            }
            return res;
        }

        @Override
        @JsonIgnore
        public int getHwCountEntriesSize() {
            if (hwCounts == null) {
                return 0;
            }
            return hwCounts.size();
        }

        // The end-anchored pattern removes one trailing AVAILABLE or ALL suffix, and Pattern.quote
        // makes those suffixes match literally. For example, with suffixes A and L, the keys "xA"
        // and "xL" both become "x", and the set keeps it once. A key with neither suffix is kept
        // whole.
        @Override
        @JsonIgnore
        public List<String> getHwCountKeys() {
            // Missing hardware counts give an empty list, so getHwCountEntries loops over nothing.
            if (hwCounts == null)
                return Collections.emptyList();

            // strip the scope suffix to get the bare hardware type names
            Set<String> res = hwCounts.keySet().stream()
                    .map(s -> s.replaceAll(
                            "(" + Pattern.quote(CountScope.AVAILABLE.getKeySuffixName())
                                    + "|" + Pattern.quote(CountScope.ALL.getKeySuffixName()) + ")$",
                            ""))
                    .collect(Collectors.toSet());
            // The list is copied from a set built by Collectors.toSet, so its order is
            // unspecified.
            return new ArrayList<>(res);
        }

        // Returns the advertisement timestamp itself; Timestamp is a subclass of Date, so no
        // conversion is needed.
        @Override
        @JsonIgnore
        @Nullable
        public Date getCountDate() {
            return timestamp;
        }

        // Pretty-prints through Dropwizard's preconfigured mapper. A conversion error is logged
        // and returned as text instead of thrown.
        @Override
        public String toString() {
            ObjectMapper mapper = Jackson.newObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting SliverTypeInfo to JSON", e);
                return "Exception converting SliverTypeInfo to JSON: " + e.getMessage();
            }
        }

        // One advertised disk image. Its five string fields drive the sort in the
        // AdvertisementInfo constructor, while equality also covers sliverTypes.
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties("@context")
        public static class DiskImage  {
            private final String description;
            private final String name;
            private final String os;
            private final String url;
            private final String version;
            private final Set<String> sliverTypes;

            @JsonCreator
            public DiskImage(
                    @JsonProperty("description") String description,
                    @JsonProperty("name") String name,
                    @JsonProperty("os") String os,
                    @JsonProperty("url") String url,
                    @JsonProperty("version") String version,
                    @JsonProperty("sliverTypes") Collection<String> sliverTypes
            ) {
                this.description = description;
                this.name = name;
                this.os = os;
                this.url = url;
                this.version = version;
                // The TreeSet copy removes duplicates and sorts the sliver types, so equality
                // doesn't depend on their input order. With natural ordering, a null element makes
                // the constructor throw.
                this.sliverTypes = sliverTypes == null ? null : new TreeSet<>(sliverTypes);
            }

            @JsonProperty
            public String getDescription() {
                return description;
            }

            @JsonProperty
            public String getName() {
                return name;
            }

            @JsonProperty
            public String getOs() {
                return os;
            }

            @JsonProperty
            public String getUrl() {
                return url;
            }

            @JsonProperty
            public String getVersion() {
                return version;
            }

            @JsonProperty
            public Set<String> getSliverTypes() {
                // Wraps the sorted set in a read-only view so callers can't edit it.
                return sliverTypes == null ? null : Collections.unmodifiableSet(sliverTypes);
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                DiskImage diskImage = (DiskImage) o;
                if (description != null ? !description.equals(diskImage.description) : diskImage.description != null) {
                    return false;
                }
                if (name != null ? !name.equals(diskImage.name) : diskImage.name != null) {
                    return false;
                }
                if (os != null ? !os.equals(diskImage.os) : diskImage.os != null) {
                    return false;
                }
                if (sliverTypes != null ? !sliverTypes.equals(diskImage.sliverTypes) : diskImage.sliverTypes != null) {
                    return false;
                }
                if (url != null ? !url.equals(diskImage.url) : diskImage.url != null) {
                    return false;
                }
                if (version != null ? !version.equals(diskImage.version) : diskImage.version != null) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                int result = (description != null ? description.hashCode() : 0);
                result = 31 * result + (name != null ? name.hashCode() : 0);
                result = 31 * result + (os != null ? os.hashCode() : 0);
                result = 31 * result + (url != null ? url.hashCode() : 0);
                result = 31 * result + (version != null ? version.hashCode() : 0);
                result = 31 * result + (sliverTypes != null ? sliverTypes.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                ObjectMapper mapper = Jackson.newObjectMapper();
                try {
                    return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
                } catch (JsonProcessingException e) {
                    LOG.error("Exception converting DiskImage to JSON", e);
                    return "Exception converting DiskImage to JSON: " + e.getMessage();
                }
            }
        }

        // Describes one sliver type. Its hardware types and flavors become sorted, de-duplicated,
        // read-only sets; for example, ["b","a","a"] becomes {a, b}. Two instances built from the
        // same values in a different order are therefore equal.
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties("@context")
        public static class SliverTypeInfo {
            private final String sliverType;
            private final Set<String> hardwareTypes;
            private final Set<String> flavors;
            private final String defaultDiskImage;

            @JsonCreator
            public SliverTypeInfo(
                    @JsonProperty("sliverType") String sliverType,
                    @JsonProperty("hardwareTypes") Collection<String> hardwareTypes,
                    @JsonProperty("flavors") Collection<String> flavors,
                    @JsonProperty("defaultDiskImage") String defaultDiskImage) {
                this.sliverType = sliverType;
                this.hardwareTypes = hardwareTypes == null ? null : Collections.unmodifiableSet(new TreeSet<>(hardwareTypes));
                this.flavors = flavors == null ? null : Collections.unmodifiableSet(new TreeSet<>(flavors));
                this.defaultDiskImage = defaultDiskImage;
            }

            @JsonProperty
            public String getSliverType() {
                return sliverType;
            }

            @JsonProperty
            public Set<String> getHardwareTypes() {
                return hardwareTypes;
            }

            @JsonProperty
            public Set<String> getFlavors() {
                return flavors;
            }

            @JsonProperty
            public String getDefaultDiskImage() {
                return defaultDiskImage;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                SliverTypeInfo that = (SliverTypeInfo) o;
                return Objects.equals(sliverType, that.sliverType) &&
                        Objects.equals(hardwareTypes, that.hardwareTypes) &&
                        Objects.equals(flavors, that.flavors) &&
                        Objects.equals(defaultDiskImage, that.defaultDiskImage);
            }

            @Override
            public int hashCode() {
                return Objects.hash(sliverType, hardwareTypes, flavors, defaultDiskImage);
            }

            @Override
            public String toString() {
                ObjectMapper mapper = Jackson.newObjectMapper();
                try {
                    return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
                } catch (JsonProcessingException e) {
                    LOG.error("Exception converting SliverTypeInfo to JSON", e);
                    return "Exception converting SliverTypeInfo to JSON: " + e.getMessage();
                }
            }
        }

    }

    // Parsed health snapshot. Its fields are stored as given. The timestamp and result use the
    // same RFC 3339 and JSON-LD link (de)serializers as AdvertisementInfo, and null fields are
    // left out of the JSON.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    public static class HealthInfo {
        private final Timestamp timestamp;
        private final Result result;
        private final Integer health;
        private final String healthExplanation;
        private final String healthExplanationFull;
        private final String status;

        @JsonCreator
        public HealthInfo(
                @JsonProperty("timestamp") Timestamp timestamp,
                @JsonProperty("result") Result result,
                @JsonProperty("health") Integer health,
                @JsonProperty("healthExplanation") String healthExplanation,
                @JsonProperty("healthExplanationFull") String healthExplanationFull,
                @JsonProperty("status") String status) {
            this.timestamp = timestamp;
            this.result = result;
            this.health = health;
            this.healthExplanation = healthExplanation;
            this.healthExplanationFull = healthExplanationFull;
            this.status = status;
        }

        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
        public Timestamp getTimestamp() {
            return timestamp;
        }

        @JsonProperty
        @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResultDeserializer.class)
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
        public Result getResult() {
            return result;
        }

        @JsonProperty
        public Integer getHealth() {
            return health;
        }

        @JsonProperty
        public String getHealthExplanation() {
            return healthExplanation;
        }

        @JsonProperty
        public String getHealthExplanationFull() {
            return healthExplanationFull;
        }

        @JsonProperty
        public String getStatus() {
            return status;
        }

        /**
         * Same pattern as the other toString methods: pretty JSON through Dropwizard's mapper, and
         * on failure a logged error and a returned message.
         */
        @Override
        public String toString() {
            ObjectMapper mapper = Jackson.newObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting HealthInfo to JSON", e);
                return "Exception converting HealthInfo to JSON: " + e.getMessage();
            }
        }
    }

}
