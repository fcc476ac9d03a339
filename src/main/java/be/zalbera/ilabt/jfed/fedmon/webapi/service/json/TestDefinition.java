/*
 * Describes a kind of test as an immutable JSON-LD object with a String id, which Jackson reads
 * and writes with null fields left out. The maximum duration is exposed twice: the raw nullable
 * value, used for JSON and by TestDefinitionBuilder, and a primitive that reads null as 0 for
 * other callers. The parameters are held in a read-only copy of a list. The lookup methods search
 * that list by name to return a parameter's default, either as any object or checked to be a
 * String.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The definition of a kind of test: its type, its maximum duration and the parameters (with
 * defaults) that its test instances may or must set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "testdefinition",
        builderClass = TestDefinitionBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class TestDefinition extends PrimaryIdObject<String> {
    private static final Logger LOG = LoggerFactory.getLogger(TestDefinition.class);

    private final String type;
    private final String description;
    private final Long maxTestDurationMs;
    private final List<TestDefinitionParameter> parameters;

    /**
     * Jackson entry point. The embed flag is not in the JSON, so it comes from
     * mustSerializeAsEmbeddedObjectForJacksonConstructor.
     */
    @JsonCreator
    TestDefinition(@JsonProperty("id") String id,
                   @JsonProperty("type") String type,
                   @JsonProperty("description") String description,
                   @JsonProperty("maxTestDurationMs") Long maxTestDurationMs,
                   @JsonProperty("parameters") List<TestDefinitionParameter> parameters,
                   @JsonProperty("@id") URI uri) {
        this(id, type, description, maxTestDurationMs, parameters, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    TestDefinition(String id, String type, String description, Long maxTestDurationMs,
                   List<TestDefinitionParameter> parameters, URI uri,
                   boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.type = type;
        this.description = description;
        this.maxTestDurationMs = maxTestDurationMs;
        // Read-only copy; null stays null.
        this.parameters = parameters == null ? null : Collections.unmodifiableList(new ArrayList<>(parameters));
    }

    @JsonProperty
    public String getType() {
        return type;
    }

    @JsonProperty
    public String getDescription() {
        return description;
    }

    /**
     * The stored value, null when unknown. Package-private: the builder copies it from here.
     */
    @JsonProperty("maxTestDurationMs")
    Long getMaxTestDurationMsForJson() {
        // Keeps null apart from 0, so a builder copy and the JSON output keep an unknown duration
        // unknown instead of writing 0.
        return maxTestDurationMs;
    }

    /**
     * A missing maximum duration counts as 0.
     */
    @JsonIgnore
    public long getMaxTestDurationMs() {
        // For example, a stored null and a stored 0 both give 0 here, yet equals tells them apart
        // because it compares the boxed field.
        return maxTestDurationMs == null ? 0L : maxTestDurationMs;
    }

    @JsonProperty
    public List<TestDefinitionParameter> getParameters() {
        return parameters;
    }

    /**
     * The default value of the declared parameter with this name, or null when there is no such
     * parameter or it has no default.
     */
    @JsonIgnore
    @Nullable
    public Object getParameterDefault(@Nonnull String name) {
        // With no parameter list, no name has a default.
        if (parameters == null)
            return null;
        for (TestDefinitionParameter parameter : parameters) {
            // The first parameter with a matching name wins, so when names repeat the later ones
            // are never seen. Parameters with a null name never match. A null name argument throws
            // NullPointerException here.
            if (name.equals(parameter.getName()))
                return parameter.getDefaultValue();
        }
        return null;
    }

    /**
     * Like getParameterDefault, but a default that is not a String throws IllegalStateException.
     */
    @JsonIgnore
    @Nullable
    public String getStringParameterDefault(@Nonnull String name) {
        final Object res = getParameterDefault(name);
        if (res == null)
            return null;
        // For example, an Integer default of 5 throws, with a message naming java.lang.Integer. A
        // missing parameter or a null default returns null instead of throwing.
        if (!(res instanceof String))
            throw new IllegalStateException("Default of parameter " + name + " is not a String but a " + res.getClass().getName());
        return (String) res;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        TestDefinition that = (TestDefinition) o;
        return Objects.equals(type, that.type) &&
                Objects.equals(description, that.description) &&
                Objects.equals(maxTestDurationMs, that.maxTestDurationMs) &&
                Objects.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), type, description, maxTestDurationMs, parameters);
    }

    @Override
    public String toString() {
        // A new mapper is made on each call. A failure is logged and turned into a message string,
        // so toString never throws.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.error("Exception converting TestDefinition " + getId() + " to JSON", e);
            return "Exception converting TestDefinition " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
