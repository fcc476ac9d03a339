/*
 * Builds Server objects from individual values, from an existing Server, or from a minimal JSON
 * map, using fluent setters that each return this. create, createMinimized and createWithTestbed
 * all go through build. build first enforces the rule that each pair of object and builder fields
 * is set at most once, then copies or strips fields according to a Minimization. A null
 * minimization means "keep everything as is". The static minimize methods round-trip a Server
 * through a new builder to get a reduced copy, and Server.toString uses them too.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Like TestbedBuilder, the services and the default AM service can be given as objects (direct
 * mode) or as builders (builder mode). Only the two fields of one pair may not both be set. The
 * scs, userAuth, defaultScs and defaultUserAuth references are always objects.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Server.class)
public class ServerBuilder extends PrimaryIdObjectBuilder<Integer, Server, ServerBuilder> {
    private static final Logger LOG = LoggerFactory.getLogger(ServerBuilder.class);

    private Testbed testbed;
    private String name;
    private String baseUrl;
    private String allowedCertificateAlias;
    private String certificateChain;
    private Location location;
    private String serverType;
    private String urnTld;
    private List<String> flags;
    /**
     * services and serviceBuilders form one pair, and so do defaultAMService and
     * defaultAMServiceBuilder. At build time at most one field of each pair may be non-null, or
     * build throws.
     */
    private List<Service> services;
    private List<ServiceBuilder> serviceBuilders;
    private Service defaultAMService;
    private ServiceBuilder defaultAMServiceBuilder;
    private String defaultComponentManagerUrn;
    private List<Service> scs;
    private List<Service> userAuth;
    private Service defaultScs;
    private Service defaultUserAuth;

    public ServerBuilder() {
    }

    /**
     * Accepts only a map with "@type" "Server". An Integer "id" and a String "@id" are used; other
     * values are ignored, and a malformed "@id" is only logged.
     */
    public ServerBuilder(Map jsonMap) {
        final Object type = jsonMap.get("@type");
        if ((type == null) || !(type.equals("Server")))
            throw new IllegalArgumentException("Illegal type, cannot build Server from this: " + type);

        final Object uri = jsonMap.get("@id");
        final Object id = jsonMap.get("id");

        if (id instanceof Integer)
            this.id = (Integer) id;

        if (uri instanceof String) {
            try {
                // id and uri are not declared here; they are the id and uri fields that
                // PrimaryIdObjectBuilder lets subclasses assign.
                this.uri = new URI((String) uri);
            } catch (URISyntaxException e) {
                LOG.debug("invalid Server URI. will be ignored: \"" + uri + "\"");
            }
        }
    }

    public ServerBuilder(Server orig) {
        // The one-argument form always uses direct mode.
        this(orig, false);
    }

    /**
     * With recursiveChildBuilders the services become ServiceBuilders (builder mode) and the
     * default AM service builder is the one among them with the same id, or a new one if none
     * matches. Otherwise the services are kept as objects (direct mode).
     */
    public ServerBuilder(Server orig, final boolean recursiveChildBuilders) {
        super(orig);
        this.testbed = orig.getTestbed();
        this.name = orig.getName();
        this.baseUrl = orig.getBaseUrl();
        this.allowedCertificateAlias = orig.getAllowedCertificateAlias();
        this.certificateChain = orig.getCertificateChain();
        this.location = orig.getLocation();
        this.serverType = orig.getServerType();
        this.urnTld = orig.getUrnTld();
        // flags, scs, userAuth and the other plain references are shared with orig, not copied.
        this.flags = orig.getFlags();
        this.defaultComponentManagerUrn = orig.getDefaultComponentManagerUrn();
        this.scs = orig.getScs();
        this.userAuth = orig.getUserAuth();
        this.defaultScs = orig.getDefaultScs();
        this.defaultUserAuth = orig.getDefaultUserAuth();

        if (!recursiveChildBuilders) {
            // The services list is copied, so a later addService on this builder never changes
            // orig's list.
            this.services = orig.getServices() == null ? null : new ArrayList<>(orig.getServices());
            this.defaultAMService = orig.getDefaultAMService();
        } else {
            if (orig.getServices() != null) {
                this.serviceBuilders = new ArrayList<>();
                for (Service service : orig.getServices()) {
                    ServiceBuilder serviceBuilder = new ServiceBuilder(service);
                    // The default AM service is matched by id, and a null id never matches. On a
                    // match, the same ServiceBuilder instance sits in both serviceBuilders and
                    // defaultAMServiceBuilder, so an edit through one shows in both.
                    if (orig.getDefaultAMService() != null && orig.getDefaultAMService().getId() != null
                            && orig.getDefaultAMService().getId().equals(service.getId()))
                        this.defaultAMServiceBuilder = serviceBuilder;
                    this.serviceBuilders.add(serviceBuilder);
                }
            }
            // If the default AM service is not among the services, or there are no services, it
            // gets a builder of its own made from the object itself.
            if (orig.getDefaultAMService() != null && this.defaultAMServiceBuilder == null)
                this.defaultAMServiceBuilder = new ServiceBuilder(orig.getDefaultAMService());
        }
    }

    //SETTERS

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Testbed.class)
    public ServerBuilder setTestbed(Testbed testbed) {
        this.testbed = testbed;
        return this;
    }

    /**
     * Replaces the testbed with an id-only stub. A null id removes the testbed.
     */
    public ServerBuilder setTestbedId(String testbedId) {
        // The stub is built by TestbedBuilder with ID_ONLY minimization, so only the id survives
        // and any earlier testbed object is dropped.
        this.testbed = testbedId == null ? null :
                new TestbedBuilder().setId(testbedId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
        return this;
    }

    public ServerBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ServerBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public ServerBuilder setAllowedCertificateAlias(String allowedCertificateAlias) {
        this.allowedCertificateAlias = allowedCertificateAlias;
        return this;
    }

    public ServerBuilder setCertificateChain(String certificateChain) {
        this.certificateChain = certificateChain;
        return this;
    }

    public ServerBuilder setLocation(Location location) {
        this.location = location;
        return this;
    }

    public ServerBuilder setServerType(String serverType) {
        this.serverType = serverType;
        return this;
    }

    public ServerBuilder setUrnTld(String urnTld) {
        this.urnTld = urnTld;
        return this;
    }

    public ServerBuilder setFlags(List<String> flags) {
        this.flags = flags;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class)
    public ServerBuilder setServices(List<Service> services) {
        // The caller's list is stored without copying, so a later addService appends to that list
        // as well.
        this.services = services;
        return this;
    }

    /**
     * Copies the list. A null argument clears builder mode for services.
     */
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class, builderReference = true)
    public ServerBuilder setServiceBuilders(List<ServiceBuilder> serviceBuilders) {
        // Unlike setServices, this copies the list, so later changes to the argument do not reach
        // the builder.
        this.serviceBuilders = serviceBuilders == null ? null : new ArrayList<>(serviceBuilders);
        return this;
    }

    /**
     * Lazily creates the list, so this puts the services in direct mode.
     */
    public ServerBuilder addService(Service service) {
        // If serviceBuilders is already set, this makes both fields of the pair non-null, and the
        // next build will throw IllegalStateException.
        if (services == null)
            services = new ArrayList<>();
        services.add(service);
        return this;
    }

    /**
     * Lazily creates the list, so this puts the services in builder mode.
     */
    public ServerBuilder addServiceBuilder(ServiceBuilder serviceBuilder) {
        if (serviceBuilders == null)
            serviceBuilders = new ArrayList<>();
        serviceBuilders.add(serviceBuilder);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultAMService")
    public ServerBuilder setDefaultAMService(Service defaultAMService) {
        this.defaultAMService = defaultAMService;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultAMService", builderReference = true)
    public ServerBuilder setDefaultAMServiceBuilder(ServiceBuilder defaultAMServiceBuilder) {
        this.defaultAMServiceBuilder = defaultAMServiceBuilder;
        return this;
    }

    public ServerBuilder setDefaultComponentManagerUrn(String defaultComponentManagerUrn) {
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class, name = "scs")
    public ServerBuilder setScs(List<Service> scs) {
        this.scs = scs;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Service.class, name = "userAuth")
    public ServerBuilder setUserAuth(List<Service> userAuth) {
        this.userAuth = userAuth;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultScs")
    public ServerBuilder setDefaultScs(Service defaultScs) {
        this.defaultScs = defaultScs;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Service.class, name = "defaultUserAuth")
    public ServerBuilder setDefaultUserAuth(Service defaultUserAuth) {
        this.defaultUserAuth = defaultUserAuth;
        return this;
    }

    //CREATORS

    @Override
    public Server create() {
        // A null minimization makes build pass every field through unchanged.
        return build(null, testbed);
    }

    /**
     * With FULL this is exactly create(). The urn is an extra id, the testbed is the parent, the
     * services and the default AM service are children (the default AM service always as id-only
     * link), and the other service references are kept as id-only links with the other
     * properties.
     */
    @Override
    public Server createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // FULL takes the same path as create, so it keeps the same embedded-object default.
        if (minimization == JsonLdObjectsMetaData.Minimization.FULL)
            return create();
        return build(minimization, testbed);
    }

    /**
     * Used by Testbed to give the servers it builds a link to itself, instead of the testbed set
     * in this builder. A null minimization means create().
     */
    Server createWithTestbed(@Nullable JsonLdObjectsMetaData.Minimization minimization, Testbed testbed) {
        // Turning FULL into null makes this behave exactly like create or createMinimized, except
        // that the testbed argument replaces the builder's own.
        if (minimization == JsonLdObjectsMetaData.Minimization.FULL)
            minimization = null;
        return build(minimization, testbed);
    }

    private Server build(@Nullable JsonLdObjectsMetaData.Minimization m, Testbed usedTestbed) {
        // These checks run before any minimization is applied. A builder with both services and
        // serviceBuilders set therefore throws even for a minimization that would drop the
        // children.
        if (services != null && serviceBuilders != null)
            throw new IllegalStateException("Either none, only services or only serviceBuilders must be set, not both.");
        if (defaultAMService != null && defaultAMServiceBuilder != null)
            throw new IllegalStateException("Either none, only defaultAMService or only defaultAMServiceBuilder must be set, not both.");

        // Every service reference that is not a plain child (default AM, scs, userAuth,
        // defaultScs, defaultUserAuth) is reduced to this link form whenever a minimization is
        // given.
        final JsonLdObjectsMetaData.Minimization linkMin = JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY;
        // With no minimization, both flags are true, and every field is included.
        final boolean children = m == null || m.includeChildren();
        final boolean other = m == null || m.includeOtherProperties();

        List<Service> usedServices = null;
        if (children && services != null) {
            // With no minimization, the builder's own list goes to the new Server uncopied.
            // Otherwise each service is minimized with the children minimization from m.
            usedServices = m == null ? services : ServiceBuilder.minimize(m.getChildrenMinimization(), services);
        } else if (children && serviceBuilders != null) {
            // Builder mode always makes a new list with one created Service per builder, in the
            // same order.
            usedServices = new ArrayList<>();
            for (ServiceBuilder serviceBuilder : serviceBuilders)
                usedServices.add(m == null ? serviceBuilder.create() : serviceBuilder.createMinimized(m.getChildrenMinimization()));
        }

        Service usedDefaultAM = null;
        // The default AM service is kept only when children are included, and then always as a
        // MINIMAL_ID_ONLY link, whatever the children minimization says. For example, a
        // minimization without children leaves it null.
        if (children && defaultAMService != null)
            usedDefaultAM = m == null ? defaultAMService : ServiceBuilder.minimize(linkMin, defaultAMService);
        else if (children && defaultAMServiceBuilder != null)
            usedDefaultAM = m == null ? defaultAMServiceBuilder.create() : defaultAMServiceBuilder.createMinimized(linkMin);

        // The id and the uri are kept or dropped together by includeId. The testbed needs both
        // includeParent and a non-null value. defaultComponentManagerUrn is governed by
        // includeExtraIds, not by the other-properties flag. The last argument takes the base
        // builder's default when there is no minimization, and the minimization's own choice
        // otherwise.
        return new Server(
                m == null || m.includeId() ? id : null,
                (usedTestbed != null && (m == null || m.includeParent())) ?
                        (m == null ? usedTestbed : TestbedBuilder.minimize(m.getParentMinimization(), usedTestbed)) : null,
                other ? name : null,
                other ? baseUrl : null,
                other ? allowedCertificateAlias : null,
                other ? certificateChain : null,
                other ? location : null,
                other ? serverType : null,
                other ? urnTld : null,
                other ? flags : null,
                usedServices,
                usedDefaultAM,
                m == null || m.includeExtraIds() ? defaultComponentManagerUrn : null,
                !other ? null : (m == null ? scs : ServiceBuilder.minimize(linkMin, scs)),
                !other ? null : (m == null ? userAuth : ServiceBuilder.minimize(linkMin, userAuth)),
                !other ? null : (m == null ? defaultScs : ServiceBuilder.minimize(linkMin, defaultScs)),
                !other ? null : (m == null ? defaultUserAuth : ServiceBuilder.minimize(linkMin, defaultUserAuth)),
                m == null || m.includeId() ? uri : null,
                m == null ? mustSerializeAsEmbeddedObjectForNonMinimizedCreate() : m.serializeAsEmbeddedObject());
    }

    /**
     * Null in gives null out; otherwise one minimized copy per element, in order.
     */
    @Nullable
    public static List<Server> minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                        @Nullable Collection<Server> in) {
        // The result is always a new list, even for an empty input. A null element yields a null
        // entry, because the single-server minimize returns null for null.
        if (in == null)
            return null;
        List<Server> res = new ArrayList<>();
        for (Server server : in)
            res.add(minimize(minimization, server));
        return res;
    }

    @Nullable
    public static Server minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization, @Nullable Server in) {
        if (in == null)
            return null;
        // Goes through the one-argument constructor, so the copy is made in direct mode from in's
        // own services and testbed.
        return new ServerBuilder(in).createMinimized(minimization);
    }

    //GETTERS

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Testbed.class)
    public Testbed getTestbed() {
        return testbed;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class)
    public List<Service> getServices() {
        return services;
    }

    /**
     * Returns the internal list itself, not a copy, so changes to it alter what build produces.
     */
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class, builderReference = true)
    public List<ServiceBuilder> getServiceBuilders() {
        return serviceBuilders;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultAMService")
    public Service getDefaultAMService() {
        return defaultAMService;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultAMService", builderReference = true)
    public ServiceBuilder getDefaultAMServiceBuilder() {
        return defaultAMServiceBuilder;
    }

    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class, name = "scs")
    public List<Service> getScs() {
        return scs;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Service.class, name = "userAuth")
    public List<Service> getUserAuth() {
        return userAuth;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultScs")
    public Service getDefaultScs() {
        return defaultScs;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Service.class, name = "defaultUserAuth")
    public Service getDefaultUserAuth() {
        return defaultUserAuth;
    }
}
