// Stand-in for the maker's client library: makes a GeniUser from a login. The login infos only
// keep it for later, so it has no members here.
package be.zalbera.ilabt.jfed.lowlevel.user;

public interface GeniUserFactory {
}
