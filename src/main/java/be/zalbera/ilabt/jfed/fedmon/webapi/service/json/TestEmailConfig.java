/*
 * Holds a test instance's email settings as a free-form map. Jackson hands the whole JSON object
 * to the constructor and writes the map back out entry by entry. There is no id, so equality and
 * hashing depend on the properties alone.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The "email" parameter of a test instance: who is mailed about its results. It has no id and no
 * URI, so it is always written in full. Its properties are kept as they are read (any names and
 * values), next to the "@type".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "testemailconfig",
        builderClass = TestEmailConfigBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.NONE,
        idType = JsonLdObjectsMetaData.IdType.NONE)
public class TestEmailConfig extends BasicLdObject {
    private final Map<String, Object> properties;

    /**
     * Takes the whole JSON object; "@type" and "@context" are not kept as properties.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    TestEmailConfig(Map<String, Object> properties) {
        // A LinkedHashMap keeps the keys in the order they were read, so they are written back in
        // that order. A null map gives an empty config.
        final Map<String, Object> copy = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
        // Dropping these keeps them from being written back as ordinary entries through the
        // any-getter.
        copy.remove("@type");
        copy.remove("@context");
        this.properties = Collections.unmodifiableMap(copy);
    }

    /**
     * The properties other than "@type", read-only.
     */
    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        // JsonAnyGetter writes each entry as a top-level property of this object, not under a
        // "properties" key.
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Does not call super.equals, so only the properties count. properties is never null,
        // because the constructor always sets a map.
        return properties.equals(((TestEmailConfig) o).properties);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(properties);
    }
}
