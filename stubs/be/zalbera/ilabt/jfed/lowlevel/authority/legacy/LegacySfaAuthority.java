// Stand-in for the maker's client library: one authority (testbed server) of the desktop client's
// authority list, as TestbedXmlResource fills it and LegacyStoredAuthorityList writes it.
package be.zalbera.ilabt.jfed.lowlevel.authority.legacy;

import be.zalbera.ilabt.jfed.lowlevel.authority.binding.Authorities;
import be.zalbera.ilabt.jfed.lowlevel.lib.Gid;
import be.zalbera.ilabt.jfed.lowlevel.lib.ServerType;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class LegacySfaAuthority {
    private final String urn;
    private final String name;
    @Nullable private final Location location;
    private final Map<ServerType, URL> urls;
    private final List<ProxyInfo> proxies;
    private final String type;
    @Nullable private String source;
    private List<String> allowedCertificateHostnameAlias = Collections.emptyList();
    private final List<String> pemSslTrustCerts = new ArrayList<>();
    private boolean reconnectEachTime;
    private final Set<SpecialCase> specialCases = EnumSet.noneOf(SpecialCase.class);
    @Nullable private GeniUrn defaultScsUrn;

    /**
     * A null urls map or proxy list counts as empty. The Gid carries nothing, so it is not kept.
     */
    public LegacySfaAuthority(String urn, String name, @Nullable Location location, @Nullable Map<ServerType, URL> urls,
                              @Nullable List<ProxyInfo> proxies, @Nullable Gid gid, String type) {
        this.urn = urn;
        this.name = name;
        this.location = location;
        this.urls = urls == null ? Collections.emptyMap() : urls;
        this.proxies = proxies == null ? Collections.emptyList() : proxies;
        this.type = type;
    }

    public String getUrn() {
        return urn;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Location getLocation() {
        return location;
    }

    public Map<ServerType, URL> getUrls() {
        return urls;
    }

    public List<ProxyInfo> getProxies() {
        return proxies;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public String getSource() {
        return source;
    }

    public void setSource(@Nullable String source) {
        this.source = source;
    }

    public List<String> getAllowedCertificateHostnameAlias() {
        return allowedCertificateHostnameAlias;
    }

    public void setAllowedCertificateHostnameAlias(List<String> allowedCertificateHostnameAlias) {
        this.allowedCertificateHostnameAlias = allowedCertificateHostnameAlias;
    }

    public List<String> getPemSslTrustCerts() {
        return pemSslTrustCerts;
    }

    public void addPemSslTrustCert(String pem) {
        pemSslTrustCerts.add(pem);
    }

    public boolean isReconnectEachTime() {
        return reconnectEachTime;
    }

    public void setReconnectEachTime(boolean reconnectEachTime) {
        this.reconnectEachTime = reconnectEachTime;
    }

    public Set<SpecialCase> getSpecialCases() {
        return specialCases;
    }

    public void setSpecialCase(SpecialCase specialCase, boolean on) {
        if (on) {
            specialCases.add(specialCase);
        } else {
            specialCases.remove(specialCase);
        }
    }

    @Nullable
    public GeniUrn getDefaultScsUrn() {
        return defaultScsUrn;
    }

    public void setDefaultScsUrn(@Nullable GeniUrn defaultScsUrn) {
        this.defaultScsUrn = defaultScsUrn;
    }

    public static class Location {
        private final String country;
        private final Double latitude;
        private final Double longitude;

        public Location(String country, Double latitude, Double longitude) {
            this.country = country;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getCountry() {
            return country;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }
    }

    public static class ProxyInfo {
        private final Authorities.Authority.Proxies.Proxy proxy;

        public ProxyInfo(Authorities.Authority.Proxies.Proxy proxy) {
            this.proxy = proxy;
        }

        public Authorities.Authority.Proxies.Proxy getProxy() {
            return proxy;
        }
    }

    /**
     * The ids are the special case ids of the web service's Server.Flag.
     */
    public enum SpecialCase {
        RECONNECT_EACH_TIME("reconnect_each_time"),
        SUPPORTS_STITCHING("supports_stitching");

        private final String id;

        SpecialCase(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * @throws IllegalArgumentException for an unknown id
         */
        public static SpecialCase fromString(String id) {
            for (SpecialCase specialCase : values()) {
                if (specialCase.id.equals(id)) {
                    return specialCase;
                }
            }
            throw new IllegalArgumentException("Unknown special case \"" + id + "\"");
        }
    }
}
