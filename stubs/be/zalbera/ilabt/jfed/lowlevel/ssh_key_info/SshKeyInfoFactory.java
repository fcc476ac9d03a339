// Stand-in for the maker's client library: the SSH key of a user, which is the key of the user's
// login certificate.
package be.zalbera.ilabt.jfed.lowlevel.ssh_key_info;

import be.zalbera.ilabt.jfed.lowlevel.connection.SshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUser;

public class SshKeyInfoFactory {
    public static SshKeyInfo createGeniUserSshKeyInfo(GeniUser user) {
        return new SshKeyInfo(user.getUserUrn());
    }
}
