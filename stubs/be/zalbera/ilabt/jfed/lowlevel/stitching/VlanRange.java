// Stand-in for the maker's client library: a set of numbers (VLAN tags, ports) written as
// "22-30" or "1,5,10-12".
package be.zalbera.ilabt.jfed.lowlevel.stitching;

import java.util.Iterator;
import java.util.TreeSet;

public class VlanRange implements Iterable<Integer> {
    private final TreeSet<Integer> values = new TreeSet<>();

    /**
     * @throws IllegalArgumentException for text that is not a non-empty comma separated list of
     *                                  numbers and ascending "from-to" ranges
     */
    public VlanRange(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty range");
        }
        try {
            for (String part : text.split(",")) {
                String[] bounds = part.trim().split("-", -1);
                int from = Integer.parseInt(bounds[0].trim());
                int to = bounds.length == 2 ? Integer.parseInt(bounds[1].trim()) : from;
                if (bounds.length > 2 || to < from) {
                    throw new IllegalArgumentException("Invalid range \"" + text + "\"");
                }
                for (int i = from; i <= to; i++) {
                    values.add(i);
                }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid range \"" + text + "\"", e);
        }
    }

    public int getFirst() {
        return values.first();
    }

    public int size() {
        return values.size();
    }

    /** Ascending. */
    @Override
    public Iterator<Integer> iterator() {
        return values.iterator();
    }

    /** Consecutive numbers are written as "from-to". */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        Integer start = null;
        Integer prev = null;
        for (Integer value : values) {
            if (start != null && value != prev + 1) {
                res.append(res.length() > 0 ? "," : "").append(start.equals(prev) ? "" + start : start + "-" + prev);
                start = null;
            }
            if (start == null) {
                start = value;
            }
            prev = value;
        }
        res.append(res.length() > 0 ? "," : "").append(start.equals(prev) ? "" + start : start + "-" + prev);
        return res.toString();
    }
}
