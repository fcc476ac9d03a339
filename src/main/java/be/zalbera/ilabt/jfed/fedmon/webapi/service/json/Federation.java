/*
 * Immutable JSON-LD federation with a string primary id and an id-based URI, built either by
 * FederationBuilder or by Jackson. TestbedListDeserializer reads its testbed list, accepting links
 * or full objects, and ChildrenLinkListSerializer writes it. Equality and hashing go through
 * LinkIds.idsOf, so two federations holding the same testbed ids compare equal even when one holds
 * full testbeds and the other only links.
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
 * A federation of testbeds. Equality and hashing look at the testbeds only through their ids.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "federation",
        builderClass = FederationBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class Federation extends PrimaryIdObject<String> {
    private static final Logger LOG = LoggerFactory.getLogger(Federation.class);

    /**
     * The constructor stores the given list as it is and the getter returns it, so later changes
     * made by the list's owner show through.
     */
    private final List<Testbed> testbeds;

    @JsonCreator
    Federation(@JsonProperty("id") String id,
               @JsonProperty("testbeds") List<Testbed> testbeds,
               @JsonProperty("@id") URI uri) {
        // Objects created by Jackson take their embedded-serialization choice from the metadata
        // helper, while builders pass their own through the other constructor.
        this(id, testbeds, uri, JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    Federation(String id, List<Testbed> testbeds, URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.testbeds = testbeds;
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
        // Exact class check, so an instance of a subclass never equals a Federation.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        // Comparing ids avoids deep equality on testbeds, which may be minimized copies or bare
        // references.
        return Objects.equals(idsOf(testbeds), idsOf(((Federation) o).testbeds));
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), idsOf(testbeds));
    }

    @Override
    public String toString() {
        // Creates a new ObjectMapper on each call, so toString uses default Jackson settings and
        // repeats the mapper setup every time.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Serialization errors are logged and returned as text instead of thrown, so toString
            // never throws JsonProcessingException.
            LOG.error("Exception converting Federation " + getId() + " to JSON", e);
            return "Exception converting Federation " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
