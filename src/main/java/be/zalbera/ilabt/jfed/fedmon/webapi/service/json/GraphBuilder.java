/*
 * Mutable builder for Graph. Unlike the other builders here it has no empty constructor, so it
 * always starts from an existing Graph. Of its own fields, only the test instance, the test
 * definition and the image URI have setters. create passes every field through, while
 * createMinimized drops fields by level and minimizes the two parent references with the parent
 * minimization. The reference getter and setter annotations let the jsonld library find and
 * replace those references.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Graph.class)
public class GraphBuilder extends PrimaryIdObjectBuilder<String, Graph, GraphBuilder> {
    private String graphDefinitionId;
    private String subType;
    private String periodString;
    private String description;
    /**
     * Kept next to periodString and passed through unchanged; the builder never derives one value
     * from the other.
     */
    private Long periodInSeconds;
    private TestInstance testInstance;
    private TestDefinition testDefinition;
    private Timestamp graphStartTime;
    private Timestamp graphEndTime;
    private Timestamp expire;
    private URI imageUri;

    public GraphBuilder(Graph orig) {
        super(orig);
        this.graphDefinitionId = orig.getGraphDefinitionId();
        this.subType = orig.getSubType();
        this.periodString = orig.getPeriodString();
        this.description = orig.getDescription();
        this.periodInSeconds = orig.getPeriodInSeconds();
        this.testInstance = orig.getTestInstance();
        this.testDefinition = orig.getTestDefinition();
        this.graphStartTime = orig.getGraphStartTime();
        this.graphEndTime = orig.getGraphEndTime();
        this.expire = orig.getExpire();
        this.imageUri = orig.getImageUri();
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestInstance.class)
    public GraphBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestDefinition.class)
    public GraphBuilder setTestDefinition(TestDefinition testDefinition) {
        this.testDefinition = testDefinition;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestDefinition.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    public GraphBuilder setImageUri(URI imageUri) {
        this.imageUri = imageUri;
        return this;
    }

    @Override
    public Graph create() {
        // The argument order must match Graph's constructor exactly. Several neighbouring
        // parameters share a type (five Strings, three Timestamps), so swapping two of them would
        // still compile.
        return new Graph(id, graphDefinitionId, subType, periodString, description, periodInSeconds,
                testInstance, testDefinition, graphStartTime, graphEndTime, expire, imageUri, uri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The id, uri and image link follow includeId. The test instance and test definition are
     * parents, kept at the parent minimization level. The rest follows includeOtherProperties.
     */
    @Override
    public Graph createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        final boolean other = minimization.includeOtherProperties();
        // Example: with includeParent true and includeOtherProperties false, the result keeps the
        // two parent references, each minimized at the parent level. It also keeps the id, uri and
        // image link when includeId is set. All other fields become null.
        final boolean parent = minimization.includeParent();
        return new Graph(
                minimization.includeId() ? id : null,
                other ? graphDefinitionId : null,
                other ? subType : null,
                other ? periodString : null,
                other ? description : null,
                other ? periodInSeconds : null,
                parent ? TestInstanceBuilder.minimize(minimization.getParentMinimization(), testInstance) : null,
                parent ? TestDefinitionBuilder.minimize(minimization.getParentMinimization(), testDefinition) : null,
                other ? graphStartTime : null,
                other ? graphEndTime : null,
                other ? expire : null,
                minimization.includeId() ? imageUri : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    @Nullable
    public static Graph minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization, @Nullable Graph in) {
        if (in == null)
            return null;
        // Null in gives null out. Otherwise the graph is copied into a builder first, because the
        // only way to get a GraphBuilder is from an existing Graph.
        return new GraphBuilder(in).createMinimized(minimization);
    }
}
