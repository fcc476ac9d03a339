/*
 * Tests FedmonLogic.calculateResultNextRunAndExpire with a fixed test instance and test
 * definition. The next run is computed from a cron frequency and from the result's claimed time,
 * and that time is replaced by the receipt time when it looks implausible. A never frequency, or a
 * cron that can never fire, gives no expiry and the same far-future next run.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.logic;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FrequencyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import java.time.Instant;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FedmonLogicTest {
    private static final TestInstance TEST_INSTANCE = new TestInstanceBuilder().setId(12).setName("login-test").create();
    /** A 2 minute timeout, which the logic raises to its 10 minute minimum. */
    private static final TestDefinition TEST_DEFINITION = new TestDefinitionBuilder().setId("login").setMaxTestDurationMs(120_000L).create();

    /**
     * Builds a frequency with id 1 and only the given cron expression set.
     */
    private static Frequency cron(String cron) {
        return new FrequencyBuilder().setId(1).setCron(cron).create();
    }

    /**
     * All times fall on one fixed day in UTC; only the time of day varies between calls.
     */
    private static Date at(String time) {
        return Date.from(Instant.parse("2024-03-01T" + time + "Z"));
    }

    /**
     * created is the time the result claims, and received is the time it arrived.
     */
    private static FedmonLogic.NextRunAndExpire calculate(String created, Frequency frequency, String received) {
        return FedmonLogic.calculateResultNextRunAndExpire(at(created), TEST_INSTANCE, frequency, TEST_DEFINITION, at(received));
    }

    @Test
    public void suspiciousResultTimeIsReplacedByTheReceivedTime() {
        Frequency every5Minutes = cron("*/5 * * * *");
        // 4 minutes before receipt is believed; 7 minutes before or 5 minutes after is not.
        assertEquals(at("12:05:00").getTime(), calculate("12:02:00", every5Minutes, "12:06:00").getNextRun().getTime());
        // 11:59 is 7 minutes early and, on the next line, 12:11 is 5 minutes late. Both are
        // replaced by 12:06, so the next slot is 12:10.
        assertEquals(at("12:10:00").getTime(), calculate("11:59:00", every5Minutes, "12:06:00").getNextRun().getTime());
        assertEquals(at("12:10:00").getTime(), calculate("12:11:00", every5Minutes, "12:06:00").getNextRun().getTime());
    }

    @Test
    public void neverFrequencyAndImpossibleDateGiveNoExpireAndAFarNextRun() {
        // setNever overrides the cron, which would otherwise fire every five minutes.
        Frequency never = new FrequencyBuilder().setId(2).setCron("*/5 * * * *").setNever(true).create();
        FedmonLogic.NextRunAndExpire neverRes = calculate("12:03:27", never, "12:04:00");
        assertNull(neverRes.getExpire());
        // The next run lies far beyond any real schedule, so such a test effectively never runs
        // again.
        assertTrue(neverRes.getNextRun().after(Date.from(Instant.parse("3000-01-01T00:00:00Z"))));

        // 31 February never comes: "never", and no exception that would trip the safety brake.
        FedmonLogic.NextRunAndExpire feb31 = calculate("12:03:27", cron("0 0 31 2 *"), "12:04:00");
        assertNull(feb31.getExpire());
        // The impossible cron gives exactly the same next run as the never frequency.
        assertEquals(neverRes.getNextRun(), feb31.getNextRun());
    }
}
