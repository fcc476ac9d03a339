// Stand-in for the maker's client library: finds the authority of a user. The login infos take it
// but do not use it, so it has no members here.
package be.zalbera.ilabt.jfed.lowlevel.authority.finder;

public interface AuthorityFinder {
}
