/*
 * Parses the leading dotted digits of a version string into ints and compares versions part by
 * part. Trailing zeros are removed in the constructor, so equals and hashCode can compare the
 * arrays directly. The ordering in compareTo pads the shorter version with zeros and so agrees
 * with equals. The class does not implement Comparable, and only the two boolean tests are public.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted version number such as "5.7.3". Anything after the leading numbers is ignored, so
 * "5.7.3-SNAPSHOT" reads as 5.7.3. Missing parts count as 0: 5.7 equals 5.7.0.
 */
public class VersionNumbers {
    /**
     * Leading whitespace is allowed, and a bare "5." matches only "5".
     */
    private static final Pattern LEADING_NUMBERS = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)");

    /**
     * The parts without trailing zeros, so equal versions have equal arrays.
     */
    private final int[] numbers;

    /**
     * @throws IllegalArgumentException if the text does not start with a number, or a part does
     *                                  not fit in an int (NumberFormatException)
     */
    public VersionNumbers(String version) {
        Matcher m = LEADING_NUMBERS.matcher(version);
        if (!m.find())
            throw new IllegalArgumentException("Not a version number: \"" + version + "\"");
        // Trailing zeros are cut: "5.7.0" gives [5, 7], and "0.0" gives an empty array.
        String[] parts = m.group(1).split("\\.");
        int length = parts.length;
        // A part too large for an int throws NumberFormatException here, before the array is
        // allocated.
        while (length > 0 && Integer.parseInt(parts[length - 1]) == 0)
            length--;
        numbers = new int[length];
        for (int i = 0; i < length; i++)
            numbers[i] = Integer.parseInt(parts[i]);
    }

    private int compareTo(VersionNumbers o) {
        // 5.7 against 5.7.1: at i = 2, a is 0 (padded) and b is 1, so the result is negative.
        for (int i = 0; i < Math.max(numbers.length, o.numbers.length); i++) {
            int a = i < numbers.length ? numbers[i] : 0;
            int b = i < o.numbers.length ? o.numbers[i] : 0;
            if (a != b)
                return Integer.compare(a, b);
        }
        return 0;
    }

    public boolean isGreaterThanOrEqual(VersionNumbers o) {
        return compareTo(o) >= 0;
    }

    public boolean isLessThan(VersionNumbers o) {
        return compareTo(o) < 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Arrays.equals(numbers, ((VersionNumbers) o).numbers);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(numbers);
    }
}
