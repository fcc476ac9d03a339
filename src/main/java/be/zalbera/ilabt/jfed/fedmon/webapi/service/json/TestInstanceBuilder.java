/*
 * Collects the fields of a TestInstance through chained setters, or copies them from an existing
 * instance, and then builds either a full TestInstance (create) or one trimmed to a minimization
 * level (createMinimized). The test definition and frequency can be given as whole objects or as
 * bare ids; an id becomes an id-only stub. The server sits inside the parameters map, and the
 * annotated getter and setter expose it as a reference to the JSON-LD metadata. Other builders
 * call the static minimize helper to trim a nested test instance.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestInstance.class)
public class TestInstanceBuilder extends PrimaryIdObjectBuilder<Integer, TestInstance, TestInstanceBuilder> {
    private String name;
    private TestDefinition testDefinition;
    private String testVersion;
    private Boolean enabled;
    private Frequency frequency;
    /**
     * Its values may be raw forms or built objects. Only a value that is already a Server is
     * returned by getServerParameter.
     */
    private Map<String, Object> parameters;
    private Boolean selfTestImmune;
    private URI resultsUri;
    private URI graphsUri;

    /**
     * Every field starts as null, and create() passes null for anything that was never set.
     */
    public TestInstanceBuilder() {
    }

    /**
     * The parameters are copied into a map of this builder's own; null stays null.
     */
    public TestInstanceBuilder(TestInstance orig) {
        // The superclass constructor takes the inherited state, which includes the id and uri used
        // in create(), from orig.
        super(orig);
        this.name = orig.getName();
        this.testDefinition = orig.getTestDefinition();
        this.testVersion = orig.getTestVersion();
        this.enabled = orig.getEnabled();
        this.frequency = orig.getFrequency();
        this.parameters = orig.getParameters() == null ? null : new HashMap<>(orig.getParameters());
        this.selfTestImmune = orig.getSelfTestImmune();
        this.resultsUri = orig.getResultsUri();
        this.graphsUri = orig.getGraphsUri();
    }

    public TestInstanceBuilder setName(String name) {
        this.name = name;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestDefinition.class)
    public TestInstanceBuilder setTestDefinition(TestDefinition testDefinition) {
        this.testDefinition = testDefinition;
        return this;
    }

    /**
     * Refers to the test definition by id only; null clears it.
     */
    public TestInstanceBuilder setTestDefinition(String testDefinitionId) {
        // setTestDefinition("x") stores a TestDefinition whose only content is id x. A literal
        // null argument is ambiguous between the two overloads at compile time, so callers need a
        // typed variable or a cast.
        this.testDefinition = testDefinitionId == null ? null :
                new TestDefinitionBuilder().setId(testDefinitionId).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestDefinition.class)
    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    public TestInstanceBuilder setTestVersion(String testVersion) {
        this.testVersion = testVersion;
        return this;
    }

    public TestInstanceBuilder setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Frequency.class)
    public TestInstanceBuilder setFrequency(Frequency frequency) {
        this.frequency = frequency;
        return this;
    }

    /**
     * Refers to the frequency by id only; null clears it.
     */
    public TestInstanceBuilder setFrequency(Integer frequencyId) {
        // The same id-only stub pattern applies here. setFrequency(null) with a bare literal is
        // likewise ambiguous against the Frequency overload.
        this.frequency = frequencyId == null ? null :
                new FrequencyBuilder().setId(frequencyId).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Frequency.class)
    public Frequency getFrequency() {
        return frequency;
    }

    /**
     * The map is copied; the TestInstance made by create() checks and minimizes "server", "user"
     * and "email".
     */
    public TestInstanceBuilder setParameters(Map<String, Object> parameters) {
        this.parameters = parameters == null ? null : new HashMap<>(parameters);
        return this;
    }

    /**
     * parameters["server"] when it is a Server, else null. (Raw forms such as an id or a URI
     * become a Server only in the TestInstance made by create().)
     */
    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Server.class)
    public Server getServerParameter() {
        // A builder with no parameter map returns null here instead of failing on the lookup.
        final Object o = parameters == null ? null : parameters.get("server");
        return o instanceof Server ? (Server) o : null;
    }

    /**
     * Sets parameters["server"], creating the map if needed; null removes it.
     */
    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Server.class)
    public TestInstanceBuilder setServerParameter(Server server) {
        // The map is created even when server is null. After setServerParameter(null) on a fresh
        // builder, parameters is therefore an empty map rather than null, and create() passes that
        // empty map on.
        if (parameters == null)
            parameters = new HashMap<>();
        if (server == null)
            parameters.remove("server");
        else
            parameters.put("server", server);
        return this;
    }

    public TestInstanceBuilder setSelfTestImmune(Boolean selfTestImmune) {
        this.selfTestImmune = selfTestImmune;
        return this;
    }

    public TestInstanceBuilder setResultsUri(URI resultsUri) {
        this.resultsUri = resultsUri;
        return this;
    }

    public TestInstanceBuilder setGraphsUri(URI graphsUri) {
        this.graphsUri = graphsUri;
        return this;
    }

    @Override
    public TestInstance create() {
        // The embedded-serialization flag comes from the base builder for the non-minimized case.
        // The builder's own parameters map is handed over as it is.
        return new TestInstance(id, name, testDefinition, testVersion, enabled, frequency, parameters, selfTestImmune,
                uri, resultsUri, graphsUri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The id and uri follow includeId and the name includeExtraIds. The test definition and the
     * frequency are parents, kept at the parent minimization level. Everything else follows
     * includeOtherProperties.
     */
    @Override
    public TestInstance createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Example: with includeId true and every other include false, the result holds only id,
        // uri and the embedded flag. Name, parents and all other properties are null.
        final boolean other = minimization.includeOtherProperties();
        final boolean parent = minimization.includeParent();
        return new TestInstance(
                minimization.includeId() ? id : null,
                minimization.includeExtraIds() ? name : null,
                parent ? TestDefinitionBuilder.minimize(minimization.getParentMinimization(), testDefinition) : null,
                other ? testVersion : null,
                other ? enabled : null,
                parent ? FrequencyBuilder.minimize(minimization.getParentMinimization(), frequency) : null,
                other ? parameters : null,
                other ? selfTestImmune : null,
                minimization.includeId() ? uri : null,
                other ? resultsUri : null,
                other ? graphsUri : null,
                minimization.serializeAsEmbeddedObject());
    }

    @Nullable
    public static TestInstance minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization, @Nullable TestInstance in) {
        // A null reference returns null, so callers can pass an optional test instance straight
        // through.
        if (in == null)
            return null;
        // The instance is copied into a fresh builder before trimming, so `in` itself is never
        // modified here.
        return new TestInstanceBuilder(in).createMinimized(minimization);
    }
}
