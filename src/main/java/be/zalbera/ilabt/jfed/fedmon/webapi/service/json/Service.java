/*
 * Holds one API endpoint of a server as an immutable JSON-LD object that Jackson reads and writes
 * directly. The annotated getters define the JSON shape, and fields that are null are left out of
 * the output. Instances come either from Jackson through the JsonCreator constructor or from
 * ServiceBuilder through the package-private full constructor, which also fixes whether the object
 * is written embedded. Minimized copies made by the builder simply carry nulls, so the NON_NULL
 * rule is what makes them smaller in JSON. Equality looks at the server only through its id.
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
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One API endpoint (e.g. "Geni.AM" version "3") offered by a server.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "service",
        builderClass = ServiceBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Service extends PrimaryIdObject<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(Service.class);

    private final Server server;
    private final String api;
    private final String apiVersion;
    private final String urn;
    private final String url;

    /**
     * Jackson entry point. The JSON carries no embed flag, so the flag is taken from
     * JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor before the call is
     * handed to the full constructor.
     */
    @JsonCreator
    Service(@JsonProperty("id") Integer id,
            @JsonProperty("server") Server server,
            @JsonProperty("api") String api,
            @JsonProperty("apiVersion") String apiVersion,
            @JsonProperty("urn") String urn,
            @JsonProperty("url") String url,
            @JsonProperty("@id") URI uri) {
        this(id, server, api, apiVersion, urn, url, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Used by ServiceBuilder. The id, uri and embed flag go to PrimaryIdObject, and the other
     * fields are stored as given, nulls included.
     */
    Service(Integer id, Server server, String api, String apiVersion, String urn, String url, URI uri,
            boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.server = server;
        this.api = api;
        this.apiVersion = apiVersion;
        this.urn = urn;
        this.url = url;
    }

    /**
     * The server is read and written through the custom classes named in these annotations rather
     * than as a plain bean, so the JSON form of this property depends on them.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Server getServer() {
        return server;
    }

    /**
     * Derived from server, not serialized. Null when there is no server.
     */
    @JsonIgnore
    public Integer getServerId() {
        return server == null ? null : server.getId();
    }

    @JsonProperty
    public String getApi() {
        return api;
    }

    @JsonProperty
    public String getApiVersion() {
        return apiVersion;
    }

    @JsonProperty
    public String getUrn() {
        return urn;
    }

    @JsonProperty
    public String getUrl() {
        return url;
    }

    /**
     * The server counts only through its id, so a service holding an id-only server equals one
     * holding the full server.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // This runs before the own fields are checked, so services that differ in what
        // PrimaryIdObject compares are unequal whatever their fields. For example, take two
        // services with server id 7, one holding the full server and one an id-only stub, with all
        // other fields alike: they are equal here.
        if (!super.equals(o)) return false;
        Service service = (Service) o;
        return Objects.equals(getServerId(), service.getServerId()) &&
                Objects.equals(api, service.api) &&
                Objects.equals(apiVersion, service.apiVersion) &&
                Objects.equals(urn, service.urn) &&
                Objects.equals(url, service.url);
    }

    @Override
    public int hashCode() {
        // Uses getServerId rather than server, so services that equals treats as equal also get
        // the same hash.
        return Objects.hash(super.hashCode(), getServerId(), api, apiVersion, urn, url);
    }

    @Override
    public String toString() {
        // A new mapper is made on each call. If serialization fails, the error is logged and a
        // message string is returned, so toString never throws.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Service " + getId() + " to JSON", e);
            return "Exception converting Service " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
