// Stand-in for the maker's client library (JSON-LD support): be.zalbera.ilabt.util.jsonld.iface.JsonLdObject.
package be.zalbera.ilabt.util.jsonld.iface;

/**
 * An object written as JSON-LD: it carries an "@type" and knows whether it is written in full when
 * it is referred to from another object.
 */
public interface JsonLdObject {
    String getClassName();

    boolean getSerializeAsEmbeddedObject();
}
