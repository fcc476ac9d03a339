// Stand-in for the maker's client library (util.common): text helpers.
package be.zalbera.ilabt.jfed.util.common;

import javax.annotation.Nullable;

public class TextUtil {
    /** "true" or "false" in any case, surrounding whitespace ignored; anything else (digits included) gives null. */
    @Nullable
    public static Boolean stringToBoolean(@Nullable String s) {
        if (s == null)
            return null;
        String t = s.trim();
        if (t.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        if (t.equalsIgnoreCase("false"))
            return Boolean.FALSE;
        return null;
    }

    /** A Boolean as is, a String through stringToBoolean, anything else null. */
    @Nullable
    public static Boolean objectToBoolean(@Nullable Object o) {
        if (o instanceof Boolean)
            return (Boolean) o;
        if (o instanceof String)
            return stringToBoolean((String) o);
        return null;
    }

    /** Prefixes every line of the text with n spaces; null text gives "". */
    public static String indent(int n, @Nullable String text) {
        if (text == null)
            return "";
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < n; i++)
            spaces.append(' ');
        return spaces + text.replace("\n", "\n" + spaces);
    }
}
