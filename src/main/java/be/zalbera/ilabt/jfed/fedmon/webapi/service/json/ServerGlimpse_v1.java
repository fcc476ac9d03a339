/*
 * Holds the older JSON form of a server glimpse: advertisement info, health info and a link to the
 * server. Each of these is handed in once through package-private constructors and is never
 * changed afterwards. On output, the object names itself with ServerGlimpse's type name, and the
 * server is always written as a link. AdvertisementInfo freezes every collection it receives. Its
 * nested SliverTypeInfo and DiskImage, and the outer HealthInfo, are subclasses of the matching
 * ServerGlimpse types that exist only to give the older form its own constructors.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The older JSON shape of a {@link ServerGlimpse}, made by ServerGlimpseBuilder.create_v1(). It has
 * no reputation, maintenance, hardware type counts or info, and no sliver type flavors; instead of
 * component details it lists the ids of the available and unavailable components.
 * It has no JsonLdObjectInfo of its own: the "serverglimpse" pathName belongs to ServerGlimpse.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class ServerGlimpse_v1 extends ForeignIdObject {
    private final AdvertisementInfo advertisementInfo;
    private final HealthInfo healthInfo;
    private final Server server;

    /**
     * The uri goes to ForeignIdObject together with the embedded-object default meant for
     * Jackson-created objects; the three parts are stored as given.
     */
    ServerGlimpse_v1(AdvertisementInfo advertisementInfo, HealthInfo healthInfo, Server server, URI uri) {
        super(uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
        this.advertisementInfo = advertisementInfo;
        this.healthInfo = healthInfo;
        this.server = server;
    }

    /**
     * The older shape was typed as a plain ServerGlimpse.
     */
    @Override
    @JsonProperty("@type")
    public String getClassName() {
        // Returns "ServerGlimpse", the simple class name, so that older and current glimpses carry
        // the same "@type" value.
        return ServerGlimpse.class.getSimpleName();
    }

    @JsonProperty
    public AdvertisementInfo getAdvertisementInfo() {
        return advertisementInfo;
    }

    @JsonProperty
    public HealthInfo getHealthInfo() {
        return healthInfo;
    }

    @JsonProperty
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
    public Server getServer() {
        return server;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties("@context")
    public static class AdvertisementInfo {
        private final Timestamp timestamp;
        private final Result result;
        private final URI rspec;
        private final List<SliverTypeInfo> sliverTypeInfo;
        private final List<DiskImage> diskImages;
        private final List<String> componentManagerIds;
        private final List<String> availableComponentIds;
        private final List<String> unavailableComponentIds;
        private final Map<String, Integer> counts;

        /**
         * Every collection is copied into an unmodifiable list that keeps the input's iteration
         * order. A null input stays null, so NON_NULL leaves that property out of the JSON.
         */
        AdvertisementInfo(Timestamp timestamp, Result result, URI rspec,
                          List<SliverTypeInfo> sliverTypeInfo, List<DiskImage> diskImages,
                          Collection<String> componentManagerIds,
                          Collection<String> availableComponentIds,
                          Collection<String> unavailableComponentIds,
                          Map<String, Integer> counts) {
            this.timestamp = timestamp;
            this.result = result;
            this.rspec = rspec;
            this.sliverTypeInfo = copyOrNull(sliverTypeInfo);
            this.diskImages = copyOrNull(diskImages);
            this.componentManagerIds = copyOrNull(componentManagerIds);
            this.availableComponentIds = copyOrNull(availableComponentIds);
            this.unavailableComponentIds = copyOrNull(unavailableComponentIds);
            // Case-insensitive keys, as in ServerGlimpse.AdvertisementInfo.
            if (counts == null) {
                this.counts = null;
            } else {
                // The TreeMap sorts keys without regard to case, and keys that differ only in case
                // collapse into one entry. For example, if putAll visits "pc"=3 and then "PC"=5,
                // the map keeps the key "pc" with value 5, and get("PC") also finds it.
                TreeMap<String, Integer> c = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                c.putAll(counts);
                this.counts = Collections.unmodifiableMap(c);
            }
        }

        private static <T> List<T> copyOrNull(Collection<T> in) {
            // A snapshot: later changes to the caller's collection do not show, and the returned
            // list rejects changes.
            return in == null ? null : Collections.unmodifiableList(new ArrayList<>(in));
        }

        @JsonProperty
        @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
        public Timestamp getTimestamp() {
            return timestamp;
        }

        @JsonProperty
        @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
        public Result getResult() {
            return result;
        }

        @JsonProperty
        public URI getRspec() {
            return rspec;
        }

        @JsonProperty
        public List<SliverTypeInfo> getSliverTypeInfo() {
            return sliverTypeInfo;
        }

        @JsonProperty
        public List<DiskImage> getDiskImages() {
            return diskImages;
        }

        @JsonProperty
        public List<String> getComponentManagerIds() {
            return componentManagerIds;
        }

        @JsonProperty
        public List<String> getAvailableComponentIds() {
            return availableComponentIds;
        }

        @JsonProperty
        public List<String> getUnavailableComponentIds() {
            return unavailableComponentIds;
        }

        @JsonProperty
        public Map<String, Integer> getCounts() {
            return counts;
        }

        /**
         * A sliver type without flavors.
         */
        public static class SliverTypeInfo extends ServerGlimpse.AdvertisementInfo.SliverTypeInfo {
            public SliverTypeInfo(String sliverType, Collection<String> hardwareTypes, String defaultDiskImage) {
                // The parent constructor takes one more argument than this one, and null is passed
                // in that slot, between the hardware types and the default disk image.
                super(sliverType, hardwareTypes, null, defaultDiskImage);
            }
        }

        public static class DiskImage extends ServerGlimpse.AdvertisementInfo.DiskImage {
            /**
             * Forwards every argument unchanged to ServerGlimpse's DiskImage constructor.
             */
            public DiskImage(String description, String name, String os, String url, String version,
                             Collection<String> sliverTypes) {
                super(description, name, os, url, version, sliverTypes);
            }
        }
    }

    public static class HealthInfo extends ServerGlimpse.HealthInfo {
        /**
         * Forwards every argument unchanged to ServerGlimpse's HealthInfo constructor.
         */
        public HealthInfo(Timestamp timestamp, Result result, Integer health, String healthExplanation,
                          String healthExplanationFull, String status) {
            super(timestamp, result, health, healthExplanation, healthExplanationFull, status);
        }
    }
}
