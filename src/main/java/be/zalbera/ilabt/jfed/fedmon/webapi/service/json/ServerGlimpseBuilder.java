/*
 * Builds ServerGlimpse objects, and the ServerGlimpse_v1 shape, from advertisement, health,
 * reputation, maintenance and server-reference data that can be set whole or merged in piece by
 * piece. The copy constructor and the whole-section setters copy incoming objects into the
 * builder's own containers: case-insensitive TreeMaps for components and counts, sorted TreeSets,
 * and the private MutableSliverTypeInfo and MutableDiskImage holders. The merge and add methods
 * then change those containers in place. When create, createMinimized or create_v1 runs, that
 * state is turned back into value objects. A section is emitted only when one of its fields is
 * non-null, and nested Result and Server references are cut down to their id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts.CountScope;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts.CountedObject;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse.AdvertisementInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse.AdvertisementInfo.ComponentDetails;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse.AdvertisementInfo.DiskImage;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse.AdvertisementInfo.HardwareTypeInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse.AdvertisementInfo.SliverTypeInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse.HealthInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.JsonLdObjectBuilderInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceGetter;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.ReferenceSetter;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY;

/**
 * Keeps the glimpse as separate mutable fields rather than as nested objects, so pieces can be set
 * or merged one at a time and combined only when a create method runs.
 */
@JsonLdObjectBuilderInfo(objectClass = ServerGlimpse.class)
public class ServerGlimpseBuilder extends ForeignIdObjectBuilder<ServerGlimpse, ServerGlimpseBuilder> {
    /**
     * Used only to warn when setDiskImages meets an image that has neither a name nor a url.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpseBuilder.class);

    /**
     * At most one of server and serverBuilder may be non-null when a create method runs; with both
     * set, each create method throws IllegalStateException.
     */
    private Server server;
    private ServerBuilder serverBuilder;

    /**
     * A non-null value in any field from here through hwCounts makes the create methods emit an
     * advertisement section. hardwareTypeInfo is not part of that test.
     */
    private Timestamp advertisementTimestamp;
    private Result advertisementResult;
    private URI rspec;
    private Set<String> componentManagerIds;
    /**
     * Keyed by component id with case-insensitive ordering, so "Node1" and "node1" share one
     * entry. Entries are never changed in place: each change stores a rebuilt ComponentDetails.
     */
    private TreeMap<String, ComponentDetails> componentDetails;
    /**
     * Keyed by the image name, or by its url when the name is null.
     */
    private Map<String, MutableDiskImage> diskImagesById;
    /**
     * Keys are a CountedObject key prefix followed by a CountScope key suffix. Lookups ignore
     * case.
     */
    private TreeMap<String, Integer> counts;
    /**
     * Keys are a hardware type followed by a CountScope key suffix. Lookups ignore case.
     */
    private TreeMap<String, Integer> hwCounts;
    /**
     * Holds only entries whose sliver type is non-null. The single entry without a sliver type is
     * kept in nullSliverTypeInfo instead.
     */
    private Map<String, MutableSliverTypeInfo> sliverTypeInfoBySliverType;
    private MutableSliverTypeInfo nullSliverTypeInfo;

    /**
     * A non-null value in any of these six fields makes the create methods emit a HealthInfo.
     */
    private Timestamp healthTimestamp;
    private Result healthResult;
    private Integer health;
    private String healthExplanation;
    private String healthExplanationFull;
    private String healthStatus;

    /**
     * Passed to the built glimpse without being checked.
     */
    private Integer reputation;
    /**
     * setMaintenance fills this with a copy of the caller's list. addMaintenance appends to it.
     */
    private List<MaintenanceInfo> maintenance;

    /**
     * Carried into the advertisement section only when some other advertisement field is set. When
     * it is the only field set, no advertisement section is built.
     */
    private HardwareTypeInfo hardwareTypeInfo;

    public ServerGlimpseBuilder() {
    }

    /**
     * Goes through the same setters the public API uses, so every collection from the original is
     * copied into this builder's own sorted containers. The server reference is kept as a Server,
     * never as a builder.
     */
    public ServerGlimpseBuilder(ServerGlimpse orig) {
        super(orig);

        this.server = orig.getServer();
        this.serverBuilder = null;

        // setAdvertisementInfo also overwrites hardwareTypeInfo, and clears it when the original
        // has no advertisement.
        setAdvertisementInfo(orig.getAdvertisementInfo());
        setHealthInfo(orig.getHealthInfo());
        setMaintenance(orig.getMaintenance());
        setReputation(orig.getReputation());
    }

    /**
     * Setting this alone does not make the create methods emit an advertisement section.
     */
    public ServerGlimpseBuilder setHardwareTypeInfo(HardwareTypeInfo hardwareTypeInfo) {
        this.hardwareTypeInfo = hardwareTypeInfo;
        return this;
    }

    /**
     * Shares the reference name "server" with setServerBuilder. Only one of the two may be set
     * before create is called.
     */
    @ReferenceSetter(objectClass = Server.class, name = "server")
    public ServerGlimpseBuilder setServer(Server server) {
        this.server = server;
        return this;
    }

    /**
     * Marked as the builder-valued form of the same "server" reference. create turns the builder
     * into an id-only Server.
     */
    @ReferenceSetter(objectClass = Server.class, name = "server", builderReference = true)
    public ServerGlimpseBuilder setServerBuilder(ServerBuilder serverBuilder) {
        this.serverBuilder = serverBuilder;
        return this;
    }

