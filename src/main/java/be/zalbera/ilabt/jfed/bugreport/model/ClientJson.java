/*
 * Base class for the parts of a bug report the server passes through without reading: it holds the
 * JSON node as received, and @JsonValue makes Jackson write that node back as it is. Two instances
 * are equal only when they have the same class and equal JSON, so a LogLine and a Slice holding
 * identical JSON are not equal.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Client data in a bug report that the server does not read: it keeps the JSON the client sent,
 * whatever its shape, and writes it back unchanged.
 */
public abstract class ClientJson {
    private final JsonNode json;

    protected ClientJson(JsonNode json) {
        this.json = json;
    }

    @JsonValue
    public JsonNode getJson() {
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return json.equals(((ClientJson) o).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }
}
