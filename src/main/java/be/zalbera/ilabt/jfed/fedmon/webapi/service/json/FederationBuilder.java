/*
 * Mutable builder for Federation. The JsonLdObjectBuilderInfo annotation and the reference list
 * getter and setter annotations let the jsonld library find the builder and its testbed list.
 * create keeps everything, while createMinimized and the static minimize helpers produce reduced
 * copies for embedding in other objects. Reducing the testbeds is left to TestbedBuilder.minimize.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Federation.class)
public class FederationBuilder extends PrimaryIdObjectBuilder<String, Federation, FederationBuilder> {
    private List<Testbed> testbeds;

    public FederationBuilder() {
    }

    public FederationBuilder(Federation orig) {
        super(orig);
        // Shares the original's list instead of copying it. setTestbeds replaces the reference, so
        // it never alters the original Federation.
        this.testbeds = orig.getTestbeds();
    }

    @JsonLdObjectsMetaData.ReferenceListSetter(objectClass = Testbed.class)
    public FederationBuilder setTestbeds(List<Testbed> testbeds) {
        this.testbeds = testbeds;
        return this;
    }

    @Override
    public Federation create() {
        // For a full object, whether it serializes as embedded comes from the inherited helper,
        // not from a Minimization.
        return new Federation(id, testbeds, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The testbeds are children, each minimized with the children minimization.
     */
    @Override
    public Federation createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Example: with includeId false and includeChildren true, id and uri become null but the
        // testbeds are minimized at the children level. A null testbed list stays null whatever
        // the flags.
        return new Federation(
                minimization.includeId() ? id : null,
                (testbeds != null && minimization.includeChildren()) ? TestbedBuilder.minimize(minimization.getChildrenMinimization(), testbeds) : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    /**
     * Null in gives null out; otherwise one minimized copy per element, in order.
     */
    @Nullable
    public static List<Federation> minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization,
                                            @Nullable Collection<Federation> in) {
        if (in == null)
            return null;
        // Null elements stay as null entries, because minimize of a null Federation returns null.
        List<Federation> res = new ArrayList<>();
        for (Federation federation : in)
            res.add(minimize(minimization, federation));
        return res;
    }

    @Nullable
    public static Federation minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization, @Nullable Federation in) {
        if (in == null)
            return null;
        // Copies into a new builder first, since only a builder can create a minimized object.
        return new FederationBuilder(in).createMinimized(minimization);
    }

    @Nullable
    public static Federation minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization, @Nullable FederationBuilder in) {
        if (in == null)
            return null;
        return in.createMinimized(minimization);
    }

    @JsonLdObjectsMetaData.ReferenceListGetter(objectClass = Testbed.class)
    public List<Testbed> getTestbeds() {
        return testbeds;
    }
}
