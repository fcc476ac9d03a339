/*
 * Parses raw query parameter text into lists and flags. parseArg is the base: parseIntListArg
 * builds on it, and parameterTruth builds on parameterTruthOrNull. An absent value consistently
 * gives null, so resources can tell "no filter" apart from a given value.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.util.common.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Query parameter helpers shared by the resources.
 */
public class ResourceCommon {

    /**
     * Comma separated values, each trimmed, empty ones dropped. An absent or blank parameter
     * gives null (no filter).
     */
    @Nullable
    public static List<String> parseArg(@Nullable String arg) {
        // "," is not blank, so it gives an empty list rather than null.
        if (arg == null || arg.trim().isEmpty()) {
            return null;
        }
        List<String> res = new ArrayList<>();
        for (String part : arg.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                res.add(trimmed);
            }
        }
        return res;
    }

    /** As parseArg, for integers. A value that is not an integer gives 400. */
    @Nullable
    public static List<Integer> parseIntListArg(@Nullable String arg) {
        List<String> parts = parseArg(arg);
        if (parts == null) {
            return null;
        }
        List<Integer> res = new ArrayList<>();
        for (String part : parts) {
            try {
                // Integer.parseInt accepts leading zeros and a sign, so " 007" gives 7 and "-1"
                // gives -1.
                res.add(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                // "1,x" fails as a whole with a 400 response, and the values before "x" are
                // dropped.
                throw new WebApplicationException("Not an integer: \"" + part + "\"", Response.Status.BAD_REQUEST);
            }
        }
        return res;
    }

    /**
     * A flag parameter: absent gives null, bare (empty value) gives true, "true"/"false" (any
     * case) give their value, anything else gives null.
     */
    @Nullable
    public static Boolean parameterTruthOrNull(@Nullable String arg) {
        if (arg == null) {
            return null;
        }
        // A value made only of spaces counts as bare, so it gives true.
        if (arg.trim().isEmpty()) {
            return Boolean.TRUE;
        }
        return TextUtil.stringToBoolean(arg);
    }

    /** True only for a bare flag or "true". */
    public static boolean parameterTruth(@Nullable String arg) {
        return Boolean.TRUE.equals(parameterTruthOrNull(arg));
    }

    /**
     * Treats null and an empty collection alike.
     */
    public static boolean empty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
