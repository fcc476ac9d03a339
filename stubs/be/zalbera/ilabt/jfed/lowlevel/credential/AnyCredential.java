// Stand-in for the maker's client library: a credential as the user's authority handed it out (the
// signed credential XML, with its GENI type and version).
package be.zalbera.ilabt.jfed.lowlevel.credential;

public class AnyCredential {
    private final String credentialXml;
    private final String type;
    private final String version;

    public AnyCredential(String credentialXml, String type, String version) {
        this.credentialXml = credentialXml;
        this.type = type;
        this.version = version;
    }

    public String getCredentialXml() {
        return credentialXml;
    }

    /** e.g. "geni_sfa". */
    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }
}
