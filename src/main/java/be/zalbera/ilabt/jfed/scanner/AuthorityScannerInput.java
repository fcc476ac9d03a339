package be.zalbera.ilabt.jfed.scanner;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * What the user knows about the server to scan. The lists start empty, so a caller fills only
 * what it has.
 */
public class AuthorityScannerInput {
    public List<String> urls = new ArrayList<>();
    public List<String> urns = new ArrayList<>();
    /**
     * Certificates already trusted: a server showing one of these is not asked about.
     */
    public Collection<X509Certificate> trustedCerts = new ArrayList<>();
    /**
     * The user's certificate chain and key, for SSL client authentication towards the server.
     */
    public List<X509Certificate> userCerts = new ArrayList<>();
    @Nullable
    public PrivateKey userPrivateKey;
    @Nullable
    public AuthorityType type;
}
