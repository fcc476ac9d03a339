package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A maintenance announcement of a server, stored in the serverglimpse.maintenance jsonb array.
 * No code reads its fields, so it keeps every property of the JSON object it is given, in order,
 * and writes them back unchanged. Two instances are equal when their properties are.
 */
public class MaintenanceInfo {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnySetter
    void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(properties, ((MaintenanceInfo) o).properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }
}
