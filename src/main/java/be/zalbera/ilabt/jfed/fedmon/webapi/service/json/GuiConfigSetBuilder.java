/*
 * Mutable builder for GuiConfigSet. Start empty or from an existing set, change fields through
 * chained setters that each return this, then call create for a full object or createMinimized for
 * a reduced copy. The id and the uri live in PrimaryIdObjectBuilder, and both create methods read
 * them from there. Fields are held by reference, so lists and maps are shared with the set they
 * came from and with the objects create returns.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Links this builder to GuiConfigSet for the JSON-LD metadata, matching the builderClass named on
 * GuiConfigSet.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = GuiConfigSet.class)
public class GuiConfigSetBuilder extends PrimaryIdObjectBuilder<String, GuiConfigSet, GuiConfigSetBuilder> {
    private List<Server> bindableServers;
    private List<Server> hideServers;
    private Map<String, Object> flags;
    private GtsConfig gtsConfig;
    private List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage> triggeredMessages;
    private List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite> loginSites;
    private String description;

    public GuiConfigSetBuilder() {
    }

    /**
     * super(orig) takes the inherited state. The rest is copied by reference from the getters,
     * which return the set's own fields, so no collection is duplicated.
     */
    public GuiConfigSetBuilder(GuiConfigSet orig) {
        super(orig);
        this.bindableServers = orig.getBindableServers();
        this.hideServers = orig.getHideServers();
        this.flags = orig.getFlags();
        this.gtsConfig = orig.getGtsConfig();
        this.triggeredMessages = orig.getTriggeredMessages();
        this.loginSites = orig.getLoginSites();
        this.description = orig.getDescription();
    }

    /**
     * Marked as the reference-list setter named "bindableServers" for Server objects, the same
     * name as the getter below.
     */
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name = "bindableServers")
    public GuiConfigSetBuilder setBindableServers(List<Server> bindableServers) {
        this.bindableServers = bindableServers;
        return this;
    }

    /**
     * Reference-list setter named "hideServers", paired by name with the getter below.
     */
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, name = "hideServers")
    public GuiConfigSetBuilder setHideServers(List<Server> hideServers) {
        this.hideServers = hideServers;
        return this;
    }

    public GuiConfigSetBuilder setFlags(Map<String, Object> flags) {
        this.flags = flags;
        return this;
    }

    /**
     * Creates a TreeMap on first use, so flags added this way stay sorted by key, and a repeated
     * key overwrites the earlier value. When flags came from setFlags or the copy constructor, the
     * put goes into that shared map, and it fails if that map is read-only.
     */
    public GuiConfigSetBuilder setFlag(String key, Object value) {
        if (flags == null) {
            flags = new TreeMap<>();
        }
        flags.put(key, value);
        return this;
    }

    public GuiConfigSetBuilder setGtsConfig(GtsConfig gtsConfig) {
        this.gtsConfig = gtsConfig;
        return this;
    }

    public GuiConfigSetBuilder setTriggeredMessages(List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage> triggeredMessages) {
        this.triggeredMessages = triggeredMessages;
        return this;
    }

    public GuiConfigSetBuilder setLoginSites(List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite> loginSites) {
        this.loginSites = loginSites;
        return this;
    }

    public GuiConfigSetBuilder setDescription(String description) {
        this.description = description;
        return this;
    }


    /**
     * Passes every field as held, nulls included; nothing is validated or copied.
     */
    @Override
    public GuiConfigSet create() {
        return new GuiConfigSet(id,
                bindableServers,
                hideServers,
                flags,
                gtsConfig,
                triggeredMessages,
                loginSites,
                description,
                uri);
    }

    /**
     * Each part is kept only when the Minimization asks for it: id and uri follow includeId, and
     * the five plain fields follow includeOtherProperties. bindableServers survive when
     * includeChildren or includeOtherProperties is true, hideServers only when includeChildren is,
     * and both are reduced to MINIMAL_ID_ONLY servers. For example, includeOtherProperties true
     * with includeChildren false keeps bindableServers but drops hideServers.
     */
    @Override
    public GuiConfigSet createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new GuiConfigSet(
                minimization.includeId() ? id : null,
                ((bindableServers == null) || !(minimization.includeChildren() || minimization.includeOtherProperties())) ?
                        null :
                        ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, bindableServers),
                ((hideServers == null) || !(minimization.includeChildren())) ?
                        null :
                        ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, hideServers),
                minimization.includeOtherProperties() ? flags : null,
                minimization.includeOtherProperties() ? gtsConfig : null,
                minimization.includeOtherProperties() ? triggeredMessages : null,
                minimization.includeOtherProperties() ? loginSites : null,
                minimization.includeOtherProperties() ? description : null,
                minimization.includeId() ? uri : null
        );
    }

    /**
     * Reference-list getter named "bindableServers", matching the setter above.
     */
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name = "bindableServers")
    public List<Server> getBindableServers() {
        return bindableServers;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, name = "hideServers")
    public List<Server> getHideServers() {
        return hideServers;
    }

    public Map<String, Object> getFlags() {
        return flags;
    }

    public GtsConfig getGtsConfig() {
        return gtsConfig;
    }

    public List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage> getTriggeredMessages() {
        return triggeredMessages;
    }

    public List<be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite> getLoginSites() {
        return loginSites;
    }

    public String getDescription() {
        return description;
    }
}
