// Stand-in for the maker's client library: how a user logs in (marker type).
package be.zalbera.ilabt.jfed.lowlevel.user;

public interface UserLoginInfo {
}
