// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.impl.ForeignIdObjectBuilder.
package be.zalbera.ilabt.util.jsonld.impl;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.net.URI;

/**
 * Base of the builders of {@link ForeignIdObject}s.
 */
public abstract class ForeignIdObjectBuilder<T extends ForeignIdObject, B extends ForeignIdObjectBuilder<T, B>> {
    protected URI uri;

    protected ForeignIdObjectBuilder() {
    }

    protected ForeignIdObjectBuilder(T orig) {
        this.uri = orig.getUri();
    }

    public URI getUri() {
        return uri;
    }

    @SuppressWarnings("unchecked")
    public B setUri(URI uri) {
        this.uri = uri;
        return (B) this;
    }

    public abstract T create();

    public abstract T createMinimized(JsonLdObjectsMetaData.Minimization minimization);
}
