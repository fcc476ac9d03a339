/*
 * Collects proxy fields through chained setters or from an existing Proxy and turns them into a
 * Proxy, either complete or minimized. create passes every field together with the embedding flag
 * for a full object, while createMinimized blanks fields per minimization group. The static
 * minimize applies one minimization to a whole collection by wrapping each proxy in a new builder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Proxy.class)
public class ProxyBuilder extends PrimaryIdObjectBuilder<Integer, Proxy, ProxyBuilder> {
    private String name;
    private String type;
    private String hostname;
    private String portRange;
    private String hostKey;
    private String usernamePattern;

    public ProxyBuilder() {
    }

    /**
     * Starts from every field of orig, so changing one value through a setter and calling create
     * gives an edited copy while orig itself stays as it was.
     */
    public ProxyBuilder(Proxy orig) {
        super(orig);
        this.name = orig.getName();
        this.type = orig.getType();
        this.hostname = orig.getHostname();
        this.portRange = orig.getPortRange();
        this.hostKey = orig.getHostKey();
        this.usernamePattern = orig.getUsernamePattern();
    }

    public ProxyBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ProxyBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public ProxyBuilder setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public ProxyBuilder setPortRange(String portRange) {
        this.portRange = portRange;
        return this;
    }

    public ProxyBuilder setHostKey(String hostKey) {
        this.hostKey = hostKey;
        return this;
    }

    public ProxyBuilder setUsernamePattern(String usernamePattern) {
        this.usernamePattern = usernamePattern;
        return this;
    }

    @Override
    public Proxy create() {
        return new Proxy(id, name, type, hostname, portRange, hostKey, usernamePattern, uri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The name is an extra id (proxies are also looked up by name); the rest are other
     * properties.
     */
    @Override
    public Proxy createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // The uri shares the id switch, and the five remaining properties all turn on together.
        // For example, a minimization that includes the id but nothing else gives a Proxy with
        // only the id and uri set.
        return new Proxy(
                minimization.includeId() ? id : null,
                minimization.includeExtraIds() ? name : null,
                minimization.includeOtherProperties() ? type : null,
                minimization.includeOtherProperties() ? hostname : null,
                minimization.includeOtherProperties() ? portRange : null,
                minimization.includeOtherProperties() ? hostKey : null,
                minimization.includeOtherProperties() ? usernamePattern : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    /**
     * Null in gives null out; otherwise one minimized copy per element, in order.
     */
    @Nullable
    public static List<Proxy> minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                       @Nullable Collection<Proxy> in) {
        if (in == null)
            return null;
        // Builds a new list, so the caller's collection is never changed; an empty input gives an
        // empty list rather than null.
        List<Proxy> res = new ArrayList<>();
        for (Proxy proxy : in)
            res.add(new ProxyBuilder(proxy).createMinimized(minimization));
        return res;
    }
}
