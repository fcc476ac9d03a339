/*
 * Gathers the flat parameters of a GUI config request and turns them into an immutable UserInfo.
 * Its fields mirror UserInfo, except that the six version parts are kept flat here and grouped
 * into a Version only in create(). Setters can be called in any order and as often as needed, and
 * create() can be called repeatedly because every call copies the list again.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for {@link UserInfo}. The setters are overridden (and annotated as query parameters) by
 * JFedExperimenterGuiConfigResource.AnnotatedUserInfoBuilder, so they are not final.
 */
public class UserInfoBuilder {
    private String urn;
    private List<String> extra;
    private String versionJFed;
    private String versionJava;
    private String versionJavaVendor;
    private String versionJavaSpec;
    private String versionOs;
    private String versionArch;

    public UserInfoBuilder() {
    }

    public UserInfoBuilder(UserInfo orig) {
        this.urn = orig.getUrn();
        // The list is copied into a mutable one, because the list in UserInfo is read-only.
        this.extra = orig.getExtra() == null ? null : new ArrayList<>(orig.getExtra());
        UserInfo.Version version = orig.getVersion();
        // When there is no Version, all six fields stay null, so create() again gives a UserInfo
        // without a Version.
        if (version != null) {
            this.versionJFed = version.getjFed();
            this.versionJava = version.getJava();
            this.versionJavaVendor = version.getJavaVendor();
            this.versionJavaSpec = version.getJavaSpec();
            this.versionOs = version.getOs();
            this.versionArch = version.getArch();
        }
    }

    public UserInfoBuilder setUrn(String urn) {
        this.urn = urn;
        return this;
    }

    /**
     * "a, b,,c" gives [a, b, c]: parts are trimmed and empty ones dropped. Null gives null.
     */
    public UserInfoBuilder setExtraFromCsvString(String extraCsv) {
        // Unlike ResourceCommon.parseArg, blank input does not give null: " , " gives an empty
        // list, and "" gives an empty list too.
        if (extraCsv == null) {
            this.extra = null;
        } else {
            this.extra = new ArrayList<>();
            // split drops trailing empty strings, and the trim check drops the rest, including
            // those made only of spaces.
            for (String part : extraCsv.split(",")) {
                if (!part.trim().isEmpty())
                    this.extra.add(part.trim());
            }
        }
        return this;
    }

    public UserInfoBuilder setVersionJFed(String versionJFed) {
        this.versionJFed = versionJFed;
        return this;
    }

    public UserInfoBuilder setVersionJava(String versionJava) {
        this.versionJava = versionJava;
        return this;
    }

    public UserInfoBuilder setVersionJavaVendor(String versionJavaVendor) {
        this.versionJavaVendor = versionJavaVendor;
        return this;
    }

    public UserInfoBuilder setVersionJavaSpec(String versionJavaSpec) {
        this.versionJavaSpec = versionJavaSpec;
        return this;
    }

    public UserInfoBuilder setVersionOs(String versionOs) {
        this.versionOs = versionOs;
        return this;
    }

    public UserInfoBuilder setVersionArch(String versionArch) {
        this.versionArch = versionArch;
        return this;
    }

    public String getUrn() {
        return urn;
    }

    public List<String> getExtra() {
        return extra;
    }

    /**
     * The result has no Version when none of the version fields is set.
     */
    public UserInfo create() {
        // Counts a field as set when it is non-null, so a single empty string such as versionOs ""
        // is still enough to create a Version.
        boolean hasVersion = versionJFed != null || versionJava != null || versionJavaVendor != null
                || versionJavaSpec != null || versionOs != null || versionArch != null;
        return new UserInfo(
                urn,
                extra == null ? null : new ArrayList<>(extra),
                hasVersion ?
                        new UserInfo.Version(versionJFed, versionJava, versionJavaVendor, versionJavaSpec, versionOs, versionArch) :
                        null);
    }
}
