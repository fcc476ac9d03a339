/*
 * Checks SentryUtil.initSentry against the Sentry SDK. Once with the shipped settings, where
 * Sentry must stay disabled. Once with a DSN given as a system property, where an event processor
 * records the tags of one captured message and then drops it. Sentry.close after each test resets
 * the SDK's global state, so the two tests do not affect each other.
 */
package be.zalbera.ilabt.jfed.util.sentry;

import be.zalbera.ilabt.jfed.util.library.JFedVersionInfo;

import io.sentry.Sentry;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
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

    /** Resolved version facts become tags; unresolved "${...}" placeholders are not sent. */
    @Test
    public void initSentryTagsResolvedVersionFactsOnly() {
        // The DSN points at a loopback address, and the finally block clears the property even
        // when initSentry throws, so it cannot reach other tests.
        System.setProperty("sentry.dsn", "https://key@127.0.0.1:9/1");
        try {
            SentryUtil.initSentry();
        } finally {
            System.clearProperty("sentry.dsn");
        }
        Map<String, String> tags = new HashMap<>();
        Sentry.configureScope(scope -> scope.addEventProcessor((event, hint) -> {
            for (String tag : new String[] { "git.branch", "git.commit", "build", "jfed.version" })
                tags.put(tag, event.getTag(tag));
            return null; // dropped: nothing is sent
        }));
        Sentry.captureMessage("tags");

        JFedVersionInfo versionInfo = new JFedVersionInfo();
        assertEquals(versionInfo.getVersion(), tags.get("jfed.version"));
        // An absent tag (null) passes; only a value still starting with "${" fails, and the
        // failure message shows the whole tag map.
        for (String value : tags.values())
            assertFalse(tags.toString(), value != null && value.startsWith("${"));
    }
}
