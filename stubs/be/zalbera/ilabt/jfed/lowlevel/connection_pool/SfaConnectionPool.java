// Stand-in for the maker's client library: the connection pool of the library's own calls; it
// holds the proxy those calls go through.
package be.zalbera.ilabt.jfed.lowlevel.connection_pool;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import javax.annotation.Nullable;

public class SfaConnectionPool implements JFedConnectionProvider {
    @Nullable private JFedConnection.ProxyInfo defaultProxy;

    /** null means no proxy. */
    public void setDefaultProxy(@Nullable JFedConnection.ProxyInfo defaultProxy) {
        this.defaultProxy = defaultProxy;
    }

    @Nullable
    public JFedConnection.ProxyInfo getDefaultProxy() {
        return defaultProxy;
    }
}
