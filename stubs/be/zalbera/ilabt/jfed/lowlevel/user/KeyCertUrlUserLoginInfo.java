// Stand-in for the maker's client library: a login with a PEM document, fetched from a URL, holding
// the user's private key and certificate.
package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.lowlevel.authority.finder.AuthorityFinder;
import be.zalbera.ilabt.jfed.util.library.KeyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class KeyCertUrlUserLoginInfo implements UserLoginInfo {
    private static final Pattern PRIVATE_KEY = Pattern.compile("-----BEGIN [A-Z ]*PRIVATE KEY-----");

    private final URL url;

    /**
     * @throws IOException when the URL cannot be read or its content lacks a private key or a certificate
     */
    public KeyCertUrlUserLoginInfo(URL url, GeniUserFactory geniUserFactory, AuthorityFinder authorityFinder) throws IOException {
        this.url = url;
        try (InputStream in = url.openStream()) {
            checkKeyCertPem(new String(in.readAllBytes(), StandardCharsets.UTF_8), url.toString());
        }
    }

    public URL getUrl() {
        return url;
    }

    static void checkKeyCertPem(String pem, String source) throws IOException {
        if (!PRIVATE_KEY.matcher(pem).find()) {
            throw new IOException("No private key in " + source);
        }
        try {
            if (KeyUtil.pemToX509CertificateChain(pem).isEmpty()) {
                throw new IOException("No certificate in " + source);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid certificate in " + source, e);
        }
    }
}