    /**
     * Narrows the return type so chained calls keep the ServerGlimpseBuilder type. The uri field
     * comes from the superclass.
     */
    @Override
    public ServerGlimpseBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Replaces every advertisement field instead of merging. A null argument clears all of them,
     * including hardwareTypeInfo.
     */
    public ServerGlimpseBuilder setAdvertisementInfo(AdvertisementInfo advertisementInfo) {
        if (advertisementInfo == null) {
            this.advertisementTimestamp = null;
            this.advertisementResult = null;
            this.rspec = null;
            this.diskImagesById = null;
            this.nullSliverTypeInfo = null;
            this.sliverTypeInfoBySliverType = null;
            this.counts = null;
            this.hwCounts = null;
            this.componentManagerIds = null;
            this.componentDetails = null;
            this.hardwareTypeInfo = null;
        } else {
            this.advertisementTimestamp = advertisementInfo.getTimestamp();
            this.advertisementResult = advertisementInfo.getResult();
            this.rspec = advertisementInfo.getRspec();
            // Both count maps are reset first, so a source without counts leaves them null rather
            // than keeping values from before.
            this.counts = null;
            this.hwCounts = null;
            if (advertisementInfo.getCounts() != null) {
                // Re-keyed case-insensitively. If the source holds keys that differ only in case,
                // such as "a" and "A", they collapse to one entry and the later value wins.
                this.counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                this.counts.putAll(advertisementInfo.getCounts());
            }
            if (advertisementInfo.getHwCounts() != null) {
                this.hwCounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                this.hwCounts.putAll(advertisementInfo.getHwCounts());
            }
            // A TreeSet with natural ordering, so manager ids stay case-sensitive, unlike the
            // component and count maps.
            this.componentManagerIds = advertisementInfo.getComponentManagerIds() == null ? null : new TreeSet<>(advertisementInfo.getComponentManagerIds());
            // Each of these setters replaces its container with a fresh copy, or with null when
            // the source value is null.
            setComponentDetails(advertisementInfo.getComponentDetails());
            setDiskImages(advertisementInfo.getDiskImages());
            setSliverTypeInfo(advertisementInfo.getSliverTypeInfo());
            setHardwareTypeInfo(advertisementInfo.getHardwareTypeInfo());
        }
        return this;
    }

    /**
     * A null argument clears all six health fields, so create builds no HealthInfo until one of
     * them is set again.
     */
    public ServerGlimpseBuilder setHealthInfo(HealthInfo healthInfo) {
        if (healthInfo != null) {
            healthTimestamp = healthInfo.getTimestamp();
            healthResult = healthInfo.getResult();
            health = healthInfo.getHealth();
            healthExplanation = healthInfo.getHealthExplanation();
            healthExplanationFull = healthInfo.getHealthExplanationFull();
            healthStatus = healthInfo.getStatus();
        } else {
            healthTimestamp = null;
            healthResult = null;
            health = null;
            healthExplanation = null;
            healthExplanationFull = null;
            healthStatus = null;
        }
        return this;
    }

    public ServerGlimpseBuilder setAdvertisementTimestamp(Timestamp timestamp) {
        this.advertisementTimestamp = timestamp;
        return this;
    }

    /**
     * The Date is converted through getTime, so a null Date throws NullPointerException. Use the
     * Timestamp overload to clear the value.
     */
    public ServerGlimpseBuilder setAdvertisementTimestamp(Date timestamp) {
        this.advertisementTimestamp = new Timestamp(timestamp.getTime());
        return this;
    }

    @ReferenceSetter(objectClass = Result.class, name = "advertisementResult")
    public ServerGlimpseBuilder setAdvertisementResult(Result result) {
        this.advertisementResult = result;
        return this;
    }

    /**
     * Stores a Result holding only the given id. A null id clears the result.
     */
    public ServerGlimpseBuilder setAdvertisementResultId(Long resultId) {
        this.advertisementResult = (resultId == null ? null : new ResultBuilder().setId(resultId).create());
        return this;
    }

    public ServerGlimpseBuilder setRspec(URI rspec) {
        this.rspec = rspec;
        return this;
    }

    /**
     * Replaces all sliver type entries. A null list clears both the map and the entry without a
     * sliver type.
     */
    private void setSliverTypeInfo(List<SliverTypeInfo> sliverTypeInfos) {
        if (sliverTypeInfos == null) {
            sliverTypeInfoBySliverType = null;
            nullSliverTypeInfo = null;
        } else {
            nullSliverTypeInfo = null;
            sliverTypeInfoBySliverType = new HashMap<>();
            for (SliverTypeInfo sliverTypeInfo : sliverTypeInfos) {
                if (sliverTypeInfo.getSliverType() == null) {
                    // At most one entry without a sliver type is expected. With assertions
                    // disabled, a later one replaces the earlier one.
                    assert nullSliverTypeInfo == null;
                    nullSliverTypeInfo = new MutableSliverTypeInfo(sliverTypeInfo);
                } else {
                    sliverTypeInfoBySliverType.put(sliverTypeInfo.getSliverType(), new MutableSliverTypeInfo(sliverTypeInfo));
                }
            }
        }
    }

    /**
     * Adds to the entry that has no sliver type, creating it if needed. For example, calling with
     * "pc" and then "gpu" leaves one entry whose hardware types are {gpu, pc}.
     */
    public ServerGlimpseBuilder addNoSliverHardwareType(String hardwareType) {
        mergeSliverTypeInfo(null, Collections.singleton(hardwareType), null, null);
        return this;
    }

    public ServerGlimpseBuilder addNoSliverHardwareType(Collection<String> hardwareTypes) {
        mergeSliverTypeInfo(null, hardwareTypes, null, null);
        return this;
    }

    /**
     * Creates the entry for sliverType, or merges into the existing one. Hardware types and
     * flavors are added to the existing sets, a non-null default disk image replaces the old one,
     * and null arguments leave existing values alone. Example: an existing xen entry ({pc}, no
     * flavors, "img1") merged with ({pc, gpu}, {small}, null) becomes ({gpu, pc}, {small},
     * "img1").
     */
    public ServerGlimpseBuilder mergeSliverTypeInfo(String sliverType, Collection<String> hardwareTypes, Collection<String> flavors, String defaultDiskImage) {
        // The map is created even when only the null-type entry is touched. From then on it is
        // non-null, which by itself makes create emit an advertisement section.
        if (sliverTypeInfoBySliverType == null) {
            sliverTypeInfoBySliverType = new HashMap<>();
        }
        MutableSliverTypeInfo existing = sliverType == null ? nullSliverTypeInfo : sliverTypeInfoBySliverType.get(sliverType);
        if (existing == null) {
            MutableSliverTypeInfo update = new MutableSliverTypeInfo(sliverType, hardwareTypes, flavors, defaultDiskImage);
            if (sliverType == null) {
                nullSliverTypeInfo = update;
            } else {
                sliverTypeInfoBySliverType.put(sliverType, update);
            }
        } else {
            if (hardwareTypes != null) {
                existing.addHardwareTypes(hardwareTypes);
            }
            if (flavors != null) {
                existing.addFlavors(flavors);
            }
            if (defaultDiskImage != null) {
                existing.setDefaultDiskImage(defaultDiskImage);
            }
        }
        return this;
    }

