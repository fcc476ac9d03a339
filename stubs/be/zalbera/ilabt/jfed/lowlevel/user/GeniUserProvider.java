// Stand-in for the maker's client library: gives the user that is logged in, if any.
package be.zalbera.ilabt.jfed.lowlevel.user;

import javax.annotation.Nullable;

public interface GeniUserProvider {
    @Nullable
    GeniUser getLoggedInGeniUser();

    default boolean isUserLoggedIn() {
        return getLoggedInGeniUser() != null;
    }
}
