/*
 * Decides which RRD files a test instance gets, from its rrd_* parameters or the defaults of its
 * test definition, and builds them in a default or a fresh temporary file. It also converts
 * durations between rrdtool strings and seconds, names periods for ids, and derives graph expiry
 * times. All unit arithmetic shares the constants below, so rrdTimeToS and makeTimePretty agree on
 * what a month or a year is.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.base;

import be.zalbera.ilabt.jfed.fedmon.rrd.impl.AggregateStatusDowntimeRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.impl.ListResourcesRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.impl.NodeLoginRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Chooses the RRD files that apply to a test instance, and holds the time helpers of the RRD code.
 *
 * Durations use the units of rrdtool: s, m (minutes), h, d, w, M (a month of 31 days) and y (a year of 366 days).
 */
public class RrdManager {
    private static final Logger LOG = LoggerFactory.getLogger(RrdManager.class);

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    /**
     * Worked values: 1M is 31 × 86400 = 2678400 s and 1y is 366 × 86400 = 31622400 s.
     */
    private static final long MONTH = 31 * DAY;
    private static final long YEAR = 366 * DAY;

    private final RrdConfig rrdConfig;

    public RrdManager(RrdConfig rrdConfig) {
        this.rrdConfig = rrdConfig;
    }

    /**
     * The RRDs of a test instance: the downtime RRD where the rrd_downtime_* parameters are set, and the login or the
     * list-resources RRD where rrd_ds declares their data sources.
     *
     * @param useAltFile build into a new temporary file in the RRD dir instead of the default file (see
     *                   TestInstanceRrd.copyToRealFile)
     */
    @Nonnull
    public List<TestInstanceRrd> get(@Nonnull TestInstance testInstance, @Nullable Frequency frequency,
                                     @Nonnull TestDefinition testDefinition, boolean useAltFile) {
        // The downtime RRD and the rrd_ds-based RRD are decided independently, so the list holds
        // zero, one or two entries.
        List<TestInstanceRrd> res = new ArrayList<>();
        try {
            // All three parameters must be non-null, taken from the instance or defaulted from the
            // definition; one missing parameter means no downtime RRD at all.
            if (hasParams(testInstance, testDefinition, "rrd_downtime_ds", "rrd_downtime_step", "rrd_downtime_rra"))
                res.add(new AggregateStatusDowntimeRrd(testInstance, frequency, testDefinition, rrdConfig,
                        altFile(useAltFile, AggregateStatusDowntimeRrd.DOWNTIME_DS_NAME, testInstance)));

            if (hasParams(testInstance, testDefinition, "rrd_ds", "rrd_step", "rrd_rra")) {
                // rrd_ds is a space-separated list of rrdtool DS specs, and the second colon field
                // is the data source name: "DS:free_all:GAUGE:600:0:U" gives "free_all". Tokens
                // without a colon, including the empty ones from double spaces, are dropped.
                Set<String> dsSubNames = Arrays.stream(testInstance.getStringParameterOrDefault("rrd_ds", testDefinition).split(" "))
                        .map(ds -> ds.split(":"))
                        .filter(parts -> parts.length > 1)
                        .map(parts -> parts[1])
                        .collect(Collectors.toSet());
                // free_all wins over the login counters, so at most one of ListResourcesRrd and
                // NodeLoginRrd is added. The login RRD needs all three count names, and any other
                // set adds nothing beyond the warning.
                if (dsSubNames.contains("free_all"))
                    res.add(new ListResourcesRrd(testInstance, frequency, testDefinition, rrdConfig,
                            altFile(useAltFile, "resrc", testInstance)));
                else if (dsSubNames.containsAll(Arrays.asList(NodeLoginRrd.SUCCESS_COUNT_DS_NAME,
                        NodeLoginRrd.WARNING_COUNT_DS_NAME, NodeLoginRrd.FAILURE_COUNT_DS_NAME)))
                    res.add(new NodeLoginRrd(testInstance, frequency, testDefinition, rrdConfig,
                            altFile(useAltFile, "login", testInstance)));
                else
                    LOG.warn("rrd_ds of test instance {} declares no known data sources: {}", testInstance.getId(), dsSubNames);
            }
        } catch (IOException e) {
            // Only altFile throws here. The whole call fails, and any RRD objects already built
            // are not returned.
            throw new RuntimeException("Could not create an alternative RRD file", e);
        }
        return res;
    }

