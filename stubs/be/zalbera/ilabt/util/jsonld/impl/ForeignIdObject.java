// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.impl.ForeignIdObject.
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Objects;

/**
 * A JSON-LD object without an id of its own: its URI ("@id") is made from the id of the object it
 * belongs to (e.g. the server of a ServerGlimpse).
 */
public abstract class ForeignIdObject extends BasicLdObject implements JsonLdObjectWithUri {
    protected final URI uri;

    protected ForeignIdObject(URI uri, boolean serializeAsEmbeddedObject) {
        super(serializeAsEmbeddedObject);
        this.uri = uri;
    }

    @Override
    @JsonProperty("@id")
    public URI getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(uri, ((ForeignIdObject) o).uri);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uri);
    }
}
