/*
 * Holds the JSON of one client log line as received and writes it back unchanged.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Part of a bug report: one line of the client's log.
 */
public class LogLine extends ClientJson {
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public LogLine(JsonNode json) {
        super(json);
    }
}
