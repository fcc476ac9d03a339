/*
 * Holds one proxy description as an immutable JSON-LD object with a primary Integer id. Jackson
 * reads it through the annotated constructor and writes it through the annotated getters.
 * ProxyBuilder creates instances through the package-private full constructor, and because null
 * fields are left out of the JSON, a minimized copy with nulled fields serializes to a shorter
 * object. transformUsername is the one piece of behaviour: it maps a user's name onto the login
 * name for the proxy. equals, hashCode and toString all work over the same six fields plus
 * whatever the base class holds.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy (type "SSH") through which the users of a testbed reach its nodes. portRange is text
 * such as "22-30".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "proxy",
        builderClass = ProxyBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Proxy extends PrimaryIdObject<Integer> {
    private static final Logger LOG = LoggerFactory.getLogger(Proxy.class);

    /**
     * The placeholder in usernamePattern that transformUsername replaces by the username.
     */
    private static final String USERNAME_PLACEHOLDER = "{username}";

    private final String name;
    private final String type;
    private final String hostname;
    private final String portRange;
    private final String hostKey;
    private final String usernamePattern;

    @JsonCreator
    Proxy(@JsonProperty("id") Integer id,
          @JsonProperty("name") String name,
          @JsonProperty("type") String type,
          @JsonProperty("hostname") String hostname,
          @JsonProperty("portRange") String portRange,
          @JsonProperty("hostKey") String hostKey,
          @JsonProperty("usernamePattern") String usernamePattern,
          @JsonProperty("@id") URI uri) {
        this(id, name, type, hostname, portRange, hostKey, usernamePattern, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Takes the embedding flag explicitly. ProxyBuilder passes either the flag for a full create
     * or the one of the requested minimization.
     */
    Proxy(Integer id, String name, String type, String hostname, String portRange, String hostKey,
          String usernamePattern, URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.type = type;
        this.hostname = hostname;
        this.portRange = portRange;
        this.hostKey = hostKey;
        this.usernamePattern = usernamePattern;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public String getType() {
        return type;
    }

    @JsonProperty
    public String getHostname() {
        return hostname;
    }

    @JsonProperty
    public String getPortRange() {
        return portRange;
    }

    @JsonProperty
    public String getHostKey() {
        return hostKey;
    }

    @JsonProperty
    public String getUsernamePattern() {
        return usernamePattern;
    }

    /**
     * The username to log in on the proxy with: usernamePattern with every "{username}" replaced by
     * the given username (e.g. "fed4fire_{username}" gives "fed4fire_alice"). Without a pattern the
     * username is used as it is.
     */
    public String transformUsername(String username) {
        // A blank pattern such as "   " counts as no pattern. A pattern without the placeholder,
        // such as "guest", yields "guest" for every username.
        if (usernamePattern == null || usernamePattern.trim().isEmpty())
            return username;
        return usernamePattern.replace(USERNAME_PLACEHOLDER, username);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base class, which received the id and uri, must match first, so two proxies with the
        // same six fields but a different id are not equal.
        if (!super.equals(o)) return false;
        Proxy proxy = (Proxy) o;
        return Objects.equals(name, proxy.name) &&
                Objects.equals(type, proxy.type) &&
                Objects.equals(hostname, proxy.hostname) &&
                Objects.equals(portRange, proxy.portRange) &&
                Objects.equals(hostKey, proxy.hostKey) &&
                Objects.equals(usernamePattern, proxy.usernamePattern);
    }

    @Override
    public int hashCode() {
        // Hashes the base hash and the same six fields that equals compares, so equal proxies
        // always get equal hashes.
        return Objects.hash(super.hashCode(), name, type, hostname, portRange, hostKey, usernamePattern);
    }

    @Override
    public String toString() {
        // A new ObjectMapper is made on each call. A serialization failure is logged and turned
        // into a message string, so toString never throws JsonProcessingException.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Proxy " + getId() + " to JSON", e);
            return "Exception converting Proxy " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
