// Stand-in for the maker's client library (json.util): writes an Instant as RFC 3339 text in UTC, e.g. "2020-09-13T12:26:40.123Z".
package be.zalbera.ilabt.jfed.json.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

public class JsonInstantRFC3339Serializer extends JsonSerializer<Instant> {
    @Override
    public void serialize(Instant value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(DateTimeFormatter.ISO_INSTANT.format(value));
    }
}
