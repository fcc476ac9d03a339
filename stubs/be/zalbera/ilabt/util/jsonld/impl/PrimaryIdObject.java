// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject.
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Objects;

/**
 * A JSON-LD object with its own id ("id") and a URI ("@id") made from it.
 */
public abstract class PrimaryIdObject<ID> extends BasicLdObject implements JsonLdObjectWithUri {
    protected final ID id;
    protected final URI uri;

    protected PrimaryIdObject(ID id, URI uri, boolean serializeAsEmbeddedObject) {
        super(serializeAsEmbeddedObject);
        this.id = id;
        this.uri = uri;
    }

    @JsonProperty("id")
    public ID getId() {
        return id;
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
        PrimaryIdObject<?> that = (PrimaryIdObject<?>) o;
        return Objects.equals(id, that.id) && Objects.equals(uri, that.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uri);
    }
}
