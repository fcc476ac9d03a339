// Stand-in for the maker's client library (lowlevel.user): a logged-in GENI user.
package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public interface GeniUser {
    GeniUrn getUserUrn();

    String getUserUrnString();

    /** The e-mail address in the user's certificate. */
    String getCertEmail();

    /** The end of the certificate's validity. */
    Date getCertExpire();

    List<X509Certificate> getClientCertificateChain();

    /** The key of the user's certificate, for SSL client authentication. */
    PrivateKey getPrivateKey();

    /** The server of the authority that issued the user's certificate (its testbed lists the user's proxies). */
    Server getUserAuthorityServer();

    Integer getUserAuthorityServerId();
}
