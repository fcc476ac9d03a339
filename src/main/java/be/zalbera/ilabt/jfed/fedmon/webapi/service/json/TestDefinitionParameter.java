/*
 * Holds one declared parameter as an immutable value that Jackson reads and writes, leaving null
 * fields out. A parameter has a name, a default of any JSON type, and a flag saying whether a
 * non-null value is required. The flag has two getters: the raw Boolean for JSON and a primitive
 * for callers.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A parameter that a test definition declares for its test instances, with an optional default
 * value. A plain value class, stored in the definition's parameter list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestDefinitionParameter {
    private final String name;
    private final Object defaultValue;
    private final Boolean nonNullValueRequired;

    @JsonCreator
    public TestDefinitionParameter(@JsonProperty("name") String name,
                                   @JsonProperty("defaultValue") Object defaultValue,
                                   @JsonProperty("nonNullValueRequired") Boolean nonNullValueRequired) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.nonNullValueRequired = nonNullValueRequired;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Raw value for JSON, so a flag that was absent stays absent in the output rather than
     * becoming false.
     */
    @JsonProperty
    public Boolean getNonNullValueRequired() {
        return nonNullValueRequired;
    }

    /**
     * A missing flag counts as not required.
     */
    @JsonIgnore
    public boolean isNonNullValueRequired() {
        // Boolean.TRUE.equals gives false for both null and FALSE.
        return Boolean.TRUE.equals(nonNullValueRequired);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TestDefinitionParameter that = (TestDefinitionParameter) o;
        // Compares the raw flag, so null and false differ here even though isNonNullValueRequired
        // gives false for both. Defaults are compared by their own equals.
        return Objects.equals(name, that.name) &&
                Objects.equals(defaultValue, that.defaultValue) &&
                Objects.equals(nonNullValueRequired, that.nonNullValueRequired);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, defaultValue, nonNullValueRequired);
    }
}
