// Stand-in for the maker's client library: asks the logged-in user's authority (its ProtoGeni.SA
// service, XML-RPC GetCredential over HTTPS with the user's certificate) for the user credential.
package be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicConnectionBuilderFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionBuilder;
import be.zalbera.ilabt.jfed.lowlevel.connection_pool.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.credential.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.testbed_info.ServerTrustInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.jfed.util.debug_info.DebugInfoFactory;
import be.zalbera.ilabt.jfed.util.library.JFedTrustStore;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutomaticUserAndSliceApiWrapper implements UserAndSliceApiWrapper {
    private final GeniUserProvider geniUserProvider;
    private final JFedPreferences jFedPreferences;

    private AutomaticUserAndSliceApiWrapper(GeniUserProvider geniUserProvider, JFedPreferences jFedPreferences) {
        this.geniUserProvider = geniUserProvider;
        this.jFedPreferences = jFedPreferences;
    }

    /**
     * Only the logged-in user's own credential can be fetched: another URN, no logged-in user or an
     * authority without a ProtoGeni.SA service gives an empty list, and so does a reply whose
     * geni_code is not 0.
     */
    @Override
    public List<AnyCredential> getUserCredentials(Logger logger, GeniUrn userUrn) throws IOException {
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        if (user == null || !userUrn.equals(user.getUserUrn()) || user.getUserAuthorityServer() == null) {
            return Collections.emptyList();
        }
        Server authority = user.getUserAuthorityServer();
        Service sa = authority.getServices() == null ? null : authority.getServices().stream()
                .filter(s -> "ProtoGeni.SA".equalsIgnoreCase(s.getApi())).findFirst().orElse(null);
        if (sa == null) {
            return Collections.emptyList();
        }
        ConnectionBuilder builder = new BasicConnectionBuilderFactory().createConnectionBuilder();
        builder.setDebugInfo(DebugInfoFactory.createFromService(null, sa));
        builder.setUrl(new URL(sa.getUrl()));
        builder.useHttps(new JFedTrustStore(ServerTrustInfo.convert(authority)), null);
        builder.useSslClientAuthentication(user.getClientCertificateChain(), user.getPrivateKey());
        builder.setSocketConnectTimeoutMs(jFedPreferences.getInt(CorePreferenceKey.PREF_SOCKET_CONNECT_TIMEOUT_MS, 10000));
        builder.setSocketReadTimeoutMs(jFedPreferences.getInt(CorePreferenceKey.PREF_SOCKET_READ_TIMEOUT_MS, 120000));

        Map raw = AbstractGeniAggregateManager.call(builder.buildSfaConnection(), "GetCredential", new HashMap<String, Object>());
        if (!Integer.valueOf(0).equals(AbstractGeniAggregateManager.geniCode(raw)) || !(raw.get("value") instanceof String)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new AnyCredential((String) raw.get("value"), "geni_sfa", "3"));
    }

    public static class BasicAutomaticUserAndSliceApiWrapperFactory {
        private final GeniUserProvider geniUserProvider;
        private final JFedPreferences jFedPreferences;

        /**
         * The wrapper opens its own connection to the authority, so the logger and connection
         * provider are not used by this stand-in.
         */
        public BasicAutomaticUserAndSliceApiWrapperFactory(Logger logger, GeniUserProvider geniUserProvider,
                                                           JFedConnectionProvider connectionProvider,
                                                           JFedPreferences jFedPreferences) {
            this.geniUserProvider = geniUserProvider;
            this.jFedPreferences = jFedPreferences;
        }

        public UserAndSliceApiWrapper create() {
            return new AutomaticUserAndSliceApiWrapper(geniUserProvider, jFedPreferences);
        }
    }
}
