// Stand-in for the maker's client library: the part the GENI aggregate manager API clients share.
// Every GENI call answers a struct {code: {geni_code, ...}, value, output}.
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.annotation.Nullable;

public abstract class AbstractGeniAggregateManager {
    /**
     * @throws IOException on a transport error, an XML-RPC fault or a reply that is not a struct
     */
    public static Map call(JFedConnection connection, String method, Object... params) throws IOException {
        Object reply = connection.call(method, Arrays.asList(params));
        if (!(reply instanceof Map)) {
            throw new IOException(method + " did not answer a struct but " + reply);
        }
        return (Map) reply;
    }

    /** The geni_code of the reply, or null when it has none. */
    @Nullable
    public static Integer geniCode(Map rawResult) {
        Object code = rawResult.get("code");
        if (code instanceof Map && ((Map) code).get("geni_code") instanceof Integer) {
            return (Integer) ((Map) code).get("geni_code");
        }
        return null;
    }

    /** The options struct of a ListResources call. */
    protected static Map<String, Object> listResourcesOptions(String rspecType, String rspecVersion, boolean available,
                                                            boolean compressed, @Nullable Map<String, Object> extraOptions) {
        Map<String, Object> rspecVersionStruct = new HashMap<>();
        rspecVersionStruct.put("type", rspecType);
        rspecVersionStruct.put("version", rspecVersion);
        Map<String, Object> options = new HashMap<>();
        options.put("geni_rspec_version", rspecVersionStruct);
        options.put("geni_available", available);
        options.put("geni_compressed", compressed);
        if (extraOptions != null) {
            options.putAll(extraOptions);
        }
        return options;
    }

    /**
     * The RSpec of a successful ListResources reply, base64 and zlib decoded when compression was
     * asked; null when the call failed or the value is not a string.
     */
    @Nullable
    protected static String rspecValue(Map rawResult, boolean compressed) throws IOException {
        Object value = rawResult.get("value");
        if (!Integer.valueOf(0).equals(geniCode(rawResult)) || !(value instanceof String)) {
            return null;
        }
        if (!compressed) {
            return (String) value;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.getMimeDecoder().decode((String) value));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated compressed RSpec");
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("Invalid compressed RSpec", e);
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A reply: the raw {code, value, output} struct and the value as processed by the call.
     */
    public static class AggregateManagerReply<T> {
        private final Map rawResult;
        @Nullable private final T value;

        public AggregateManagerReply(Map rawResult, @Nullable T value) {
            this.rawResult = rawResult;
            this.value = value;
        }

        public Map getRawResult() {
            return rawResult;
        }

        @Nullable
        public T getValue() {
            return value;
        }
    }
}
