// Stand-in for the maker's client library (json.util): writes a GeniUrn as its URN string.
package be.zalbera.ilabt.jfed.json.util;

import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class JsonGeniUrnSerializer extends JsonSerializer<GeniUrn> {
    @Override
    public void serialize(GeniUrn value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.getValue());
    }
}
