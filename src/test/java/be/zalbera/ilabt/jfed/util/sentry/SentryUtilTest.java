package be.zalbera.ilabt.jfed.util.sentry;

import io.sentry.Sentry;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class SentryUtilTest {
    @After
    public void closeSentry() {
        Sentry.close();
    }

    /** The program's start calls initSentry(); the shipped sentry.properties (empty dsn) must let it run, with Sentry off. */
    @Test
    public void initSentryRunsWithShippedSettings() {
        SentryUtil.initSentry();
        assertFalse(Sentry.isEnabled());
    }
}
