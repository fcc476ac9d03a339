/*
 * Collects the parts of a GUI configuration and turns them into a JFedExperimenterGuiConfig with
 * createMinimized, the only method here that builds one. Setters return the builder so calls
 * chain. The ReferenceListSetter and ReferenceListGetter annotations pair each server and resource
 * class list by name for the JSON-LD metadata, and builderReference marks the builder form of
 * resourceClasses. Triggered messages and login sites are copied on set, but every other value is
 * kept by reference, so later changes to a passed server or resource class collection still reach
 * the result.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builder for {@link JFedExperimenterGuiConfig}. The resource classes are given either as
 * ResourceClass objects or as ResourceClassBuilders, not both.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = JFedExperimenterGuiConfig.class)
public class JFedExperimenterGuiConfigBuilder {
    private List<Server> bindableServers;
    private List<Server> hideServers;
    private Map<String, Object> flags;
    private GtsConfig gtsConfig;
    private List<TriggeredMessage> triggeredMessages;
    private List<LoginSite> loginSites;
    /**
     * Only one of these two may be non-null when createMinimized runs, and which one is set
     * decides how the resource classes are minimized.
     */
    private Collection<ResourceClass> resourceClasses;
    private Collection<ResourceClassBuilder> resourceClassBuilders;

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name = "bindableServers")
    public JFedExperimenterGuiConfigBuilder setBindableServers(List<Server> bindableServers) {
        this.bindableServers = bindableServers;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name = "hideServers")
    public JFedExperimenterGuiConfigBuilder setHideServers(List<Server> hideServers) {
        this.hideServers = hideServers;
        return this;
    }

    public JFedExperimenterGuiConfigBuilder setFlags(Map<String, Object> flags) {
        this.flags = flags;
        return this;
    }

    public JFedExperimenterGuiConfigBuilder setGtsConfig(GtsConfig gtsConfig) {
        this.gtsConfig = gtsConfig;
        return this;
    }

    public JFedExperimenterGuiConfigBuilder setTriggeredMessages(Collection<TriggeredMessage> triggeredMessages) {
        // Copying into a new ArrayList fixes the order in which the collection iterates and
        // detaches the builder from the caller's collection. Null stays null and means not set.
        this.triggeredMessages = triggeredMessages == null ? null : new ArrayList<>(triggeredMessages);
        return this;
    }

    public JFedExperimenterGuiConfigBuilder setLoginSites(Collection<LoginSite> loginSites) {
        this.loginSites = loginSites == null ? null : new ArrayList<>(loginSites);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = ResourceClass.class, name = "resourceClasses")
    public JFedExperimenterGuiConfigBuilder setResourceClasses(Collection<ResourceClass> resourceClasses) {
        this.resourceClasses = resourceClasses;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = ResourceClass.class, name = "resourceClasses", builderReference = true)
    public JFedExperimenterGuiConfigBuilder setResourceClassBuilders(Collection<ResourceClassBuilder> resourceClassBuilders) {
        this.resourceClassBuilders = resourceClassBuilders;
        return this;
    }

    /**
     * Each resource class, and each of its resources, is minimized with the children
     * minimization (FULL_EMBED_ONLY_CHILDREN keeps them whole and embedded). The servers become
     * id-only links, kept as in GuiConfigSetBuilder.createMinimized.
     */
    public JFedExperimenterGuiConfig createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Setting both resource class forms is rejected here rather than in the setters, so a
        // caller may set one and later clear it with null before creating.
        if (resourceClasses != null && resourceClassBuilders != null)
            throw new IllegalStateException("Either none, only resourceClasses or only resourceClassBuilders must be set, not both.");
        List<ResourceClass> usedResourceClasses = null;
        // Both branches use the children minimization of the given one, so resource classes are
        // shaped by the nested level, not by the level of this config.
        if (resourceClasses != null)
            usedResourceClasses = ResourceClassBuilder.minimize(minimization.getChildrenMinimization(), resourceClasses);
        if (resourceClassBuilders != null) {
            // Builders are minimized one by one in iteration order. An empty collection gives an
            // empty list, which still appears in the JSON, unlike null.
            usedResourceClasses = new ArrayList<>();
            for (ResourceClassBuilder b : resourceClassBuilders)
                usedResourceClasses.add(b.createMinimized(minimization.getChildrenMinimization()));
        }
        // Flags, GTS config, triggered messages and login sites are kept only when
        // includeOtherProperties holds, and the resource classes only when includeChildren holds.
        // Everything left out becomes null and is then dropped from the JSON.
        return new JFedExperimenterGuiConfig(
                minimization.includeChildren() || minimization.includeOtherProperties() ?
                        ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, bindableServers) : null,
                minimization.includeChildren() ?
                        ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, hideServers) : null,
                minimization.includeOtherProperties() ? flags : null,
                minimization.includeOtherProperties() ? gtsConfig : null,
                minimization.includeOtherProperties() ? triggeredMessages : null,
                minimization.includeOtherProperties() ? loginSites : null,
                minimization.includeChildren() ? usedResourceClasses : null);
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name = "bindableServers")
    public List<Server> getBindableServers() {
        return bindableServers;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name = "hideServers")
    public List<Server> getHideServers() {
        return hideServers;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = ResourceClass.class, name = "resourceClasses")
    public Collection<ResourceClass> getResourceClasses() {
        return resourceClasses;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = ResourceClass.class, name = "resourceClasses", builderReference = true)
    public Collection<ResourceClassBuilder> getResourceClassBuilders() {
        return resourceClassBuilders;
    }
}
