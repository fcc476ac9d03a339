// Stand-in for the maker's client library: remembers how the user logged in.
package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;

public interface UserLoginInfoManager {
    void save(UserLoginInfo userLoginInfo);

    UserLoginInfo load() throws InvalidLoginException;

    UserLoginInfo reset();

    UserLoginInfo defaults();
}
