/*
 * Assembles immutable Organisation values, either from scratch through the chained setters or by
 * copying an existing Organisation, and produces full or minimized copies from one shared build
 * path. create() and createMinimized() both go through build, where a null minimization means keep
 * everything; otherwise the minimization decides, per group of fields, whether the value or null
 * is passed on. The testbed children come from whichever of the two testbed sources is filled, and
 * build checks that only one is. The static minimize wraps a finished Organisation in a fresh
 * builder, so it can be reduced without the caller keeping a builder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The testbeds can be given as objects (setTestbeds) or as builders (addTestbedBuilder), not
 * both; builders are built when the organisation is.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Organisation.class)
public class OrganisationBuilder extends PrimaryIdObjectBuilder<String, Organisation, OrganisationBuilder> {
    private String name;
    private String siteUrl;
    private String logoUrl;
    private Location location;
    private List<String> technicalContactEmails;
    private List<Testbed> testbeds;
    private List<TestbedBuilder> testbedBuilders;

    public OrganisationBuilder() {
    }

    /**
     * Fills each field through the getters of orig, so the copy starts in object mode: testbeds
     * may be set but testbedBuilders stays null, which lets build run without tripping the
     * both-set check.
     */
    public OrganisationBuilder(Organisation orig) {
        super(orig);
        this.name = orig.getName();
        this.siteUrl = orig.getSiteUrl();
        this.logoUrl = orig.getLogoUrl();
        this.location = orig.getLocation();
        this.technicalContactEmails = orig.getTechnicalContactEmails();
        this.testbeds = orig.getTestbeds();
    }

    public OrganisationBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public OrganisationBuilder setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
        return this;
    }

    public OrganisationBuilder setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
        return this;
    }

    public OrganisationBuilder setLocation(Location location) {
        this.location = location;
        return this;
    }

    public OrganisationBuilder setTechnicalContactEmails(List<String> technicalContactEmails) {
        this.technicalContactEmails = technicalContactEmails;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Testbed.class)
    public OrganisationBuilder setTestbeds(List<Testbed> testbeds) {
        this.testbeds = testbeds;
        return this;
    }

    /**
     * Lazily creates the list. The builder is kept, not copied, so later changes to it are seen by
     * create().
     */
    public OrganisationBuilder addTestbedBuilder(TestbedBuilder testbedBuilder) {
        if (testbedBuilders == null)
            testbedBuilders = new ArrayList<>();
        testbedBuilders.add(testbedBuilder);
        return this;
    }

    @Override
    public Organisation create() {
        // Null selects the unminimized branch of every choice in build, including create() on the
        // testbed builders.
        return build(null);
    }

    /**
     * The name is an extra id, the testbeds are children, the rest are other properties.
     */
    @Override
    public Organisation createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return build(minimization);
    }

    /**
     * A null m means a full create. The check runs first, so even a minimization that leaves out
     * the children throws when both testbed sources are set.
     */
    private Organisation build(@Nullable JsonLdObjectsMetaData.Minimization m) {
        if (testbeds != null && testbedBuilders != null)
            throw new IllegalStateException("Either none, only testbeds or only testbedBuilders must be set, not both.");
        // Computed once and reused for the four plain property fields, which always appear or
        // vanish together.
        final boolean other = m == null || m.includeOtherProperties();

        List<Testbed> usedTestbeds = null;
        // With children excluded, usedTestbeds stays null and no testbed builder is built at all.
        // It also stays null when neither source is set, so NON_NULL-style output can leave the
        // field out.
        if (m == null || m.includeChildren()) {
            if (testbeds != null)
                usedTestbeds = m == null ? testbeds : TestbedBuilder.minimize(m.getChildrenMinimization(), testbeds);
            else if (testbedBuilders != null) {
                // The builders are built again on every call, so each create gives fresh Testbed
                // objects that reflect the builders' state at that moment.
                usedTestbeds = new ArrayList<>();
                for (TestbedBuilder testbedBuilder : testbedBuilders)
                    usedTestbeds.add(m == null ? testbedBuilder.create() : testbedBuilder.createMinimized(m.getChildrenMinimization()));
            }
        }

        // The uri follows the same includeId switch as the id, so a copy without an id also loses
        // its link.
        return new Organisation(
                m == null || m.includeId() ? id : null,
                m == null || m.includeExtraIds() ? name : null,
                other ? siteUrl : null,
                other ? logoUrl : null,
                other ? location : null,
                other ? technicalContactEmails : null,
                usedTestbeds,
                m == null || m.includeId() ? uri : null,
                m == null ? mustSerializeAsEmbeddedObjectForNonMinimizedCreate() : m.serializeAsEmbeddedObject());
    }

    @Nullable
    public static Organisation minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization, @Nullable Organisation in) {
        // Null passes straight through, so callers can minimize an optional reference without
        // checking it first.
        if (in == null)
            return null;
        return new OrganisationBuilder(in).createMinimized(minimization);
    }

    /**
     * Returns the builder's own list reference, not a copy; it is null until setTestbeds or the
     * copy constructor fills it.
     */
    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class)
    public List<Testbed> getTestbeds() {
        return testbeds;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class, builderReference = true)
    public List<TestbedBuilder> getTestbedBuilders() {
        return testbedBuilders;
    }
}
