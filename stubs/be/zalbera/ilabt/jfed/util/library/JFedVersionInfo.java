// Stand-in for the maker's client library (util.library): version facts of this build,
// read from the Maven-filtered resource /jfed-version.properties. A value Maven could not fill
// (e.g. an unset environment variable) stays as its "${...}" placeholder.
package be.zalbera.ilabt.jfed.util.library;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class JFedVersionInfo {
    public enum Environment { PRODUCTION, DEVELOP, UNKNOWN }

    private static final String RESOURCE = "/jfed-version.properties";
    private static final String MISSING = "unknown";

    private final boolean found;
    private final String version;
    private final String gitBranch;
    private final String gitCommit;
    private final String ciBuild;

    public JFedVersionInfo() {
        Properties properties = new Properties();
        boolean loaded = false;
        try (InputStream in = JFedVersionInfo.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                properties.load(in);
                loaded = true;
            }
        } catch (IOException ignored) {
        }
        this.found = loaded;
        this.version = properties.getProperty("version", MISSING);
        this.gitBranch = properties.getProperty("git.branch", MISSING);
        this.gitCommit = properties.getProperty("git.commit", MISSING);
        this.ciBuild = properties.getProperty("ci.build", MISSING);
    }

    /**
     * UNKNOWN without the resource, DEVELOP while any value is still an unfilled placeholder
     * (an unfiltered or local build), PRODUCTION otherwise.
     */
    public Environment getEnvironment() {
        if (!found)
            return Environment.UNKNOWN;
        for (String value : new String[] { version, gitBranch, gitCommit, ciBuild }) {
            if (value.startsWith("${"))
                return Environment.DEVELOP;
        }
        return Environment.PRODUCTION;
    }

    public String getVersion() {
        return version;
    }

    public String getGitBranch() {
        return gitBranch;
    }

    public String getGitCommit() {
        return gitCommit;
    }

    public String getCIBuild() {
        return ciBuild;
    }

    /** The Java runtime and operating system this runs on. */
    public static String getEnvironmentString() {
        return "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ") on "
                + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }
}
