/*
 * Holds the JSON of one stitching job report as received and writes it back unchanged.
 */
package be.zalbera.ilabt.jfed.bugreport.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Part of a bug report: the report of one stitching job of the client.
 */
public class StitchingJobReport extends ClientJson {
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public StitchingJobReport(JsonNode json) {
        super(json);
    }
}
