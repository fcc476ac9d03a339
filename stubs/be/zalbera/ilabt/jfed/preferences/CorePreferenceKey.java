// Stand-in for the maker's client library: the core preferences used by the scanner and the SSH
// proxy choice, with their names in the properties file and their defaults.
package be.zalbera.ilabt.jfed.preferences;

public enum CorePreferenceKey implements JFedPreferences.PreferenceKey {
    PREF_SOCKET_CONNECT_TIMEOUT_MS("socket.connect.timeout.ms", "10000"),
    PREF_SOCKET_READ_TIMEOUT_MS("socket.read.timeout.ms", "120000"),
    /** ALWAYS, NEVER or AUTO. */
    PREF_SSHPROXY_USE_FOR_JFED("sshproxy.use.calls", "NEVER"),
    /** ALWAYS, NEVER or AUTO. */
    PREF_SSHPROXY_USE_FOR_SSH("sshproxy.use.ssh", "NEVER"),
    PREF_SSHPROXY_DNS_OVER_PROXY_JFED("sshproxy.dns_over_proxy.calls", "false"),
    PREF_SSHPROXY_DNS_OVER_PROXY_SSH("sshproxy.dns_over_proxy.ssh", "false");

    private final String key;
    private final String defaultValue;

    CorePreferenceKey(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }
}
