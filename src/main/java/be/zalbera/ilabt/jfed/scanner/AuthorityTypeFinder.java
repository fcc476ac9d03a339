package be.zalbera.ilabt.jfed.scanner;

import be.zalbera.ilabt.jfed.util.common.GeniUrn;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Guesses the kind of aggregate manager from what is known about a server. Each method returns
 * null when it finds no hint.
 */
public class AuthorityTypeFinder {
    private AuthorityTypeFinder() {
    }

    /**
     * Looks at the GENI URN that a certificate carries as subject alternative name.
     */
    @Nullable
    public static ServerScanner.ScannedInformation<AuthorityType> findTypeFromCert(X509Certificate cert) {
        try {
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames == null) {
                return null;
            }
            for (List<?> altName : altNames) {
                // type 6 is a URI
                if (Integer.valueOf(6).equals(altName.get(0)) && String.valueOf(altName.get(1)).startsWith("urn:publicid:IDN+")) {
                    return findTypeFromUrn((String) altName.get(1));
                }
            }
        } catch (CertificateParsingException e) {
            return null;
        }
        return null;
    }

    /**
     * InstaGENI and Emulab authorities run Emulab, ExoGENI authorities run ORCA.
     */
    @Nullable
    public static ServerScanner.ScannedInformation<AuthorityType> findTypeFromUrn(String urn) {
        GeniUrn geniUrn = GeniUrn.parse(urn);
        if (geniUrn == null) {
            return null;
        }
        String authority = geniUrn.getEncodedTopLevelAuthority_withoutSubAuth().toLowerCase();
        if (authority.contains("instageni") || authority.contains("emulab")) {
            return single(ServerScanner.ScanCertainty.GUESS, AuthorityType.EMULAB);
        }
        if (authority.contains("exogeni")) {
            return single(ServerScanner.ScanCertainty.GUESS, AuthorityType.ORCA);
        }
        return null;
    }

    /**
     * Uses the paths and ports that ServerScanner.addUrlsForType guesses for each type.
     */
    @Nullable
    public static ServerScanner.ScannedInformation<AuthorityType> findTypeFromUrl(String url) {
        if (url.contains("protogeni/xmlrpc")) {
            return single(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.EMULAB);
        }
        if (url.contains("foam/gapi") || url.contains(":3626")) {
            return single(ServerScanner.ScanCertainty.GOOD_GUESS, AuthorityType.FOAM);
        }
        if (url.contains(":12346") || url.contains(":12345")) {
            return single(ServerScanner.ScanCertainty.GUESS, AuthorityType.SFAWRAP);
        }
        return null;
    }

    /**
     * Maps the geni_am_type of a GetVersion reply ({code, value, output}): "protogeni" is EMULAB,
     * "sfa" is SFAWRAP; an orca_version means ORCA.
     */
    @Nullable
    public static ServerScanner.ScannedInformation<AuthorityType> findTypeFromGetVersionReply(Map rawReply) {
        if (!(rawReply.get("value") instanceof Map)) {
            return null;
        }
        Map value = (Map) rawReply.get("value");
        if (value.get("orca_version") != null) {
            return single(ServerScanner.ScanCertainty.INDIRECT_RECV_FROM_SERVER, AuthorityType.ORCA);
        }
        Object amType = value.get("geni_am_type");
        if (!(amType instanceof String)) {
            return null;
        }
        switch (((String) amType).trim().toLowerCase()) {
            case "protogeni":
                return single(ServerScanner.ScanCertainty.INDIRECT_RECV_FROM_SERVER, AuthorityType.EMULAB);
            case "sfa":
                return single(ServerScanner.ScanCertainty.INDIRECT_RECV_FROM_SERVER, AuthorityType.SFAWRAP);
            default:
                return null;
        }
    }

    private static ServerScanner.ScannedInformation<AuthorityType> single(ServerScanner.ScanCertainty certainty, AuthorityType type) {
        ServerScanner.ScannedInformation<AuthorityType> res = new ServerScanner.ScannedInformation<>();
        res.add(certainty, type);
        return res;
    }
}
