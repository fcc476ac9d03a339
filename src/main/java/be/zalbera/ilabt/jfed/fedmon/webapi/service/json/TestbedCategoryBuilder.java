/*
 * Mutable builder for TestbedCategory. Setters return the builder so calls can be chained. create
 * builds a full object, and createMinimized builds a reduced one as the given Minimization
 * directs. The static minimize helpers copy existing categories into a builder and then minimize
 * them.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestbedCategory.class)
public class TestbedCategoryBuilder extends PrimaryIdObjectBuilder<Integer, TestbedCategory, TestbedCategoryBuilder> {
    private String name;
    private Boolean guiFilter;
    private Collection<Testbed> testbeds;

    public TestbedCategoryBuilder() {
    }

    /**
     * Copies every field from an existing category; the testbed list is taken by reference, but
     * the category constructor copies it again on create.
     */
    public TestbedCategoryBuilder(TestbedCategory orig) {
        super(orig);
        this.name = orig.getName();
        this.testbeds = orig.getTestbeds();
        this.guiFilter = orig.isGuiFilter(); }

    public TestbedCategoryBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public TestbedCategoryBuilder setGuiFilter(Boolean guiFilter) {
        this.guiFilter = guiFilter;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Testbed.class)
    public TestbedCategoryBuilder setTestbeds(Collection<Testbed> testbeds) {
        this.testbeds = testbeds;
        return this;
    }

    /**
     * Replaces any existing testbeds with ID-only stubs, one per id; a null collection throws from
     * the loop.
     */
    public TestbedCategoryBuilder setTestbedIds(Collection<String> testbedIds) {
        List<Testbed> newTestbeds = new ArrayList<>();
        for (String id : testbedIds) {
            Testbed testbed = new TestbedBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
            newTestbeds.add(testbed);
        }
        this.testbeds = newTestbeds;
        return this;
    }

    @Override
    public TestbedCategory create() {
        // Passes the superclass's embedding flag for non-minimized objects; the constructor then
        // sorts and copies the testbeds.
        return new TestbedCategory(id, name, guiFilter, testbeds, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    @Override
    public TestbedCategory createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Id and URI are kept only when the minimization includes ids, and name and guiFilter only
        // when it includes extra ids. Testbeds are minimized recursively with the child
        // minimization when children are included and the list is non-null; otherwise they become
        // null.
        return new TestbedCategory(
                minimization.includeId() ? id : null,
                minimization.includeExtraIds() ? name : null,
                minimization.includeExtraIds() ? guiFilter : null,
                (testbeds != null && minimization.includeChildren()) ? TestbedBuilder.minimize(minimization.getChildrenMinimization(), testbeds) : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    @Nullable
    public static List<TestbedCategory> minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                                      @Nullable Collection<TestbedCategory> in) {
        // Null in gives null out; otherwise each category is copied into a new builder and
        // minimized, keeping the input's order.
        if (in == null)
            return null;
        List<TestbedCategory> res = new ArrayList<>();
        for (TestbedCategory tb: in)
            res.add(new TestbedCategoryBuilder(tb).createMinimized(minimization));
        return res;
    }

    @Nullable
    public static TestbedCategory minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                                      @Nullable TestbedCategory in) {
        if (in == null)
            return null;
        return new TestbedCategoryBuilder(in).createMinimized(minimization);
    }

    public String getName() {
        return name;
    }

    public Boolean isGuiFilter() {
        return guiFilter;
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class)
    public Collection<Testbed> getTestbeds() {
        return testbeds;
    }


}
