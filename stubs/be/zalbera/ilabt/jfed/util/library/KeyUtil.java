// Stand-in for the maker's client library (util.library): certificate PEM text.
package be.zalbera.ilabt.jfed.util.library;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeyUtil {
    /** One "BEGIN CERTIFICATE" block, base64 in lines of 64 characters. */
    public static String x509certificateToPem(X509Certificate certificate) {
        try {
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Certificate cannot be encoded", e);
        }
    }

    /** The PEM blocks of all certificates, concatenated in iteration order. */
    public static String x509certificateChainToPem(Collection<X509Certificate> certificates) {
        StringBuilder res = new StringBuilder();
        for (X509Certificate certificate : certificates)
            res.append(x509certificateToPem(certificate));
        return res.toString();
    }

    private static final Pattern PEM_CERTIFICATE =
            Pattern.compile("-----BEGIN CERTIFICATE-----([A-Za-z0-9+/=\\s]*)-----END CERTIFICATE-----");

    /**
     * All "BEGIN CERTIFICATE" blocks of the text, in order; other text (such as a private key
     * block) is skipped. No block gives an empty list.
     *
     * @throws IllegalArgumentException when a block is not a valid certificate
     */
    public static List<X509Certificate> pemToX509CertificateChain(String pem) {
        List<X509Certificate> res = new ArrayList<>();
        Matcher matcher = PEM_CERTIFICATE.matcher(pem);
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            while (matcher.find()) {
                byte[] der = Base64.getMimeDecoder().decode(matcher.group(1));
                res.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
            }
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Invalid certificate in PEM text", e);
        }
        return res;
    }
}
