// Stand-in for the maker's client library (json.util): writes a java.sql.Timestamp as RFC 3339 text in UTC,
// keeping all its fraction digits so that JsonTimeStampRFC3339Deserializer reads back the same value.
package be.zalbera.ilabt.jfed.json.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;

public class JsonTimeStampRFC3339Serializer extends JsonSerializer<Timestamp> {
    @Override
    public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(DateTimeFormatter.ISO_INSTANT.format(value.toInstant()));
    }
}
