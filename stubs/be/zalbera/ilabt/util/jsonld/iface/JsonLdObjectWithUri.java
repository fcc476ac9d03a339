// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithUri.
package be.zalbera.ilabt.util.jsonld.iface;

import java.net.URI;

/**
 * A JSON-LD object with an "@id" URI.
 */
public interface JsonLdObjectWithUri extends JsonLdObject {
    URI getUri();
}
