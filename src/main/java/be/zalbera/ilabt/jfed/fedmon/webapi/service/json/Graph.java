/*
 * Immutable JSON-LD value for one graph, read and written by Jackson. The @JsonCreator constructor
 * takes the JSON properties and forwards them, plus an embedding flag, to the full constructor,
 * which other code can also call directly. The getters carry the Jackson mapping: timestamps
 * become RFC 3339 text, and the test instance and test definition become parent links. A few
 * ignored helpers derive ids and epoch seconds, and equals and hashCode take in all eleven
 * instance fields plus the superclass state.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Deserializer;
import be.zalbera.ilabt.jfed.json.util.JsonTimeStampRFC3339Serializer;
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

import java.net.URI;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"@context"})
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "graph",
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED, idType = JsonLdObjectsMetaData.IdType.PRIMARY,
        builderClass = GraphBuilder.class)
public class Graph extends PrimaryIdObject<String> {
    // Used only by toString, to log a serialization failure.
    private final static Logger LOG = LoggerFactory.getLogger(Graph.class);
    private final String graphDefinitionId;
    private final String subType;
    private final String periodString;
    private final String description;
    // Stored as given; nothing in this class keeps it consistent with periodString.
    private final Long periodInSeconds;
    private final TestInstance testInstance;
    private final TestDefinition testDefinition;
    private final Timestamp graphStartTime;
    private final Timestamp graphEndTime;
    private final Timestamp expire;
    private final URI imageUri;

    // Jackson entry point. The "@id" key fills uri and "image" fills imageUri. The delegate's last
    // argument comes from JsonLdObjectsMetaData, so objects read from JSON get whatever embedding
    // setting that helper returns.
    @JsonCreator
    public Graph(
            @JsonProperty("id") String id,
            @JsonProperty("graphDefinitionId") String graphDefinitionId,
            @JsonProperty("subType") String subType,
            @JsonProperty("periodString") String periodString,
            @JsonProperty("description") String description,
            @JsonProperty("periodInSeconds") Long periodInSeconds,
            @JsonProperty("testInstance") TestInstance testInstance,
            @JsonProperty("testDefinition") TestDefinition testDefinition,
            @JsonProperty("graphStartTime") Timestamp graphStartTime,
            @JsonProperty("graphEndTime") Timestamp graphEndTime,
            @JsonProperty("expire") Timestamp expire,
            @JsonProperty("image") URI imageUri,
            @JsonProperty("@id") URI uri) {
        this(
                id,
                graphDefinitionId,
                subType,
                periodString,
                description,
                periodInSeconds,
                testInstance,
                testDefinition,
                graphStartTime,
                graphEndTime,
                expire,
                imageUri,
                uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());

    }

    // Stores every argument by reference, without checks or copies, and any of them may be null.
    // The id, the uri and the embedding flag go to PrimaryIdObject.
    public Graph(String id,
                 String graphDefinitionId,
                 String subType,
                 String periodString,
                 String description,
                 Long periodInSeconds,
                 TestInstance testInstance,
                 TestDefinition testDefinition,
                 Timestamp graphStartTime,
                 Timestamp graphEndTime,
                 Timestamp expire,
                 URI imageUri,
                 URI uri,
                 boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.graphDefinitionId = graphDefinitionId;
        this.subType = subType;
        this.periodString = periodString;
        this.description = description;
        this.periodInSeconds = periodInSeconds;
        this.testInstance = testInstance;
        this.testDefinition = testDefinition;
        this.graphStartTime = graphStartTime;
        this.graphEndTime = graphEndTime;

        this.expire = expire;
        this.imageUri = imageUri;
    }

    @JsonProperty
    public String getGraphDefinitionId() {
        return graphDefinitionId;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    @JsonProperty
    public String getSubType() {
        return subType;
    }

    @JsonProperty
    public String getPeriodString() {
        return periodString;
    }

    @JsonProperty
    public Long getPeriodInSeconds() {
        return periodInSeconds;
    }

    // On write, the instance becomes a parent link through ParentLinkSerializer. On read,
    // FedmonFullObjectLinkDeserializers turns the JSON back into a TestInstance.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestInstanceDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    // Same link handling as getTestInstance, with the TestDefinition deserializer.
    @JsonProperty
    @JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestDefinitionDeserializer.class)
    @JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    // Not part of the JSON. Yields null when no test instance is set, otherwise that instance's
    // id.
    @JsonIgnore
    public Integer getTestInstanceId() {
        return (testInstance == null) ?
                null :
                testInstance.getId();
    }

    @JsonIgnore
    public String getTestDefinitionId() {
        return (testDefinition == null) ?
                null :
                testDefinition.getId();
    }

    // Written and read as RFC 3339 text by the paired serializer and deserializer; the end time
    // and expire use the same pair.
    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getGraphStartTime() {
        return graphStartTime;
    }

    // Integer division truncates the milliseconds, so 1500 ms gives 1 and -1500 ms gives -1. A
    // null graphStartTime throws NullPointerException.
    @JsonIgnore
    public long getGraphStartTimeInSecondsSinceEpoch() {
        return graphStartTime.getTime() / 1000;
    }
    // Same truncation as the start-time helper; needs a non-null graphEndTime.
    @JsonIgnore
    public long getGraphEndTimeInSecondsSinceEpoch() {
        return graphEndTime.getTime() / 1000;
    }
    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getGraphEndTime() {
        return graphEndTime;
    }

    @JsonProperty
    @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
    @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
    public Timestamp getExpire() {
        return expire;
    }
    // Same truncation rule; a null expire throws NullPointerException.
    @JsonIgnore
    public long getExpireInSecondsSinceEpoch() {
        return expire.getTime() / 1000;
    }

    // Exposed in JSON under "image", matching the creator's "image" parameter, not under
    // "imageUri".
    @JsonProperty("image")
    public URI getImageUri() {
        return imageUri;
    }

    // instanceof lets subclass instances compare equal, and super.equals must agree before any
    // field is checked. Each field is then compared null-safely, so two nulls match.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Graph)) return false;
        if (!super.equals(o)) return false;

        Graph graph = (Graph) o;

        if (periodInSeconds != null ? !periodInSeconds.equals(graph.periodInSeconds) : graph.periodInSeconds != null)
            return false;
        if (graphDefinitionId != null ? !graphDefinitionId.equals(graph.graphDefinitionId) : graph.graphDefinitionId != null)
            return false;
        if (subType != null ? !subType.equals(graph.subType) : graph.subType != null) return false;
        if (periodString != null ? !periodString.equals(graph.periodString) : graph.periodString != null) return false;
        if (description != null ? !description.equals(graph.description) : graph.description != null) return false;
        if (testInstance != null ? !testInstance.equals(graph.testInstance) : graph.testInstance != null) return false;
        if (testDefinition != null ? !testDefinition.equals(graph.testDefinition) : graph.testDefinition != null)
            return false;
        if (graphStartTime != null ? !graphStartTime.equals(graph.graphStartTime) : graph.graphStartTime != null)
            return false;
        if (graphEndTime != null ? !graphEndTime.equals(graph.graphEndTime) : graph.graphEndTime != null) return false;
        if (expire != null ? !expire.equals(graph.expire) : graph.expire != null) return false;
        return imageUri != null ? imageUri.equals(graph.imageUri) : graph.imageUri == null;

    }

    // Starts from super.hashCode and folds in every field that equals checks, using the usual 31
    // multiplier with null counting as 0, so equal graphs hash alike. The field order differs from
    // equals, which does not change the result.
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (graphDefinitionId != null ? graphDefinitionId.hashCode() : 0);
        result = 31 * result + (subType != null ? subType.hashCode() : 0);
        result = 31 * result + (periodInSeconds != null ? periodInSeconds.hashCode() : 0);
        result = 31 * result + (periodString != null ? periodString.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (testInstance != null ? testInstance.hashCode() : 0);
        result = 31 * result + (testDefinition != null ? testDefinition.hashCode() : 0);
        result = 31 * result + (graphStartTime != null ? graphStartTime.hashCode() : 0);
        result = 31 * result + (graphEndTime != null ? graphEndTime.hashCode() : 0);
        result = 31 * result + (expire != null ? expire.hashCode() : 0);
        result = 31 * result + (imageUri != null ? imageUri.hashCode() : 0);
        return result;
    }

    // Serializes the copy that GraphBuilder.minimize returns for FULL_WITH_MINIMAL_LINK_IDS, not
    // this object itself, pretty-printed by a fresh ObjectMapper. A serialization failure is
    // logged and returned as text instead of thrown.
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(
                    GraphBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, this)
            );
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting Testbed " + getId() + " to JSON", e);
            return "Exception converting Testbed " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
