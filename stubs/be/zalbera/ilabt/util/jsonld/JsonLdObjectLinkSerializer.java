// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer.
package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

/**
 * Jackson serializers for references to JSON-LD objects. A reference is written as its "@id" URI,
 * or in full where the object is to be embedded. The NeverEmbed variants always write the URI.
 * An object without a URI is always written in full.
 */
public class JsonLdObjectLinkSerializer {

    static void writeLink(Object value, boolean neverEmbed, JsonGenerator gen, SerializerProvider provider) throws IOException {
        if (value instanceof JsonLdObject) {
            JsonLdObject object = (JsonLdObject) value;
            URI uri = (object instanceof JsonLdObjectWithUri) ? ((JsonLdObjectWithUri) object).getUri() : null;
            if (uri != null && (neverEmbed || !object.getSerializeAsEmbeddedObject())) {
                gen.writeString(uri.toString());
                return;
            }
        }
        provider.defaultSerializeValue(value, gen);
    }

    public abstract static class AbstractLinkSerializer extends StdSerializer<Object> {
        private final boolean neverEmbed;

        protected AbstractLinkSerializer(boolean neverEmbed) {
            super(Object.class);
            this.neverEmbed = neverEmbed;
        }

        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            writeLink(value, neverEmbed, gen, provider);
        }
    }

    public abstract static class AbstractLinkListSerializer extends StdSerializer<Collection<?>> {
        private final boolean neverEmbed;

        @SuppressWarnings("unchecked")
        protected AbstractLinkListSerializer(boolean neverEmbed) {
            super((Class<Collection<?>>) (Class<?>) Collection.class);
            this.neverEmbed = neverEmbed;
        }

        @Override
        public void serialize(Collection<?> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartArray();
            for (Object item : value)
                writeLink(item, neverEmbed, gen, provider);
            gen.writeEndArray();
        }
    }

    public static class ParentLinkSerializer extends AbstractLinkSerializer {
        public ParentLinkSerializer() {
            super(false);
        }
    }

    public static class NeverEmbedParentLinkSerializer extends AbstractLinkSerializer {
        public NeverEmbedParentLinkSerializer() {
            super(true);
        }
    }

    public static class NeverEmbedChildLinkSerializer extends AbstractLinkSerializer {
        public NeverEmbedChildLinkSerializer() {
            super(true);
        }
    }

    public static class ChildrenLinkListSerializer extends AbstractLinkListSerializer {
        public ChildrenLinkListSerializer() {
            super(false);
        }
    }

    public static class NeverEmbedChildrenLinkListSerializer extends AbstractLinkListSerializer {
        public NeverEmbedChildrenLinkListSerializer() {
            super(true);
        }
    }

    /**
     * A map whose JSON-LD values are written as links; other values are written as they are.
     */
    public static class NeverEmbedChildLinkMapSerializer extends StdSerializer<Map<String, Object>> {
        @SuppressWarnings("unchecked")
        public NeverEmbedChildLinkMapSerializer() {
            super((Class<Map<String, Object>>) (Class<?>) Map.class);
        }

        @Override
        public void serialize(Map<String, Object> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            for (Map.Entry<String, Object> e : value.entrySet()) {
                gen.writeFieldName(e.getKey());
                if (e.getValue() == null)
                    provider.defaultSerializeNull(gen);
                else
                    writeLink(e.getValue(), true, gen, provider);
            }
            gen.writeEndObject();
        }
    }
}
