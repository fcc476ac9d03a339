/*
 * Tests ProxyPreferencesManager against real loopback sockets. setUp keeps one server socket
 * listening and takes a second free port that it closes at once, so the user's authority lists an
 * SSH proxy whose port range holds one reachable and one unreachable port. Each test builds a
 * manager from a supplier of the logged-in user, the shared connection pool, the preferences, and
 * a lookup that resolves only the user's authority id. The tests then change the preference
 * strings (NEVER, AUTO, ALWAYS) and the need-proxy flag, and check which SshProxyInfo comes back,
 * what the pool gets and what the probe reports.
 */
package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection_pool.SfaConnectionPool;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.SimpleGeniUser;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProxyPreferencesManagerTest {
    private ServerSocket listening;
    private int closedPort;
    private GeniUser user;
    private JFedCorePreferences preferences;
    private SfaConnectionPool pool;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the probe local.
        // The socket stays open until tearDown, so this port accepts connections for the whole
        // test.
        listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Try-with-resources closes this socket right after its port is read, so closedPort is a
        // port that nothing listens on afterwards.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        // the user's authority lists one SSH proxy with a port that listens and one that does not
        Server authority = new TestbedBuilder().setId("auth")
                .addProxyBuilder(new ProxyBuilder().setId(3).setType("SSH").setHostname("127.0.0.1")
                        .setPortRange(listening.getLocalPort() + "," + closedPort).setHostKey("hostkey")
                        .setUsernamePattern("fed-{username}"))
                .addServerBuilder(new ServerBuilder().setId(7))
                .create().getServers().get(0);
        // The user has no certificates and a null private key, because only the URN and the
        // authority matter here. The URN's user name "alice" is what the pattern "fed-{username}"
        // turns into "fed-alice".
        user = new SimpleGeniUser(new GeniUrn("urn:publicid:IDN+auth.example+user+alice"), Collections.emptyList(), null, authority);
        // Each test gets fresh preferences and a fresh pool, so a preference set in one test does
        // not carry over to the next.
        preferences = new JFedCorePreferences(null);
        pool = new SfaConnectionPool();
    }

    @After
    public void tearDown() throws Exception {
        // In the probe test the socket is already closed; ServerSocket.close has no effect on a
        // closed socket.
        listening.close();
    }

    /**
     * The supplier always returns loggedIn. The lookup maps only the user's authority server id to
     * its Server and gives null for any other id.
     */
    private ProxyPreferencesManager manager(GeniUser loggedIn) {
        return new ProxyPreferencesManager(() -> loggedIn, pool, preferences,
                id -> id.equals(user.getUserAuthorityServerId()) ? user.getUserAuthorityServer() : null);
    }

    @Test
    public void proxyChoiceFollowsNeverAutoAndAlways() {
        // No user is logged in; the user is passed to each call instead.
        ProxyPreferencesManager manager = manager(null);

        preferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, "NEVER");
        assertNull(manager.getSshProxySettings(user));

        preferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, "AUTO");
        // Under AUTO the result stays null until setNeedProxyForSsh(true) is called on the next
        // line.
        assertNull(manager.getSshProxySettings(user));
        manager.setNeedProxyForSsh(true);
        JFedConnection.SshProxyInfo auto = manager.getSshProxySettings(user);
        // the probe skips the port that does not listen
        assertEquals(listening.getLocalPort(), auto.getPort());
        assertEquals("fed-alice", auto.getUsername());

        preferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, "ALWAYS");
        manager.setNeedProxyForSsh(false);
        // Under ALWAYS a proxy is returned even with the need flag cleared, and it must equal the
        // one found under AUTO.
        assertEquals(auto, manager.getSshProxySettings(user));
    }

    @Test
    public void alwaysForJFedPutsTheUsersProxyInTheConnectionPool() {
        preferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED, "ALWAYS");
        // Only the constructor runs, and the manager is discarded: with PREF_SSHPROXY_USE_FOR_JFED
        // set to ALWAYS and a user logged in, building the manager alone must set the pool's
        // default proxy.
        manager(user);
        assertEquals(listening.getLocalPort(), pool.getDefaultProxy().getPort());
    }

    @Test
    public void probeReportsListeningPortReachableAndClosedPortNot() throws Exception {
        ProxyPreferencesManager manager = manager(null);
        // call() runs the probe task directly on the test thread and returns whether a proxy
        // answered. Of the two ports, only the listening one ends up in getReachableProxies.
        assertTrue(manager.getTryProxyTask(user).call());
        assertEquals(1, manager.getReachableProxies().size());
        assertEquals(listening.getLocalPort(), manager.getReachableProxies().get(0).getPort());

        // Closing the listening socket leaves no port open, so a second probe returns false and
        // isAnyProxyReachable reflects that latest probe.
        listening.close();
        assertFalse(manager.getTryProxyTask(user).call());
        assertFalse(manager.isAnyProxyReachable());
    }
}
