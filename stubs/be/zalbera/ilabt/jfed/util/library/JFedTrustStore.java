// Stand-in for the maker's client library: what an HTTPS connection to a testbed server trusts:
// the system certificate authorities, plus the server's pinned certificates and the one certificate
// name that may stand in for its host name.
package be.zalbera.ilabt.jfed.util.library;

import be.zalbera.ilabt.jfed.lowlevel.testbed_info.ServerTrustInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JFedTrustStore {
    private final ServerTrustInfo serverTrustInfo;

    public JFedTrustStore(ServerTrustInfo serverTrustInfo) {
        this.serverTrustInfo = serverTrustInfo;
    }

    /**
     * The JDK's cacerts key store.
     */
    public static KeyStore getSystemTrustStore() {
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + File.separator + "lib"
                + File.separator + "security" + File.separator + "cacerts")) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, null);
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException("Could not load the system trust store", e);
        }
    }

    /**
     * Accepts a chain that holds a pinned certificate; any other chain must lead to a system
     * certificate authority.
     */
    public X509TrustManager getTrustManager() {
        final X509TrustManager systemTrustManager;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(getSystemTrustStore());
            systemTrustManager = (X509TrustManager) Arrays.stream(factory.getTrustManagers())
                    .filter(tm -> tm instanceof X509TrustManager).findFirst().orElseThrow(IllegalStateException::new);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Could not set up the system trust manager", e);
        }
        final List<X509Certificate> pinned = serverTrustInfo.getTrustedCertificates();
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not checked here");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                for (X509Certificate cert : chain) {
                    if (pinned.contains(cert)) {
                        return;
                    }
                }
                systemTrustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return systemTrustManager.getAcceptedIssuers();
            }
        };
    }

    /**
     * Consulted only when the server certificate does not name the host: accepts a certificate
     * whose subject name is the allowed alias.
     */
    public HostnameVerifier getHostnameVerifier() {
        final String alias = serverTrustInfo.getAllowedCertificateAlias();
        return (hostname, session) -> {
            if (alias == null) {
                return false;
            }
            try {
                X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                return alias.equals(SSLCertificateDownloader.commonName(cert))
                        || SSLCertificateDownloader.dnsNames(cert).contains(alias);
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        };
    }
}
