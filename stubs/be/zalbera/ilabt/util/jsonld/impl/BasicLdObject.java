// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.impl.BasicLdObject.
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Base of all JSON-LD objects. "@type" is the simple class name; it is accepted back (and ignored)
 * in request bodies. "@type", "@id" and "id" come first in the JSON.
 */
@JsonPropertyOrder({"@type", "@id", "id"})
public abstract class BasicLdObject implements JsonLdObject {
    private final boolean serializeAsEmbeddedObject;

    protected BasicLdObject() {
        this(true);
    }

    protected BasicLdObject(boolean serializeAsEmbeddedObject) {
        this.serializeAsEmbeddedObject = serializeAsEmbeddedObject;
    }

    @Override
    @JsonProperty("@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @JsonProperty("@type")
    private void setClassName(String className) {
        // "@type" is derived from the class; the value read is not kept.
    }

    @Override
    @JsonIgnore
    public boolean getSerializeAsEmbeddedObject() {
        return serializeAsEmbeddedObject;
    }
}
