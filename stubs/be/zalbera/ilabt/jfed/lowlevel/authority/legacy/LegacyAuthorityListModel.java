// Stand-in for the maker's client library: an ordered list of authorities, looked up by URN.
package be.zalbera.ilabt.jfed.lowlevel.authority.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class LegacyAuthorityListModel {
    private final List<LegacySfaAuthority> authorities = new ArrayList<>();

    /**
     * Keeps insertion order.
     */
    public void addAuthority(LegacySfaAuthority authority) {
        authorities.add(authority);
    }

    @Nullable
    public LegacySfaAuthority getByUrnExact(String urn) {
        for (LegacySfaAuthority authority : authorities) {
            if (authority.getUrn().equals(urn)) {
                return authority;
            }
        }
        return null;
    }

    public List<LegacySfaAuthority> getAuthorities() {
        return Collections.unmodifiableList(authorities);
    }
}