    private static boolean hasParams(TestInstance testInstance, TestDefinition testDefinition, String... names) {
        // A parameter counts as present when it is non-null, so an empty string still counts.
        return Arrays.stream(names).allMatch(name -> testInstance.getStringParameterOrDefault(name, testDefinition) != null);
    }

    @Nullable
    private File altFile(boolean useAltFile, String name, TestInstance testInstance) throws IOException {
        // With useAltFile set, createTempFile makes the empty file on disk right away, named like
        // "login-42-<random>.rrd" for instance 42. Without it, null selects the default file.
        return useAltFile ? File.createTempFile(name + "-" + testInstance.getId() + "-", ".rrd", getBaseRrdDir(rrdConfig)) : null;
    }

    /**
     * The directory of the RRD files, made if missing.
     */
    public static File getBaseRrdDir(RrdConfig rrdConfig) {
        File dir = new File(rrdConfig.getRrdDbDir());
        // A failing mkdirs is only logged; the directory is still returned, so the error shows up
        // later when a file is created in it.
        if (!dir.isDirectory() && !dir.mkdirs())
            LOG.error("Could not create RRD dir {}", dir);
        return dir;
    }

    public static boolean isLong(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A duration such as "5m", "12h", "1M" or "1y" in seconds. A plain number is a count of seconds.
     */
    public static long rrdTimeToS(String time) {
        // A plain number is returned as is: "300" gives 300. Otherwise the last character is the
        // unit and the rest is the count: "5m" gives 5 × 60 = 300, "2h" gives 7200. The unit is
        // case-sensitive, so 'm' is minutes and 'M' months. A lone unit such as "m" fails in
        // Long.parseLong with a NumberFormatException.
        String t = time.trim();
        if (isLong(t))
            return Long.parseLong(t);
        long count = Long.parseLong(t.substring(0, t.length() - 1));
        switch (t.charAt(t.length() - 1)) {
            case 's': return count;
            case 'm': return count * MINUTE;
            case 'h': return count * HOUR;
            case 'd': return count * DAY;
            case 'w': return count * WEEK;
            case 'M': return count * MONTH;
            case 'y': return count * YEAR;
            default: throw new IllegalArgumentException("Unknown time unit in RRD time \"" + time + "\"");
        }
    }

    /**
     * Parallel arrays ordered largest unit first; they must keep the same length and order,
     * because makeTimePretty takes the first unit that divides.
     */
    private static final long[] PRETTY_UNIT_SECONDS = {YEAR, MONTH, WEEK, DAY, HOUR, MINUTE, 1};
    private static final String[] PRETTY_UNIT_NAMES = {"year", "month", "week", "day", "hour", "minute", "second"};

    /**
     * A period in words, in the largest unit that divides it, without spaces or '-': 86400 gives "1day", 300 gives
     * "5minutes". Ids that hold it are split on '-' and put into URIs.
     */
    public static String makeTimePretty(long seconds) {
        // The first unit that divides wins, so 604800 gives "1week", not "7days", and 2678400
        // gives "1month". The final unit is 1, which divides every non-zero value, so the fallback
        // below is reached only for 0 and gives "0seconds".
        for (int i = 0; i < PRETTY_UNIT_SECONDS.length; i++) {
            if (seconds != 0 && seconds % PRETTY_UNIT_SECONDS[i] == 0) {
                long count = seconds / PRETTY_UNIT_SECONDS[i];
                return count + PRETTY_UNIT_NAMES[i] + (count == 1 ? "" : "s");
            }
        }
        return seconds + "seconds";
    }

    /**
     * How long a rendered graph stays current: one step, or the time one pixel column of the graph spans if longer.
     */
    public static long periodAndStepToExpireS(long stepS, long periodS) {
        // Integer division rounds down. For a 300 s step, a period shorter than 300 × IMG_WIDTH
        // seconds yields 300, and a longer period yields its seconds per pixel column.
        return Math.max(stepS, periodS / TestInstanceRrd.IMG_WIDTH);
    }
}
