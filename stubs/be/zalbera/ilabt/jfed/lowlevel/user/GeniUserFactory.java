// Stand-in for the maker's client library: makes a GeniUser from a login. The login infos take it
// but do not use it, so it has no members here.
package be.zalbera.ilabt.jfed.lowlevel.user;

public interface GeniUserFactory {
}
