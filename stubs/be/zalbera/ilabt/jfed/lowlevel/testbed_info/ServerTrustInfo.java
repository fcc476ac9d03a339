// Stand-in for the maker's client library: what a connection to a server trusts beyond the system
// certificate authorities: the server's own certificate chain and the one certificate name that may
// stand in for its host name.
package be.zalbera.ilabt.jfed.lowlevel.testbed_info;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.util.library.KeyUtil;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class ServerTrustInfo {
    private final List<X509Certificate> trustedCertificates;
    @Nullable private final String allowedCertificateAlias;

    public ServerTrustInfo(List<X509Certificate> trustedCertificates, @Nullable String allowedCertificateAlias) {
        this.trustedCertificates = trustedCertificates;
        this.allowedCertificateAlias = allowedCertificateAlias;
    }

    /**
     * Reads the server's PEM certificate chain and allowed certificate alias.
     */
    public static ServerTrustInfo convert(Server server) {
        List<X509Certificate> certs = server.getCertificateChain() == null
                ? Collections.emptyList()
                : KeyUtil.pemToX509CertificateChain(server.getCertificateChain());
        return new ServerTrustInfo(certs, server.getAllowedCertificateAlias());
    }

    public List<X509Certificate> getTrustedCertificates() {
        return trustedCertificates;
    }

    @Nullable
    public String getAllowedCertificateAlias() {
        return allowedCertificateAlias;
    }
}
