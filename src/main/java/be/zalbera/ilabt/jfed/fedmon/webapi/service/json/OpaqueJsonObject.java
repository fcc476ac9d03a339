/*
 * Jackson hands every JSON property to setProperty through @JsonAnySetter, and @JsonAnyGetter
 * writes the map's entries back as top-level properties, so the subclasses carry their JSON
 * without any typed fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object whose fields no code reads: it keeps every property it is given, in order, and
 * writes them back unchanged. Two instances are equal when they are of the same class and their
 * properties are equal.
 */
public abstract class OpaqueJsonObject {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnySetter
    void setProperty(String name, Object value) {
        // A repeated name overwrites the earlier value but keeps its original position in the
        // LinkedHashMap.
        properties.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        // Returns the live map, so changes made by a caller alter this object and its equality.
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return properties.equals(((OpaqueJsonObject) o).properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }
}
