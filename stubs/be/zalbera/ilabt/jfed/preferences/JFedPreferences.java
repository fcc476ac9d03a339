// Stand-in for the maker's client library (preferences): the user's preferences.
package be.zalbera.ilabt.jfed.preferences;

import java.io.File;

import javax.annotation.Nullable;

public interface JFedPreferences {
    /** The file the preferences are stored in, or null when there is none (e.g. no home directory). */
    @Nullable
    File getPropertiesFile();

    /** The value, or the given default when the preference is not set. */
    int getInt(PreferenceKey key, int defaultValue);

    /** A preference: its name in the properties file and its value when not set. */
    interface PreferenceKey {
        String getKey();

        String getDefaultValue();
    }
}
