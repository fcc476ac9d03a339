/*
 * Mutable builder for Service. Fields are set through chained setters or copied from an existing
 * Service, then create makes a full object and createMinimized a reduced one. The static minimize
 * helpers copy a Service into a fresh builder and minimize it, which is how nested services are
 * shrunk to a given level of detail. A server can be set as a whole object or as a bare id, and a
 * bare id becomes an id-only stub.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Service.class)
public class ServiceBuilder extends PrimaryIdObjectBuilder<Integer, Service, ServiceBuilder> {
    private Server server;
    private String api;
    private String apiVersion;
    private String urn;
    private String url;

    public ServiceBuilder() {
    }

    /**
     * Copies every field, the id and uri included through the PrimaryIdObjectBuilder constructor.
     * The server object is shared with orig, not rebuilt.
     */
    public ServiceBuilder(Service orig) {
        super(orig);
        this.server = orig.getServer();
        this.api = orig.getApi();
        this.apiVersion = orig.getApiVersion();
        this.urn = orig.getUrn();
        this.url = orig.getUrl();
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class)
    public ServiceBuilder setServer(Server server) {
        this.server = server;
        return this;
    }

    /**
     * Replaces the server with an id-only stub. A null id removes the server.
     */
    public ServiceBuilder setServerId(Integer serverId) {
        // The stub comes from ServerBuilder with Minimization.ID_ONLY. Because Service.equals
        // compares servers by id, the result still equals a service holding the full server with
        // that id.
        this.server = serverId == null ? null :
                new ServerBuilder().setId(serverId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        return this;
    }

    public ServiceBuilder setApi(String api) {
        this.api = api;
        return this;
    }

    public ServiceBuilder setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public ServiceBuilder setUrn(String urn) {
        this.urn = urn;
        return this;
    }

    public ServiceBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public Service create() {
        // The embed flag here comes from the inherited rule for non-minimized objects, not from
        // any minimization.
        return new Service(id, server, api, apiVersion, urn, url, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The urn is an extra id; api, apiVersion and url are other properties; the server is the
     * parent.
     */
    @Override
    public Service createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new Service(
                minimization.includeId() ? id : null,
                (server != null && minimization.includeParent()) ? ServerBuilder.minimize(minimization.getParentMinimization(), server) : null,
                minimization.includeOtherProperties() ? api : null,
                minimization.includeOtherProperties() ? apiVersion : null,
                minimization.includeExtraIds() ? urn : null,
                minimization.includeOtherProperties() ? url : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    /**
     * Null in gives null out; otherwise one minimized copy per element, in order.
     */
    @Nullable
    public static List<Service> minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                         @Nullable Collection<Service> in) {
        if (in == null)
            return null;
        // An empty input gives an empty list. A null element gives a null entry, because the
        // single-object minimize returns null for it.
        List<Service> res = new ArrayList<>();
        for (Service service : in)
            res.add(minimize(minimization, service));
        return res;
    }

    @Nullable
    public static Service minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization, @Nullable Service in) {
        if (in == null)
            return null;
        // Works on a builder copy, so in is left unchanged.
        return new ServiceBuilder(in).createMinimized(minimization);
    }

    /**
     * The reference annotations on this getter and on setServer tie the server field to the Server
     * class for JsonLdObjectsMetaData.
     */
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class)
    public Server getServer() {
        return server;
    }

    public String getApi() {
        return api;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getUrn() {
        return urn;
    }

    public String getUrl() {
        return url;
    }
}
