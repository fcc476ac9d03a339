package be.zalbera.ilabt.jfed.scanner;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Asks whoever runs the scan whether an unknown certificate or a certificate alias may be trusted.
 * Returning false makes the scanner skip the URL.
 */
public interface ScanFeedback {
    boolean trustSelfSignedCert(List<X509Certificate> certChain);

    boolean trustNonSelfSignedCert(List<X509Certificate> certChain);

    boolean trustAlias(String hostname, String certSubject);
}
