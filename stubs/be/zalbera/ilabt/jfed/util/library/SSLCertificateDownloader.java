// Stand-in for the maker's client library: fetches the certificate a server shows, by a TLS
// handshake that accepts any certificate and records it.
package be.zalbera.ilabt.jfed.util.library;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLCertificateDownloader {
    private static final int TIMEOUT_MS = 10000;

    /**
     * Never null: a failed connection gives an info with isConnectionError() true. SSH proxy tunnels
     * are not supported by this stand-in; a non-null proxy gives a connection error.
     */
    public static SSLCertificateJFedInfo getCertificateInfo(URL url, @Nullable JFedConnection.SshProxyInfo proxy) {
        if (proxy != null) {
            return new SSLCertificateJFedInfo(url.getHost(), null,
                    new IOException("SSH proxy tunnels are not supported (proxy " + proxy + ")"));
        }
        int port = url.getPort() <= 0 ? url.getDefaultPort() : url.getPort();
        final X509Certificate[][] seen = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                seen[0] = chain;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try (Socket plain = new Socket()) {
            plain.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT_MS);
            plain.setSoTimeout(TIMEOUT_MS);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{recorder}, null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, url.getHost(), port, true)) {
                socket.startHandshake();
            }
            return new SSLCertificateJFedInfo(url.getHost(), seen[0], null);
        } catch (IOException | GeneralSecurityException e) {
            return new SSLCertificateJFedInfo(url.getHost(), seen[0], e);
        }
    }

    /** The CN of the certificate's subject, or null. */
    @Nullable
    static String commonName(X509Certificate cert) {
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            return null;
        }
        return null;
    }

    /** Subject alternative names of one type (2 = DNS, 6 = URI, 7 = IP address). */
    private static List<String> altNames(X509Certificate cert, int type) {
        List<String> res = new ArrayList<>();
        try {
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    if (Integer.valueOf(type).equals(name.get(0))) {
                        res.add(String.valueOf(name.get(1)));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // no usable alternative names
        }
        return res;
    }

    static List<String> dnsNames(X509Certificate cert) {
        return altNames(cert, 2);
    }

    public static class SSLCertificateJFedInfo {
        private final String hostname;
        @Nullable private final X509Certificate[] chain;
        @Nullable private final Exception connectionException;

        SSLCertificateJFedInfo(String hostname, @Nullable X509Certificate[] chain, @Nullable Exception connectionException) {
            this.hostname = hostname;
            this.chain = chain;
            this.connectionException = connectionException;
        }

        public boolean isConnectionError() {
            return connectionException != null;
        }

        @Nullable
        public Exception getConnectionException() {
            return connectionException;
        }

        /** The server's own (leaf) certificate. */
        @Nullable
        public X509Certificate getCert() {
            return chain == null || chain.length == 0 ? null : chain[0];
        }

        /** The last certificate of the chain the server sent, when it sent more than one. */
        @Nullable
        public X509Certificate getChainRoot() {
            return chain == null || chain.length < 2 ? null : chain[chain.length - 1];
        }

        /** The GENI URN the certificate carries as URI subject alternative name, or null. */
        @Nullable
        public String getUrn() {
            if (getCert() == null) {
                return null;
            }
            return altNames(getCert(), 6).stream().filter(n -> n.startsWith("urn:publicid:IDN+")).findFirst().orElse(null);
        }

        /**
         * True when the certificate is issued by itself and signed with its own key; null without a
         * certificate.
         */
        @Nullable
        public Boolean isSelfSigned() {
            X509Certificate cert = getCert();
            if (cert == null) {
                return null;
            }
            if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                return false;
            }
            try {
                cert.verify(cert.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        /** The CN of the certificate's subject. */
        @Nullable
        public String getSubject() {
            return getCert() == null ? null : commonName(getCert());
        }

        /**
         * Whether the certificate names the host: a DNS or IP alternative name (a "*." name covers one
         * label), or the CN when there are no DNS names.
         */
        public boolean getSubjectMatchesHostname() {
            X509Certificate cert = getCert();
            if (cert == null) {
                return false;
            }
            List<String> dnsNames = dnsNames(cert);
            for (String name : dnsNames) {
                if (name.equalsIgnoreCase(hostname)
                        || (name.startsWith("*.") && hostname.indexOf('.') > 0
                        && hostname.substring(hostname.indexOf('.')).equalsIgnoreCase(name.substring(1)))) {
                    return true;
                }
            }
            if (altNames(cert, 7).contains(hostname)) {
                return true;
            }
            return dnsNames.isEmpty() && hostname.equalsIgnoreCase(commonName(cert));
        }

        @Override
        public String toString() {
            if (isConnectionError()) {
                return "SSLCertificateJFedInfo{host=" + hostname + ", connectionError=" + connectionException + "}";
            }
            return "SSLCertificateJFedInfo{host=" + hostname + ", subject=" + getSubject() + ", urn=" + getUrn()
                    + ", selfSigned=" + isSelfSigned() + ", subjectMatchesHostname=" + getSubjectMatchesHostname()
                    + ", chainLength=" + (chain == null ? 0 : chain.length) + "}";
        }
    }
}
