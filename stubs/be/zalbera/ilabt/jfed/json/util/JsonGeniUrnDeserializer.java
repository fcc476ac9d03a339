// Stand-in for the maker's client library (json.util): reads a GeniUrn from its URN string; a bad URN is a mapping error.
package be.zalbera.ilabt.jfed.json.util;

import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class JsonGeniUrnDeserializer extends JsonDeserializer<GeniUrn> {
    @Override
    public GeniUrn deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        try {
            return new GeniUrn(text);
        } catch (GeniUrn.GeniUrnParseException e) {
            throw ctxt.weirdStringException(text, GeniUrn.class, e.getMessage());
        }
    }
}
