/*
 * Holds one testbed server as an immutable JSON-LD object that Jackson can read and write. Jackson
 * reads JSON through the annotated constructor, while ServerBuilder calls the full constructor
 * directly. On output, the testbed and all service references go through link serializers rather
 * than plain nested objects. In equals and hashCode, every reference counts only through LinkIds,
 * so two copies that embed their testbed or services differently can still be equal. Both string
 * forms pretty-print the object with Jackson, and toString first makes a minimized copy through
 * ServerBuilder.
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
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LinkIds.idOf;
import static be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LinkIds.idsOf;

/**
 * A server of a testbed, offering services. Equality and hashing look at the testbed and at all
 * services only through their ids.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "server",
        builderClass = ServerBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Server extends PrimaryIdObject<Integer> {
    /**
     * Used only by toJson, to record a serialization failure before a message string is returned
     * in its place.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Server.class);

    /**
     * Known values of the "flags" list. getSpecialCaseId() is the id of the matching
     * LegacySfaAuthority.SpecialCase. Flags that are not listed here are used as special case id
     * themselves (see TestbedXmlResource.getSpecialCases), so no constants are needed yet.
     */
    public enum Flag {
        /**
         * The lone semicolon ends an empty constant list, which Java requires before an enum can
         * declare fields, a constructor or methods.
         */
        ;

        private final String jsonText;
        private final String specialCaseId;

        Flag(String jsonText, String specialCaseId) {
            this.jsonText = jsonText;
            this.specialCaseId = specialCaseId;
        }

        public String getJsonText() {
            return jsonText;
        }

        public String getSpecialCaseId() {
            return specialCaseId;
        }
    }

    /**
     * Every field is final and is set once by the full constructor, so a Server never changes
     * after creation; the lists are stored as passed in, not copied.
     */
    private final Testbed testbed;
    private final String name;
    private final String baseUrl;
    private final String allowedCertificateAlias;
    private final String certificateChain;
    private final Location location;
    private final String serverType;
    private final String urnTld;
    private final List<String> flags;
    private final List<Service> services;
    private final Service defaultAMService;
    private final String defaultComponentManagerUrn;
    private final List<Service> scs;
    private final List<Service> userAuth;
    private final Service defaultScs;
    private final Service defaultUserAuth;

    @JsonCreator
    Server(@JsonProperty("id") Integer id,
           @JsonProperty("testbed") Testbed testbed,
           @JsonProperty("name") String name,
           @JsonProperty("baseUrl") String baseUrl,
           @JsonProperty("allowedCertificateAlias") String allowedCertificateAlias,
           @JsonProperty("certificateChain") String certificateChain,
           @JsonProperty("location") Location location,
           @JsonProperty("serverType") String serverType,
           @JsonProperty("urnTld") String urnTld,
           @JsonProperty("flags") List<String> flags,
           @JsonProperty("services") List<Service> services,
           @JsonProperty("defaultAMService") Service defaultAMService,
           @JsonProperty("defaultComponentManagerUrn") String defaultComponentManagerUrn,
           @JsonProperty("scs") List<Service> scs,
           @JsonProperty("userAuth") List<Service> userAuth,
           @JsonProperty("defaultScs") Service defaultScs,
           @JsonProperty("defaultUserAuth") Service defaultUserAuth,
           @JsonProperty("@id") URI uri) {
        this(id, testbed, name, baseUrl, allowedCertificateAlias, certificateChain, location, serverType, urnTld,
                flags, services, defaultAMService, defaultComponentManagerUrn, scs, userAuth, defaultScs,
                defaultUserAuth, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * ServerBuilder calls this constructor with a flag chosen for each minimization. The id, uri
     * and that flag go to PrimaryIdObject, and the remaining arguments land unchanged in the
     * fields.
     */
    Server(Integer id, Testbed testbed, String name, String baseUrl, String allowedCertificateAlias,
           String certificateChain, Location location, String serverType, String urnTld, List<String> flags,
           List<Service> services, Service defaultAMService, String defaultComponentManagerUrn,
           List<Service> scs, List<Service> userAuth, Service defaultScs, Service defaultUserAuth,
           URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.testbed = testbed;
        this.name = name;
        this.baseUrl = baseUrl;
        this.allowedCertificateAlias = allowedCertificateAlias;
        this.certificateChain = certificateChain;
        this.location = location;
        this.serverType = serverType;
        this.urnTld = urnTld;
        this.flags = flags;
        this.services = services;
        this.defaultAMService = defaultAMService;
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
        this.scs = scs;
        this.userAuth = userAuth;
        this.defaultScs = defaultScs;
        this.defaultUserAuth = defaultUserAuth;
    }

    /**
     * In a server built by its testbed (builder mode), this is a non-embedded stub of that testbed
     * holding its id, uri and proxies, but not its servers.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Testbed getTestbed() {
        return testbed;
    }

    /**
     * Derived from testbed, not serialized.
     */
    @JsonIgnore
    public String getTestbedId() {
        // Because equals and hashCode use this id and not the Testbed object, a server holding a
        // full testbed and one holding an id-only stub of the same testbed still compare equal.
        return testbed == null ? null : testbed.getId();
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public String getBaseUrl() {
        return baseUrl;
    }

    @JsonProperty
    public String getAllowedCertificateAlias() {
        return allowedCertificateAlias;
    }

    @JsonProperty
    public String getCertificateChain() {
        return certificateChain;
    }

    @JsonProperty
    public Location getLocation() {
        return location;
    }

    @JsonProperty
    public String getServerType() {
        return serverType;
    }

    @JsonProperty
    public String getUrnTld() {
        return urnTld;
    }

    @JsonProperty
    public List<String> getFlags() {
        return flags;
    }

    /**
     * Services are read back with ServiceListDeserializer and written as a list of child links.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Service> getServices() {
        return services;
    }

    /**
     * Unlike the services list, the default AM service is never embedded on output and is written
     * only as a link.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Service getDefaultAMService() {
        return defaultAMService;
    }

    @JsonProperty
    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }

    /**
     * scs and userAuth are lists of services that are never embedded; each entry is written only
     * as a link.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Service> getScs() {
        return scs;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Service> getUserAuth() {
        return userAuth;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Service getDefaultScs() {
        return defaultScs;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServiceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Service getDefaultUserAuth() {
        return defaultUserAuth;
    }

    @Override
    public boolean equals(Object o) {
        // getClass rather than instanceof, so an instance of a subclass is never equal to a plain
        // Server; super.equals applies PrimaryIdObject's own comparison first.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Server server = (Server) o;
        // The compared fields must stay the same set as those hashed in hashCode, so any field
        // added here must be added there too.
        return Objects.equals(getTestbedId(), server.getTestbedId()) &&
                Objects.equals(name, server.name) &&
                Objects.equals(baseUrl, server.baseUrl) &&
                Objects.equals(allowedCertificateAlias, server.allowedCertificateAlias) &&
                Objects.equals(certificateChain, server.certificateChain) &&
                Objects.equals(location, server.location) &&
                Objects.equals(serverType, server.serverType) &&
                Objects.equals(urnTld, server.urnTld) &&
                Objects.equals(flags, server.flags) &&
                Objects.equals(idsOf(services), idsOf(server.services)) &&
                Objects.equals(idOf(defaultAMService), idOf(server.defaultAMService)) &&
                Objects.equals(defaultComponentManagerUrn, server.defaultComponentManagerUrn) &&
                Objects.equals(idsOf(scs), idsOf(server.scs)) &&
                Objects.equals(idsOf(userAuth), idsOf(server.userAuth)) &&
                Objects.equals(idOf(defaultScs), idOf(server.defaultScs)) &&
                Objects.equals(idOf(defaultUserAuth), idOf(server.defaultUserAuth));
    }

    @Override
    public int hashCode() {
        // Uses exactly the values that equals compares, including super.hashCode, so equal servers
        // always get equal hashes.
        return Objects.hash(super.hashCode(), getTestbedId(), name, baseUrl, allowedCertificateAlias, certificateChain,
                location, serverType, urnTld, flags, idsOf(services), idOf(defaultAMService),
                defaultComponentManagerUrn, idsOf(scs), idsOf(userAuth), idOf(defaultScs), idOf(defaultUserAuth));
    }

    /**
     * Pretty-prints a copy minimized with FULL_WITH_MINIMAL_LINK_IDS. Never throws.
     */
    @Override
    public String toString() {
        // Makes a new Server through ServerBuilder, so printing depends on the builder's
        // minimization rules and never alters this object.
        return toJson(ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, this));
    }

    /**
     * Pretty-prints this object as it is. Never throws.
     */
    public String toStringWithoutMinimize() {
        return toJson(this);
    }

    private String toJson(Server server) {
        // A fresh ObjectMapper is made on every call; the Jackson annotations on this class alone
        // decide what it writes.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(server);
        } catch (JsonProcessingException e) {
            // The exception is logged and its message is returned as the string, which is why both
            // printing methods never throw.
            LOG.error("Exception converting Server " + getId() + " to JSON", e);
            return "Exception converting Server " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
