// Stand-in for the maker's client library: preferences read from a properties file. Values set
// with setString are kept in memory.
package be.zalbera.ilabt.jfed.preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.annotation.Nullable;

public class JFedCorePreferences implements JFedPreferences {
    @Nullable private final File propertiesFile;
    private final Properties properties = new Properties();

    /**
     * Reads the file when it exists; null or a missing file gives all defaults.
     */
    public JFedCorePreferences(@Nullable File propertiesFile) throws IOException {
        this.propertiesFile = propertiesFile;
        if (propertiesFile != null && propertiesFile.exists()) {
            try (InputStream in = Files.newInputStream(propertiesFile.toPath())) {
                properties.load(in);
            }
        }
    }

    @Nullable
    @Override
    public File getPropertiesFile() {
        return propertiesFile;
    }

    /**
     * Never null: an unset preference gives the key's default.
     */
    public String getString(PreferenceKey key) {
        return properties.getProperty(key.getKey(), key.getDefaultValue());
    }

    public void setString(PreferenceKey key, String value) {
        properties.setProperty(key.getKey(), value);
    }

    public boolean getBoolean(PreferenceKey key, boolean defaultValue) {
        String value = properties.getProperty(key.getKey());
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    @Override
    public int getInt(PreferenceKey key, int defaultValue) {
        String value = properties.getProperty(key.getKey());
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