    /**
     * Copies into a sorted set. A null argument clears the ids.
     */
    public ServerGlimpseBuilder setComponentManagerIds(Collection<String> componentManagerIds) {
        this.componentManagerIds = (componentManagerIds == null ? null : new TreeSet<>(componentManagerIds));
        return this;
    }

    /**
     * The set ignores an id that is already present.
     */
    public ServerGlimpseBuilder addComponentManagerId(String componentManagerId) {
        if (this.componentManagerIds == null)
            this.componentManagerIds = new TreeSet<>();
        this.componentManagerIds.add(componentManagerId);
        return this;
    }

    /**
     * Replaces all component details, keyed case-insensitively by getId. Each detail needs a
     * non-null id, because the case-insensitive comparator cannot compare null. Ids that differ
     * only in case keep the last detail given.
     */
    public ServerGlimpseBuilder setComponentDetails(Collection<ComponentDetails> componentDetails) {
        if (componentDetails == null) {
            this.componentDetails = null;
        } else {
            this.componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (ComponentDetails d: componentDetails) {
                this.componentDetails.put(d.getId(), d);
            }
        }
        return this;
    }

    public ServerGlimpseBuilder addComponentDetails(ComponentDetails componentDetails) {
        if (this.componentDetails == null)
            this.componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.componentDetails.put(componentDetails.getId(), componentDetails);
        return this;
    }

    /**
     * Despite the name, this marks each listed component as available and leaves components not in
     * the list unchanged. The collection must not be null.
     */
    public ServerGlimpseBuilder setAvailableComponentIds(Collection<String> availableComponentIds) {
        for (String ci: availableComponentIds) {
            addAvailableComponentId(ci);
        }
        return this;
    }

    /**
     * Marks each listed component unavailable, without replacing the other entries. The collection
     * must not be null.
     */
    public ServerGlimpseBuilder setUnavailableComponentIds(Collection<String> unavailableComponentIds) {
        for (String ci: unavailableComponentIds) {
            addUnavailableComponentId(ci);
        }
        return this;
    }

    /**
     * The component map must already exist; setComponentDetails, addComponentDetails or an
     * add*ComponentId call creates it. An unknown component gets a new entry that has only its id
     * and location.
     */
    public ServerGlimpseBuilder setLocationForComponent(String componentId, ComponentDetails.Location location) {
        ComponentDetails d = componentDetails.get(componentId);
        // An entry with a null id is treated like a missing one. The assert checks that the stored
        // id matches the requested one.
        if (d != null && d.getId() != null) {
            assert(d.getId().equals(componentId));
            // ComponentDetails is rebuilt whole, copying every field except the one being changed.
            componentDetails.put(componentId, new ComponentDetails(componentId, d.getHardwareTypes(), d.getAvailable(),
                    location, d.getComponentManagerId(), d.getSiteId()));
        } else {
            componentDetails.put(componentId, new ComponentDetails(componentId, null, null,
                    location, null, null));
        }
        return this;
    }

    /**
     * Like setLocationForComponent, but replaces both the hardware type list and the location.
     * Availability, manager id and site id are kept from the existing entry.
     */
    public ServerGlimpseBuilder setHardwareTypesAndLocationForComponent(String componentId, List<String> hardwareTypes, ComponentDetails.Location location) {
        ComponentDetails d = componentDetails.get(componentId);
        if (d != null && d.getId() != null) {
            assert(d.getId().equals(componentId));
            componentDetails.put(componentId, new ComponentDetails(componentId, hardwareTypes, d.getAvailable(), location,
                    d.getComponentManagerId(), d.getSiteId()));
        } else {
            componentDetails.put(componentId, new ComponentDetails(componentId, hardwareTypes, null, location,
                    null, null));
        }
        return this;
    }

    /**
     * Replaces only the hardware type list and keeps every other field. The component map must
     * already exist.
     */
    public ServerGlimpseBuilder setHardwareTypesForComponent(String componentId, List<String> hardwareTypes) {
        ComponentDetails d = componentDetails.get(componentId);
        if (d != null && d.getId() != null) {
            assert(d.getId().equals(componentId));
            componentDetails.put(componentId, new ComponentDetails(componentId, hardwareTypes, d.getAvailable(), d.getLocation(),
                    d.getComponentManagerId(), d.getSiteId()));
        } else {
            componentDetails.put(componentId, new ComponentDetails(componentId, hardwareTypes, null, null,
                    null, null));
        }
        return this;
    }

    /**
     * Appends to a copy of the current hardware type list. Because it is a list, repeats are kept:
     * adding "pc" to ["pc"] gives ["pc", "pc"].
     */
    public ServerGlimpseBuilder addHardwareTypeForComponent(String componentId, String hardwareType) {
        ComponentDetails d = componentDetails.get(componentId);
        if (d != null && d.getId() != null) {
            assert(d.getId().equals(componentId));
            List<String> newHardwareTypes = (d.getHardwareTypes() == null ? new ArrayList<>() : new ArrayList<>(d.getHardwareTypes()));
            newHardwareTypes.add(hardwareType);
            componentDetails.put(componentId, new ComponentDetails(componentId, newHardwareTypes, d.getAvailable(), d.getLocation(),
                    d.getComponentManagerId(), d.getSiteId()));
        } else {
            // A new component starts with a fixed-size single-element list. Later appends still
            // work, because they copy it into an ArrayList first.
            componentDetails.put(componentId, new ComponentDetails(componentId, Arrays.asList(hardwareType), null, null,
                    null, null));
        }
        return this;
    }

