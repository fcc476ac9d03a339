// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkDeserializer.
package be.zalbera.ilabt.util.jsonld;

import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading references to JSON-LD objects: a reference is a URI, a bare id or a full object.
 */
public class JsonLdObjectLinkDeserializer {

    /**
     * The id at the end of a URI such as BASE/server/7 (pathName "server"), converted to idClass
     * (String, Integer or Long). Throws IllegalArgumentException if the URI has no such id.
     */
    public static <I> I uriToId(String uri, Class<I> idClass, String pathName) {
        String s = uri;
        int cut = s.indexOf('#');
        if (cut >= 0)
            s = s.substring(0, cut);
        cut = s.indexOf('?');
        if (cut >= 0)
            s = s.substring(0, cut);
        String marker = "/" + pathName + "/";
        int pos = s.lastIndexOf(marker);
        if (pos < 0)
            throw new IllegalArgumentException("\"" + uri + "\" is not a " + pathName + " URI");
        String idPart = s.substring(pos + marker.length());
        if (idPart.endsWith("/"))
            idPart = idPart.substring(0, idPart.length() - 1);
        if (idPart.isEmpty() || idPart.contains("/"))
            throw new IllegalArgumentException("\"" + uri + "\" has no " + pathName + " id");
        try {
            return convertId(URLDecoder.decode(idPart, "UTF-8"), idClass);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <I> I convertId(String id, Class<I> idClass) {
        try {
            if (idClass == Integer.class)
                return (I) Integer.valueOf(id);
            if (idClass == Long.class)
                return (I) Long.valueOf(id);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("\"" + id + "\" is not a valid " + idClass.getSimpleName() + " id", e);
        }
        if (idClass == String.class || idClass == Object.class)
            return (I) id;
        throw new IllegalArgumentException("Unsupported id type " + idClass.getName());
    }

    /**
     * Reads one reference: a URI string, a bare id (string or integer) or a full object. URIs and
     * ids become id-only stubs (Minimization.MINIMAL_ID_ONLY) made through the class's builder.
     */
    @SuppressWarnings("unchecked")
    static <T> T readLink(JsonParser p, DeserializationContext ctxt, Class<T> objectClass) throws IOException {
        JsonToken token = p.getCurrentToken();
        if (token == JsonToken.VALUE_NULL)
            return null;
        if (token == JsonToken.START_OBJECT)
            return ctxt.readValue(p, objectClass);
        if (token != JsonToken.VALUE_STRING && token != JsonToken.VALUE_NUMBER_INT)
            throw JsonMappingException.from(p, "Expected a " + objectClass.getSimpleName() + " link, id or object, not " + token);

        JsonLdObjectsMetaData.JsonLdObjectInfo info = JsonLdObjectsMetaData.infoOf(objectClass);
        Class<?> idClass = JsonLdObjectsMetaData.idClassOf(objectClass);
        String text = p.getText();
        Object id;
        URI uri = null;
        try {
            if (token == JsonToken.VALUE_STRING && (text.startsWith("http://") || text.startsWith("https://"))) {
                uri = new URI(text);
                id = uriToId(text, idClass, info.pathName());
            } else {
                id = convertId(text, idClass);
            }
        } catch (IllegalArgumentException | java.net.URISyntaxException e) {
            throw JsonMappingException.from(p, "Invalid " + objectClass.getSimpleName() + " reference \"" + text + "\": " + e.getMessage(), e);
        }
        PrimaryIdObjectBuilder<Object, ?, ?> builder = (PrimaryIdObjectBuilder<Object, ?, ?>) newBuilder(p, info.builderClass());
        builder.setId(id);
        builder.setUri(uri);
        return (T) builder.createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
    }

    private static Object newBuilder(JsonParser p, Class<?> builderClass) throws JsonMappingException {
        try {
            Constructor<?> ctor = builderClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw JsonMappingException.from(p, "Cannot make a " + builderClass.getSimpleName(), e);
        }
    }

    /**
     * Base of a deserializer for one reference to a T.
     */
    public abstract static class FullObjectLinkDeserializer<T> extends StdDeserializer<T> {
        private final Class<T> objectClass;

        protected FullObjectLinkDeserializer(Class<T> objectClass) {
            super(objectClass);
            this.objectClass = objectClass;
        }

        @Override
        public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            return readLink(p, ctxt, objectClass);
        }
    }

    /**
     * Base of a deserializer for a JSON array of references to T, read as an ArrayList.
     */
    public abstract static class FullObjectLinkListDeserializer<T> extends StdDeserializer<List<T>> {
        private final Class<T> objectClass;

        protected FullObjectLinkListDeserializer(Class<T> objectClass) {
            super(List.class);
            this.objectClass = objectClass;
        }

        @Override
        public List<T> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            if (p.getCurrentToken() != JsonToken.START_ARRAY)
                throw JsonMappingException.from(p, "Expected an array of " + objectClass.getSimpleName() + " references");
            List<T> res = new ArrayList<>();
            while (p.nextToken() != JsonToken.END_ARRAY)
                res.add(readLink(p, ctxt, objectClass));
            return res;
        }
    }
}
