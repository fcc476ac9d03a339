// Stand-in for the maker's client library: hands out connections to the user's authority. The
// scanner only passes it on, so it has no members here.
package be.zalbera.ilabt.jfed.lowlevel.connection_pool;

public interface JFedConnectionProvider {
}