    /**
     * Replaces only the component manager id of one component. The component map must already
     * exist.
     */
    public ServerGlimpseBuilder setComponentManagerIdForComponent(String componentId, String componentManagerId) {
        ComponentDetails d = componentDetails.get(componentId);
        if (d != null && d.getId() != null) {
            assert(d.getId().equals(componentId));
            componentDetails.put(componentId, new ComponentDetails(componentId, d.getHardwareTypes(), d.getAvailable(), d.getLocation(),
                    componentManagerId, d.getSiteId()));
        } else {
            componentDetails.put(componentId, new ComponentDetails(componentId, null, null, null,
                    componentManagerId, null));
        }
        return this;
    }

    /**
     * Replaces only the site id of one component. The component map must already exist.
     */
    public ServerGlimpseBuilder setSiteIdForComponent(String componentId, String siteId) {
        ComponentDetails d = componentDetails.get(componentId);
        if (d != null && d.getId() != null) {
            assert(d.getId().equals(componentId));
            componentDetails.put(componentId, new ComponentDetails(componentId, d.getHardwareTypes(), d.getAvailable(), d.getLocation(),
                    d.getComponentManagerId(), siteId));
        } else {
            componentDetails.put(componentId, new ComponentDetails(componentId, null, null, null,
                    null, siteId));
        }
        return this;
    }

    /**
     * Creates the map if needed. An existing entry is rebuilt only when its availability is not
     * already true, and a new component gets an entry with only its id and available set to true.
     */
    public ServerGlimpseBuilder addAvailableComponentId(String componentId) {
        if (this.componentDetails == null)
            this.componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ComponentDetails d = componentDetails.get(componentId);
        if (d != null && d.getId() != null) {
            if (d.getAvailable() == null || (!d.getAvailable())) {
                componentDetails.put(componentId, new ComponentDetails(componentId, d.getHardwareTypes(), true, d.getLocation(),
                        d.getComponentManagerId(), d.getSiteId()));
            }
        } else {
            componentDetails.put(componentId, new ComponentDetails(componentId, null, true, null,
                    null, null));
        }
        return this;
    }

    /**
     * Mirror of addAvailableComponentId. An entry is rebuilt only when its availability is null or
     * true, and a new entry gets available set to false.
     */
    public ServerGlimpseBuilder addUnavailableComponentId(String componentId) {
        if (this.componentDetails == null)
            this.componentDetails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ComponentDetails d = componentDetails.get(componentId);
        if (d != null && d.getId() != null) {
            if (d.getAvailable() == null || d.getAvailable()) {
                componentDetails.put(componentId, new ComponentDetails(componentId, d.getHardwareTypes(), false, d.getLocation(),
                        d.getComponentManagerId(), d.getSiteId()));
            }
        } else {
            componentDetails.put(componentId, new ComponentDetails(componentId, null, false, null,
                null, null));
        }
        return this;
    }

    /**
     * Replaces all disk images. The id is the name, or the url when the name is null. Images with
     * neither are skipped with a warning, and a later image with the same id replaces an earlier
     * one.
     */
    public ServerGlimpseBuilder setDiskImages(Collection<DiskImage> diskImages) {
        if (diskImages == null) {
            diskImagesById = null;
        } else {
            diskImagesById = new HashMap<>();
            for (DiskImage diskImage: diskImages) {
                String id = diskImage.getName() != null ? diskImage.getName() : diskImage.getUrl();
                if (id == null) {
                    LOG.warn("Ignoring DiskImage without name or url");
                } else {
                    diskImagesById.put(id, new MutableDiskImage(diskImage));
                }
            }
        }
        return this;
    }

    /**
     * Forwards to the collection overload, so a null sliver type collection on the image adds no
     * sliver types.
     */
    public ServerGlimpseBuilder mergeDiskImage(DiskImage diskImage) {
        mergeDiskImage(diskImage.getName(), diskImage.getUrl(), diskImage.getDescription(),
                diskImage.getVersion(), diskImage.getOs(), diskImage.getSliverTypes());
        return this;
    }

    /**
     * An image that is already present keeps its url, description, version and os; only the sliver
     * type is added. Example: merging ("ubuntu", ..., "xen") and then ("ubuntu", ..., "kvm") gives
     * one image with sliver types {kvm, xen}.
     */
    public ServerGlimpseBuilder mergeDiskImage(String name, String url, String description, String version, String os, String sliverType) {
        String id = name != null ? name : url;
        // Name and url must not both be null. With assertions disabled, the image would be stored
        // under a null key.
        assert(id != null);

        if (diskImagesById == null) {
            diskImagesById = new HashMap<>();
        }

        MutableDiskImage existing = diskImagesById.get(id);
        if (existing == null) {
            MutableDiskImage newDi = new MutableDiskImage(name, url, description, version, os);
            if (sliverType != null) {
                newDi.addSliverType(sliverType);
            }
            diskImagesById.put(id, newDi);
        } else {
            if (sliverType != null) {
                existing.addSliverType(sliverType);
            }
        }
        return this;
    }
    /**
     * Same as the single-type overload, but adds every sliver type in the collection to the
     * image's sorted set.
     */
    public ServerGlimpseBuilder mergeDiskImage(String name, String url, String description, String version, String os, Collection<String> sliverTypes) {
        String id = name != null ? name : url;
        assert(id != null);

        if (diskImagesById == null) {
            diskImagesById = new HashMap<>();
        }

        MutableDiskImage existing = diskImagesById.get(id);
        if (existing == null) {
            MutableDiskImage newDi = new MutableDiskImage(name, url, description, version, os);
            if (sliverTypes != null) {
                newDi.addSliverTypes(sliverTypes);
            }
            diskImagesById.put(id, newDi);
        } else {
            if (sliverTypes != null) {
                existing.addSliverTypes(sliverTypes);
            }
        }
        return this;
    }

    /**
     * Replaces all counts with a case-insensitive copy. A null argument clears them.
     */
    public ServerGlimpseBuilder setCounts(Map<String, Integer> counts) {
        if (counts == null) {
            this.counts = null;
        } else {
            this.counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            this.counts.putAll(counts);
        }
        return this;
    }

