/*
 * Holds the JSON of one connectivity test result as received and writes it back unchanged.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Part of a bug report: the result of one connectivity test the client ran.
 */
public class ConnectivityTestResult extends ClientJson {
    /**
     * In DELEGATING mode Jackson passes the whole JSON value to this constructor instead of
     * matching its properties.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public ConnectivityTestResult(JsonNode json) {
        super(json);
    }
}
