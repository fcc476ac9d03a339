/*
 * Holds the two switches as a JSON-LD object of the jsonld library, whose annotation registers
 * AdminBuilder and declares that the object has neither an id nor an id-based URI. Jackson builds
 * it through the boxed constructor, which folds an absent or null flag into false. AdminBuilder
 * uses the primitive constructor, which also decides whether the object is written as an embedded
 * object. Equality combines the parent's comparison with both flags.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.ForeignIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Objects;

/**
 * The global switches of the monitor (a single object without an id). Both flags are never null:
 * a missing one counts as false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "admin",
        builderClass = AdminBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.NONE,
        idType = JsonLdObjectsMetaData.IdType.NONE)
public class Admin extends ForeignIdObject {
    private final boolean disableAllTests;
    private final boolean disableProductionTests;

    /**
     * Boolean.TRUE.equals maps both null and FALSE to false, so a body that leaves out a flag
     * yields false.
     */
    @JsonCreator
    Admin(@JsonProperty("disableAllTests") Boolean disableAllTests,
          @JsonProperty("disableProductionTests") Boolean disableProductionTests,
          @JsonProperty("@id") URI uri) {
        this(Boolean.TRUE.equals(disableAllTests), Boolean.TRUE.equals(disableProductionTests), uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Both constructors end here, so the flags are plain booleans from this point on and can never
     * be null.
     */
    Admin(boolean disableAllTests, boolean disableProductionTests, URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(uri, serializeInfo_SerializeAsEmbeddedObject);
        this.disableAllTests = disableAllTests;
        this.disableProductionTests = disableProductionTests;
    }

    @JsonProperty
    public boolean getDisableAllTests() {
        return disableAllTests;
    }

    @JsonProperty
    public boolean getDisableProductionTests() {
        return disableProductionTests;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        Admin that = (Admin) o;
        return disableAllTests == that.disableAllTests && disableProductionTests == that.disableProductionTests;
    }

    @Override
    public int hashCode() {
        // Includes the parent hash because equals also calls super.equals; objects that are equal
        // then hash alike.
        return Objects.hash(super.hashCode(), disableAllTests, disableProductionTests);
    }
}
