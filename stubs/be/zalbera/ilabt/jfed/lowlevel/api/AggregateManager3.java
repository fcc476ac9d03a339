// Stand-in for the maker's client library: client of the GENI aggregate manager API version 3.
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.credential.AnyCredential;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class AggregateManager3 extends AbstractGeniAggregateManager {
    /** The logger and preferences are not used by this stand-in. */
    public AggregateManager3(Logger logger, JFedPreferences jFedPreferences) {
    }

    /**
     * The credentials go as {geni_type, geni_version, geni_value} structs. The value is the RSpec
     * (decompressed).
     */
    public AggregateManagerReply<String> listResources(JFedConnection connection, List<AnyCredential> credentials,
                                                      String rspecType, String rspecVersion, boolean available,
                                                      boolean compressed, @Nullable Map<String, Object> extraOptions) throws IOException {
        Object[] credentialStructs = credentials.stream().map(credential -> {
            Map<String, Object> struct = new HashMap<>();
            struct.put("geni_type", credential.getType());
            struct.put("geni_version", credential.getVersion());
            struct.put("geni_value", credential.getCredentialXml());
            return struct;
        }).toArray();
        Map raw = call(connection, "ListResources", credentialStructs,
                listResourcesOptions(rspecType, rspecVersion, available, compressed, extraOptions));
        return new AggregateManagerReply<>(raw, rspecValue(raw, compressed));
    }
}
