/*
 * Describes an organisation as an immutable JSON-LD object with a primary String id, its name,
 * site and logo URLs, a Location, technical contact emails and its testbeds. Jackson builds it
 * through the annotated creator, which asks JsonLdObjectsMetaData for the embedding flag, while
 * the package-private constructor takes that flag from the caller. The testbeds are read through
 * the FedmonFullObjectLinkDeserializers list deserializer and written with the children link
 * serializer. equals and hashCode reduce the testbeds to their ids through LinkIds, and toString
 * renders the object as JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LinkIds.idsOf;

/**
 * The organisation running one or more testbeds. Equality and hashing look at the testbeds only
 * through their ids.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "organisation",
        builderClass = OrganisationBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Organisation extends PrimaryIdObject<String> {
    private static final Logger LOG = LoggerFactory.getLogger(Organisation.class);

    private final String name;
    private final String siteUrl;
    private final String logoUrl;
    private final Location location;
    /**
     * Kept as given: the order and any duplicates of the addresses are preserved and take part in
     * equality.
     */
    private final List<String> technicalContactEmails;
    private final List<Testbed> testbeds;

    @JsonCreator
    Organisation(@JsonProperty("id") String id,
                 @JsonProperty("name") String name,
                 @JsonProperty("siteUrl") String siteUrl,
                 @JsonProperty("logoUrl") String logoUrl,
                 @JsonProperty("location") Location location,
                 @JsonProperty("technicalContactEmails") List<String> technicalContactEmails,
                 @JsonProperty("testbeds") List<Testbed> testbeds,
                 @JsonProperty("@id") URI uri) {
        this(id, name, siteUrl, logoUrl, location, technicalContactEmails, testbeds, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    Organisation(String id, String name, String siteUrl, String logoUrl, Location location,
                 List<String> technicalContactEmails, List<Testbed> testbeds, URI uri,
                 boolean serializeInfo_SerializeAsEmbeddedObject) {
        // The id and URI go to the base class together with the embedding flag, and every other
        // value is stored without copies.
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.name = name;
        this.siteUrl = siteUrl;
        this.logoUrl = logoUrl;
        this.location = location;
        this.technicalContactEmails = technicalContactEmails;
        this.testbeds = testbeds;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public String getSiteUrl() {
        return siteUrl;
    }

    @JsonProperty
    public String getLogoUrl() {
        return logoUrl;
    }

    @JsonProperty
    public Location getLocation() {
        return location;
    }

    @JsonProperty
    public List<String> getTechnicalContactEmails() {
        return technicalContactEmails;
    }

    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestbedListDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ChildrenLinkListSerializer.class)
    public List<Testbed> getTestbeds() {
        return testbeds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Checks the exact class before super.equals, so the cast below holds no matter what the
        // base class compares.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Organisation that = (Organisation) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(siteUrl, that.siteUrl) &&
                Objects.equals(logoUrl, that.logoUrl) &&
                Objects.equals(location, that.location) &&
                Objects.equals(technicalContactEmails, that.technicalContactEmails) &&
                Objects.equals(idsOf(testbeds), idsOf(that.testbeds));
    }

    @Override
    public int hashCode() {
        // Uses idsOf(testbeds) just as equals does, so objects that are equal despite differing
        // testbed contents still get the same hash.
        return Objects.hash(super.hashCode(), name, siteUrl, logoUrl, location, technicalContactEmails, idsOf(testbeds));
    }

    @Override
    public String toString() {
        // Pretty-printed JSON from a new ObjectMapper on each call. A JsonProcessingException is
        // logged with the id and returned as a message rather than thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Organisation " + getId() + " to JSON", e);
            return "Exception converting Organisation " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