    /**
     * Writes both the ALL and the AVAILABLE key for the object. A null value is stored as a null
     * entry, not removed, unlike in setHwCount.
     */
    public ServerGlimpseBuilder setCount(CountedObject object, Integer all, Integer available) {
        assert (object != null);
        if (this.counts == null)
            this.counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.counts.put(object.getKeyPrefixName() + CountScope.ALL.getKeySuffixName(), all);
        this.counts.put(object.getKeyPrefixName() + CountScope.AVAILABLE.getKeySuffixName(), available);
        return this;
    }

    /**
     * Writes the single key made of the object's prefix followed by the scope's suffix.
     */
    public ServerGlimpseBuilder setCount(CountedObject object, CountScope scope, Integer value) {
        assert (object != null);
        assert (scope != null);
        if (this.counts == null)
            this.counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.counts.put(object.getKeyPrefixName() + scope.getKeySuffixName(), value);
        return this;
    }

    /**
     * Replaces all hardware type counts with a case-insensitive copy. A null argument clears them.
     */
    public ServerGlimpseBuilder setHwCounts(Map<String, Integer> hwCounts) {
        if (hwCounts == null) {
            this.hwCounts = null;
        } else {
            this.hwCounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            this.hwCounts.putAll(hwCounts);
        }
        return this;
    }

    /**
     * A null value removes its key, so a missing count is absent from the map rather than stored
     * as null.
     */
    public ServerGlimpseBuilder setHwCount(@Nonnull String hwType, Integer all, Integer available) {
        assert (hwType != null);
        if (this.hwCounts == null)
            this.hwCounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (all != null) {
            this.hwCounts.put(hwType + CountScope.ALL.getKeySuffixName(), all);
        } else {
            this.hwCounts.remove(hwType + CountScope.ALL.getKeySuffixName());
        }
        if (available != null) {
            this.hwCounts.put(hwType + CountScope.AVAILABLE.getKeySuffixName(), available);
        } else {
            this.hwCounts.remove(hwType + CountScope.AVAILABLE.getKeySuffixName());
        }
        return this;
    }

    /**
     * Sets or removes one hardware type count. The key is the hardware type followed by the scope
     * suffix.
     */
    public ServerGlimpseBuilder setHwCount(@Nonnull String hwType, @Nonnull CountScope scope, Integer value) {
        assert (hwType != null);
        assert (scope != null);
        if (this.hwCounts == null)
            this.hwCounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (value != null) {
            this.hwCounts.put(hwType + scope.getKeySuffixName(), value);
        } else {
            this.hwCounts.remove(hwType + scope.getKeySuffixName());
        }
        return this;
    }

    public ServerGlimpseBuilder setHealthTimestamp(Timestamp healthTimestamp) {
        this.healthTimestamp = healthTimestamp;
        return this;
    }

    /**
     * A null Date throws NullPointerException here, because of the getTime call.
     */
    public ServerGlimpseBuilder setHealthTimestamp(Date healthTimestamp) {
        this.healthTimestamp = new Timestamp(healthTimestamp.getTime());
        return this;
    }

    @ReferenceSetter(objectClass = Result.class, name = "healthResult")
    public ServerGlimpseBuilder setHealthResult(Result healthResult) {
        this.healthResult = healthResult;
        return this;
    }

    /**
     * Stores a Result holding only the given id. A null id clears it.
     */
    public ServerGlimpseBuilder setHealthResultId(Long resultId) {
        this.healthResult = (resultId == null ? null : new ResultBuilder().setId(resultId).create());
        return this;
    }

    public ServerGlimpseBuilder setHealth(Integer health) {
        this.health = health;
        return this;
    }

    public ServerGlimpseBuilder setHealthExplanation(String healthExplanation) {
        this.healthExplanation = healthExplanation;
        return this;
    }

    public ServerGlimpseBuilder setHealthExplanationFull(String healthExplanationFull) {
        this.healthExplanationFull = healthExplanationFull;
        return this;
    }

    public ServerGlimpseBuilder setHealthStatus(String healthStatus) {
        this.healthStatus = healthStatus;
        return this;
    }

