// Stand-in for the maker's client library (lowlevel): the common type of resource URNs.
package be.zalbera.ilabt.jfed.lowlevel.resourceid;

public interface ResourceUrn {
    /** The full URN text. */
    String getValue();
}
