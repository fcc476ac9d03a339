package be.zalbera.ilabt.jfed.bugreport.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Part of a bug report: one line of the client's log. The server does not read it, so it keeps the JSON the client sent,
 * whatever its shape, and writes it back unchanged.
 */
public class LogLine {
    private final JsonNode json;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public LogLine(JsonNode json) {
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
        return json.equals(((LogLine) o).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }
}