    public ServerGlimpseBuilder setReputation(@Nullable Integer reputation) {
        this.reputation = reputation;
        return this;
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach this builder.
     */
    public ServerGlimpseBuilder setMaintenance(@Nullable List<MaintenanceInfo> newMaintenanceInfos) {
        if (newMaintenanceInfos == null) {
            maintenance = null;
        } else {
            maintenance = new ArrayList<>(newMaintenanceInfos);
        }
        return this;
    }
    /**
     * Creates the list on first use, then appends.
     */
    public ServerGlimpseBuilder addMaintenance(@Nonnull MaintenanceInfo extraMaintenanceInfo) {
        if (maintenance == null) {
            maintenance = new ArrayList<>();
        }
        maintenance.add(extraMaintenanceInfo);
        return this;
    }

    /**
     * Builds the full glimpse. Nested Result and Server references are reduced to id-only objects
     * through their builders.
     */
    @Override
    public ServerGlimpse create() {
        if (serverBuilder != null && server != null)
            throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");

        // A fresh ResultBuilder copies the stored result, so the minimized copy does not change
        // the stored field.
        final Result usedAdvertisementResult = (advertisementResult == null ? null : new ResultBuilder(advertisementResult).createMinimized(MINIMAL_ID_ONLY));
        // An advertisement section is emitted only when at least one advertisement field is set. A
        // builder with only hardwareTypeInfo set yields no advertisement section.
        final boolean hasAdvertisement = (
                advertisementTimestamp != null
                || usedAdvertisementResult != null
                || rspec != null
                || sliverTypeInfoBySliverType != null
                || nullSliverTypeInfo != null
                || diskImagesById != null
                || componentManagerIds != null
                || componentDetails != null
                || counts != null
                || hwCounts != null
        );
        // The component details are passed as the values of the case-insensitive map, so they come
        // out in id order, ignoring case.
        final AdvertisementInfo advertisementInfo = hasAdvertisement ?  new AdvertisementInfo(
                advertisementTimestamp,
                usedAdvertisementResult,
                rspec,
                getSliverTypeInfo(),
                getDiskImages(),
                componentManagerIds,
                (componentDetails == null ? null : componentDetails.values()),
                counts,
                hwCounts,
                hardwareTypeInfo
        ) : null;

        final Result usedHealthResult = (healthResult == null ? null : new ResultBuilder(healthResult).createMinimized(MINIMAL_ID_ONLY));
        // Each HealthInfo field is tested, including a health result that was given as an id only.
        final boolean hasHealth = ( health != null
                || healthExplanation != null
                || healthExplanationFull != null
                || usedHealthResult != null
                || healthStatus != null
                || healthTimestamp != null
        );
        final HealthInfo healthInfo = hasHealth ? new HealthInfo(
                healthTimestamp,
                usedHealthResult,
                health,
                healthExplanation,
                healthExplanationFull,
                healthStatus
        ) : null;

        // The server reference comes from serverBuilder only when no Server is set. Both paths
        // give an id-only Server, and the result is null when neither is set.
        Server usedServer;
        if (server == null && serverBuilder != null) {
            usedServer = serverBuilder.createMinimized(MINIMAL_ID_ONLY);
        } else {
            usedServer = (server == null ? null : new ServerBuilder(server).createMinimized(MINIMAL_ID_ONLY));
        }

        return new ServerGlimpse(
                advertisementInfo,
                healthInfo,
                usedServer,
                reputation,
                maintenance,
                uri
        );
    }

    /**
     * Builds every part the way create does, then keeps server and uri only when the minimization
     * includes the id, and all other parts only when it includes other properties. Nested
     * references are always reduced to id only, whatever minimization is passed.
     */
    @Override
    public ServerGlimpse createMinimized(Minimization minimization) {
        if (serverBuilder != null && server != null)
            throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");

        final Result usedAdvertisementResult = (advertisementResult == null ? null : new ResultBuilder(advertisementResult).createMinimized(MINIMAL_ID_ONLY));
        final boolean hasAdvertisement = (
                advertisementTimestamp != null
                        || usedAdvertisementResult != null
                        || rspec != null
                        || sliverTypeInfoBySliverType != null
                        || nullSliverTypeInfo != null
                        || diskImagesById != null
                        || componentManagerIds != null
                        || componentDetails != null
                        || counts != null
                        || hwCounts != null
        );
        final AdvertisementInfo advertisementInfo = hasAdvertisement ?  new AdvertisementInfo(
                advertisementTimestamp,
                usedAdvertisementResult,
                rspec,
                getSliverTypeInfo(),
                getDiskImages(),
                componentManagerIds,
                (componentDetails == null ? null : componentDetails.values()),
                counts,
                hwCounts,
                hardwareTypeInfo
        ) : null;

        final Result usedHealthResult = (healthResult == null ? null : new ResultBuilder(healthResult).createMinimized(MINIMAL_ID_ONLY));
        final boolean hasHealth = ( health != null
                || healthExplanation != null
                || healthExplanationFull != null
                || usedHealthResult != null
                || healthStatus != null
                || healthTimestamp != null
        );
        final HealthInfo healthInfo = hasHealth ? new HealthInfo(
                healthTimestamp,
                usedHealthResult,
                health,
                healthExplanation,
                healthExplanationFull,
                healthStatus
        ) : null;

        Server usedServer;
        if (server == null && serverBuilder != null) {
            usedServer = serverBuilder.createMinimized(MINIMAL_ID_ONLY);
        } else {
            usedServer = (server == null ? null : new ServerBuilder(server).createMinimized(MINIMAL_ID_ONLY));
        }

        return new ServerGlimpse(
                minimization.includeOtherProperties() ? advertisementInfo : null,
                minimization.includeOtherProperties() ? healthInfo : null,
                minimization.includeId() ? usedServer : null,
                minimization.includeOtherProperties() ? reputation : null,
                minimization.includeOtherProperties() ? maintenance : null,
                minimization.includeId() ? uri : null
        );
    }

    /**
     * Builds the ServerGlimpse_v1 shape. Reputation, maintenance, hwCounts and hardwareTypeInfo
     * are dropped, sliver types lose their flavors, and component details become two id lists
     * split by availability.
     */
    public ServerGlimpse_v1 create_v1() {
        if (serverBuilder != null && server != null)
            throw new IllegalStateException("Either none, only server or only serverBuilder must be set, not both.");

        final Result usedAdvertisementResult = (advertisementResult == null ? null : new ResultBuilder(advertisementResult).createMinimized(MINIMAL_ID_ONLY));
        // hwCounts still counts toward this test even though the v1 shape does not carry them.
        // With only hwCounts set, the v1 advertisement section has no count data from them.
        final boolean hasAdvertisement = (
                advertisementTimestamp != null
                        || usedAdvertisementResult != null
                        || rspec != null
                        || sliverTypeInfoBySliverType != null
                        || nullSliverTypeInfo != null
                        || diskImagesById != null
                        || componentManagerIds != null
                        || componentDetails != null
                        || counts != null
                        || hwCounts != null
        );
        final ServerGlimpse_v1.AdvertisementInfo advertisementInfo = hasAdvertisement ?  new ServerGlimpse_v1.AdvertisementInfo(
                advertisementTimestamp,
                usedAdvertisementResult,
                rspec,
                getSliverTypeInfo_v1(),
                getDiskImages_v1(),
                componentManagerIds,
                getAvailableComponentIds(),
                getUnavailableComponentIds(),
                counts
        ) : null;

        final Result usedHealthResult = (healthResult == null ? null : new ResultBuilder(healthResult).createMinimized(MINIMAL_ID_ONLY));
        final boolean hasHealth = ( health != null
                || healthExplanation != null
                || healthExplanationFull != null
                || usedHealthResult != null
                || healthStatus != null
                || healthTimestamp != null
        );
        final ServerGlimpse_v1.HealthInfo healthInfo = hasHealth ? new ServerGlimpse_v1.HealthInfo(
                healthTimestamp,
                usedHealthResult,
                health,
                healthExplanation,
                healthExplanationFull,
                healthStatus
        ) : null;

        Server usedServer;
        if (server == null && serverBuilder != null) {
            usedServer = serverBuilder.createMinimized(MINIMAL_ID_ONLY);
        } else {
            usedServer = (server == null ? null : new ServerBuilder(server).createMinimized(MINIMAL_ID_ONLY));
        }

        return new ServerGlimpse_v1(
                advertisementInfo,
                healthInfo,
                usedServer,
                uri
        );
    }

    /**
     * Returns null for a null collection; otherwise calls create on each builder in iteration
     * order. The first builder that throws stops the whole call.
     */
    public static List<ServerGlimpse> createAll(Collection<ServerGlimpseBuilder> builders) {
        if (builders == null)
            return null;
        List<ServerGlimpse> res = new ArrayList<>();
        for (ServerGlimpseBuilder b: builders) {
            res.add(b.create());
        }
        return res;
    }

    @ReferenceGetter(objectClass = Server.class, name = "server")
    public Server getServer() {
        return server;
    }

    @ReferenceGetter(objectClass = Server.class, name = "server", builderReference = true)
    public ServerBuilder getServerBuilder() {
        return serverBuilder;
    }

    /**
     * Returns the advertisement timestamp, not the health timestamp.
     */
    public Date getTimestamp() {
        return advertisementTimestamp;
    }

    @ReferenceGetter(objectClass = Result.class, name = "advertisementResult")
    public Result getAdvertisementResult() {
        return advertisementResult;
    }

    public URI getRspec() {
        return rspec;
    }

    public Set<String> getComponentManagerIds() {
        return componentManagerIds;
    }

    /**
     * Returns the live map, so changes made through it change this builder.
     */
    public Map<String, ComponentDetails> getComponentDetailsMap() {
        return componentDetails;
    }

    public Collection<ComponentDetails> getComponentDetails() {
        return componentDetails == null ? null : componentDetails.values();
    }

    /**
     * A set Server wins. Otherwise the id comes from the builder, and the result is null when
     * neither is set.
     */
    public Integer getServerId() {
        return server == null ? (serverBuilder == null ? null : serverBuilder.getId()) : server.getId();
    }

    public Map<String, Integer> getCounts() {
        return counts;
    }

    public Map<String, Integer> getHwCounts() {
        return hwCounts;
    }

    public Date getHealthTimestamp() {
        return healthTimestamp;
    }

    @ReferenceGetter(objectClass = Result.class, name = "healthResult")
    public Result getHealthResult() {
        return healthResult;
    }

    public Integer getHealth() {
        return health;
    }

    public String getHealthExplanation() {
        return healthExplanation;
    }

    public String getHealthExplanationFull() {
        return healthExplanationFull;
    }

    public String getHealthStatus() {
        return healthStatus;
    }

    public Integer getReputation() {
        return reputation;
    }

    public List<MaintenanceInfo> getMaintenance() {
        return maintenance;
    }

    public HardwareTypeInfo getHardwareTypeInfo() {
        return hardwareTypeInfo;
    }

    /**
     * Returns null when there are no counts or the key is absent. The key lookup ignores case.
     */
    public Integer getCount(CountedObject object, CountScope scope) {
        if (counts == null)
            return null;
        return counts.get(object.getKeyPrefixName() + scope.getKeySuffixName());
    }

    /**
     * Returns null when there are no hardware type counts or the key is absent.
     */
    public Integer getHwCount(String hwType, CountScope scope) {
        if (hwCounts == null)
            return null;
        return hwCounts.get(hwType + scope.getKeySuffixName());
    }

    /**
     * Builds new SliverTypeInfo objects on each call. Entries with a sliver type come first, in
     * HashMap order, and the entry without one comes last.
     */
    public List<SliverTypeInfo> getSliverTypeInfo() {
        if (nullSliverTypeInfo == null && sliverTypeInfoBySliverType == null)
            return null;
        List<SliverTypeInfo> res = new ArrayList<>();

        if (sliverTypeInfoBySliverType != null) {
            for (MutableSliverTypeInfo msti: sliverTypeInfoBySliverType.values()) {
                res.add(msti.toSliverTypeInfo());
            }
        }
        if (nullSliverTypeInfo != null) {
            res.add(nullSliverTypeInfo.toSliverTypeInfo());
        }

        return res;
    }

    /**
     * Builds new DiskImage objects on each call, in HashMap order, so the output order is not
     * sorted by id.
     */
    public List<DiskImage> getDiskImages() {
        if (diskImagesById == null)
            return null;
        List<DiskImage> res = new ArrayList<>();

        for (MutableDiskImage diskImage: diskImagesById.values()) {
            res.add(diskImage.toDiskImage());
        }

        return res;
    }

    /**
     * Same layout as getSliverTypeInfo, but the v1 entries carry no flavors.
     */
    public List<ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo> getSliverTypeInfo_v1() {
        if (nullSliverTypeInfo == null && sliverTypeInfoBySliverType == null)
            return null;
        List<ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo> res = new ArrayList<>();

        if (sliverTypeInfoBySliverType != null) {
            for (MutableSliverTypeInfo msti: sliverTypeInfoBySliverType.values()) {
                res.add(msti.toSliverTypeInfo_v1());
            }
        }
        if (nullSliverTypeInfo != null) {
            res.add(nullSliverTypeInfo.toSliverTypeInfo_v1());
        }

        return res;
    }

    /**
     * Same as getDiskImages, but builds the v1 image type.
     */
    public List<ServerGlimpse_v1.AdvertisementInfo.DiskImage> getDiskImages_v1() {
        if (diskImagesById == null)
            return null;
        List<ServerGlimpse_v1.AdvertisementInfo.DiskImage> res = new ArrayList<>();

        for (MutableDiskImage diskImage: diskImagesById.values()) {
            res.add(diskImage.toDiskImage_v1());
        }

        return res;
    }

    /**
     * Ids come out in the case-insensitive order of the component map. A component of unknown
     * availability counts as unavailable, as in ServerGlimpse.AdvertisementInfo.
     */
    public List<String> getAvailableComponentIds() {
        return (componentDetails == null ? null : componentDetails.values().stream()
                .filter(Objects::nonNull)
                .filter(d -> Boolean.TRUE.equals(d.getAvailable()))
                .map(ServerGlimpse.AdvertisementInfo.ComponentDetails::getId)
                .collect(Collectors.toList()));
    }

    /**
     * This filter is the negation of the one in getAvailableComponentIds, so every non-null entry
     * appears in exactly one of the two lists.
     */
    public Collection<String> getUnavailableComponentIds() {
        return (componentDetails == null ? null : componentDetails.values().stream()
                .filter(Objects::nonNull)
                .filter(d -> !Boolean.TRUE.equals(d.getAvailable()))
                .map(ServerGlimpse.AdvertisementInfo.ComponentDetails::getId)
                .collect(Collectors.toList()));
    }

    /**
     * Working copy of one sliver type entry. The type is fixed, while the hardware types and
     * flavors are sorted sets that stay null until something is added.
     */
    private static class MutableSliverTypeInfo {
        private final String sliverType;
        private Set<String> hardwareTypes;
        private Set<String> flavors;
        private String defaultDiskImage;

        public MutableSliverTypeInfo(String sliverType) {
            this.sliverType = sliverType;
        }

        /**
         * Copies the source sets into new TreeSets, so merging never changes the original
         * SliverTypeInfo.
         */
        public MutableSliverTypeInfo(SliverTypeInfo orig) {
            this.sliverType = orig.getSliverType();
            this.defaultDiskImage = orig.getDefaultDiskImage();
            this.hardwareTypes = orig.getHardwareTypes() == null ? null : new TreeSet<>(orig.getHardwareTypes());
            this.flavors = orig.getFlavors() == null ? null : new TreeSet<>(orig.getFlavors());
        }

        public MutableSliverTypeInfo(String sliverType, Collection<String> hardwareTypes, Collection<String> flavors, String defaultDiskImage) {
            this.sliverType = sliverType;
            this.defaultDiskImage = defaultDiskImage;
            this.hardwareTypes = hardwareTypes == null ? null : new TreeSet<>(hardwareTypes);
            this.flavors = flavors == null ? null : new TreeSet<>(flavors);
        }

        public void addHardwareType(String hardwareType) {
            if (this.hardwareTypes == null) {
                this.hardwareTypes = new TreeSet<>();
            }
            this.hardwareTypes.add(hardwareType);
        }

        /**
         * Creates the set on first use. The argument must not be null; mergeSliverTypeInfo checks
         * for null before calling.
         */
        public void addHardwareTypes(Collection<String> hardwareTypes) {
            if (this.hardwareTypes == null) {
                this.hardwareTypes = new TreeSet<>();
            }
            this.hardwareTypes.addAll(hardwareTypes);
        }

        public void addFlavor(String flavor) {
            if (this.flavors == null) {
                this.flavors = new TreeSet<>();
            }
            this.flavors.add(flavor);
        }

        /**
         * Creates the set on first use. The argument must not be null; mergeSliverTypeInfo checks
         * for null before calling.
         */
        public void addFlavors(Collection<String> flavors) {
            if (this.flavors == null) {
                this.flavors = new TreeSet<>();
            }
            this.flavors.addAll(flavors);
        }

        /**
         * mergeSliverTypeInfo calls this only with a non-null image, so a merge never clears the
         * default.
         */
        public void setDefaultDiskImage(String defaultDiskImage) {
            this.defaultDiskImage = defaultDiskImage;
        }

        public SliverTypeInfo toSliverTypeInfo() {
            return new SliverTypeInfo(sliverType, hardwareTypes, flavors, defaultDiskImage);
        }

        /**
         * Drops the flavors, which the v1 shape does not carry.
         */
        public ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo toSliverTypeInfo_v1() {
            return new ServerGlimpse_v1.AdvertisementInfo.SliverTypeInfo(sliverType, hardwareTypes, defaultDiskImage);
        }
    }

    /**
     * Working copy of one disk image. Name and url are fixed, and the sorted sliver type set is
     * never null, because both constructors create it.
     */
    private static class MutableDiskImage {
        private final String name;
        private final String url;
        private String description;
        private String os;
        private String version;
        private Set<String> sliverTypes;

        public MutableDiskImage(String name, String url, String description, String version, String os) {
            this.name = name;
            this.url = url;
            this.description = description;
            this.version = version;
            this.os = os;
            // Starts with an empty set so that addSliverType and addSliverTypes need no null
            // check.
            sliverTypes = new TreeSet<>();
        }

        public MutableDiskImage(DiskImage orig) {
            this.name = orig.getName();
            this.url = orig.getUrl();
            this.description = orig.getDescription();
            this.version = orig.getVersion();
            this.os = orig.getOs();
            // A null sliver type collection on the source becomes an empty set, not null.
            this.sliverTypes = (orig.getSliverTypes() == null ? new TreeSet<>() : new TreeSet<>(orig.getSliverTypes()));
        }

        public void addSliverType(String sliverType) {
            this.sliverTypes.add(sliverType);
        }

        /**
         * The argument must not be null; each merge caller checks for null first.
         */
        public void addSliverTypes(Collection<String> sliverTypes) {
            this.sliverTypes.addAll(sliverTypes);
        }

        /**
         * The DiskImage constructor takes description, name, os, url, version, then sliverTypes.
         * That order differs from this class's own constructor, so keep it when editing.
         */
        public DiskImage toDiskImage() {
            return new DiskImage(
                    description,
                    name,
                    os,
                    url,
                    version,
                    sliverTypes
            );
        }

        /**
         * Passes the same fields in the same order to the v1 image type.
         */
        public ServerGlimpse_v1.AdvertisementInfo.DiskImage toDiskImage_v1() {
            return new ServerGlimpse_v1.AdvertisementInfo.DiskImage(
                    description,
                    name,
                    os,
                    url,
                    version,
                    sliverTypes
            );
        }
    }
}
