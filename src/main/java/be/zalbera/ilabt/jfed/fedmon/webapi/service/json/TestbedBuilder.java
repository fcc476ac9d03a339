/*
 * Builds Testbed objects for the JSON-LD web API, starting empty, from a JSON-LD map, from an
 * existing Testbed or from another builder, then filled through chained setters. Servers, the
 * default server and proxies are held in one of two modes: as finished Server and Proxy objects,
 * or as ServerBuilder and ProxyBuilder children. usesBuilders enforces that only one mode is in
 * use and picks which Testbed constructor create and createMinimized call. createMinimized nulls
 * out fields group by group according to the Minimization flags. The static minimize helpers wrap
 * each input in a fresh builder, or reuse a given builder, and return its minimized Testbed.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers this class in the JSON-LD metadata as the builder whose product class is Testbed.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Testbed.class)
public class TestbedBuilder extends PrimaryIdObjectBuilder<String, Testbed, TestbedBuilder> {
    private static final Logger LOG = LoggerFactory.getLogger(TestbedBuilder.class);

    private String longName;
    private String interfaceUrl;
    private String pingHost;
    private String infoUrl;
    private String helpUrl;
    private String defaultComponentManagerUrn;
    private String otrsName;
    private String description;
    private String geniId;
    private URI geniHref;
    /**
     * Filled by the copy constructors and setCategories after minimizing to ID_ONLY; addCategory
     * appends categories exactly as given.
     */
    private List<TestbedCategory> categories;
    private URI resultsUri;
    private URI testInstancesUri;
    private String color;
    private String logo;

    private String nodesLocationVisualisationImageUrl;

    private String nodesLocationVisualisationCoordinatesUrl;

    /**
     * Still copied by both copy constructors and passed to Testbed, so the value survives a round
     * trip through this builder.
     */
    @Deprecated
    private Boolean allowLinks;

    private Organisation organisation;

    /**
     * Direct mode for servers; must stay null while serverBuilders is set, or usesBuilders throws.
     */
    private List<Server> servers;
    /**
     * Direct mode for the default server; conflicts with defaultServerBuilder in the same way.
     */
    private Server defaultServer;
    /**
     * When filled by the recursive copy constructor, this is the same instance as one entry in
     * serverBuilders, so edits through either reference reach the built Testbed.
     */
    private ServerBuilder defaultServerBuilder;

    /**
     * Direct mode for proxies; must stay null while proxyBuilders is set.
     */
    private List<Proxy> proxies;

    /**
     * Builder mode for servers; setting any of the three builder fields makes create use the
     * builder constructor of Testbed.
     */
    private List<ServerBuilder> serverBuilders;
    private List<ProxyBuilder> proxyBuilders;

    private List<String> primaryContactEmails;
    private List<String> technicalContactEmails;
    private List<String> gdprContactEmails;

    /**
     * Held as GeniUrn values rather than plain strings, and copied list-wise only.
     */
    private List<GeniUrn> testbedAdminUrns;

    private List<String> software;

    private String notes;

    private F4FFederationStatus f4fFederationStatus;

    private List<Federation> federations;

    private GDPRInfo gdprInfo;

    public TestbedBuilder() {
    }

    public TestbedBuilder(Map jsonMap) {
        final Object type = jsonMap.get("@type");
        // The type must equal the String "Testbed"; a missing key, another name or a non-String
        // value such as a list all end in IllegalArgumentException before any field is set.
        if ((type == null) || !(type.equals("Testbed")))
            throw new IllegalArgumentException("Illegal type, cannot build Testbed from this: " + type);

        final Object uri = jsonMap.get("@id");
        final Object id = jsonMap.get("id");

        final Object componentManager = jsonMap.get("defaultComponentManagerUrn");

        final Object geniId = jsonMap.get("geniId");


        // A non-String id, such as a number, is ignored and leaves id null.
        if (id != null) {
            if (id instanceof String) this.id = ((String) id);
        }

        if (uri != null) {
            if (uri instanceof String) {
                // A bad "@id" does not stop construction: for example "not a uri" holds spaces, so
                // new URI throws, the catch logs it and uri stays null.
                try {
                    this.uri = new URI((String) uri);
                } catch (URISyntaxException e) {
                    LOG.debug("invalid Testbed URI. will be ignored: \"" + uri + "\"");
                }
            }
        }

        if (componentManager != null) {
            if (componentManager instanceof String) defaultComponentManagerUrn = (String) componentManager;
        }

        if (geniId != null) {
            if (geniId instanceof String) this.geniId = (String) geniId;
        }

    }

    /**
     * Delegates with recursiveChildBuilders false, so servers, the default server and proxies are
     * kept as finished objects.
     */
    public TestbedBuilder(Testbed orig) {
        this(orig, false);
    }

    /**
     * Copies a list shallowly, so later adds on the builder leave the source list alone while the
     * elements stay shared; null stays null, keeping "unset" apart from an empty list.
     */
    @Nullable
    private static <T> List<T> newListOrNull(@Nullable final List<T> in) {
        if (in == null)
            return null;
        else
            return new ArrayList<>(in);
    }

    /**
     * With recursiveChildBuilders true, the servers and proxies of orig are turned into child
     * builders and the direct fields are left null, so the result is in builder mode; otherwise it
     * is in direct mode.
     */
    public TestbedBuilder(Testbed orig, final boolean recursiveChildBuilders) {
        super(orig);

        this.organisation = orig.getOrganisation();

        this.longName = orig.getLongName();
        this.interfaceUrl = orig.getInterfaceUrl();
        this.pingHost = orig.getPingHost();
        this.infoUrl = orig.getInfoUrl();
        this.helpUrl = orig.getHelpUrl();
        this.defaultComponentManagerUrn = orig.getDefaultComponentManagerUrn();
        this.otrsName = orig.getOtrsName();
        this.description = orig.getDescription();
        this.geniId = orig.getGeniId();
        this.geniHref = orig.getGeniHref();
        // Categories are reduced to ID_ONLY references, so the builder never carries full category
        // objects.
        this.categories = TestbedCategoryBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, orig.getCategories());
        this.allowLinks = orig.getAllowLinks();
        this.nodesLocationVisualisationCoordinatesUrl = orig.getNodesLocationVisualisationCoordinatesUrl();
        this.nodesLocationVisualisationImageUrl = orig.getNodesLocationVisualisationImageUrl();
        this.color = orig.getColor();
        this.logo = orig.getLogo();
        // Each list is copied, so edits on this builder do not write through to orig; the objects
        // inside stay shared.
        this.primaryContactEmails = newListOrNull(orig.getPrimaryContactEmails());
        this.technicalContactEmails = newListOrNull(orig.getTechnicalContactEmails());
        this.gdprContactEmails = newListOrNull(orig.getGdprContactEmails());
        this.testbedAdminUrns = newListOrNull(orig.getTestbedAdminUrns());
        this.software = newListOrNull(orig.getSoftware());
        this.notes = orig.getNotes();
        this.f4fFederationStatus = orig.getF4fFederationStatus();
        this.gdprInfo = orig.getGdprInfo();
        this.federations = newListOrNull(orig.getFederations());

        this.resultsUri = orig.getResultsUri();
        this.testInstancesUri = orig.getTestInstancesUri();

        // Direct mode: lists are copied and the default server object is shared as is.
        if (!recursiveChildBuilders) {
            this.servers = newListOrNull(orig.getServers());
            this.defaultServer = orig.getDefaultServer();
            this.proxies = newListOrNull(orig.getProxies());
        } else {
            // The direct fields are nulled so usesBuilders sees only builder fields; mixing the
            // two would make create throw.
            this.servers = null;
            this.defaultServer = null;
            this.proxies = null;

            // With no servers, serverBuilders stays null; a default server without any servers
            // then fails the check below.
            if (orig.getServers() != null) {
                this.serverBuilders = new ArrayList<>();
                for (Server server : orig.getServers()) {
                    final ServerBuilder serverBuilder = new ServerBuilder(server, true);
                    // The default server is matched by id, not by identity, so the builder kept is
                    // the list entry. For example, servers with ids 3 and 7 and a default with id
                    // 7 select the second builder; if two servers share the default's id, the
                    // later one wins.
                    if ((orig.getDefaultServer() != null) && (server.getId().equals(orig.getDefaultServer().getId()))) {
                        this.defaultServerBuilder = serverBuilder;
                    }
                    this.serverBuilders.add(serverBuilder);
                }
            }

            if (orig.getProxies() != null) {
                this.proxyBuilders = new ArrayList<>();
                for (Proxy proxy : orig.getProxies()) {
                    final ProxyBuilder proxyBuilder = new ProxyBuilder(proxy);
                    this.proxyBuilders.add(proxyBuilder);
                }
            } else {
                this.proxyBuilders = null;
            }

            // Runs after the loop, so it fires only when no server in the list had the default
            // server's id.
            if ((orig.getDefaultServer() != null) && (defaultServerBuilder == null))
                throw new RuntimeException("Testbed data conflict: default server is not one of the servers!");
        }
    }

    /**
     * Copies every field of another builder, including both modes exactly as they stand, so the
     * copy stays in the same mode and raises the same usesBuilders errors as orig.
     */
    public TestbedBuilder(TestbedBuilder orig) {
        // id and uri are assigned here rather than through a parent constructor.
        this.id = orig.getId();
        this.uri = orig.getUri();

        this.organisation = orig.getOrganisation();

        this.longName = orig.getLongName();
        this.interfaceUrl = orig.getInterfaceUrl();
        this.pingHost = orig.getPingHost();
        this.infoUrl = orig.getInfoUrl();
        this.helpUrl = orig.getHelpUrl();
        this.defaultComponentManagerUrn = orig.getDefaultComponentManagerUrn();
        this.otrsName = orig.getOtrsName();
        this.description = orig.getDescription();
        this.geniId = orig.getGeniId();
        this.geniHref = orig.getGeniHref();
        // Categories are minimized again, so even categories added in full through addCategory
        // become ID_ONLY in the copy.
        this.categories = TestbedCategoryBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, orig.getCategories());
        this.allowLinks = orig.getAllowLinks();
        this.nodesLocationVisualisationCoordinatesUrl = orig.getNodesLocationVisualisationCoordinatesUrl();
        this.nodesLocationVisualisationImageUrl = orig.getNodesLocationVisualisationImageUrl();
        this.color = orig.getColor();
        this.logo = orig.getLogo();
        this.primaryContactEmails = newListOrNull(orig.getPrimaryContactEmails());
        this.technicalContactEmails = newListOrNull(orig.getTechnicalContactEmails());
        this.gdprContactEmails = newListOrNull(orig.getGdprContactEmails());
        this.testbedAdminUrns = newListOrNull(orig.getTestbedAdminUrns());
        this.software = newListOrNull(orig.getSoftware());
        this.notes = orig.getNotes();
        this.f4fFederationStatus = orig.getF4fFederationStatus();
        this.gdprInfo = orig.getGdprInfo();
        this.federations = newListOrNull(orig.getFederations());

        this.resultsUri = orig.getResultsUri();
        this.testInstancesUri = orig.getTestInstancesUri();

        this.servers = newListOrNull(orig.getServers());
        this.defaultServer = orig.getDefaultServer();
        this.proxies = newListOrNull(orig.getProxies());

        // Only the lists are copied: the child builders are shared with orig, so editing a
        // ServerBuilder through one builder shows up in the other.
        this.serverBuilders = newListOrNull(orig.getServerBuilders());
        this.defaultServerBuilder = orig.getDefaultServerBuilder();
        this.proxyBuilders = newListOrNull(orig.getProxyBuilders());
    }

    //SETTERS

    public TestbedBuilder setLongName(String longName) {
        this.longName = longName;
        return this;
    }

    public TestbedBuilder setInterfaceUrl(String interfaceUrl) {
        this.interfaceUrl = interfaceUrl;
        return this;
    }

    public TestbedBuilder setPingHost(String pingHost) {
        this.pingHost = pingHost;
        return this;
    }

    public TestbedBuilder setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
        return this;
    }

    public TestbedBuilder setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
        return this;
    }

    public TestbedBuilder setDefaultComponentManagerUrn(String defaultComponentManagerUrn) {
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
        return this;
    }

    public TestbedBuilder setOtrsName(String otrsName) {
        this.otrsName = otrsName;
        return this;
    }

    public TestbedBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public TestbedBuilder setGeniId(String geniId) {
        this.geniId = geniId;
        return this;
    }

    public TestbedBuilder setGeniHref(URI geniHref) {
        this.geniHref = geniHref;
        return this;
    }

    /**
     * Builds a category from the given id and name and appends it, creating the list on first use;
     * it is not minimized like setCategories.
     */
    public TestbedBuilder addCategory(Integer id, String name) {
        if (categories == null) categories = new ArrayList<>();
        final TestbedCategory testbedCategory = (new TestbedCategoryBuilder()).setName(name).setId(id).create();

        categories.add(testbedCategory);

        return this;
    }

    public TestbedBuilder addCategory(TestbedCategory testbedCategory) {
        if (categories == null) categories = new ArrayList<>();

        categories.add(testbedCategory);

        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = TestbedCategory.class)
    public TestbedBuilder setCategories(Collection<TestbedCategory> categories) {
        // The given collection is not kept: a new list of ID_ONLY references takes its place.
        this.categories = TestbedCategoryBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, categories);
        return this;
    }

    public TestbedBuilder setColor(String color) {
        this.color = color;
        return this;
    }

    public TestbedBuilder setLogo(String logo) {
        this.logo = logo;
        return this;
    }

    /**
     * This and the other plain list setters keep the caller's list itself, so later changes by the
     * caller still show up in the built Testbed.
     */
    public TestbedBuilder setPrimaryContactEmails(List<String> primaryContactEmails) {
        this.primaryContactEmails = primaryContactEmails;
        return this;
    }

    public TestbedBuilder setTechnicalContactEmails(List<String> technicalContactEmails) {
        this.technicalContactEmails = technicalContactEmails;
        return this;
    }

    public TestbedBuilder setGdprContactEmails(List<String> gdprContactEmails) {
        this.gdprContactEmails = gdprContactEmails;
        return this;
    }

    public TestbedBuilder setTestbedAdminUrns(List<GeniUrn> testbedAdminUrns) {
        this.testbedAdminUrns = testbedAdminUrns;
        return this;
    }

    /**
     * Creates the list on first use; after setSoftware it appends to the caller's own list.
     */
    public TestbedBuilder addSoftware(String software) {
        if (this.software == null) this.software = new ArrayList<>();
        this.software.add(software);
        return this;
    }

    public TestbedBuilder setSoftware(List<String> software) {
        this.software = software;
        return this;
    }

    public TestbedBuilder setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public TestbedBuilder setF4fFederationStatus(F4FFederationStatus f4fFederationStatus) {
        this.f4fFederationStatus = f4fFederationStatus;
        return this;
    }

    public TestbedBuilder setGdprInfo(GDPRInfo gdprInfo) {
        this.gdprInfo = gdprInfo;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Federation.class)
    public TestbedBuilder setFederations(List<Federation> federations) {
        this.federations = federations;
        return this;
    }

    public TestbedBuilder setNodesLocationVisualisationImageUrl(String nodesLocationVisualisationImageUrl) {
        this.nodesLocationVisualisationImageUrl = nodesLocationVisualisationImageUrl;
        return this;
    }

    public TestbedBuilder setNodesLocationVisualisationCoordinatesUrl(String nodesLocationVisualisationCoordinatesUrl) {
        this.nodesLocationVisualisationCoordinatesUrl = nodesLocationVisualisationCoordinatesUrl;
        return this;
    }

    @Deprecated
    public TestbedBuilder setAllowLinks(Boolean allowLinks) {
        this.allowLinks = allowLinks;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Organisation.class)
    public TestbedBuilder setOrganisation(Organisation organisation) {
        this.organisation = organisation;
        return this;
    }

    //Only one of these must be set, depending on if you want to use builders or not.
    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class)
    public TestbedBuilder setServers(List<Server> servers) {
        // Switches servers to direct mode; combined with any builder field, create and
        // createMinimized throw.
        this.servers = servers;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Server.class, builderReference = true)
    public TestbedBuilder setServerBuilders(List<ServerBuilder> serverBuilders) {
        // Unlike setServers, the list is copied, so addServerBuilder never changes the caller's
        // list.
        this.serverBuilders = serverBuilders == null ? null : new ArrayList<>(serverBuilders);
        return this;
    }

    /**
     * Shares the JSON-LD name "defaultServer" with the builder variant below, so both describe one
     * property.
     */
    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class, name = "defaultServer")
    public TestbedBuilder setDefaultServer(Server defaultServer) {
        this.defaultServer = defaultServer;
        return this;
    }

    public TestbedBuilder setDefaultServerId(Integer defaultServerId) {
        // Stores a Server carrying only the given id, enough for an id reference; this sets direct
        // mode.
        this.defaultServer = (new ServerBuilder()).setId(defaultServerId).create();
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class, builderReference = true, name = "defaultServer")
    public TestbedBuilder setDefaultServerBuilder(ServerBuilder defaultServerBuilder) {
        // Setting this together with defaultServer, or together with any direct field, makes
        // usesBuilders throw.
        this.defaultServerBuilder = defaultServerBuilder;
        return this;
    }

    /**
     * Creates the list on first use and puts the builder in builder mode; it does not set
     * defaultServerBuilder, which must be set on its own.
     */
    public TestbedBuilder addServerBuilder(ServerBuilder curServerBuilder) {
        if (serverBuilders == null) {
            this.serverBuilders = new ArrayList<>();
        }
        serverBuilders.add(curServerBuilder);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Proxy.class)
    public TestbedBuilder setProxies(List<Proxy> proxies) {
        this.proxies = proxies;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Proxy.class, builderReference = true)
    public TestbedBuilder setProxyBuilders(List<ProxyBuilder> proxyBuilders) {
        // Copied like setServerBuilders, so addProxyBuilder leaves the caller's list alone.
        this.proxyBuilders = proxyBuilders == null ? null : new ArrayList<>(proxyBuilders);
        return this;
    }

    public TestbedBuilder addProxyBuilder(ProxyBuilder curProxyBuilder) {
        if (proxyBuilders == null) {
            this.proxyBuilders = new ArrayList<>();
        }
        proxyBuilders.add(curProxyBuilder);
        return this;
    }

    public TestbedBuilder setResultsUri(URI resultsUri) {
        this.resultsUri = resultsUri;
        return this;
    }

    public TestbedBuilder setTestInstancesUri(URI testInstancesUri) {
        this.testInstancesUri = testInstancesUri;
        return this;
    }

    //CREATORS

    @Override
    public Testbed create() {
        // usesBuilders also validates the fields, so a mix of direct and builder fields throws
        // IllegalStateException here before any Testbed is made.
        final boolean builders = usesBuilders();
        if (builders) {
            // These asserts only run with assertions on, and cannot fail once usesBuilders
            // returned true, because it throws on any mix.
            assert (proxies == null);
            assert (servers == null);

            // The builder constructor takes a leading children-minimization argument; null is
            // passed since a full create applies no minimization.
            return new Testbed(null,
                    id,
                    longName,
                    interfaceUrl,
                    pingHost,
                    infoUrl,
                    helpUrl,
                    defaultComponentManagerUrn,
                    otrsName,
                    description,
                    geniId,
                    geniHref,
                    color,
                    logo,
                    nodesLocationVisualisationImageUrl,
                    nodesLocationVisualisationCoordinatesUrl,
                    allowLinks,
                    categories,
                    organisation,
                    serverBuilders,
                    defaultServerBuilder,
                    proxyBuilders,
                    primaryContactEmails,
                    technicalContactEmails,
                    gdprContactEmails,
                    testbedAdminUrns,
                    software,
                    notes,
                    f4fFederationStatus,
                    federations,
                    gdprInfo,
                    uri,
                    resultsUri,
                    testInstancesUri,
                    mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
        } else {
            // A false result means no builder field is set, so these hold too.
            assert (serverBuilders == null);
            assert (proxyBuilders == null);
            // The direct constructor takes finished Server and Proxy objects as stored, with no
            // minimization.
            return new Testbed(id,
                    longName,
                    interfaceUrl,
                    pingHost,
                    infoUrl,
                    helpUrl,
                    defaultComponentManagerUrn,
                    otrsName,
                    description,
                    geniId,
                    geniHref,
                    color,
                    logo,
                    nodesLocationVisualisationImageUrl,
                    nodesLocationVisualisationCoordinatesUrl,
                    allowLinks,
                    categories,
                    organisation,
                    servers,
                    defaultServer,
                    proxies,
                    primaryContactEmails,
                    technicalContactEmails,
                    gdprContactEmails,
                    testbedAdminUrns,
                    software,
                    notes,
                    f4fFederationStatus,
                    federations,
                    gdprInfo,
                    uri,
                    resultsUri,
                    testInstancesUri,
                    mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
        }
    }

    /**
     * Validation in usesBuilders runs before the FULL check, so FULL calls it twice through
     * create.
     */
    @Override
    public Testbed createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        final boolean builders = usesBuilders();

        // FULL returns the same result as create.
        if (minimization == JsonLdObjectsMetaData.Minimization.FULL)
            return create();

        // Fields are kept or nulled by flag group: includeId for id and uri, includeExtraIds for
        // the component manager URN and geniId, includeOtherProperties for plain fields,
        // includeParent for categories, organisation, proxies and federations, and includeChildren
        // for servers and the default server. For example, with only includeId true the result
        // holds id and uri and nothing else.
        if (builders) {
            // In builder mode the child builders are passed unminimized, together with the
            // children minimization as the first argument.
            return new Testbed(minimization.getChildrenMinimization(),
                    minimization.includeId() ? id : null,
                    minimization.includeOtherProperties() ? longName : null,
                    minimization.includeOtherProperties() ? interfaceUrl : null,
                    minimization.includeOtherProperties() ? pingHost : null,
                    minimization.includeOtherProperties() ? infoUrl : null,
                    minimization.includeOtherProperties() ? helpUrl : null,
                    minimization.includeExtraIds() ? defaultComponentManagerUrn : null,
                    minimization.includeOtherProperties() ? otrsName : null,
                    minimization.includeOtherProperties() ? description : null,
                    minimization.includeExtraIds() ? geniId : null,
                    minimization.includeOtherProperties() ? geniHref : null,
                    minimization.includeOtherProperties() ? color : null,
                    minimization.includeOtherProperties() ? logo : null,
                    minimization.includeOtherProperties() ? nodesLocationVisualisationImageUrl : null,
                    minimization.includeOtherProperties() ? nodesLocationVisualisationCoordinatesUrl : null,
                    minimization.includeOtherProperties() ? allowLinks : null,
                    categories != null && minimization.includeParent() ? TestbedCategoryBuilder.minimize(minimization.getParentMinimization(), categories) : null,
                    organisation != null && minimization.includeParent() ? OrganisationBuilder.minimize(minimization.getParentMinimization(), organisation) : null,
                    !minimization.includeChildren() ? null : serverBuilders,
                    !minimization.includeChildren() ? null : defaultServerBuilder,
                    !minimization.includeParent() ? null : proxyBuilders,
                    minimization.includeOtherProperties() ? primaryContactEmails : null,
                    minimization.includeOtherProperties() ? technicalContactEmails : null,
                    minimization.includeOtherProperties() ? gdprContactEmails : null,
                    minimization.includeOtherProperties() ? testbedAdminUrns : null,
                    minimization.includeOtherProperties() ? software : null,
                    minimization.includeOtherProperties() ? notes : null,
                    minimization.includeOtherProperties() ? f4fFederationStatus : null,
                    federations != null && minimization.includeParent() ? FederationBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, federations) : null,
                    minimization.includeOtherProperties() ? gdprInfo : null,
                    minimization.includeId() ? uri : null,
                    minimization.includeOtherProperties() ? resultsUri : null,
                    minimization.includeOtherProperties() ? testInstancesUri : null,
                    minimization.serializeAsEmbeddedObject());
        } else {
            // In direct mode the servers are minimized here with the children minimization, the
            // default server always to MINIMAL_ID_ONLY and the proxies with the parent
            // minimization.
            return new Testbed(
                    minimization.includeId() ? id : null,
                    minimization.includeOtherProperties() ? longName : null,
                    minimization.includeOtherProperties() ? interfaceUrl : null,
                    minimization.includeOtherProperties() ? pingHost : null,
                    minimization.includeOtherProperties() ? infoUrl : null,
                    minimization.includeOtherProperties() ? helpUrl : null,
                    minimization.includeExtraIds() ? defaultComponentManagerUrn : null,
                    minimization.includeOtherProperties() ? otrsName : null,
                    minimization.includeOtherProperties() ? description : null,
                    minimization.includeExtraIds() ? geniId : null,
                    minimization.includeOtherProperties() ? geniHref : null,
                    minimization.includeOtherProperties() ? color : null,
                    minimization.includeOtherProperties() ? logo : null,
                    minimization.includeOtherProperties() ? nodesLocationVisualisationImageUrl : null,
                    minimization.includeOtherProperties() ? nodesLocationVisualisationCoordinatesUrl : null,
                    minimization.includeOtherProperties() ? allowLinks : null,
                    categories != null && minimization.includeParent() ? TestbedCategoryBuilder.minimize(minimization.getParentMinimization(), categories) : null,
                    organisation != null && minimization.includeParent() ? OrganisationBuilder.minimize(minimization.getParentMinimization(), organisation) : null,
                    servers != null && minimization.includeChildren() ? ServerBuilder.minimize(minimization.getChildrenMinimization(), servers) : null,
                    defaultServer != null && minimization.includeChildren() ? ServerBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, defaultServer) : null,
                    proxies != null && minimization.includeParent() ? ProxyBuilder.minimize(minimization.getParentMinimization(), proxies) : null,
                    minimization.includeOtherProperties() ? primaryContactEmails : null,
                    minimization.includeOtherProperties() ? technicalContactEmails : null,
                    minimization.includeOtherProperties() ? gdprContactEmails : null,
                    minimization.includeOtherProperties() ? testbedAdminUrns : null,
                    minimization.includeOtherProperties() ? software : null,
                    minimization.includeOtherProperties() ? notes : null,
                    minimization.includeOtherProperties() ? f4fFederationStatus : null,
                    federations != null && minimization.includeParent() ? FederationBuilder.minimize(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY, federations) : null,
                    minimization.includeOtherProperties() ? gdprInfo : null,
                    minimization.includeId() ? uri : null,
                    minimization.includeOtherProperties() ? resultsUri : null,
                    minimization.includeOtherProperties() ? testInstancesUri : null,
                    minimization.serializeAsEmbeddedObject()
            );
        }
    }

    /**
     * Returns true when any builder field is set and false when none is, including when every one
     * of the six fields is null. It throws on a pair set both ways or on any mix across pairs: for
     * example proxyBuilders alone gives true, while servers together with proxyBuilders passes the
     * pair checks but fails the mix check below.
     */
    private boolean usesBuilders() throws IllegalStateException {
        if ((serverBuilders != null) && (servers != null))
            throw new IllegalStateException("Either none, only servers or only serverBuilders must be set, not both.");

        if ((defaultServerBuilder != null) && (defaultServer != null))
            throw new IllegalStateException("Either none, only defaultServer or only defaultServerBuilder must be set, not both.");

        if ((proxyBuilders != null) && (proxies != null))
            throw new IllegalStateException("Either none, only proxies or only proxyBuilders must be set, not both.");

        // One builder field is enough to choose builder mode; servers, default server and proxies
        // do not each need a builder.
        final boolean usedBuilder = (defaultServerBuilder != null) || (serverBuilders != null) || (proxyBuilders != null);
        final boolean usedDirect = (defaultServer != null) || (servers != null) || (proxies != null);

        // The message lists which of the six fields are set, to show the mix that caused the
        // failure.
        if (usedBuilder && usedDirect)
            throw new IllegalStateException("If you use ProxyBuilders, you must use ServerBuilders and defaultServerBuilder, and vice versa." +
                    " (proxyBuilder used=" + (proxyBuilders != null) +
                    " servers used=" + (servers != null) +
                    " (defaultServerBuilder used=" + (defaultServerBuilder != null) +
                    " defaultServer used=" + (defaultServer != null) +
                    " ServerBuilders used=" + (serverBuilders != null) +
                    " proxies used=" + (proxies != null) +
                    " usedBuilder=" + usedBuilder +
                    " usedDirect=" + usedDirect + ")");

        return usedBuilder;
    }

    /**
     * Each Testbed goes through the non-recursive copy constructor, so it is minimized in direct
     * mode; input order is kept, null gives null and an empty collection gives an empty list.
     */
    public static List<Testbed> minimize(JsonLdObjectsMetaData.Minimization minimization, Collection<Testbed> in) {
        if (in == null)
            return null;
        List<Testbed> res = new ArrayList<>();
        for (Testbed tb : in) {
            res.add((new TestbedBuilder(tb)).createMinimized(minimization));
        }
        return res;
    }

    /**
     * Minimizes the given builders themselves without copying them, in input order; null gives
     * null.
     */
    public static List<Testbed> minimizeBuilders(JsonLdObjectsMetaData.Minimization minimization, Collection<TestbedBuilder> in) {
        if (in == null)
            return null;
        List<Testbed> res = new ArrayList<>();
        for (TestbedBuilder tbb : in) {
            res.add(tbb.createMinimized(minimization));
        }
        return res;
    }

    /**
     * Copies the Testbed into a fresh direct-mode builder, so the original is never changed.
     */
    public static Testbed minimize(JsonLdObjectsMetaData.Minimization minimization, Testbed in) {
        if (in == null)
            return null;
        return ((new TestbedBuilder(in)).createMinimized(minimization));
    }

    /**
     * Uses the builder as is, so its mode and any usesBuilders error carry over.
     */
    public static Testbed minimize(JsonLdObjectsMetaData.Minimization minimization, TestbedBuilder in) {
        if (in == null)
            return null;
        return in.createMinimized(minimization);
    }

    //GETTERS
    public String getLongName() {
        return longName;
    }

    public String getInterfaceUrl() {
        return interfaceUrl;
    }

    public String getPingHost() {
        return pingHost;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }

    public String getOtrsName() {
        return otrsName;
    }

    public String getDescription() {
        return description;
    }

    public String getGeniId() {
        return geniId;
    }

    public URI getGeniHref() {
        return geniHref;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = TestbedCategory.class)
    public List<TestbedCategory> getCategories() {
        // Returns the internal list, not a copy, so changes made to it alter this builder.
        return categories;
    }

    public URI getResultsUri() {
        return resultsUri;
    }

    public URI getTestInstancesUri() {
        return testInstancesUri;
    }

    public String getColor() {
        return color;
    }

    public String getLogo() {
        return logo;
    }

    public String getNodesLocationVisualisationImageUrl() {
        return nodesLocationVisualisationImageUrl;
    }

    public String getNodesLocationVisualisationCoordinatesUrl() {
        return nodesLocationVisualisationCoordinatesUrl;
    }

    @Deprecated
    public Boolean getAllowLinks() {
        return allowLinks;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Organisation.class)
    public Organisation getOrganisation() {
        return organisation;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class)
    public List<Server> getServers() {
        // Null whenever the builder is in builder mode, even though the Testbed it builds has
        // servers.
        return servers;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class, name = "defaultServer")
    public Server getDefaultServer() {
        return defaultServer;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Proxy.class)
    public List<Proxy> getProxies() {
        return proxies;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Server.class, builderReference = true)
    public List<ServerBuilder> getServerBuilders() {
        // Read by the copy constructor, which copies this list but shares the builders in it.
        return serverBuilders;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class, name = "defaultServer", builderReference = true)
    public ServerBuilder getDefaultServerBuilder() {
        // Points at one of the entries of getServerBuilders when filled by the recursive copy
        // constructor.
        return defaultServerBuilder;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Proxy.class, builderReference = true)
    public List<ProxyBuilder> getProxyBuilders() {
        return proxyBuilders;
    }

    public List<String> getTechnicalContactEmails() {
        return technicalContactEmails;
    }

    public List<String> getPrimaryContactEmails() {
        return primaryContactEmails;
    }

    public List<String> getGdprContactEmails() {
        return gdprContactEmails;
    }

    public List<GeniUrn> getTestbedAdminUrns() {
        return testbedAdminUrns;
    }

    public List<String> getSoftware() {
        return software;
    }

    public String getNotes() {
        return notes;
    }

    public F4FFederationStatus getF4fFederationStatus() {
        return f4fFederationStatus;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Federation.class)
    public List<Federation> getFederations() {
        return federations;
    }

    /**
     * Returned as held; the builder copy constructor shares this object rather than copying it.
     */
    public GDPRInfo getGdprInfo() {
        return gdprInfo;
    }
}
