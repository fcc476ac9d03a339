// Stand-in for the maker's client library: a login where the user gave the URN and the authority
// by hand.
package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;

import javax.annotation.Nullable;

public class ManualUserLoginInfo implements UserLoginInfo {
    @Nullable private final GeniUrn userUrn;
    @Nullable private final Server userAuthorityServer;

    public ManualUserLoginInfo(@Nullable GeniUrn userUrn, @Nullable Server userAuthorityServer) {
        this.userUrn = userUrn;
        this.userAuthorityServer = userAuthorityServer;
    }

    @Nullable
    public GeniUrn getUserUrn() {
        return userUrn;
    }

    @Nullable
    public Server getUserAuthorityServer() {
        return userAuthorityServer;
    }
}
