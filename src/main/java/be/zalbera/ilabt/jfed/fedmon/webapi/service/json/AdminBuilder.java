/*
 * Mutable builder for Admin, registered for it through JsonLdObjectBuilderInfo. Start empty or
 * from an existing Admin, change the flags with the chaining setters, then call create or
 * createMinimized.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Admin.class)
public class AdminBuilder extends ForeignIdObjectBuilder<Admin, AdminBuilder> {
    private boolean disableAllTests;
    private boolean disableProductionTests;

    /**
     * Both flags start false, the same values an Admin read from JSON without them would hold.
     */
    public AdminBuilder() {
    }

    public AdminBuilder(Admin orig) {
        super(orig);
        this.disableAllTests = orig.getDisableAllTests();
        this.disableProductionTests = orig.getDisableProductionTests();
    }

    public AdminBuilder setDisableAllTests(boolean disableAllTests) {
        this.disableAllTests = disableAllTests;
        return this;
    }

    public AdminBuilder setDisableProductionTests(boolean disableProductionTests) {
        this.disableProductionTests = disableProductionTests;
        return this;
    }

    @Override
    public Admin create() {
        // Always passes true for embedded serialization, unlike the package's other builders,
        // which ask mustSerializeAsEmbeddedObjectForNonMinimizedCreate.
        return new Admin(disableAllTests, disableProductionTests, uri, true);
    }

    /**
     * The flags are the whole content, so every level keeps them; the uri follows includeId.
     */
    @Override
    public Admin createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new Admin(disableAllTests, disableProductionTests, minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }
}
