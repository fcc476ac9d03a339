// Stand-in for the maker's client library: prints an XML-RPC value (structs, arrays, strings,
// numbers, dates, base64 bytes) as JSON text.
package be.zalbera.ilabt.jfed.util.library;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.Nullable;

public class XmlRpcPrintUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** null gives "null". */
    public static String xmlRpcObjectToString(@Nullable Object xmlRpcObject) {
        try {
            return MAPPER.writeValueAsString(xmlRpcObject);
        } catch (JsonProcessingException e) {
            return String.valueOf(xmlRpcObject);
        }
    }
}
