// Stand-in for the maker's client library: sets up an XML-RPC over HTTPS connection to a testbed
// server (trust, client certificate, timeouts).
package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.util.library.JFedTrustStore;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ConnectionBuilder {
    private static final char[] IN_MEMORY_PASSWORD = "in-memory".toCharArray();

    private String debugInfo;
    @Nullable private JFedConnection.SshProxyInfo proxy;
    private URL url;
    private JFedTrustStore trustStore;
    @Nullable private HostnameVerifier hostnameVerifier;
    @Nullable private List<X509Certificate> clientCerts;
    @Nullable private PrivateKey clientKey;
    private int connectTimeoutMs = 10000;
    private int readTimeoutMs = 120000;

    /** Text that names the service in error messages. */
    public ConnectionBuilder setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
        return this;
    }

    /**
     * SSH proxy tunnels are not supported by this stand-in: a non-null proxy makes
     * buildSfaConnection fail.
     */
    public ConnectionBuilder setProxy(@Nullable JFedConnection.SshProxyInfo proxy, boolean dnsOverProxy) {
        this.proxy = proxy;
        return this;
    }

    public ConnectionBuilder setUrl(URL url) {
        this.url = url;
        return this;
    }

    /**
     * @param hostnameVerifier used instead of the trust store's alias check, when not null
     */
    public ConnectionBuilder useHttps(JFedTrustStore trustStore, @Nullable HostnameVerifier hostnameVerifier) {
        this.trustStore = trustStore;
        this.hostnameVerifier = hostnameVerifier;
        return this;
    }

    /** Null or empty certificates, or a null key, mean no client authentication. */
    public ConnectionBuilder useSslClientAuthentication(@Nullable List<X509Certificate> certs, @Nullable PrivateKey key) {
        this.clientCerts = certs;
        this.clientKey = key;
        return this;
    }

    public ConnectionBuilder setSocketConnectTimeoutMs(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        return this;
    }

    public ConnectionBuilder setSocketReadTimeoutMs(int readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
        return this;
    }

    public JFedConnection buildSfaConnection() throws IOException {
        if (proxy != null) {
            throw new IOException("SSH proxy tunnels are not supported (proxy " + proxy + ") for " + debugInfo);
        }
        if (url == null || trustStore == null) {
            throw new IllegalStateException("URL and HTTPS trust are needed for " + debugInfo);
        }
        try {
            KeyManager[] keyManagers = null;
            if (clientCerts != null && !clientCerts.isEmpty() && clientKey != null) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(null, null);
                keyStore.setKeyEntry("client", clientKey, IN_MEMORY_PASSWORD, clientCerts.toArray(new X509Certificate[0]));
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore, IN_MEMORY_PASSWORD);
                keyManagers = factory.getKeyManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, new TrustManager[]{trustStore.getTrustManager()}, null);
            return new JFedConnection(url, context.getSocketFactory(),
                    hostnameVerifier != null ? hostnameVerifier : trustStore.getHostnameVerifier(),
                    connectTimeoutMs, readTimeoutMs, debugInfo);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not set up HTTPS for " + debugInfo, e);
        }
    }
}
