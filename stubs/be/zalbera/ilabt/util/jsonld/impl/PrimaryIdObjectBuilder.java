// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder.
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.net.URI;

/**
 * Base of the builders of {@link PrimaryIdObject}s. A builder copied from an object keeps that
 * object's embed flag for create(); a builder made from scratch creates embedded objects.
 */
public abstract class PrimaryIdObjectBuilder<ID, T extends PrimaryIdObject<ID>, B extends PrimaryIdObjectBuilder<ID, T, B>> {
    protected ID id;
    protected URI uri;
    private final boolean serializeAsEmbeddedObject;

    protected PrimaryIdObjectBuilder() {
        this.serializeAsEmbeddedObject = true;
    }

    protected PrimaryIdObjectBuilder(T orig) {
        this.id = orig.getId();
        this.uri = orig.getUri();
        this.serializeAsEmbeddedObject = orig.getSerializeAsEmbeddedObject();
    }

    public ID getId() {
        return id;
    }

    public URI getUri() {
        return uri;
    }

    @SuppressWarnings("unchecked")
    public B setId(ID id) {
        this.id = id;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B setUri(URI uri) {
        this.uri = uri;
        return (B) this;
    }

    protected final boolean mustSerializeAsEmbeddedObjectForNonMinimizedCreate() {
        return serializeAsEmbeddedObject;
    }

    public abstract T create();

    public abstract T createMinimized(JsonLdObjectsMetaData.Minimization minimization);
}
