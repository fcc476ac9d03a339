// Stand-in for the maker's client library: a GENI user known by URN, login certificate and key, and
// the server of the authority that issued the certificate.
package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;

import java.security.PrivateKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class SimpleGeniUser implements GeniUser {
    private final GeniUrn userUrn;
    private final List<X509Certificate> clientCertificateChain;
    private final PrivateKey privateKey;
    private final Server userAuthorityServer;

    public SimpleGeniUser(GeniUrn userUrn, List<X509Certificate> clientCertificateChain, PrivateKey privateKey,
                          Server userAuthorityServer) {
        this.userUrn = userUrn;
        this.clientCertificateChain = clientCertificateChain;
        this.privateKey = privateKey;
        this.userAuthorityServer = userAuthorityServer;
    }

    @Override
    public GeniUrn getUserUrn() {
        return userUrn;
    }

    @Override
    public String getUserUrnString() {
        return userUrn.toString();
    }

    /** The first e-mail subject alternative name of the certificate, or null. */
    @Nullable
    @Override
    public String getCertEmail() {
        try {
            Collection<List<?>> names = clientCertificateChain.get(0).getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    if (Integer.valueOf(1).equals(name.get(0))) {
                        return (String) name.get(1);
                    }
                }
            }
        } catch (CertificateParsingException e) {
            return null;
        }
        return null;
    }

    @Override
    public Date getCertExpire() {
        return clientCertificateChain.get(0).getNotAfter();
    }

    @Override
    public List<X509Certificate> getClientCertificateChain() {
        return clientCertificateChain;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public Server getUserAuthorityServer() {
        return userAuthorityServer;
    }

    @Override
    public Integer getUserAuthorityServerId() {
        return userAuthorityServer == null ? null : userAuthorityServer.getId();
    }
}
