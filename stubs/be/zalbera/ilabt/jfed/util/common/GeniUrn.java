// Stand-in for the maker's client library (util.common): a GENI URN,
// urn:publicid:IDN+<authority>[:<subauthority>...]+<type>+<name>.
package be.zalbera.ilabt.jfed.util.common;

import be.zalbera.ilabt.jfed.lowlevel.resourceid.ResourceUrn;

import javax.annotation.Nullable;

public class GeniUrn implements ResourceUrn {
    private static final String PREFIX = "urn:publicid:IDN+";

    private final String value;
    private final String encodedTopLevelAuthority;
    private final String encodedResourceType;
    private final String encodedResourceName;

    public static class GeniUrnParseException extends Exception {
        public GeniUrnParseException(String message) {
            super(message);
        }
    }

    /** Parses the text as is: no trimming, any whitespace or a missing part is rejected. */
    public GeniUrn(String urn) throws GeniUrnParseException {
        if (urn == null || !urn.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
            throw new GeniUrnParseException("Not a GENI URN (prefix \"" + PREFIX + "\" missing): \"" + urn + "\"");
        for (int i = 0; i < urn.length(); i++) {
            if (Character.isWhitespace(urn.charAt(i)))
                throw new GeniUrnParseException("GENI URN contains whitespace: \"" + urn + "\"");
        }
        String[] parts = urn.substring(PREFIX.length()).split("\\+", 3);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty())
            throw new GeniUrnParseException("GENI URN needs authority, type and name: \"" + urn + "\"");
        this.value = urn;
        this.encodedTopLevelAuthority = parts[0];
        this.encodedResourceType = parts[1];
        this.encodedResourceName = parts[2];
    }

    /** Returns null for null or unparsable text. */
    @Nullable
    public static GeniUrn parse(@Nullable String urn) {
        if (urn == null)
            return null;
        try {
            return new GeniUrn(urn);
        } catch (GeniUrnParseException e) {
            return null;
        }
    }

    public static GeniUrn createGeniUrnFromEncodedParts(String encodedTopLevelAuthority, String encodedResourceType, String encodedResourceName) {
        try {
            return new GeniUrn(PREFIX + encodedTopLevelAuthority + "+" + encodedResourceType + "+" + encodedResourceName);
        } catch (GeniUrnParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public String getValue() {
        return value;
    }

    /** The authority including any sub-authorities, e.g. "example.org:proj". */
    public String getEncodedTopLevelAuthority() {
        return encodedTopLevelAuthority;
    }

    /** The authority before the first ":", e.g. "example.org". */
    public String getEncodedTopLevelAuthority_withoutSubAuth() {
        int colon = encodedTopLevelAuthority.indexOf(':');
        return colon < 0 ? encodedTopLevelAuthority : encodedTopLevelAuthority.substring(0, colon);
    }

    public String getEncodedResourceName() {
        return encodedResourceName;
    }

    /** The name decoded as a public identifier (RFC 3151): "+" is a space, ":" is "//", ";" is "::", %XX escapes. */
    public String getResourceName() {
        String s = encodedResourceName;
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+')
                res.append(' ');
            else if (c == ':')
                res.append("//");
            else if (c == ';')
                res.append("::");
            else if (c == '%' && i + 2 < s.length()) {
                try {
                    res.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } catch (NumberFormatException e) {
                    res.append(c);
                }
            } else
                res.append(c);
        }
        return res.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeniUrn && value.equals(((GeniUrn) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
