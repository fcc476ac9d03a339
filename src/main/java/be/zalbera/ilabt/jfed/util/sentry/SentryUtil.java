/*
 * Configures the Sentry error-reporting client and fills in the scope that later events carry.
 * initSentry reads dsn, release, environment, dist and servername from a Sentry
 * PropertiesProvider, falls back to values detected by JFedVersionInfo or the host when a property
 * is missing or unusable, and then adds build and platform tags. setUserContext replaces or clears
 * the user attached to events, and createSentryPreferences turns the preferences file into one
 * string.
 */
package be.zalbera.ilabt.jfed.util.sentry;

import be.zalbera.ilabt.jfed.lowlevel.user.GeniUser;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.common.RFC3339Util;
import be.zalbera.ilabt.jfed.util.library.JFedVersionInfo;
import be.zalbera.ilabt.jfed.util.library.KeyUtil;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.config.PropertiesProvider;
import io.sentry.config.PropertiesProviderFactory;
import io.sentry.protocol.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentryUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SentryUtil.class);

    public static void initSentry() {
        final JFedVersionInfo versionInfo = new JFedVersionInfo();
        final PropertiesProvider sentryPropertiesProvider = PropertiesProviderFactory.create();

        Sentry.init(sentryOptions -> {
            // DSN is set in a sentry.properties file
            sentryOptions.setDsn(sentryPropertiesProvider.getProperty("dsn"));

            // Release and environment use the same rejection test: null, the word none in any
            // case, or text beginning with ${ all count as not set.
            String release = sentryPropertiesProvider.getProperty("release");
            // A value starting with "${" is an unresolved placeholder
            if (release == null || release.equalsIgnoreCase("none") || release.startsWith("${")) {
                sentryOptions.setRelease(null);
                LOG.warn("Could not set Sentry release: " + release);
            } else {
                sentryOptions.setRelease(release);
                LOG.info("Sentry release is set to \"" + release + "\"");
            }

            String environment = sentryPropertiesProvider.getProperty("environment");
            if (environment == null || environment.equalsIgnoreCase("none") || environment.startsWith("${")) {
                // When the property is unusable, the auto-detected environment is used in
                // lowercase, so PRODUCTION becomes production; only UNKNOWN leaves the environment
                // cleared.
                if (versionInfo.getEnvironment() != JFedVersionInfo.Environment.UNKNOWN) {
                    environment = versionInfo.getEnvironment().name().toLowerCase();
                    sentryOptions.setEnvironment(environment);
                    LOG.warn("Falling back to auto detected Sentry environment: " + environment);
                } else {
                    sentryOptions.setEnvironment(null);
                    LOG.warn("Could not set Sentry environment: " + environment);
                }
            } else {
                sentryOptions.setEnvironment(environment);
                LOG.info("Sentry environment is set to \"" + environment + "\"");
            }

            String dist = sentryPropertiesProvider.getProperty("dist");
            // dist defaults to the JVM's os.arch only when neither the properties nor an earlier
            // option source set it; unlike release, any non-null property value is taken as is.
            if (dist == null) {
                if (sentryOptions.getDist() == null) {
                    sentryOptions.setDist(System.getProperty("os.arch"));
                }
            } else {
                sentryOptions.setDist(dist);
            }

            String serverName = sentryPropertiesProvider.getProperty("servername");
            // The server name follows the same precedence, and a failing local host lookup is
            // swallowed, which leaves the server name unset instead of aborting initialisation.
            if (serverName == null) {
                if (sentryOptions.getServerName() == null) {
                    try {
                        sentryOptions.setServerName(InetAddress.getLocalHost().getHostName());
                    } catch (UnknownHostException ignored) {
                    }
                }
            } else {
                sentryOptions.setServerName(serverName);
            }

            // SDK debug output is turned on in both branches, and only its level differs: DEBUG
            // outside PRODUCTION, ERROR in PRODUCTION.
            if (versionInfo.getEnvironment() != JFedVersionInfo.Environment.PRODUCTION) {
                sentryOptions.setDebug(true);
                sentryOptions.setDiagnosticLevel(SentryLevel.DEBUG);
            } else {
                sentryOptions.setDebug(true);
                sentryOptions.setDiagnosticLevel(SentryLevel.ERROR);
            }

            // Stack frames from classes under these package prefixes are marked as in-app.
            sentryOptions.addInAppInclude("be.imec");
            sentryOptions.addInAppInclude("be.zalbera");
        });

        // Runs after Sentry.init, so the tags go to the configured client's scope.
        setVersionContext(versionInfo);
    }

    /**
     * Passing null clears the user from later events; otherwise both the id and the urn entry hold
     * the user URN string, and expire and cert stay null when the certificate lacks them.
     */
    public static void setUserContext(@Nullable GeniUser geniUser) {
        if (geniUser != null) {
            final User user = new User();
            user.setId(geniUser.getUserUrnString());
            user.setEmail(geniUser.getCertEmail());

            final Map<String, String> otherUserData = new HashMap<>();
            otherUserData.put("expire", geniUser.getCertExpire() != null ? RFC3339Util.dateToRFC3339String(geniUser.getCertExpire()) : null);
            otherUserData.put("urn", geniUser.getUserUrnString());
            // The whole client certificate chain is sent as PEM text in the user's extra data.
            otherUserData.put("cert", geniUser.getClientCertificateChain() != null ? KeyUtil.x509certificateChainToPem(geniUser.getClientCertificateChain()) : null);
            user.setOthers(otherUserData);

            // The username is the resource-name part of the URN, or null when there is no URN.
            user.setUsername(geniUser.getUserUrn() != null ? geniUser.getUserUrn().getResourceName() : null);

            Sentry.setUser(user);
        } else {
            Sentry.setUser(null);
        }
    }

    /**
     * A version field is tagged only when it was filled in at build time; a value still starting
     * with ${env. (or ${ for the version) is an unresolved placeholder, which the asserts expect
     * only in DEVELOP and which is checked only when assertions are enabled.
     */
    private static void setVersionContext(JFedVersionInfo versionInfo) {
        // Set same tags on all events
        if (!versionInfo.getGitBranch().startsWith("${env.")) {
            Sentry.setTag("git.branch", versionInfo.getGitBranch());
        } else {
            assert versionInfo.getEnvironment() == JFedVersionInfo.Environment.DEVELOP;
        }
        if (!versionInfo.getGitCommit().startsWith("${env.")) {
            Sentry.setTag("git.commit", versionInfo.getGitCommit());
        } else {
            assert versionInfo.getEnvironment() == JFedVersionInfo.Environment.DEVELOP;
        }

        if (!versionInfo.getCIBuild().startsWith("${env.")) {
            Sentry.setTag("build", versionInfo.getCIBuild());
        } else {
            assert versionInfo.getEnvironment() == JFedVersionInfo.Environment.DEVELOP;
        }

        if (!versionInfo.getVersion().startsWith("${")) {
            Sentry.setTag("jfed.version", versionInfo.getVersion());
        } else {
            assert versionInfo.getEnvironment() == JFedVersionInfo.Environment.DEVELOP;
        }

        // The environment string goes in as extra data, not as a tag, and the detected environment
        // is tagged below even when the properties named another one.
        Sentry.setExtra("environment_string", JFedVersionInfo.getEnvironmentString());
        Sentry.setTag("device", System.getProperty("os.arch"));
        Sentry.setTag("OS", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        Sentry.setTag("java.vendor", System.getProperty("java.vendor"));
        Sentry.setTag("java.version", System.getProperty("java.version"));
        
        Sentry.setTag("runtime", "java " + System.getProperty("java.version"));

        Sentry.setTag("jfed_auto_detected_environment", versionInfo.getEnvironment() + ""); // detected environment
    }

    /**
     * Returns each line of the preferences file followed by a newline, read with the platform
     * default charset; a read failure or a missing file is reported as text, so the result is
     * never null.
     */
    public static String createSentryPreferences(JFedPreferences jFedPreferences) {
        if (jFedPreferences.getPropertiesFile() != null) {
            List<String> lines = null;
            try {
                lines = Files.readAllLines(jFedPreferences.getPropertiesFile().toPath(), Charset.defaultCharset());
                final StringBuilder preferencesString = new StringBuilder();
                for (String line : lines) {
                    preferencesString.append(line).append("\n");
                }
                return preferencesString.toString();
            } catch (IOException e) {
                return "Exception reading user preferences file in createSentryPreferences(): "+e.getMessage();
            }

        } else {
            return "No properties file. (User without home dir?)\n";
        }
    }
}
