/*
 * Scheduling helpers for monitoring tests. The core computation takes a result's timestamp and
 * replaces it with the receipt time when it is missing or implausible. It then evaluates the test
 * instance's cron line to find the next run and sets the expiry to twice the test's timeout, at
 * least ten minutes, past that run. initNewResultFromTask uses this to stamp a new result's
 * expiry. mustRunNow decides from enablement, frequency and the recorded next run whether a test
 * is due, and getFedmonExternalReadUriBuilder derives read URLs from the configured base.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.logic;

import be.zalbera.ilabt.jfed.fedmon.spring_helpers.CronSequenceGenerator;
import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FedmonLogic {

    private static final Logger LOG = LoggerFactory.getLogger(FedmonLogic.class);

    /*
        calculated next run date and expire date of a result
     */
    public static class NextRunAndExpire {
        private final Timestamp expire;
        private final Timestamp nextRun;

        public NextRunAndExpire(Timestamp expire, Timestamp nextRun) {
            this.expire = expire;
            this.nextRun = nextRun;
        }

        public Timestamp getExpire() {
            return expire;
        }

        public Timestamp getNextRun() {
            return nextRun;
        }
    }

    /**
     * A fixed far-off timestamp, used as the next run when no schedule applies.
     */
    private final static Timestamp farFuture = new Timestamp(1576800000_000_000L);
    /**
     * Shared result for every no-schedule case, with a null expire and the next run at farFuture;
     * all such callers receive this same instance.
     */
    private final static NextRunAndExpire never = new NextRunAndExpire(null, farFuture);

    public static NextRunAndExpire calculateResultNextRunAndExpire(Result result, TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, Date resultReceivedDate) {
        // Passes on the result's created date; result must be non-null.
        return calculateResultNextRunAndExpire(result.getCreated(),  testInstance, testInstanceFrequency, testDefinition, resultReceivedDate);
    }

    /**
     * @param resultReceivedDate timestamp the result was received. Should be "now", but uses the given date for unit testing
     */
    public static NextRunAndExpire calculateResultNextRunAndExpire(Date resultTimestamp, TestInstance testInstance, Frequency testInstanceFrequency, TestDefinition testDefinition, Date resultReceivedDate) {
        if (testInstance == null)
            throw new IllegalArgumentException("result TestInstance must be non null");
        if (testDefinition == null)
            throw new IllegalArgumentException("result TestDefinition must be non null");

        // A missing frequency or cron line returns never before the timestamp is checked, so no
        // suspicious-date warning is logged in those cases.
        if (testInstanceFrequency == null) {
            LOG.debug("TestInstance has no frequency: will assume no nextRun and no expire. ti=" + testInstance.getName() + " id=" + testInstance.getId());
            return never;
        }

        final String cronline = testInstanceFrequency.getCron();
        if (cronline == null) {
            LOG.debug("TestInstance frequency has no cron: will assume no nextRun and no expire. ti=" + testInstance.getName() + " id=" + testInstance.getId());
            return never;
        }

        // The accepted window runs from 5 minutes before receipt to 2 minutes after. Example:
        // received at 12:00, a result stamped 11:54 falls before 11:55 and is replaced by 12:00;
        // one stamped 12:01 is kept.
        final Date pastDate = new Date(resultReceivedDate.getTime() - 5 * 60 * 1000); // 5 min sounds suspicious)
        final Date futureDate = new Date(resultReceivedDate.getTime() + 2 * 60 * 1000); // 2 min sounds suspicious)

        if (resultTimestamp == null || resultTimestamp.after(futureDate) || resultTimestamp.before(pastDate)) {
            LOG.warn("Received result has a suspicious date: " + resultTimestamp);
            resultTimestamp = resultReceivedDate;
        }


        if (testInstanceFrequency.isNever()) {
            return never;
        }

        final Date nextRun;
        try {
            // The cron line gets a leading "0 " field before parsing and is evaluated in UTC; the
            // next run is whatever date the generator yields after the result timestamp, which may
            // have been corrected above.
            final CronSequenceGenerator cronSequenceGenerator = new CronSequenceGenerator("0 " + cronline, TimeZone.getTimeZone("UTC"));
            nextRun = cronSequenceGenerator.next(resultTimestamp);
        } catch (IllegalStateException e) {
            LOG.warn("Error finding next cron sequence date. Assuming the expression has no next date. (Because this occurs for example for February 31)");
            return never;
        }
        if (nextRun == null) {
            LOG.warn("Error finding next cron sequence date. Assuming the expression has no next date.");
            return never;
        }

        //do expire as 2x timeout after next run date
        long timeoutMs = testDefinition.getMaxTestDurationMs();
        //don't allow a timeout of less than 10 min
        if (timeoutMs < 60 * 10 * 1000)
            timeoutMs = 60 * 10 * 1000;
        // Example: a 3 minute max duration is raised to 600000 ms, so expire is nextRun plus 20
        // minutes; a 30 minute duration gives nextRun plus 60 minutes.
        final Timestamp expire = new Timestamp(nextRun.getTime() + 2 * timeoutMs);

        return new NextRunAndExpire(
                expire,
                new Timestamp(nextRun.getTime())
        );
    }



    public static ResultBuilder initNewResultFromTask(@Nonnull Task task,
                                                      @Nonnull TestInstance testInstance,
                                                      @Nullable Frequency testInstanceFrequency,
                                                      @Nonnull TestDefinition testDefinition) {
        // The same instant serves as both result time and receipt time, so the suspicious-date
        // check cannot trigger here; the computed next run is discarded and only the expire is
        // stored.
        Timestamp now = new Timestamp(Clock.currentTimeMillis());

        final NextRunAndExpire nextRunAndExpire = calculateResultNextRunAndExpire(now, testInstance, testInstanceFrequency, testDefinition, now);

        // The result starts without an id, is linked to the task by id only, and has an empty
        // results map.
        return new ResultBuilder()
                .setId(null)
                .setTask(task.getId(), null)
                .setCreated(now)
                .setExpire(nextRunAndExpire.getExpire()) //TODO: is getting the time already the right time to set the expire to?
                .setResults(new HashMap<>())
                .setTestInstance(testInstance);
    }




    /**
     * given a path end (like "results"), takes the "fedmon_origins_external_url_read_base" url path and adds the
     * right object name and the path end.
     * @param config the fedmon config
     * @param objectClass object class to check name of
     * @param pathEnd path end, like "results"
     * @return uri builder, with path base/objectname/pathEnd
     */
    public static URIBuilder getFedmonExternalReadUriBuilder(Properties config, Class<? extends JsonLdObjectWithUri> objectClass, String pathEnd) {
        final String urlObjectName = JsonLdObjectsMetaData.getUrlObjectName(objectClass);
        assert (urlObjectName != null);

        // A missing base URL fails with an unchecked exception instead of falling back to a
        // default.
        final String baseUrl = config.getProperty("fedmon_origins_external_url_read_base");
        if (baseUrl == null)
            throw new RuntimeException("fedmon_origins_external_url_read_base config option not set");

        try {
            URIBuilder builder = new URIBuilder(baseUrl);
            // Wrapping the existing path in slashes and collapsing doubled slashes gives a path
            // that starts and ends with a single slash. Example: base path "/api" becomes "/api/",
            // and the full path "/api/<object name>/results"; an empty path becomes "/".
            final String basePath = ("/" + builder.getPath() + "/").replaceAll("//", "/");
            final String fullPath = basePath + urlObjectName + "/" + pathEnd;
            builder.setPath(fullPath);
            return builder;
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invallid URL in configuration: \"" + baseUrl + "\"", e);
        }
    }

    public static boolean mustRunNow(TestInstance testInstance, Frequency frequency, TestInstanceStatistics testInstanceStatistics) {
        // Only an enabled value identical to Boolean.TRUE counts; null means disabled.
        if (testInstance.getEnabled() != Boolean.TRUE)
            return false;
        if (frequency == null)
            return false;
        if (frequency.isNever())
            return false;
        // testInstanceStatistics must be non-null. A recorded next run makes the test due once
        // that time has strictly passed; with none recorded, the test is due at once.
        if (testInstanceStatistics.getNextRun() != null) {
            final long next = testInstanceStatistics.getNextRun().getTime();
            return next < Clock.currentTimeMillis();
        }
        return true;
    }
}
