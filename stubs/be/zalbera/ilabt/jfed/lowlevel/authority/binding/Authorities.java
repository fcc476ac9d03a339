// Stand-in for the maker's client library: the bean types of the stored authority list
// (<authorities><authority>...<proxies><proxy>). Only the proxy bean is used.
package be.zalbera.ilabt.jfed.lowlevel.authority.binding;

public class Authorities {
    public static class Authority {
        public static class Proxies {
            public static class Proxy {
                private String hostname;
                private String portRange;
                private String hostKey;
                private String proxyType;

                public String getHostname() {
                    return hostname;
                }

                public void setHostname(String hostname) {
                    this.hostname = hostname;
                }

                public String getPortRange() {
                    return portRange;
                }

                public void setPortRange(String portRange) {
                    this.portRange = portRange;
                }

                public String getHostKey() {
                    return hostKey;
                }

                public void setHostKey(String hostKey) {
                    this.hostKey = hostKey;
                }

                public String getProxyType() {
                    return proxyType;
                }

                public void setProxyType(String proxyType) {
                    this.proxyType = proxyType;
                }
            }
        }
    }
}
