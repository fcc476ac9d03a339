/*
 * Holds the JSON of one client slice as received and writes it back unchanged.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Part of a bug report: a slice the client knew about.
 */
public class Slice extends ClientJson {
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Slice(JsonNode json) {
        super(json);
    }
}
