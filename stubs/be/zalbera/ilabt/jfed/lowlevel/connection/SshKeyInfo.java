// Stand-in for the maker's client library: which key a user logs in to an SSH proxy with. Here the
// key is named by the user it belongs to; two infos for the same user are equal.
package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.util.common.GeniUrn;

import java.util.Objects;

public class SshKeyInfo {
    private final GeniUrn userUrn;

    public SshKeyInfo(GeniUrn userUrn) {
        this.userUrn = userUrn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(userUrn, ((SshKeyInfo) o).userUrn);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userUrn);
    }
}
