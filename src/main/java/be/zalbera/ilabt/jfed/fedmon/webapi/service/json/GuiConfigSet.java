/*
 * Immutable JSON-LD value holding a GUI configuration set: two server lists, a free-form flag map,
 * a GtsConfig, triggered messages, login sites and a description. Jackson builds it through the
 * package-private creator, which GuiConfigSetBuilder also calls, and writes it back through the
 * annotated getters, with server lists emitted as links. Ignored helpers render parts of it as
 * strings, either comma-separated server ids or pretty-printed JSON from a Dropwizard
 * ObjectMapper, and return null for a missing part. equals and hashCode use the id, the uri and
 * the five non-server fields.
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
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "guiconfigset",
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY,
        builderClass = GuiConfigSetBuilder.class)
public class GuiConfigSet extends PrimaryIdObject<String> {
    private final static Logger LOG = LoggerFactory.getLogger(GuiConfigSet.class);
    private final List<Server> bindableServers;
    private final List<Server> hideServers;
    // Values are arbitrary objects, so turning them into JSON can fail at run time in
    // getFlagsAsJsonString.
    private final Map<String, Object> flags;
    private final GtsConfig gtsConfig;
    private final List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage> triggeredMessages;
    private final List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite> loginSites;
    private final String description;

    // Package-private, so outside code gets instances from Jackson or GuiConfigSetBuilder. The
    // lists and the map are kept by reference, not copied.
    @JsonCreator
    GuiConfigSet(
            @JsonProperty("id") String id,
            @JsonProperty("bindableServers") List<Server> bindableServers,
            @JsonProperty("hideServers") List<Server> hideServers,
            @JsonProperty("flags") Map<String, Object> flags,
            @JsonProperty("gtsConfig") GtsConfig gtsConfig,
            @JsonProperty("triggeredMessages") List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage> triggeredMessages,
            @JsonProperty("loginSites") List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite> loginSites,
            @JsonProperty("description") String description,
            @JsonProperty("@id") URI uri) {
        super(id, uri, false);//never serialized as embedded object
        this.bindableServers = bindableServers;
        this.hideServers = hideServers;
        this.flags = flags;
        this.gtsConfig = gtsConfig;
        this.triggeredMessages = triggeredMessages;
        this.loginSites = loginSites;
        this.description = description;
    }

    // Written with NeverEmbedChildrenLinkListSerializer, so servers appear as links, and read back
    // through ServerListDeserializer.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getBindableServers() {
        return bindableServers;
    }

    // Joins each server's id, converted with toString, using commas. Ids a and b give "a,b", an
    // empty list gives an empty string, and a null list gives null.
    @JsonIgnore
    public String getBindableServersIdCsv() {
        return (bindableServers == null) ?
                null :
                bindableServers.stream().map(PrimaryIdObject::getId).map(Object::toString)
                        .collect(Collectors.joining(","));
    }

    // Same link serialization and deserialization as getBindableServers.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getHideServers() {
        return hideServers;
    }

    // Same rules as getBindableServersIdCsv, applied to hideServers.
    @JsonIgnore
    public String getHideServersIdCsv() {
        return (hideServers == null) ?
                null :
                hideServers.stream().map(PrimaryIdObject::getId).map(Object::toString)
                        .collect(Collectors.joining(","));
    }

    @JsonProperty
    public Map<String, Object> getFlags() {
        return flags;
    }

    //TODO: use JSON serialize instead of doing it manually?
    @JsonIgnore
    public String getFlagsAsJsonString() {
        // A null map gives null, and an empty map gives "{}" without building a mapper. Otherwise
        // a Dropwizard ObjectMapper pretty-prints the map. A failure is logged and rethrown as a
        // RuntimeException that carries only a message; the original exception appears only in the
        // log.
        if (flags == null) {
            return null;
        }

        if (flags.isEmpty()) {
            return "{}";
        }

        ObjectMapper mapper = io.dropwizard.jackson.Jackson.newObjectMapper();
        try {
            return  mapper.writerWithDefaultPrettyPrinter().writeValueAsString(flags);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting flags into JSON", e);
            throw new RuntimeException("Exception converting flags into JSON");
        }
    }

    @JsonProperty
    public GtsConfig getGtsConfig() {
        return gtsConfig;
    }

    //TODO: use JSON serialize instead of doing it manually?
    @JsonIgnore
    public String getGtsConfigAsJsonString() {
        // There is no empty shortcut here: any non-null GtsConfig goes through the Dropwizard
        // mapper. Failures are logged and rethrown unchecked.
        if (gtsConfig == null) {
            return null;
        }

        ObjectMapper mapper = io.dropwizard.jackson.Jackson.newObjectMapper();
        try {
            return  mapper.writerWithDefaultPrettyPrinter().writeValueAsString(gtsConfig);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting gtsConfig into JSON", e);
            throw new RuntimeException("Exception converting gtsConfig into JSON");
        }
    }

    @JsonProperty
    public List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }

    //TODO: use JSON serialize instead of doing it manually?
    @JsonIgnore
    public String getTriggeredMessagesAsJsonString() {
        // A null list gives null, an empty list gives "[]", and anything else gives pretty-printed
        // JSON. Failures are logged and rethrown unchecked.
        if (triggeredMessages == null) {
            return null;
        }
        if (triggeredMessages.isEmpty()) {
            return "[]";
        }

        ObjectMapper mapper = io.dropwizard.jackson.Jackson.newObjectMapper();
        try {
            return  mapper.writerWithDefaultPrettyPrinter().writeValueAsString(triggeredMessages);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting triggeredMessages into JSON", e);
            throw new RuntimeException("Exception converting triggeredMessages into JSON");
        }
    }

    @JsonProperty
    public List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite> getLoginSites() {
        return loginSites;
    }

    //TODO: use JSON serialize instead of doing it manually?
    @JsonIgnore
    public String getLoginSitesAsJsonString() {
        // Same null, "[]" and failure rules as getTriggeredMessagesAsJsonString, applied to
        // loginSites.
        if (loginSites == null) {
            return null;
        }
        if (loginSites.isEmpty()) {
            return "[]";
        }

        ObjectMapper mapper = io.dropwizard.jackson.Jackson.newObjectMapper();
        try {
            return  mapper.writerWithDefaultPrettyPrinter().writeValueAsString(loginSites);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting loginSites into JSON", e);
            throw new RuntimeException("Exception converting loginSites into JSON");
        }
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    // Requires the exact same class, then compares id, description, uri, flags, gtsConfig,
    // triggeredMessages and loginSites null-safely. bindableServers and hideServers take no part,
    // so two sets that differ only in their servers are equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GuiConfigSet that = (GuiConfigSet) o;

        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) {
            return false;
        }
        if (flags != null ? !flags.equals(that.flags) : that.flags != null) return false;
        if (gtsConfig != null ? !gtsConfig.equals(that.gtsConfig) : that.gtsConfig != null)
            return false;
        if (triggeredMessages != null ? !triggeredMessages.equals(that.triggeredMessages) : that.triggeredMessages != null)
            return false;
        if (loginSites != null ? !loginSites.equals(that.loginSites) : that.loginSites != null)
            return false;

        return true;
    }

    // Folds in the same seven values that equals compares, with null counting as 0, so equal sets
    // share a hash.
    @Override
    public int hashCode() {
        int result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (flags != null ? flags.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (gtsConfig != null ? gtsConfig.hashCode() : 0);
        result = 31 * result + (triggeredMessages != null ? triggeredMessages.hashCode() : 0);
        result = 31 * result + (loginSites != null ? loginSites.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    // Serializes this object directly through its Jackson annotations, using a plain ObjectMapper
    // rather than the Dropwizard one. A failure is logged and returned as text rather than thrown.
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting GuiConfigSet " + id + " to JSON", e);
            return "Exception converting GuiConfigSet " + id + " to JSON: " + e.getMessage();
        }
    }

}
