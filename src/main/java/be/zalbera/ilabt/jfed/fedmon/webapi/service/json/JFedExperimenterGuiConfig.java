/*
 * Carries the merged GUI configuration as immutable fields that Jackson reads and writes through
 * the annotated constructor and getters. Instances come from
 * JFedExperimenterGuiConfigBuilder.createMinimized or from Jackson. Any field left null is dropped
 * from the JSON by NON_NULL, so the parts a minimization leaves out do not appear at all. The
 * server lists are written with NeverEmbedChildrenLinkListSerializer and the resource classes with
 * ChildrenLinkListSerializer, and both are read back through the FedmonFullObjectLinkDeserializers
 * list deserializers.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Map;

/**
 * The GUI configuration a jFed client gets (GET /guiconfig): the config sets that apply to its
 * user, merged, with their resource classes. It has no id and no URI of its own.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "guiconfig",
        builderClass = JFedExperimenterGuiConfigBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.NONE,
        idType = JsonLdObjectsMetaData.IdType.NONE)
public class JFedExperimenterGuiConfig extends BasicLdObject {
    /**
     * Both server lists hold whatever ServerBuilder.minimize produced in the builder, and they are
     * serialized as links rather than as full server objects.
     */
    private final List<Server> bindableServers;
    private final List<Server> hideServers;
    /**
     * Flag values are untyped: Jackson maps JSON numbers, strings, booleans, arrays and objects to
     * matching Java types, and they are written back as given.
     */
    private final Map<String, Object> flags;
    private final GtsConfig gtsConfig;
    private final List<TriggeredMessage> triggeredMessages;
    private final List<LoginSite> loginSites;
    private final List<ResourceClass> resourceClasses;

    /**
     * Package-private, so outside code builds instances through the builder, while Jackson can
     * still use it as the creator. Every argument is stored as given, without copies, so null
     * means the property is absent.
     */
    @JsonCreator
    JFedExperimenterGuiConfig(
            @JsonProperty("bindableServers") List<Server> bindableServers,
            @JsonProperty("hideServers") List<Server> hideServers,
            @JsonProperty("flags") Map<String, Object> flags,
            @JsonProperty("gtsConfig") GtsConfig gtsConfig,
            @JsonProperty("triggeredMessages") List<TriggeredMessage> triggeredMessages,
            @JsonProperty("loginSites") List<LoginSite> loginSites,
            @JsonProperty("resourceClasses") List<ResourceClass> resourceClasses) {
        this.bindableServers = bindableServers;
        this.hideServers = hideServers;
        this.flags = flags;
        this.gtsConfig = gtsConfig;
        this.triggeredMessages = triggeredMessages;
        this.loginSites = loginSites;
        this.resourceClasses = resourceClasses;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getBindableServers() {
        return bindableServers;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildrenLinkListSerializer.class)
    public List<Server> getHideServers() {
        return hideServers;
    }

    @JsonProperty
    public Map<String, Object> getFlags() {
        return flags;
    }

    @JsonProperty
    public GtsConfig getGtsConfig() {
        return gtsConfig;
    }

    @JsonProperty
    public List<TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }

    @JsonProperty
    public List<LoginSite> getLoginSites() {
        return loginSites;
    }

    /**
     * Embedded in full when created with FULL_EMBED_ONLY_CHILDREN, as the GUI config resource does.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ResourceClassListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<ResourceClass> getResourceClasses() {
        return resourceClasses;
    }
}
