/*
 * Holds, read-only, what a GUI client reported about itself when it asked for its configuration.
 * Every part is optional. Version groups the client and platform details and is absent as a whole
 * when the client sent none of them. UserInfoBuilder is the only place in this package that
 * constructs it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * What a GUI client tells about its user and itself when it asks for its GUI configuration.
 * Made by {@link UserInfoBuilder}.
 */
public class UserInfo {
    @Nullable
    private final String urn;
    @Nullable
    private final List<String> extra;
    @Nullable
    private final Version version;

    UserInfo(@Nullable String urn, @Nullable List<String> extra, @Nullable Version version) {
        this.urn = urn;
        // The list is wrapped read-only, so calling add on getExtra() throws
        // UnsupportedOperationException. UserInfoBuilder.create passes a fresh copy, so later
        // changes to the builder do not show up here.
        this.extra = extra == null ? null : Collections.unmodifiableList(extra);
        this.version = version;
    }

    /**
     * The user's URN as given, not checked.
     */
    @Nullable
    public String getUrn() {
        return urn;
    }

    /**
     * Extra GUI config set ids asked for by the client.
     */
    @Nullable
    public List<String> getExtra() {
        return extra;
    }

    /**
     * Null when the client gave no version information at all.
     */
    @Nullable
    public Version getVersion() {
        return version;
    }

    /**
     * The versions of the client and of the platform it runs on.
     */
    public static class Version {
        /**
         * Each value is the raw text the client sent. None of them is parsed except jFed, in
         * getjFedVersionNumbers.
         */
        @Nullable
        private final String jFed;
        @Nullable
        private final String java;
        @Nullable
        private final String javaVendor;
        @Nullable
        private final String javaSpec;
        @Nullable
        private final String os;
        @Nullable
        private final String arch;

        Version(@Nullable String jFed, @Nullable String java, @Nullable String javaVendor,
                @Nullable String javaSpec, @Nullable String os, @Nullable String arch) {
            this.jFed = jFed;
            this.java = java;
            this.javaVendor = javaVendor;
            this.javaSpec = javaSpec;
            this.os = os;
            this.arch = arch;
        }

        @Nullable
        public String getjFed() {
            return jFed;
        }

        /**
         * The client version as numbers, or null when it is absent or does not start with a number.
         */
        @Nullable
        public VersionNumbers getjFedVersionNumbers() {
            // Parses again on every call, and no result is cached.
            if (jFed == null)
                return null;
            try {
                // "5.7.3-SNAPSHOT" gives 5.7.3. "dev" throws because it does not start with a
                // digit. A part such as "99999999999" throws NumberFormatException, which is a
                // subclass of IllegalArgumentException, so it also ends up as null.
                return new VersionNumbers(jFed);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Nullable
        public String getJava() {
            return java;
        }

        @Nullable
        public String getJavaVendor() {
            return javaVendor;
        }

        @Nullable
        public String getJavaSpec() {
            return javaSpec;
        }

        @Nullable
        public String getOs() {
            return os;
        }

        @Nullable
        public String getArch() {
            return arch;
        }
    }
}
