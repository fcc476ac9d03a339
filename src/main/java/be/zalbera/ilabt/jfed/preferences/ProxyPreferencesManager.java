/*
 * Decides whether jFed API calls and SSH logins go through an SSH proxy, and which proxy host and
 * port to use. A preference value of ALWAYS, NEVER or AUTO, together with the AUTO flags set from
 * outside, decides whether a proxy is used at all. chooseUserProxy then picks a host and port from
 * two in-memory lists of reachable and unreachable proxy ports. TryProxyTask and tryProxy fill
 * those lists by opening plain TCP connections. updateProxySettings runs on construction and after
 * each flag change, and pushes the proxy chosen for jFed calls into the connection pool as its
 * default.
 */
package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.SshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.connection_pool.SfaConnectionPool;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.stitching.VlanRange;
import be.zalbera.ilabt.jfed.lowlevel.testbed_info.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ProxyPreferencesManager {

	/**
	 * The preference strings are compared case-insensitively; any other stored value makes
	 * isProxyEnabledForJfed, isProxyEnabledForSsh and getProxySettings throw a RuntimeException.
	 */
	public static final String ALWAYS_USE_PROXY = "ALWAYS";
	public static final String NEVER_USE_PROXY = "NEVER";
	public static final String AUTO_USE_PROXY = "AUTO";
	private static final Logger LOG = LoggerFactory.getLogger(ProxyPreferencesManager.class);
	/**
	 * In TryProxyTask.call this cap counts across all proxies together, because portsTested is not
	 * reset per proxy. With two proxies of 8 ports each, the first gets 8 probes and the second
	 * only 2.
	 */
	private static final int MAX_PORTS_TESTED=10;
	/**
	 * Timeout in milliseconds for each probe, so ten ports that all time out keep the caller
	 * waiting about fifty seconds.
	 */
	private static final int CONNECT_TIMEOUT = 5000;


	private final GeniUserProvider geniUserProvider;
	private final SfaConnectionPool connectionPool;
	private final JFedCorePreferences jFedPreferences;
	private final TestbedInfoSource testbedInfoSource;
	/**
	 * Entries are appended in probe order without a duplicate check, and chooseUserProxy always
	 * takes index 0.
	 */
	private final List<ProxyPort> reachableProxies = new ArrayList<>();
	private final List<ProxyPort> unreachableProxies = new ArrayList<>();
	/**
	 * Consulted only when the matching preference is AUTO; set through setNeedProxyForJFed and
	 * setNeedProxyForSsh.
	 */
	private boolean needProxyForJFed;
	private boolean needProxyForSsh;
	/**
	 * prevUser, prevProxy and prevNeedProxyForJFed record what updateProxySettings last pushed to
	 * the pool; the user is compared by reference, not equals.
	 */
	private GeniUser prevUser;

	private JFedConnection.ProxyInfo prevProxy;
	private boolean prevNeedProxyForJFed = false;

	@Inject
	public ProxyPreferencesManager(GeniUserProvider geniUserProvider,
			SfaConnectionPool connectionPool,
			JFedCorePreferences jFedPreferences,
			TestbedInfoSource testbedInfoSource) {
		this.geniUserProvider = geniUserProvider;
		this.connectionPool = connectionPool;
		this.jFedPreferences = jFedPreferences;
		this.testbedInfoSource = testbedInfoSource;
		// With a user logged in, construction already sets the pool's default proxy. This may
		// block while proxies are probed, since the reachability lists start empty.
		updateProxySettings();
	}

	/**
	 * Should be called when a particular port of a proxy is known to be unreachable
	 *
	 * @param proxyInfo The proxy info
	 * @param port the port that is not reachable
	 */
	public void reportUnreachableProxy(@Nonnull Proxy proxyInfo, int port) {
		// A null proxy is silently ignored here rather than stored.
		if(proxyInfo != null) {
			unreachableProxies.add(new ProxyPort(proxyInfo, port));
		}
	}

	public void reportReachableProxy(@Nonnull Proxy proxyInfo, int port) {
		reachableProxies.add(new ProxyPort(proxyInfo, port));
	}

	/**
	 * Resets the cache of known-reachable-unreachable ports
	 */
	public void resetProxyReachabilityCache() {
		reachableProxies.clear();
		unreachableProxies.clear();
	}


	/**
	 * Choose a proxy for the GeniUser, given a list of proxies known by user authority.
	 * If no reachability info is known yet, the proxies of the user authority are tested first.
	 *
	 * @param userAuthProxyInfo list of proxies known by user authority
	 * @param user the GENI user request is made for
	 * @param userSshKeyInfo  the SSH key info for the user login
	 * @return a proxy choice, may be null when no proxy available
	 */
	public JFedConnection.SshProxyInfo chooseUserProxy(List<Proxy> userAuthProxyInfo, GeniUser user, SshKeyInfo userSshKeyInfo) {

		// Probing happens only when both lists are empty. After any test run, even one where every
		// port failed, the unreachable list is non-empty, so nothing is re-probed until
		// resetProxyReachabilityCache is called.
		if(reachableProxies.isEmpty() && unreachableProxies.isEmpty()){
			waitForTryProxyTask(user);
		}

		/* TODO: combine all proxies instead of just the first? */
		String username = user.getUserUrn().getEncodedResourceName();
		// A cached reachable entry wins even if its proxy is not in userAuthProxyInfo, because the
		// cache holds whatever the last test run found.
		if(!reachableProxies.isEmpty()){
			final ProxyPort pp = reachableProxies.get(0);
			assert pp != null;
			LOG.debug("chooseUserProxy returns first of "+reachableProxies.size()+" in reachableProxies: "+pp+"  (reachableProxies="+reachableProxies+" unreachableProxies="+unreachableProxies+")");
			return new JFedConnection.SshProxyInfo(pp.getHostname(), pp.getPort(), pp.getProxyInfo().transformUsername(username), userSshKeyInfo, pp.getProxyInfo().getHostKey());
		}
		// Fallback picks the first port not known to be unreachable, without testing it. If port
		// 22 is listed unreachable and the range next yields 23, then 23 is returned untested.
		for(Proxy authProxyInfo : userAuthProxyInfo) {
			assert Objects.equals(authProxyInfo.getType(), "SSH") : "Unexpected proxy type: '"+authProxyInfo.getType()+"'";
			VlanRange portRange = new VlanRange(authProxyInfo.getPortRange());
			LOG.debug("chooseUserProxy is looking at proxy with ports="+portRange+" while unreachableProxies="+unreachableProxies);
			ProxyPort chosenPort = null;
			Iterator<Integer> portIterator = portRange.iterator();
			while (portIterator.hasNext()) {
				Integer port = portIterator.next();
				ProxyPort curPort = new ProxyPort(authProxyInfo, port);
				// contains relies on ProxyPort.equals, which matches both the Proxy (via
				// Objects.equals) and the port number.
				if(!unreachableProxies.contains(curPort)) {
					chosenPort = curPort;
					break;
				}
			}
			if(chosenPort != null) {
				LOG.debug("chooseUserProxy search resulted in port="+chosenPort.getPort());
				return new JFedConnection.SshProxyInfo(authProxyInfo.getHostname(), chosenPort.getPort(), authProxyInfo.transformUsername(username), userSshKeyInfo, authProxyInfo.getHostKey());
			} else {
				LOG.debug("Proxy at "+authProxyInfo.getHostname()+" has no reachable ports, skipping.");
			}
		}
		// Reached when userAuthProxyInfo is empty or every port of every proxy is in
		// unreachableProxies.
		return null;
	}

	public boolean isAnyProxyReachable(){
		return !reachableProxies.isEmpty();
	}

	public List<ProxyPort> getReachableProxies() {
		// The returned list is a read-only view, so it reflects later additions and clears of the
		// cache.
		return Collections.unmodifiableList(reachableProxies);
	}

	/**
	 * Pairs one proxy with one of its ports, so the reachability lists can record single ports
	 * rather than whole proxies.
	 */
	public static class ProxyPort {
		private final Proxy proxyInfo;
		private final int port;

		private ProxyPort(@Nonnull Proxy proxyInfo, int port) {
			this.port = port;
			this.proxyInfo = proxyInfo;
		}

		public Proxy getProxyInfo(){
			return proxyInfo;
		}

		public String getHostname(){
			return proxyInfo.getHostname();
		}

		public int getPort() {
			return port;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ProxyPort proxyPort = (ProxyPort) o;
			if (port != proxyPort.port) return false;
			if (!Objects.equals(proxyInfo, proxyPort.proxyInfo)) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// Uses the same two fields as equals, keeping equal ProxyPorts at equal hash codes.
			int result = proxyInfo.hashCode();
			result = 31 * result + port;
			return result;
		}

		@Override
		public String toString() {
			return proxyInfo.getHostname() +":"+port;
		}
	}


	/**
	 * Each setter re-runs updateProxySettings, so changing a flag can swap the pool's default
	 * proxy at once.
	 */
	public void setNeedProxyForJFed(boolean needProxyForJFed) {
		this.needProxyForJFed = needProxyForJFed;
		updateProxySettings();
	}

	public void setNeedProxyForSsh(boolean needProxyForSsh) {
		this.needProxyForSsh = needProxyForSsh;
		updateProxySettings();
	}

	public boolean isProxyEnabledForJfed(){
		String proxyUsage = jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED);
		if(proxyUsage.equalsIgnoreCase(NEVER_USE_PROXY))
			return false;
		else if(proxyUsage.equalsIgnoreCase(AUTO_USE_PROXY)) {
			// In AUTO mode the answer is just the flag last passed to setNeedProxyForJFed.
			return needProxyForJFed;
		} else if(proxyUsage.equalsIgnoreCase(ALWAYS_USE_PROXY)) {
			return true;
		}else
			throw new RuntimeException("illegal value: proxyUsage="+proxyUsage);
	}

	public boolean isProxyEnabledForSsh(){
		String proxyUsage = jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH);
		if(proxyUsage.equalsIgnoreCase(NEVER_USE_PROXY))
			return false;
		else if(proxyUsage.equalsIgnoreCase(AUTO_USE_PROXY)) {
			return needProxyForSsh;
		} else if(proxyUsage.equalsIgnoreCase(ALWAYS_USE_PROXY)) {
			return true;
		}else
			throw new RuntimeException("illegal value: proxyUsage="+proxyUsage);
	}

	public boolean isDnsOverProxyRequiredForJFed(){
		// Defaults to false when the preference is unset.
		return jFedPreferences.getBoolean(CorePreferenceKey.PREF_SSHPROXY_DNS_OVER_PROXY_JFED, false);
	}

	public boolean isDnsOverProxyRequiredForSsh(){
		return jFedPreferences.getBoolean(CorePreferenceKey.PREF_SSHPROXY_DNS_OVER_PROXY_SSH, false);
	}

	@Nullable
	public JFedConnection.SshProxyInfo getSshProxySettings(List<Proxy> userAuthProxyInfo, GeniUser user) {
		return getProxySettings(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, userAuthProxyInfo, user);
	}
	@Nullable
	public JFedConnection.SshProxyInfo getSshProxySettings(GeniUser user) {
		// Finds the user's authority server by id and always uses the SSH preference key.
		Server userServer = testbedInfoSource.getServerById(user.getUserAuthorityServerId());
		return getSshProxySettings(userServer.getTestbed().getProxies(), user);
	}

	@Nullable
	public JFedConnection.SshProxyInfo getProxySettings(JFedPreferences.PreferenceKey preferencesKey, @Nullable List<Proxy> userAuthProxyInfo, GeniUser user) {
		// In AUTO mode only the SSH and jFed keys check their flag; any other key in AUTO goes
		// straight on to chooseUserProxy.
		String proxyUsage = jFedPreferences.getString(preferencesKey);

		if (proxyUsage.equalsIgnoreCase(NEVER_USE_PROXY))
			return null;
		if (proxyUsage.equalsIgnoreCase(AUTO_USE_PROXY)
				&& preferencesKey == CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH
				&& !needProxyForSsh)
			return null;
		if (proxyUsage.equalsIgnoreCase(AUTO_USE_PROXY)
				&& preferencesKey == CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED
				&& !needProxyForJFed)
			return null;
		if (proxyUsage.equalsIgnoreCase(ALWAYS_USE_PROXY) || proxyUsage.equalsIgnoreCase(AUTO_USE_PROXY)) {
			// A null proxy list becomes empty, so only the reachability cache or a fresh probe of
			// the user's own authority can supply a proxy. A new SshKeyInfo for the user is built
			// on every call.
			return chooseUserProxy(userAuthProxyInfo != null ? userAuthProxyInfo : Collections.emptyList(), user, SshKeyInfoFactory.createGeniUserSshKeyInfo(user));
		} else
			throw new RuntimeException("Unknown proxy setting for PREF_SSHPROXY_USE_FOR_SSH: \"" + proxyUsage + "\"");


	}


	/**
	 * Updates the default proxy of the connection pool, used for jFed calls,
	 * based on the logged in user and the proxy preferences.
	 */
	public void updateProxySettings() {
		LOG.debug("ProxyPreferencesManager.updateProxySettings()");
		// With no user logged in, the pool keeps whatever default proxy it had before.
		if (!geniUserProvider.isUserLoggedIn()) {
			return;
		}

		GeniUser currentUser = geniUserProvider.getLoggedInGeniUser();

		Server userAuth = currentUser.getUserAuthorityServer();
		assert userAuth != null;
		// With assertions disabled, a missing user authority falls back to no proxy instead of
		// failing.
		if (userAuth == null) {
			LOG.info("userAuth == null  -> Fallback: No SSH Proxy for jFed calls");
			connectionPool.setDefaultProxy(null);
			return;
		}
		LOG.debug("userAuth= {}", userAuth.getId());
		LOG.debug("userAuth.getTestbed().getProxies()={}", userAuth.getTestbed().getProxies());
		JFedConnection.ProxyInfo usedProxy = getProxySettings(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED, userAuth.getTestbed().getProxies(), currentUser);
		// The update is skipped only when both the old and new proxy are non-null. A null result
		// therefore always re-sets the pool's default to null.
		if (
				prevUser == currentUser &&
				usedProxy != null && prevProxy != null &&
				Objects.equals(prevProxy, usedProxy) &&
				needProxyForJFed == prevNeedProxyForJFed
			) {
			return;
		}

		LOG.debug("ProxyPreferencesManager.updateProxySettings() -> settings changed, will update.");
		// The new state is recorded before the pool is changed, so the next call compares against
		// it.
		prevUser = currentUser;
		prevNeedProxyForJFed = needProxyForJFed;
		prevProxy = usedProxy;

		if (usedProxy != null) {
			LOG.info("SSH Proxy is activated for jFed calls, and there is a reachable SSH Proxy: "+usedProxy.getHostname() + ":" +usedProxy.getPort());
			connectionPool.setDefaultProxy(usedProxy);
			return;
		}
		LOG.info("No SSH Proxy for jFed calls");
		connectionPool.setDefaultProxy(null);

	}

	/**
	 * Runs the task on a daemon thread named TryProxyThread and blocks the caller until it ends.
	 * If the caller is interrupted, the error is logged and the method returns while the thread
	 * may still be probing. An exception on the task thread does not reach the caller, who goes on
	 * with whatever the lists hold.
	 */
	private void waitForTask(Runnable task) {
		Thread taskThread = new Thread(task);
		taskThread.setDaemon(true);
		taskThread.setName("TryProxyThread");
		taskThread.start();
		try {
			taskThread.join();
		} catch(InterruptedException e) {
			LOG.error("TryProxyThread Task aborted", e);
		}

	}
	//Get the user specific proxies and wait for the tryProxyTask to finish for this specific user
	public void waitForTryProxyTask(GeniUser user) {
		assert user.getUserAuthorityServer() != null;
		// With no proxies nothing is probed and the lists stay empty, so the next chooseUserProxy
		// call comes back here again.
		if(user.getUserAuthorityServer().getTestbed().getProxies() == null || user.getUserAuthorityServer().getTestbed().getProxies().isEmpty()) return;

		waitForTask(new TryProxyTask(user.getUserAuthorityServer().getTestbed().getProxies()));
	}

	//Get the proxies of the given authority and wait for the tryProxyTask to finish for them
	public void waitForTryProxyTask(Server authority) {
		if(authority.getTestbed().getProxies() == null || authority.getTestbed().getProxies().isEmpty()) return;
		waitForTask(new TryProxyTask(authority.getTestbed().getProxies()));
	}

	/**
	 * Returns an unstarted task for the caller to run and watch through getMessage, isFinished and
	 * isSuccess. A null proxy list becomes empty, so running the task only clears the cache.
	 */
	public TryProxyTask getTryProxyTask(GeniUser user) {
		assert user.getUserAuthorityServer() != null;

		List<Proxy> proxies = user.getUserAuthorityServer().getTestbed().getProxies();
		return new TryProxyTask(proxies != null ? proxies : Collections.emptyList());
	}

	public TryProxyTask getTryProxyTask(Server authority) {

		List<Proxy> proxies = authority.getTestbed().getProxies();
		return new TryProxyTask(proxies != null ? proxies : Collections.emptyList());
	}


	// task to check proxy connectivity + provide feedback on progress
	public class TryProxyTask implements Runnable, Callable<Boolean> {
		private final List<Proxy> userAuthProxyInfos;
		private boolean finished = false;
		private boolean success = false;
		private String message;
		private Throwable exception;

		private TryProxyTask(List<Proxy> userAuthProxyInfos) {
			// The index-based loop in call reads rangeHelpers.get(i) in step with this list, so
			// both must stay in the same order.
			this.userAuthProxyInfos = userAuthProxyInfos;        // cannot use Iterable : size needed for progressbar
		}

		public boolean isSuccess() {
			return success;
		}

		public boolean isFinished() {
			return finished;
		}

		/**
		 * Runs {@link #call()}, wrapping any exception in a RuntimeException.
		 */
		@Override
		public void run() {
			// run lets the task go through waitForTask's Thread, wrapping call's checked
			// exceptions unchanged in a RuntimeException.
			try {
				call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Tests the ports of all proxies and reports which are reachable.
		 *
		 * @return true if at least one proxy port is reachable
		 */
		@Override
		public Boolean call() throws Exception {
			// The first pass sums min(range size, MAX_PORTS_TESTED) per proxy for the progress
			// total; this can exceed the ports actually probed, since the cap is shared (8 + 8
			// gives 16 while only 10 are tested).
			success = false;
			int portsTested = 0;
			updateMessage("Initializing proxy test");
			int totalPorts = 0;
			List<VlanRange> rangeHelpers = new ArrayList<>();
			for (Proxy pi : userAuthProxyInfos) {
				VlanRange portRange = new VlanRange(pi.getPortRange());
				totalPorts += Math.min(portRange.size(), MAX_PORTS_TESTED);
				rangeHelpers.add(portRange);
			}
			// Clearing the cache here means results from earlier runs are dropped before any new
			// probe, even when the proxy list is empty.
			resetProxyReachabilityCache();
			int totalPortsTested = 0;
			for (int i = 0; i < userAuthProxyInfos.size(); i++) {
				Proxy userAuthProxyInfo = userAuthProxyInfos.get(i);
				assert userAuthProxyInfo != null;
				VlanRange portRange = rangeHelpers.get(i);

				assert Objects.equals(userAuthProxyInfo.getType(), "SSH") : "Unexpected proxy type '" + userAuthProxyInfo.getType() + "'";

				Iterator<Integer> portIterator = portRange.iterator();
				while (portIterator.hasNext()) {
					Integer port = portIterator.next();
					// The check comes before the probe, so at most MAX_PORTS_TESTED connections
					// are attempted per run.
					if (portsTested >= MAX_PORTS_TESTED){
						break;
					}
					LOG.info("Testing proxy " + userAuthProxyInfo.getHostname() + ":" + port);
					updateMessage(String.format("Testing proxy %s:%d", userAuthProxyInfo.getHostname(), port));
					if (testConnectivity(userAuthProxyInfo.getHostname(), port)) {
						LOG.info("-> proxy reachable " + userAuthProxyInfo.getHostname() + ":" + port);
						reportReachableProxy(userAuthProxyInfo, port);
						success = true;
					} else {
						reportUnreachableProxy(userAuthProxyInfo, port);
						LOG.info("-> proxy unreachable "+ userAuthProxyInfo.getHostname() + ":" + port);
					}
					totalPortsTested++;
					updateProgress(totalPortsTested, totalPorts);
					portsTested++;
				}
			}
			updateMessage("Finished testing proxies.");
			// finished and the final message are set only when call completes normally; an
			// exception leaves finished false.
			finished = true;
			return success;
		}

		private void updateProgress(long current, long total) {
		}

		private void updateMessage(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public Throwable getException() {
			return exception;
		}

	}

	/**
	 * Probes up to MAX_PORTS_TESTED ports of a single proxy with its own counter. Results are
	 * appended to the cache without clearing it first, so repeated calls can add duplicate
	 * entries.
	 */
	public void tryProxy(@Nonnull Proxy userAuthProxyInfo) {
		int portsTested = 0;
		VlanRange portRange = new VlanRange(userAuthProxyInfo.getPortRange());
		Iterator<Integer> portIterator = portRange.iterator();
		while (portIterator.hasNext()) {
			Integer port = portIterator.next();
			if (testConnectivity(userAuthProxyInfo.getHostname(), port))
				reportReachableProxy(userAuthProxyInfo, port);
			else
				reportUnreachableProxy(userAuthProxyInfo, port);
			// The count is checked after each probe, so exactly ten ports are tried when the range
			// has ten or more.
			if (++portsTested >= MAX_PORTS_TESTED)
				return;
		}
	}

	/**
	 * Just tries to connect to given host:port, without waiting for SSH or TCP-keepalive.
	 *
	 * @param hostname  hostname of server
	 * @param port port to try
	 * @return true if a connection could be established, false on any I/O error (rejected, timeout...)
	 */
	public boolean testConnectivity(String hostname, int port) {
		// InetSocketAddress resolves the hostname here. An unresolvable name makes connect throw
		// UnknownHostException, an IOException, so the result is false.
		SocketAddress socketAddress = new InetSocketAddress(hostname, port);
		Socket socket = new Socket();
		try {
			socket.connect(socketAddress, CONNECT_TIMEOUT);
			// The socket is closed in finally right after the handshake, so only TCP reachability
			// is checked, not SSH.
			return socket.isConnected();
		} catch (IOException anEx) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException anEx) {
				// ignore
			}
		}
	}

}
