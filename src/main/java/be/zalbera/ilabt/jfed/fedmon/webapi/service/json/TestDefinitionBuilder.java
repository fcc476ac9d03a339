/*
 * Mutable builder for TestDefinition. It is filled by chained setters or copied from a
 * TestDefinition, and it produces a full object with create or a reduced one with createMinimized.
 * The static minimize runs a copy through createMinimized. No nested objects are held, so
 * minimization only keeps or drops fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestDefinition.class)
public class TestDefinitionBuilder extends PrimaryIdObjectBuilder<String, TestDefinition, TestDefinitionBuilder> {
    private String type;
    private String description;
    private Long maxTestDurationMs;
    private List<TestDefinitionParameter> parameters;

    public TestDefinitionBuilder() {
    }

    public TestDefinitionBuilder(TestDefinition orig) {
        super(orig);
        this.type = orig.getType();
        this.description = orig.getDescription();
        // Uses the raw getter rather than getMaxTestDurationMs, so a missing duration stays null
        // in the copy instead of becoming 0.
        this.maxTestDurationMs = orig.getMaxTestDurationMsForJson();
        // This is the definition's read-only list. The TestDefinition constructor copies it again
        // on create, so the builder never writes into it.
        this.parameters = orig.getParameters();
    }

    public TestDefinitionBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public TestDefinitionBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public TestDefinitionBuilder setMaxTestDurationMs(Long maxTestDurationMs) {
        this.maxTestDurationMs = maxTestDurationMs;
        return this;
    }

    public TestDefinitionBuilder setParameters(List<TestDefinitionParameter> parameters) {
        // Stored as given. create copies the list, so changes the caller makes to it after create
        // do not reach the built object.
        this.parameters = parameters;
        return this;
    }

    @Override
    public TestDefinition create() {
        // The embed flag comes from the inherited rule for non-minimized objects.
        return new TestDefinition(id, type, description, maxTestDurationMs, parameters, uri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The id and uri follow includeId; everything else follows includeOtherProperties.
     */
    @Override
    public TestDefinition createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new TestDefinition(
                minimization.includeId() ? id : null,
                minimization.includeOtherProperties() ? type : null,
                minimization.includeOtherProperties() ? description : null,
                minimization.includeOtherProperties() ? maxTestDurationMs : null,
                minimization.includeOtherProperties() ? parameters : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    @Nullable
    public static TestDefinition minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                          @Nullable TestDefinition in) {
        // Null in gives null out. Working on a builder copy leaves in unchanged.
        if (in == null)
            return null;
        return new TestDefinitionBuilder(in).createMinimized(minimization);
    }
}
