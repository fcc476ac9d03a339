// Stand-in for the maker's client library: the GID (identity certificate) of an authority.
// TestbedXmlResource only ever passes null, so the type carries nothing.
package be.zalbera.ilabt.jfed.lowlevel.lib;

public class Gid {
}
