/*
 * Mutable builder for Frequency: copy an existing one or start empty, set fields with the chaining
 * setters, then create either a full object or a minimized one for embedding. No field is checked,
 * so a cron line and the never flag can both be set.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Frequency.class)
public class FrequencyBuilder extends PrimaryIdObjectBuilder<Integer, Frequency, FrequencyBuilder> {
    private String name;
    private String cron;
    private Boolean never;

    public FrequencyBuilder() {
    }

    public FrequencyBuilder(Frequency orig) {
        super(orig);
        this.name = orig.getName();
        this.cron = orig.getCron();
        // Copies the raw boxed flag, not isNever, so a null never stays null in the rebuilt
        // object.
        this.never = orig.getNever();
    }

    public FrequencyBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public FrequencyBuilder setCron(String cron) {
        this.cron = cron;
        return this;
    }

    public FrequencyBuilder setNever(Boolean never) {
        this.never = never;
        return this;
    }

    @Override
    public Frequency create() {
        return new Frequency(id, name, cron, never, uri, mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The id and uri follow includeId, the name includeExtraIds, cron and never
     * includeOtherProperties.
     */
    @Override
    public Frequency createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Example: with includeId and includeExtraIds true but includeOtherProperties false, the
        // frequency keeps its id, uri and name, while cron and never become null and drop out of
        // the JSON.
        return new Frequency(
                minimization.includeId() ? id : null,
                minimization.includeExtraIds() ? name : null,
                minimization.includeOtherProperties() ? cron : null,
                minimization.includeOtherProperties() ? never : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }

    @Nullable
    public static Frequency minimize(@Nonnull JsonLdObjectsMetaData.Minimization minimization, @Nullable Frequency in) {
        if (in == null)
            return null;
        // Null in gives null out. Otherwise the object is copied into a builder so that
        // createMinimized can apply the levels.
        return new FrequencyBuilder(in).createMinimized(minimization);
    }
}
