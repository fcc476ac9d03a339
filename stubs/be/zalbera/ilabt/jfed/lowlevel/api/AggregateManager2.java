// Stand-in for the maker's client library: client of the GENI aggregate manager API version 2.
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.credential.AnyCredential;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class AggregateManager2 extends AbstractGeniAggregateManager {
    /** The logger and preferences are not used by this stand-in. */
    public AggregateManager2(Logger logger, JFedPreferences jFedPreferences) {
    }

    /** The scanner reads only the raw reply, so the value is not parsed here (it is null). */
    public AggregateManagerReply<VersionInfo> getVersion(JFedConnection connection) throws IOException {
        return new AggregateManagerReply<>(call(connection, "GetVersion"), null);
    }

    /**
     * The credentials go as their XML strings. The value is the RSpec (decompressed).
     */
    public AggregateManagerReply<String> listResources(JFedConnection connection, List<AnyCredential> credentials,
                                                      String rspecType, String rspecVersion, boolean available,
                                                      boolean compressed, @Nullable String sliceUrn,
                                                      @Nullable Map<String, Object> extraOptions) throws IOException {
        Object[] credentialStrings = credentials.stream().map(AnyCredential::getCredentialXml).toArray();
        Map<String, Object> options = listResourcesOptions(rspecType, rspecVersion, available, compressed, extraOptions);
        if (sliceUrn != null) {
            options.put("geni_slice_urn", sliceUrn);
        }
        Map raw = call(connection, "ListResources", credentialStrings, options);
        return new AggregateManagerReply<>(raw, rspecValue(raw, compressed));
    }

    /** The value struct of a GetVersion reply. */
    public static class VersionInfo {
    }
}
