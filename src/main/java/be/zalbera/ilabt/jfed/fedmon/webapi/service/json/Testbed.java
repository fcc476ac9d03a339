/*
 * Holds a testbed as a JSON-LD object. Jackson reads it through the annotated constructor and
 * writes it through the annotated getters, and link serializers decide whether each referenced
 * object is written embedded or as a link. The Jackson constructor delegates to the direct
 * constructor, taking the embedded flag from the metadata. The builder-mode constructor first
 * builds the proxies, then builds the servers against a stub of this testbed, and finally picks
 * the default server. A second set of ignored getters flattens lists into comma-joined strings and
 * nested objects into JSON text for SQL binding. compareTo orders testbeds by id, then by long
 * name, then by identity.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonGeniUrnDeserializer;
import be.zalbera.ilabt.jfed.json.util.JsonGeniUrnSerializer;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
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

import io.dropwizard.jackson.Jackson;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LinkIds.idOf;
import static be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LinkIds.idsOf;

/**
 * A testbed with its servers, proxies, organisation, categories and federations. Equality and
 * hashing look at all references only through their ids. Made by TestbedBuilder, which also
 * explains which fields each minimization keeps.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "testbed",
        builderClass = TestbedBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Testbed extends PrimaryIdObject<String> implements Comparable<Testbed> {
    private static final Logger LOG = LoggerFactory.getLogger(Testbed.class);
    /**
     * Serializes the F4F federation status and GDPR info into JSON text for the column getters.
     * toString uses a separate mapper of its own.
     */
    private static final ObjectMapper JSON_COLUMN_MAPPER = Jackson.newObjectMapper();

    private final String longName;
    private final String interfaceUrl;
    private final String pingHost;
    private final String infoUrl;
    private final String helpUrl;
    private final String defaultComponentManagerUrn;
    private final String otrsName;
    private final String description;
    private final String geniId;
    private final URI geniHref;
    private final String color;
    private final String logo;
    private final String nodesLocationVisualisationImageUrl;
    private final String nodesLocationVisualisationCoordinatesUrl;
    @Deprecated
    private final Boolean allowLinks;
    private final List<TestbedCategory> categories;
    private final Organisation organisation;
    /**
     * Not final only because the builder-mode constructor builds the servers after the other
     * fields are set; nothing changes them afterwards.
     */
    private List<Server> servers;
    /**
     * Not final for the same reason as servers: in builder mode it is assigned after the delegated
     * constructor has run.
     */
    private Server defaultServer;
    /**
     * Can stay final because the builder-mode constructor builds the proxies before delegating and
     * passes them in.
     */
    private final List<Proxy> proxies;
    private final List<String> primaryContactEmails;
    private final List<String> technicalContactEmails;
    private final List<String> gdprContactEmails;
    private final List<GeniUrn> testbedAdminUrns;
    private final List<String> software;
    private final String notes;
    private final F4FFederationStatus f4fFederationStatus;
    private final List<Federation> federations;
    private final GDPRInfo gdprInfo;
    private final URI resultsUri;
    private final URI testInstancesUri;

    @JsonCreator
    Testbed(@JsonProperty("id") String id,
            @JsonProperty("longName") String longName,
            @JsonProperty("interfaceUrl") String interfaceUrl,
            @JsonProperty("pingHost") String pingHost,
            @JsonProperty("infoUrl") String infoUrl,
            @JsonProperty("helpUrl") String helpUrl,
            @JsonProperty("defaultComponentManagerUrn") String defaultComponentManagerUrn,
            @JsonProperty("otrsName") String otrsName,
            @JsonProperty("description") String description,
            @JsonProperty("geniId") String geniId,
            @JsonProperty("geniHref") URI geniHref,
            @JsonProperty("color") String color,
            @JsonProperty("logo") String logo,
            @JsonProperty("nodesLocationVisualisationImageUrl") String nodesLocationVisualisationImageUrl,
            @JsonProperty("nodesLocationVisualisationCoordinatesUrl") String nodesLocationVisualisationCoordinatesUrl,
            @JsonProperty("allowLinks") Boolean allowLinks,
            @JsonProperty("categories") List<TestbedCategory> categories,
            @JsonProperty("organisation") Organisation organisation,
            @JsonProperty("servers") List<Server> servers,
            @JsonProperty("defaultServer") Server defaultServer,
            @JsonProperty("proxies") List<Proxy> proxies,
            @JsonProperty("primaryContactEmails") List<String> primaryContactEmails,
            @JsonProperty("technicalContactEmails") List<String> technicalContactEmails,
            @JsonProperty("gdprContactEmails") List<String> gdprContactEmails,
            @JsonProperty("testbedAdminUrns") List<GeniUrn> testbedAdminUrns,
            @JsonProperty("software") List<String> software,
            @JsonProperty("notes") String notes,
            @JsonProperty("f4fFederationStatus") F4FFederationStatus f4fFederationStatus,
            @JsonProperty("federations") List<Federation> federations,
            @JsonProperty("gdprInfo") GDPRInfo gdprInfo,
            @JsonProperty("@id") URI uri,
            @JsonProperty("resultsUri") URI resultsUri,
            @JsonProperty("testInstancesUri") URI testInstancesUri) {
        this(id, longName, interfaceUrl, pingHost, infoUrl, helpUrl, defaultComponentManagerUrn, otrsName,
                description, geniId, geniHref, color, logo, nodesLocationVisualisationImageUrl,
                nodesLocationVisualisationCoordinatesUrl, allowLinks, categories, organisation, servers,
                defaultServer, proxies, primaryContactEmails, technicalContactEmails, gdprContactEmails,
                testbedAdminUrns, software, notes, f4fFederationStatus, federations, gdprInfo, uri, resultsUri,
                testInstancesUri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Direct mode: servers, default server and proxies are used as given.
     */
    Testbed(String id, String longName, String interfaceUrl, String pingHost, String infoUrl, String helpUrl,
            String defaultComponentManagerUrn, String otrsName, String description, String geniId, URI geniHref,
            String color, String logo, String nodesLocationVisualisationImageUrl,
            String nodesLocationVisualisationCoordinatesUrl, Boolean allowLinks, List<TestbedCategory> categories,
            Organisation organisation, List<Server> servers, Server defaultServer, List<Proxy> proxies,
            List<String> primaryContactEmails, List<String> technicalContactEmails, List<String> gdprContactEmails,
            List<GeniUrn> testbedAdminUrns, List<String> software, String notes,
            F4FFederationStatus f4fFederationStatus, List<Federation> federations, GDPRInfo gdprInfo, URI uri,
            URI resultsUri, URI testInstancesUri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        // The superclass receives id, uri and the flag that says whether this object is written
        // embedded or as a link.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.longName = longName;
        this.interfaceUrl = interfaceUrl;
        this.pingHost = pingHost;
        this.infoUrl = infoUrl;
        this.helpUrl = helpUrl;
        this.defaultComponentManagerUrn = defaultComponentManagerUrn;
        this.otrsName = otrsName;
        this.description = description;
        this.geniId = geniId;
        this.geniHref = geniHref;
        this.color = color;
        this.logo = logo;
        this.nodesLocationVisualisationImageUrl = nodesLocationVisualisationImageUrl;
        this.nodesLocationVisualisationCoordinatesUrl = nodesLocationVisualisationCoordinatesUrl;
        this.allowLinks = allowLinks;
        // Lists and references are stored as given; none is copied here.
        this.categories = categories;
        this.organisation = organisation;
        this.servers = servers;
        this.defaultServer = defaultServer;
        this.proxies = proxies;
        this.primaryContactEmails = primaryContactEmails;
        this.technicalContactEmails = technicalContactEmails;
        this.gdprContactEmails = gdprContactEmails;
        this.testbedAdminUrns = testbedAdminUrns;
        this.software = software;
        this.notes = notes;
        this.f4fFederationStatus = f4fFederationStatus;
        this.federations = federations;
        this.gdprInfo = gdprInfo;
        this.resultsUri = resultsUri;
        this.testInstancesUri = testInstancesUri;
    }

    /**
     * Builder mode: the servers and proxies are built here, with create() when
     * childrenMinimization is null and with createMinimized(childrenMinimization) otherwise. Each
     * server gets as testbed a non-embedded stub of this testbed (id, uri and proxies). The default
     * server is the built server with the id of defaultServerBuilder (that builder may hold only
     * the id); if no server has that id, it is built from defaultServerBuilder itself.
     */
    Testbed(@Nullable JsonLdObjectsMetaData.Minimization childrenMinimization,
            String id, String longName, String interfaceUrl, String pingHost, String infoUrl, String helpUrl,
            String defaultComponentManagerUrn, String otrsName, String description, String geniId, URI geniHref,
            String color, String logo, String nodesLocationVisualisationImageUrl,
            String nodesLocationVisualisationCoordinatesUrl, Boolean allowLinks, List<TestbedCategory> categories,
            Organisation organisation, List<ServerBuilder> serverBuilders, ServerBuilder defaultServerBuilder,
            List<ProxyBuilder> proxyBuilders, List<String> primaryContactEmails, List<String> technicalContactEmails,
            List<String> gdprContactEmails, List<GeniUrn> testbedAdminUrns, List<String> software, String notes,
            F4FFederationStatus f4fFederationStatus, List<Federation> federations, GDPRInfo gdprInfo, URI uri,
            URI resultsUri, URI testInstancesUri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        // Servers and the default server go in as null and are filled in below, because they are
        // built against the stub and need proxies and uri already known. Proxies are built inside
        // the delegation call so they can be final.
        this(id, longName, interfaceUrl, pingHost, infoUrl, helpUrl, defaultComponentManagerUrn, otrsName,
                description, geniId, geniHref, color, logo, nodesLocationVisualisationImageUrl,
                nodesLocationVisualisationCoordinatesUrl, allowLinks, categories, organisation, null, null,
                buildProxies(childrenMinimization, proxyBuilders), primaryContactEmails, technicalContactEmails,
                gdprContactEmails, testbedAdminUrns, software, notes, f4fFederationStatus, federations, gdprInfo, uri,
                resultsUri, testInstancesUri, serializeInfo_SerializeAsEmbeddedObject);

        // The stub has only id, proxies and uri set, and false for the embedded flag, so it
        // serializes as a link. Its servers are null, so a server's testbed never leads back to
        // the server list. Every server built here receives this same stub instance.
        final Testbed parentLink = new Testbed(id, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, proxies, null, null, null, null, null, null, null,
                null, null, uri, null, null, false);
        // A null serverBuilders list leaves servers null, while an empty list yields an empty
        // servers list; the two differ in JSON because null fields are omitted.
        if (serverBuilders != null) {
            this.servers = new ArrayList<>();
            for (ServerBuilder serverBuilder : serverBuilders)
                this.servers.add(serverBuilder.createWithTestbed(childrenMinimization, parentLink));
        }
        if (defaultServerBuilder != null) {
            // Example: built servers with ids 3 and 7 and a defaultServerBuilder with id 7 make
            // defaultServer the very object at servers index 1. The lookup is skipped when there
            // are no servers or the builder has no id.
            if (servers != null && defaultServerBuilder.getId() != null)
                this.defaultServer = servers.stream()
                        .filter(server -> defaultServerBuilder.getId().equals(server.getId()))
                        .findFirst().orElse(null);
            // Also reached when the id matches no server, for example id 9 with servers 3 and 7.
            // The default server is then a separate object built from the builder with the same
            // children minimization and stub.
            if (this.defaultServer == null)
                this.defaultServer = defaultServerBuilder.createWithTestbed(childrenMinimization, parentLink);
        }
    }

    private static List<Proxy> buildProxies(JsonLdObjectsMetaData.Minimization childrenMinimization,
                                            List<ProxyBuilder> proxyBuilders) {
        // No builders gives null proxies, not an empty list.
        if (proxyBuilders == null)
            return null;
        return proxyBuilders.stream()
                .map(pb -> childrenMinimization == null ? pb.create() : pb.createMinimized(childrenMinimization))
                .collect(Collectors.toList());
    }

    @JsonProperty
    public String getLongName() {
        return longName;
    }

    @JsonProperty
    public String getInterfaceUrl() {
        return interfaceUrl;
    }

    @JsonProperty
    public String getPingHost() {
        return pingHost;
    }

    @JsonProperty
    public String getInfoUrl() {
        return infoUrl;
    }

    @JsonProperty
    public String getHelpUrl() {
        return helpUrl;
    }

    @JsonProperty
    public String getDefaultComponentManagerUrn() {
        return defaultComponentManagerUrn;
    }

    @JsonProperty
    public String getOtrsName() {
        return otrsName;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getGeniId() {
        return geniId;
    }

    @JsonProperty
    public URI getGeniHref() {
        return geniHref;
    }

    @JsonProperty
    public String getColor() {
        return color;
    }

    @JsonProperty
    public String getLogo() {
        return logo;
    }

    @JsonProperty
    public String getNodesLocationVisualisationImageUrl() {
        return nodesLocationVisualisationImageUrl;
    }

    @JsonProperty
    public String getNodesLocationVisualisationCoordinatesUrl() {
        return nodesLocationVisualisationCoordinatesUrl;
    }

    @Deprecated
    @JsonProperty
    public Boolean getAllowLinks() {
        return allowLinks;
    }

    /**
     * Categories are read back through the fedmon link deserializer and written by the children
     * link list serializer, which decides between embedding and linking.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedCategoryListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<TestbedCategory> getCategories() {
        return categories;
    }

    /**
     * The organisation is written with the parent link serializer, unlike the child-level servers,
     * proxies and categories.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.OrganisationDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public Organisation getOrganisation() {
        return organisation;
    }

    /**
     * The built servers from builder mode end up here, each carrying the testbed stub as its
     * testbed.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Server> getServers() {
        return servers;
    }

    /**
     * Always written as a link: it is one of the servers.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ServerDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkSerializer.class)
    public Server getDefaultServer() {
        return defaultServer;
    }

    /**
     * In builder mode these are the same proxy objects that the servers' testbed stub holds.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.ProxyListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Proxy> getProxies() {
        return proxies;
    }

    @JsonProperty
    public List<String> getPrimaryContactEmails() {
        return primaryContactEmails;
    }

    @JsonProperty
    public List<String> getTechnicalContactEmails() {
        return technicalContactEmails;
    }

    @JsonProperty
    public List<String> getGdprContactEmails() {
        return gdprContactEmails;
    }

    /**
     * Each URN is converted on its own by the GeniUrn content serializer and deserializer; the
     * list wrapper stays standard JSON.
     */
    @JsonProperty
    @JsonSerialize(contentUsing = JsonGeniUrnSerializer.class)
    @JsonDeserialize(contentUsing = JsonGeniUrnDeserializer.class)
    public List<GeniUrn> getTestbedAdminUrns() {
        return testbedAdminUrns;
    }

    @JsonProperty
    public List<String> getSoftware() {
        return software;
    }

    @JsonProperty
    public String getNotes() {
        return notes;
    }

    @JsonProperty
    public F4FFederationStatus getF4fFederationStatus() {
        return f4fFederationStatus;
    }

    /**
     * Federations are handled like categories: a fedmon list deserializer on input and the
     * children link list serializer on output.
     */
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.FederationListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Federation> getFederations() {
        return federations;
    }

    @JsonProperty
    public GDPRInfo getGdprInfo() {
        return gdprInfo;
    }

    @JsonProperty
    public URI getResultsUri() {
        return resultsUri;
    }

    @JsonProperty
    public URI getTestInstancesUri() {
        return testInstancesUri;
    }

    // Bean getters for the TestbedDao SQL (@BindBean); not part of the JSON.

    @JsonIgnore
    public String getOrganisationId() {
        // A missing organisation gives a null id instead of a NullPointerException; the other id
        // getters below follow the same rule.
        return organisation == null ? null : organisation.getId();
    }

    @JsonIgnore
    public Integer getDefaultServerId() {
        // The id comes from whatever Server object is held. In builder mode that may be a server
        // built only from an id.
        return defaultServer == null ? null : defaultServer.getId();
    }

    @JsonIgnore
    public String getGeniHrefAsString() {
        return geniHref == null ? null : geniHref.toString();
    }

    @JsonIgnore
    public String getPrimaryContactEmailsAsCsv() {
        // ["a","b"] becomes "a,b", null stays null, and an empty list becomes "" because
        // String.join on no elements returns an empty string.
        return csv(primaryContactEmails);
    }

    @JsonIgnore
    public String getTechnicalContactEmailsAsCsv() {
        return csv(technicalContactEmails);
    }

    @JsonIgnore
    public String getGdprContactEmailsAsCsv() {
        return csv(gdprContactEmails);
    }

    @JsonIgnore
    public String getTestbedAdminUrnsAsCsv() {
        // Each URN is first reduced to its getValue() string and then joined like the plain lists.
        return testbedAdminUrns == null ? null :
                csv(testbedAdminUrns.stream().map(GeniUrn::getValue).collect(Collectors.toList()));
    }

    @JsonIgnore
    public String getSoftwareAsCsv() {
        return csv(software);
    }

    @JsonIgnore
    public String getF4fFederationStatusAsJsonString() {
        // The whole status object is written as one JSON string. A null status gives a null
        // column, not the text "null".
        return toJsonColumn(f4fFederationStatus);
    }

    @JsonIgnore
    public String getGdprInfoAsJsonString() {
        return toJsonColumn(gdprInfo);
    }

    /**
     * Values are joined without escaping or trimming; commas inside them are kept as they are.
     */
    private static String csv(List<String> values) {
        return values == null ? null : String.join(",", values);
    }

    /**
     * The null check happens before serialization, so a null value never reaches the mapper.
     */
    private static String toJsonColumn(Object value) {
        if (value == null)
            return null;
        try {
            return JSON_COLUMN_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // The checked JsonProcessingException is wrapped unchecked so the bean getters need no
            // throws clause. The message names the value's class, not its content.
            throw new RuntimeException("Could not convert " + value.getClass().getSimpleName() + " to JSON", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the exact class comparison, a Testbed never equals an instance of a subclass,
        // even one with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass comparison comes first; it covers the inherited id and related state.
        if (!super.equals(o)) return false;
        Testbed testbed = (Testbed) o;
        return Objects.equals(longName, testbed.longName) &&
                Objects.equals(interfaceUrl, testbed.interfaceUrl) &&
                Objects.equals(pingHost, testbed.pingHost) &&
                Objects.equals(infoUrl, testbed.infoUrl) &&
                Objects.equals(helpUrl, testbed.helpUrl) &&
                Objects.equals(defaultComponentManagerUrn, testbed.defaultComponentManagerUrn) &&
                Objects.equals(otrsName, testbed.otrsName) &&
                Objects.equals(description, testbed.description) &&
                Objects.equals(geniId, testbed.geniId) &&
                Objects.equals(geniHref, testbed.geniHref) &&
                Objects.equals(color, testbed.color) &&
                Objects.equals(logo, testbed.logo) &&
                Objects.equals(nodesLocationVisualisationImageUrl, testbed.nodesLocationVisualisationImageUrl) &&
                Objects.equals(nodesLocationVisualisationCoordinatesUrl, testbed.nodesLocationVisualisationCoordinatesUrl) &&
                Objects.equals(allowLinks, testbed.allowLinks) &&
                Objects.equals(idsOf(categories), idsOf(testbed.categories)) &&
                Objects.equals(idOf(organisation), idOf(testbed.organisation)) &&
                Objects.equals(idsOf(servers), idsOf(testbed.servers)) &&
                Objects.equals(idOf(defaultServer), idOf(testbed.defaultServer)) &&
                Objects.equals(idsOf(proxies), idsOf(testbed.proxies)) &&
                Objects.equals(primaryContactEmails, testbed.primaryContactEmails) &&
                Objects.equals(technicalContactEmails, testbed.technicalContactEmails) &&
                Objects.equals(gdprContactEmails, testbed.gdprContactEmails) &&
                Objects.equals(testbedAdminUrns, testbed.testbedAdminUrns) &&
                Objects.equals(software, testbed.software) &&
                Objects.equals(notes, testbed.notes) &&
                Objects.equals(f4fFederationStatus, testbed.f4fFederationStatus) &&
                Objects.equals(idsOf(federations), idsOf(testbed.federations)) &&
                Objects.equals(gdprInfo, testbed.gdprInfo) &&
                Objects.equals(resultsUri, testbed.resultsUri) &&
                Objects.equals(testInstancesUri, testbed.testInstancesUri);
    }

    @Override
    public int hashCode() {
        // This mirrors equals field by field, using the same idOf and idsOf reductions so that
        // equal testbeds hash the same. A field added to one method must be added to the other.
        return Objects.hash(super.hashCode(), longName, interfaceUrl, pingHost, infoUrl, helpUrl,
                defaultComponentManagerUrn, otrsName, description, geniId, geniHref, color, logo,
                nodesLocationVisualisationImageUrl, nodesLocationVisualisationCoordinatesUrl, allowLinks,
                idsOf(categories), idOf(organisation), idsOf(servers), idOf(defaultServer), idsOf(proxies),
                primaryContactEmails, technicalContactEmails, gdprContactEmails, testbedAdminUrns, software, notes,
                f4fFederationStatus, idsOf(federations), gdprInfo, resultsUri, testInstancesUri);
    }

    @Override
    public String toString() {
        // A plain ObjectMapper is made on every call, and the getter annotations shape the output.
        // A serialization failure is logged and returned as text, so toString never throws for
        // that reason.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Testbed " + this.getId() + " to JSON", e);
            return "Exception converting Testbed " + this.getId() + " to JSON: " + e.getMessage();
        }
    }

    /**
     * Both comparators use natural String order; they are kept separate only by name.
     */
    private static final Comparator<String> ID_COMP = Comparator.naturalOrder();
    private static final Comparator<String> NAME_COMP = Comparator.naturalOrder();

    /**
     * Like TestbedCategory: by id when both have one, otherwise by longName when both have one,
     * otherwise by identity hash.
     */
    @Override
    public int compareTo(Testbed o) {
        // Each flag is true when either side lacks the value, so one missing id is enough to skip
        // comparing ids.
        final boolean hasNullId = ((getId() == null) || (o.getId() == null));
        final boolean hasNullName = ((getLongName() == null) || (o.getLongName() == null));

        if (hasNullId && hasNullName) {
            LOG.error("Cannot compare 2 Testbeds when they have no ID or long names. Will compare object identity as fallback.");
            // Identity hashes give an order that is consistent only within one run, and two
            // distinct objects can still compare as 0.
            return Comparator.<Integer>naturalOrder().compare(System.identityHashCode(this), System.identityHashCode(o));
        }

        // Example: ids "a" and "b" give a negative result whatever the long names are. Ids null
        // and "b" with long names "X" and "Y" fall through to a name comparison, which is also
        // negative.
        if (!hasNullId)
            return ID_COMP.compare(getId(), o.getId());
        return NAME_COMP.compare(getLongName(), o.getLongName());
    }
}
