/*
 * Scans one testbed authority to find which service URLs it offers, starting from the URNs, URLs,
 * certificates and type that the user supplied, and builds a Testbed description from what it
 * finds. scan() first derives candidate authority types and seeds candidate URLs per Api in
 * urlsByApi. testUrls then checks each URL's TLS certificate, asking ScanFeedback to trust any
 * unknown one, calls GetVersion on AM URLs, and calls ListResources when no server-reported URN is
 * known yet. Each finding goes into a ScannedInformation set tagged with a ScanCertainty, and
 * createResult keeps the most certain value of each kind. setMode must be called before scan, and
 * host/port pairs that failed are kept in a static set shared by every instance.
 */
package be.zalbera.ilabt.jfed.scanner;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager;
import be.zalbera.ilabt.jfed.lowlevel.api.AggregateManager2;
import be.zalbera.ilabt.jfed.lowlevel.api.AggregateManager3;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicConnectionBuilderFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionBuilder;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection_pool.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.credential.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.stitching.VlanRange;
import be.zalbera.ilabt.jfed.lowlevel.testbed_info.ApiInfo.Api;
import be.zalbera.ilabt.jfed.lowlevel.testbed_info.ApiInfo.ApiName;
import be.zalbera.ilabt.jfed.lowlevel.testbed_info.ServerTrustInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.basic_model.BasicStringRspec;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.jfed.util.common.IOUtils;
import be.zalbera.ilabt.jfed.util.debug_info.DebugInfoFactory;
import be.zalbera.ilabt.jfed.util.library.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.library.KeyUtil;
import be.zalbera.ilabt.jfed.util.library.SSLCertificateDownloader;
import be.zalbera.ilabt.jfed.util.library.XmlRpcPrintUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to scan servers to find the API URLs they support.
 *
 * The scanner will try possible URL locations for different servers.
 */
public class ServerScanner {
    private static final Logger LOG = LoggerFactory.getLogger(ServerScanner.class);
    /**
     * Static, so it is shared by every ServerScanner in the JVM: a host and port that failed in
     * one scan is skipped by later scans too. testUrls adds to it whenever a check fails, and
     * nothing in this class removes entries.
     */
    private static final Set<ServerPort> failedServerPorts = new HashSet<>();

    /**
     * The jFed logger handed to the aggregate manager clients and the slice API wrapper; it is
     * separate from LOG, which only receives this class's own debug output.
     */
    private final be.zalbera.ilabt.jfed.log.Logger logger;
    private final JFedPreferences jFedPreferences;

    /**
     * Source of the URNs, URLs, trusted certificates, user certificates and private key, and
     * optional type that drive the whole scan.
     */
    private final AuthorityScannerInput input;
    /**
     * Asked whenever a certificate or a certificate alias is unknown; a false answer ends the
     * check of that URL with failure.
     */
    private final ScanFeedback feedback;

    /**
     * System trust store, used only to look up whether a chain root has an alias, that is, whether
     * it is globally trusted.
     */
    private final KeyStore trustedRootCerts;
    /**
     * Starts as a copy of input.trustedCerts, so additions made during the scan do not change the
     * input, and grows with every certificate accepted here.
     */
    private final Set<X509Certificate> trustedCerts;
    /**
     * Holds only the certificates accepted during this scan; they are exported as PEM into the
     * result and into the server descriptions used for AM connections.
     */
    private final Set<X509Certificate> trustedAuthCerts;
    /**
     * Certificate subject that the user accepted for a host it does not match; each accepted alias
     * replaces the previous one, and it stays null if none was accepted.
     */
    private String trustedAlias;

    /**
     * Candidate URLs per Api, each tagged with how certain it is; scan and testUrls add to it, and
     * createResult picks the most trusted URL per Api.
     */
    public final Map<Api, ScannedInformation<String>> urlsByApi = new HashMap<>();

    /**
     * Receivers of each log line; it is only touched inside the synchronized listener methods.
     */
    protected final List<AuthorityScannerLogListener> resultListeners = new ArrayList<>();

      // Would be nice to have the type (INCLUDING SUBTYPE) so Planetlab type servers can be distinguished
    private final ScannedInformation<AuthorityType> types = new ScannedInformation<>();
    /**
     * Every log line in order, with a stack trace stored as an extra entry after any line logged
     * with an exception.
     */
    private final List<String> logs = new ArrayList<>();
    /**
     * No method of this class adds to this set; createResult falls back to the testbed id when it
     * is empty, and callers can fill it through getHrns.
     */
    private final ScannedInformation<String> hrns = new ScannedInformation<>();
    private final ScannedInformation<String> urns = new ScannedInformation<>();

    /**
     * Host, port and path triples derived by findServerBases, used by addUrlsForType to build
     * guessed URLs; it stays empty unless findServerBases ran.
     */
    private final Set<ServerBase> serverBases = new HashSet<>();

    /**
     * Stays null until setMode is called.
     */
    private Mode mode;
    /**
     * Overwritten by every checkUrl call that gets past the connection, so it reflects the last
     * URL checked and can go from true back to false.
     */
    private boolean connectionSuccess = false;
    /**
     * Only ever set to true, and only once a GetVersion reply carries a Map value.
     */
    private boolean getVersionSuccess = false;
    private final boolean useProxy;
    private final GeniUserProvider geniUserProvider;
    private final JFedConnectionProvider connectionProvider;
    /**
     * Fetched once at construction, so a login after that is not seen; it is null when there is no
     * provider or no user is logged in, and then no proxy is used and ListResources is not
     * possible.
     */
    private final GeniUser loggedInUser;
    private final BasicConnectionBuilderFactory connectionBuilderFactory;

    /**
     * Builds the scanner and its starting trust state; no network access happens until scan or one
     * of the check methods is called.
     */
    public ServerScanner(be.zalbera.ilabt.jfed.log.Logger logger, AuthorityScannerInput input, ScanFeedback feedback, JFedPreferences jFedPreferences,
                         boolean useProxy, @Nullable GeniUserProvider geniUserProvider, JFedConnectionProvider connectionProvider) {
        this.connectionBuilderFactory = new BasicConnectionBuilderFactory();
        this.logger = logger;
        this.jFedPreferences = jFedPreferences;
        this.input = input;
        this.feedback = feedback;
        this.useProxy = useProxy;
        this.connectionProvider = connectionProvider;
        this.geniUserProvider = geniUserProvider;
        this.loggedInUser = geniUserProvider == null ? null : geniUserProvider.getLoggedInGeniUser();

        this.trustedRootCerts = JFedTrustStore.getSystemTrustStore();
        this.trustedCerts = new HashSet<>(input.trustedCerts);
        this.trustedAuthCerts = new HashSet<>();
        this.trustedAlias = null;
    }

    /**
     * Static, so a Testbed can be built from saved scan data as well as from a live scanner. It
     * parses the most trusted URN and uses it to name the testbed, then adds one service per Api
     * that has URLs, a base URL and ping host from one of those URLs, and the type, certificates
     * and alias. An unparseable URN, or a service Api that adaptCmUrnToRole does not handle, makes
     * it throw RuntimeException.
     */
    public static Testbed createResult(ScannedInformation<AuthorityType> types,
                                       Map<Api, ScannedInformation<String>> urlsByApi, ScannedInformation<String> hrns,
                                       ScannedInformation<String> urns, Set<X509Certificate> trustedAuthCerts,
                                       String trustedAlias) {
        ServerBuilder resultServer = new ServerBuilder();
        TestbedBuilder resultTestbed = new TestbedBuilder();
        resultTestbed.addServerBuilder(resultServer);

        String urnString = urns.getMostTrusted();

        GeniUrn urn;
        if (urnString == null)
            urn = null;
        else {
            try {
                urn = new GeniUrn(urnString);
            } catch (GeniUrn.GeniUrnParseException e) {
                // An unparseable most-trusted URN aborts the whole result rather than being
                // skipped.
                throw new RuntimeException("invalid URN found: \""+ urnString +"\"");
            }
        }

        boolean isInstageni = urn == null ? false : urn.getEncodedTopLevelAuthority_withoutSubAuth().contains("instageni");
        boolean isExogeni = urn == null ? false : urn.getEncodedTopLevelAuthority_withoutSubAuth().contains("exogeni.net");
        // Without a URN the id is a placeholder; otherwise every non-alphanumeric character is
        // dropped from the top-level authority, so "emulab.net" gives "emulabnet".
        String testbedId = urn == null ? "CHANGE ME" : urn.getEncodedTopLevelAuthority_withoutSubAuth().replaceAll("[^A-Za-z0-9]", "");
        String siteName = "";
        String siteNameCased = "";
        // Example: the authority "instageni.example.edu" loses "instageni", giving ".example.edu",
        // then its ".edu" suffix, giving ".example", then every dot, giving "example". That yields
        // siteNameCased "Example", testbed id "instageniExample", long name "InstaGENI Example"
        // and geni id "example-ig".
        if (isInstageni) {
            siteName = urn.getEncodedTopLevelAuthority_withoutSubAuth().replaceFirst("instageni", "")
                    .replaceAll("\\.com$", "")
                    .replaceAll("\\.org$", "")
                    .replaceAll("\\.net$", "")
                    .replaceAll("\\.edu$", "")
                    .replaceAll(Pattern.quote("."), "");
            // If nothing is left after the stripping, charAt(0) throws
            // StringIndexOutOfBoundsException.
            siteNameCased = Character.toUpperCase(siteName.charAt(0)) + siteName.toLowerCase().substring(1);
            testbedId = "instageni" + siteNameCased;
        }
        resultTestbed.setId(testbedId);


        // Long name priority: the InstaGENI name first, then the most trusted HRN, then the
        // testbed id.
        String hrn = hrns.getMostTrusted();
        if (hrn == null) {
            hrn = testbedId;
        }
        if (hrn == null) {
            hrn = "CHANGE ME";
        }
        if (isInstageni) {
            hrn = "InstaGENI "+siteNameCased;
        }
        resultTestbed.setLongName(hrn);

        resultServer.setName(hrn);

        String geniId = null;
        if (urn != null && isInstageni) {
            geniId = siteName.toLowerCase() + "-ig";
            resultTestbed.setGeniId(geniId);
        }


        // Ends up as the last non-null service URL in HashMap iteration order, so when several
        // APIs have URLs, which one supplies the base URL and ping host is not fixed.
        String usedURL = null;
        LOG.debug("urlsByApi.size = "+urlsByApi.size());
        for (Map.Entry<Api, ScannedInformation<String>> e : urlsByApi.entrySet()) {
            Api api = e.getKey();
            ScannedInformation<String> urlInfo = e.getValue();

            if (!urlInfo.isEmpty()) {
                ServiceBuilder serviceBuilder = new ServiceBuilder();
                serviceBuilder.setApi(api.getId());
                serviceBuilder.setApiVersion(api.getVersion());
                // getMostTrusted breaks ties by set iteration order, so between two URLs of the
                // same certainty either one may be chosen.
                serviceBuilder.setUrl(urlInfo.getMostTrusted());
                if (urn != null) {
                    // The service URN keeps the scanned authority but takes the role that fits the
                    // API, such as "sa" or "cm".
                    serviceBuilder.setUrn(adaptCmUrnToRole(api.getName(), urn));
                }
                if (serviceBuilder.getUrl() != null) {
                    usedURL = serviceBuilder.getUrl();
                }
                resultServer.addServiceBuilder(serviceBuilder);
            }
        }

        // extract url parts
        if (usedURL != null) {
            try {
                URL url = new URL(usedURL);

                String baseUrl = usedURL.substring(0, usedURL.length() - url.getPath().length());

                resultServer.setBaseUrl(baseUrl);
                resultTestbed.setPingHost(url.getHost());
                if (geniId != null) {
                    try {
                        // Only InstaGENI testbeds have a geni id, so only they get this info link
                        // on port 5001 of the service host.
                        resultTestbed.setGeniHref(new URI("https://" + url.getHost() + ":5001/info/aggregate/" + geniId));
                    } catch (URISyntaxException e) {
                        LOG.debug("Failed to genere geni href URI (-> ignored)");
                    }
                }
            } catch (MalformedURLException e) {
                LOG.error("Error in used URL", e);
            }
        }

        // extract parts from urn
        if (urnString != null) {
            try {
                GeniUrn geniUrn = new GeniUrn(urnString);
                // Parsing again cannot fail here, because the same string already parsed above, so
                // this catch only logs.
                resultServer.setUrnTld(geniUrn.getEncodedTopLevelAuthority_withoutSubAuth());
            } catch (GeniUrn.GeniUrnParseException e) {
                LOG.error("Error in used URN", e);
            }
        }

        if (types.getMostTrusted() != null) {
            resultServer.setServerType(types.getMostTrusted().toString());
        }

        if (trustedAuthCerts != null && !trustedAuthCerts.isEmpty()) {
            resultServer.setCertificateChain(KeyUtil.x509certificateChainToPem(trustedAuthCerts));
        }
        if (trustedAlias != null) {
            resultServer.setAllowedCertificateAlias(trustedAlias);
        }
        // Links are allowed only for InstaGENI testbeds, and every other type gets false
        // explicitly.
        if (isInstageni) {
            resultTestbed.setAllowLinks(true);
        } else {
            resultTestbed.setAllowLinks(false);
        }

        return resultTestbed.create();
    }

    /**
     * Rebuilds the URN with the same encoded top-level authority, sub-authority included, and the
     * resource name of the API's role. For example urn:publicid:IDN+example.net+authority+cm with
     * PROTOGENI_SA gives urn:publicid:IDN+example.net+authority+sa. GENI_AM keeps "am" when the
     * scanned URN already ends in am and uses "cm" otherwise. The Fed4FIRE services return null,
     * so their service gets no URN, and any other API name throws.
     */
    private static String adaptCmUrnToRole(ApiName apiName,  @Nonnull GeniUrn urn) {
        String urnResourceName;
        switch (apiName) {
            case PLANETLAB_SLICE_REGISTRY:
                urnResourceName = "sr"; //authority+sr
                break;
            case PROTOGENI_SA:
                urnResourceName = "sa"; // urn probably has "cm" in it in this case
                break;
            case GENI_AM:
                if (Objects.equals(urn.getResourceName(), "am"))
                    urnResourceName = "am";
                else
                    urnResourceName = "cm";
                break;
            case PROTOGENI_CH:
            case GENI_CH:
                urnResourceName = "ch"; // authority+ch
                break;
            case GENI_CH_SA:
                urnResourceName = "sa"; // authority+sa
                break;
            case GENI_CH_MA:
                urnResourceName = "ma"; // authority+ma
                break;
            case GENI_SCS:
                urnResourceName = "scs"; // authority+scs
                break;

            case FED4FIRE_FEDMON: // Fed4FIRE hosted services do not have URN
            case FED4FIRE_RESERVATION_CALENDER_PAGE:
            case FED4FIRE_SLA_COLLECTOR:
            case FED4FIRE_REPUTATION_SERVICE:
                return null;

            default:
                throw new RuntimeException("Unsupported api "+ apiName);
        }
        return GeniUrn.createGeniUrnFromEncodedParts(urn.getEncodedTopLevelAuthority(), "authority", urnResourceName).toString();
    }

    /**
     * Creates the per-Api set on first use. Because facts are equal only when both URL and
     * certainty match, the same URL added at GUESS and at CONFIRMED is kept as two facts.
     */
    public void addToUrlsByServerType(ScanCertainty certainty, Api api, String url) {
        if (urlsByApi.containsKey(api)) {
            ScannedInformation<String> set = urlsByApi.get(api);
            set.add(certainty, url);
        } else {
            ScannedInformation<String> set = new ScannedInformation<>();
            set.add(certainty, url);
            urlsByApi.put(api, set);
        }
    }

    public be.zalbera.ilabt.jfed.log.Logger getLogger() {
        return this.logger;
    }

    /**
     * Sends each line to three places: the in-memory list, SLF4J at debug level and the registered
     * listeners.
     */
    private void log(@Nonnull String line) {
        logs.add(line);
        LOG.debug(line);
        fireLogLine(line);
    }

    /**
     * Listeners get the message and the stack trace together in one string that ends with a
     * newline, while the list stores them as two entries.
     */
    private void log(@Nonnull String line, @Nonnull Throwable t) {
        final String exceptionString = IOUtils.exceptionToStacktraceString(t);
        logs.add(line);
        logs.add(exceptionString);
        LOG.debug(line, t);
        fireLogLine(line + "\n" + exceptionString + "\n");
    }

    /**
     * A URN gives a base with port 0 and no path, printed as "host/". A URL with no port gets the
     * scheme default. One slash is trimmed from each end of the path, so "/a/b/" becomes "a/b", and
     * an empty path is no path.
     * Unparseable URNs are skipped silently, while malformed URLs are logged. Duplicates collapse
     * in the set.
     */
    public void findServerBases() {
        for (String urn : input.urns) {
            GeniUrn u = GeniUrn.parse(urn);
            if (u == null) {
                continue;
            }
            // Port 0 makes ServerBase.toString leave the port out, so later guesses use the
            // scheme's default port unless a type adds its own.
            serverBases.add(new ServerBase(u.getEncodedTopLevelAuthority_withoutSubAuth(), 0, null));
        }
        for (String urlStr : input.urls) {
            try {
                final URL url = new URL(urlStr);

                int port = url.getPort();
                // URL.getPort returns -1 when no port is given, so an https URL without a port
                // becomes a base on 443.
                if (port <= 0) {
                    port = url.getDefaultPort();
                }
                String path = url.getPath();
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length()-1);
                }
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                serverBases.add(new ServerBase(url.getHost(), port, path.isEmpty() ? null : path));
            } catch (MalformedURLException e) {
                // The URL is only logged here; scan still adds it as a candidate, and testUrls
                // logs it as invalid again and skips it.
                log("Invalid URL: "+urlStr);
            }
        }
    }

    /**
     * Every input URL is treated as a GENI AM v2 candidate at USER_INPUT certainty, whatever its
     * path; GetVersion later records the version the server actually reports, at CONFIRMED
     * certainty.
     */
    public void processInputUrl(final String url) {
        addToUrlsByServerType(ScanCertainty.USER_INPUT, new Api(ApiName.GENI_AM, 2), url);
    }

    /**
     * Guessed URLs default to GUESS certainty.
     */
    public void addUrlsForType(final AuthorityType authType) {
        addUrlsForType(authType, ScanCertainty.GUESS);
    }
    /**
     * Adds the URL layouts known for a type to every server base; any type without a case here
     * adds nothing. It needs findServerBases to have filled serverBases first, or nothing is
     * added.
     */
    public void addUrlsForType(final AuthorityType authType, final ScanCertainty scanCertainty) {
        for (ServerBase serverBase : serverBases) {
            switch (authType) {
                case EMULAB:
                    // EMULAB servers are tried on the base's own port and on 12369, and the second
                    // base is skipped when the base already uses 12369.
                    ServerBase knownPort = new ServerBase(serverBase.hostname, 12369, serverBase.path);
                    List<ServerBase> bases = new ArrayList<>();
                    bases.add(serverBase);
                    if (!Objects.equals(serverBase, knownPort))
                        bases.add(knownPort);
                    for (ServerBase base : bases) {
                        String serverBaseStr = base.toString().replaceAll("^www.", "").replaceAll("protogeni/xmlrpc.*", "");
                        addToUrlsByServerType(scanCertainty, new Api(ApiName.PROTOGENI_SA, 2), "https://www." + serverBaseStr + "protogeni/xmlrpc/sa");
                        addToUrlsByServerType(scanCertainty, new Api(ApiName.GENI_CH_SA, 1), "https://www." + serverBaseStr + "protogeni/xmlrpc/geni-sa");
                        addToUrlsByServerType(scanCertainty, new Api(ApiName.GENI_CH_MA, 1), "https://www." + serverBaseStr + "protogeni/xmlrpc/geni-ma");
                        addToUrlsByServerType(scanCertainty, new Api(ApiName.GENI_AM, 2), "https://www." + serverBaseStr + "protogeni/xmlrpc/am/2.0");
                        addToUrlsByServerType(scanCertainty, new Api(ApiName.GENI_AM, 3), "https://www." + serverBaseStr + "protogeni/xmlrpc/am/3.0");
                    }
                    break;

                case SFAWRAP:
                    // SFA wrapper guesses are AM v3 on port 12346 and the slice registry on port
                    // 12345, and they keep the base path; ServerBase.toString ends with "/", so
                    // these URLs end in a slash.
                    addToUrlsByServerType(scanCertainty, new Api(ApiName.GENI_AM, 3), "https://" + new ServerBase(serverBase.hostname, 12346, serverBase.path));
                    addToUrlsByServerType(scanCertainty, new Api(ApiName.PLANETLAB_SLICE_REGISTRY, 1), "https://" + new ServerBase(serverBase.hostname, 12345, serverBase.path));
                    break;

                case FOAM:
                    // FOAM uses port 3626, and any existing foam/gapi tail is cut so that both API
                    // paths are appended to a clean base.
                    String serverPath = new ServerBase(serverBase.hostname, 3626, serverBase.path).toString().replaceAll("foam/gapi.*", "");
                    addToUrlsByServerType(scanCertainty, new Api(ApiName.GENI_AM, 1), "https://" + serverPath + "foam/gapi/1");
                    addToUrlsByServerType(scanCertainty, new Api(ApiName.GENI_AM, 2), "https://" + serverPath + "foam/gapi/2");
                    break;
            }
        }
    }

    /**
     * A null return means a direct connection. Otherwise it builds SSH proxy settings from the
     * first proxy of the logged-in user's authority testbed, using the first port of its port
     * range and a username transformed from the user URN's resource name. It runs again for every
     * connection, so its log lines repeat.
     */
    private JFedConnection.SshProxyInfo getProxyInfo() {
        if (!useProxy)
            return null;

        if (loggedInUser==null) {
            log("No user logged in, so cannot use use proxy!");
            return null;
        }

        assert (loggedInUser.getUserAuthorityServer() != null);
        final List<Proxy> userProxies = loggedInUser.getUserAuthorityServer() == null ? Collections.emptyList() : loggedInUser.getUserAuthorityServer().getTestbed().getProxies();

        final Optional<JFedConnection.SshProxyInfo> proxyInfo =
                userProxies.stream().findFirst().map(userProxy -> new JFedConnection.SshProxyInfo(
                        userProxy.getHostname(),
                        new VlanRange(userProxy.getPortRange()).getFirst(),
                        userProxy.transformUsername(loggedInUser.getUserUrn().getEncodedResourceName()),
                        SshKeyInfoFactory.createGeniUserSshKeyInfo(loggedInUser),
                        userProxy.getHostKey()));

        if (proxyInfo.isPresent()) {
            log("Selected proxy to use: " + proxyInfo.get());
            return proxyInfo.get();
        }

        log("No user proxy known, so cannot use use proxy!");
        return null;
    }

    // returns true if success, and a trust certificate was found
    public boolean checkUrl(String urlStr) {
        try {
            final URL url = new URL(urlStr);

            // Fetches the server's certificate information over TLS, through the SSH proxy when
            // one applies.
            final SSLCertificateDownloader.SSLCertificateJFedInfo info = SSLCertificateDownloader.getCertificateInfo(url, getProxyInfo());
            assert(info != null);
            // see what went wrong (if anything)
            if (info.isConnectionError()) {
                // On a connection error it returns false at once, and testUrls then adds this host
                // and port to the shared failure set.
                log("Note: Connection failure getting certificate info for \""+urlStr+"\"", info.getConnectionException());
                return false;
            }
            log("Note: got certificate info for \""+urlStr+"\". "+info);

            connectionSuccess = (info.getCert() != null);

            // Without a URN in the certificate it guesses one from the host, so host
            // "am.example.net" gives urn:publicid:IDN+am.example.net+authority+cm at GUESS. Either
            // URN is recorded even if the trust checks below fail.
            if (info.getUrn() == null) {
                String urn = "urn:publicid:IDN+" + url.getHost() + "+authority+cm";
                urns.add(ScanCertainty.GUESS, urn);
            } else {
                urns.add(ScanCertainty.INDIRECT_RECV_FROM_SERVER, info.getUrn());
            }

            if (info.getCert() == null) {
                log("Problem fetching certificate from server for URL: "+urlStr);
                return false;
            }

            if (info.isSelfSigned() == null) {
                log("Problem fetching certificate from server for URL (not known if cert is self signed): "+urlStr);
                return false;
            }

            // Self-signed certificates are accepted if already trusted or if the user accepts
            // them. Other certificates are accepted without asking only when the leaf, and the
            // chain root if any, are already trusted; otherwise the user is asked.
            if (info.isSelfSigned() != null) {
                if (info.isSelfSigned()) {
                    if (!trustedCerts.contains(info.getCert())) {
                        log("Note: server uses an unknown self signed certificate:\nIssuer="+ info.getCert().getIssuerDN().getName()+"\nSubject="+ info.getCert().getSubjectDN().getName()+"\n"+ KeyUtil.x509certificateToPem(info.getCert()));
                        List<X509Certificate> certChain = new ArrayList<>();
                        certChain.add(info.getCert());

                        // Only the leaf certificate is offered to the user and stored, never a
                        // chain above it.
                        if (!feedback.trustSelfSignedCert(certChain)) {
                            log("user does not trust certificate for: "+urlStr);
                            return false;
                        }
                        trustedCerts.addAll(certChain);
                        trustedAuthCerts.addAll(certChain);
                        log("User trusts self signed certificate for "+urlStr);
                    } else {
                        log("Note: server uses a self signed certificate that is already trusted by jFed:\n"+KeyUtil.x509certificateToPem(info.getCert()));
                    }
                } else {
                    assert (!info.isSelfSigned());
                    boolean globallyTrustedRootTest;
                    try {
                        // This lookup only feeds the debug log and the assertion below; the
                        // decision is made further on.
                        if (info.getChainRoot() == null) {
                            globallyTrustedRootTest = false;
                        } else {
                            String alias = trustedRootCerts.getCertificateAlias(info.getChainRoot());
                            globallyTrustedRootTest = alias != null;
                            LOG.debug("globallyTrustedRoot alias="+alias);
                        }
                    } catch (KeyStoreException e) {
                        LOG.error("KeyStoreException while trying to check if certificate is globally trusted root -> Will assume it is not.", e);
                        globallyTrustedRootTest = false;
                    }
                    assert(globallyTrustedRootTest == false);

                    if (trustedCerts.contains(info.getCert())
                            && (info.getChainRoot() == null || trustedCerts.contains(info.getChainRoot()))
                            ) {

                        boolean globallyTrustedRoot;
                        try {
                            globallyTrustedRoot = info.getChainRoot() != null && trustedRootCerts.getCertificateAlias(info.getChainRoot()) != null;
                        } catch (KeyStoreException e) {
                            LOG.error("KeyStoreException while trying to check if certificate is globally trusted root -> Will assume it is not.", e);
                            globallyTrustedRoot = false;
                        }

                        // Reached only when the leaf is already in trustedCerts; a globally
                        // trusted root additionally puts the leaf in trustedAuthCerts, so that it
                        // is exported with the result.
                        if (globallyTrustedRoot) {
                            log("Note: server uses a non self signed certificate signed by a globally trusted root certificate:\n" + info.getChainRoot().getIssuerDN().getName());
                            List<X509Certificate> certChain = new ArrayList<>();
                            certChain.add(info.getCert());
                            trustedCerts.addAll(certChain);
                            trustedAuthCerts.addAll(certChain);
                        } else {
                            log("Note: server uses a non root, non self signed certificate that is already trusted by jFed:\n" + KeyUtil.x509certificateToPem(info.getCert()));
                        }
                    } else {
                        log("Note: server uses a non root, non self signed certificate:\nIssuer=" + info.getCert().getIssuerDN().getName() + "\nSubject=" + info.getCert().getSubjectDN().getName() + "\n" + KeyUtil.x509certificateToPem(info.getCert()));
                        List<X509Certificate> certChain = new ArrayList<>();
                        certChain.add(info.getCert());

                        if (!feedback.trustNonSelfSignedCert(certChain)) {
                            log("user does not trust non self signed certificate for: " + urlStr);
                            return false;
                        }
                        trustedCerts.addAll(certChain);
                        trustedAuthCerts.addAll(certChain);
                        log("User trusts non-self signed certificate for " + urlStr);
                    }
                }
            }

            // A certificate subject that differs from the host needs the user's approval, and the
            // approved subject becomes trustedAlias for later AM connections and the result.
            if (!info.getSubjectMatchesHostname() && url.getHost() != null && !Objects.equals(url.getHost(), info.getSubject())) {
                log("Note: Server certificate subject name is not for \""+url.getHost()+"\" but for \""+info.getSubject()+"\"");
                if (!feedback.trustAlias(url.getHost(), info.getSubject())) {
                    log("user does not trust certificate alias for: "+urlStr);
                    return false;
                }
                trustedAlias = info.getSubject();
                log("User trusts alias \""+info.getSubject()+"\" in certificate.");
            } else {
                log("Note: Server certificate subject name for server \"" + url.getHost() + "\" is \"" + info.getSubject() + "\"");
            }

            return true;
        } catch (MalformedURLException e) {
            log("Invalid URL: "+urlStr);
            return false;
        }
    }

    public String fixUrl(URL serverUrl, String getVersionUrl) {
        String serverBase = serverUrl.getHost();
        assert !serverBase.contains(":");
        if (serverUrl.getPort() >= 0)
            serverBase+= ":" + serverUrl.getPort();

        String res = getVersionUrl;
        if (serverUrl.toString().startsWith("https:") && res.startsWith("http:")) {
            // String.replace swaps every "http:" in the string, not only the scheme.
            res = res.replace("http:", "https:");
        }
        if (res.contains(":"+serverUrl.getPort())) {
            res = res.replace("localhost:"+ serverUrl.getPort(), serverBase);
            res = res.replace("127.0.0.1:"+ serverUrl.getPort(), serverBase);
        } else {
            res = res.replace("localhost", serverBase);
            res = res.replace("127.0.0.1", serverBase);
        }
        return res;
    }



    /**
     * Builds a throwaway server description with a placeholder URN so the connection carries the
     * certificates and alias accepted so far, and sends GetVersion through the AggregateManager2
     * client whatever api is passed. It then records the types, URN and API versions found in the
     * reply. Any exception, including a ClassCastException when a field has an unexpected type, is
     * logged and gives false.
     */
    public boolean callAMGetVersion(@Nullable final Api api, final URL url) {
        log("calling AM GetVersion on: "+url);

        try {
        ServerBuilder serverBuilder = new ServerBuilder();
        serverBuilder.setDefaultComponentManagerUrn("urn:publicid:IDN+dummyforscan+authority+cm");
        serverBuilder.setName("scannedServer");

        if (trustedAlias != null) {
            LOG.debug("AM connection will trust SSL certificate alias "+ trustedAlias);
            serverBuilder.setAllowedCertificateAlias(trustedAlias);
        } else {
            LOG.debug("AM connection will NOT trust any SSL certificate alias");
        }

        if (trustedAuthCerts != null && !trustedAuthCerts.isEmpty()) {
            serverBuilder.setCertificateChain(KeyUtil.x509certificateChainToPem(trustedAuthCerts));
        }

        ServiceBuilder serviceBuilder = new ServiceBuilder();
        if (api != null) {
            serviceBuilder.setApi(api.getId());
            serviceBuilder.setApiVersion(api.getVersion());
        }
        serviceBuilder.setUrl(url.toExternalForm());
        serviceBuilder.setUrn("urn:publicid:IDN+dummyforscan+authority+cm");

        serverBuilder.addServiceBuilder(serviceBuilder);

        final Server wizardCreatedServer = serverBuilder.create();

        AggregateManager2 am2 = new AggregateManager2(getLogger(), jFedPreferences);

        ConnectionBuilder connectionBuilder = connectionBuilderFactory.createConnectionBuilder();
        // Debug info comes from the only service in the description, the one for this URL.
        connectionBuilder.setDebugInfo(DebugInfoFactory.createFromService(null, wizardCreatedServer.getServices().get(0)));

        connectionBuilder.setProxy(getProxyInfo(), false);
        connectionBuilder.setUrl(url);

        // HTTPS trust comes from the server description built above, so certificates accepted by
        // checkUrl apply here.
        connectionBuilder.useHttps(new JFedTrustStore(ServerTrustInfo.convert(wizardCreatedServer)), null);
        // The user's certificates and private key from the input are presented for client
        // authentication.
        connectionBuilder.useSslClientAuthentication(input.userCerts, input.userPrivateKey);

        AbstractGeniAggregateManager.AggregateManagerReply<AggregateManager2.VersionInfo> versionInfoReply = am2.getVersion(connectionBuilder.buildSfaConnection());

        log("  Processing GetVersion result. ("+ XmlRpcPrintUtil.xmlRpcObjectToString(versionInfoReply.getRawResult()).length()+" bytes in json)");

        if (versionInfoReply.getRawResult() == null) {
            log("GetVersion result is null");
            return false;
        }
        if (versionInfoReply.getRawResult().get("value") == null) {
            log("GetVersion result has no value");
            return false;
        }
        if(! (versionInfoReply.getRawResult().get("value") instanceof Map)) {
            log("GetVersion result has non Map value: "+versionInfoReply.getRawResult().get("value").getClass().getName());
            return false;
        }

        Map valueHt = (Map)versionInfoReply.getRawResult().get("value");

        // Set before the remaining fields are parsed, so it stays true even if a later cast fails
        // and false is returned.
        getVersionSuccess = true;

        ScannedInformation<AuthorityType> scannedType = AuthorityTypeFinder.findTypeFromGetVersionReply(versionInfoReply.getRawResult());

        if (scannedType != null) {
            types.addAll(scannedType);
            log("Type(s) derived from GetVersion: "+scannedType.getSet());
        } else {
            log("No type derived from GetVersion reply");
        }

        String newHrn = (String)valueHt.get("hrn");
        if (newHrn != null) {
            serverBuilder.setName(newHrn);
        }
        // A URN from the reply counts as RECV_FROM_SERVER, which is enough for testUrls to skip
        // ListResources.
        String newUrn = (String)valueHt.get("urn");
        if (newUrn != null) {
            serverBuilder.setDefaultComponentManagerUrn(newUrn);
            urns.add(ScanCertainty.RECV_FROM_SERVER, newUrn);
        }

        // geni_am_type is trimmed and compared to the AuthorityType names without case, so "
        // emulab" matches EMULAB.
        String amType = (String)valueHt.get("geni_am_type");
        if (amType != null) {
            for (AuthorityType t : AuthorityType.values()) {
                if (t.name().equalsIgnoreCase(amType.trim())) {
                    serverBuilder.setServerType(amType);
                    types.add(ScanCertainty.RECV_FROM_SERVER, t);
                }
            }
        }
        // Any orca_version field marks the server as ORCA.
        if (valueHt.get("orca_version") != null) {
            serverBuilder.setServerType(amType);
            types.add(ScanCertainty.RECV_FROM_SERVER, AuthorityType.ORCA);
        }

        Api realServerType = null;
        // geni_api may be an Integer or a numeric String, and a non-numeric String throws
        // NumberFormatException, which the catch turns into false. The probed URL is stored as
        // CONFIRMED under the version the server reports, so a URL probed as v2 that reports 3 is
        // confirmed as GENI_AM v3.
        if (valueHt.containsKey("geni_api")) {
            Object apiVersion = valueHt.get("geni_api");
            if (apiVersion instanceof Integer) {
                realServerType = new Api(ApiName.GENI_AM, (Integer)apiVersion);
            }
            if (apiVersion instanceof String) {
                realServerType = new Api(ApiName.GENI_AM, Integer.parseInt((String)apiVersion));
            }
            if (realServerType != null) {
                addToUrlsByServerType(ScanCertainty.CONFIRMED, realServerType, url.toString());
            }
        }
        // geni_api_versions is optional in the GetVersion reply
        Map geniApiVersions = (Map)valueHt.get("geni_api_versions");
        // Only the string keys "3" and "2" are read, and their URLs pass through fixUrl so that
        // localhost entries point at the scanned host.
        if (geniApiVersions != null && geniApiVersions.containsKey("3")) {
            addToUrlsByServerType(ScanCertainty.RECV_FROM_SERVER, new Api(ApiName.GENI_AM, 3), fixUrl(url, (String)geniApiVersions.get("3")));
        }
        if (geniApiVersions != null && geniApiVersions.containsKey("2")) {
            addToUrlsByServerType(ScanCertainty.RECV_FROM_SERVER, new Api(ApiName.GENI_AM, 2), fixUrl(url, (String)geniApiVersions.get("2")));
        }

            return true;
        } catch (Exception e) {
            log("exception calling GetVersion: "+e.getMessage(), e);
            return false;
        }
    }


    /**
     * Fetches the RSpec so that the component manager URN can be read from it. This needs a
     * logged-in user with credentials and at least one URL known at RECV_FROM_SERVER certainty or
     * higher. It prefers an AM v3 URL and uses v2 only when the v3 step left no reply. Any
     * exception is logged and gives false.
     */
    public boolean callAMListResources() {
        log("calling AM ListResources");

        try {

            if (loggedInUser == null) {
                log("There is no logged in user: cannot call ListResources");
                return false;
            }

            // User credentials come through a slice API wrapper built from the same user provider
            // and connection pool as the scanner.
            UserAndSliceApiWrapper saWrapper = new AutomaticUserAndSliceApiWrapper.BasicAutomaticUserAndSliceApiWrapperFactory(logger, geniUserProvider, connectionProvider, jFedPreferences).create();

            List<AnyCredential> credentialList  = saWrapper.getUserCredentials(logger, loggedInUser.getUserUrn());

            if (credentialList.isEmpty()) {
                log("Failed to retrieve user credentials: cannot call ListResources");
                return false;
            }

            Map<Api, URL> urlMap = new HashMap<>();
            for (Map.Entry<Api, ScannedInformation<String>> e : urlsByApi.entrySet()) {
                Api scannedInfoServerType = e.getKey();
                ScannedInformation<String> si = e.getValue();


                if (si!=null && !si.isEmpty()) {
                    // Only URLs the server itself reported or confirmed are used. When several
                    // qualify for one Api, the last one in set iteration order overwrites the
                    // others.
                    si.getFacts().stream().filter(fact -> fact.getCertainty().isMoreOrEqualCertainThan(ScanCertainty.RECV_FROM_SERVER)).forEach(fact -> {
                        try {
                            urlMap.put(scannedInfoServerType, new URL(fact.getFact()));
                            log("callAMListResources is using URL "+ fact.getFact()+" for "+scannedInfoServerType);
                        } catch (MalformedURLException e1) {
                            log("callAMListResources is Ignoring malformed URL: " + fact.getFact());
                        }
                    });
                }
            }
            if (urlMap.isEmpty()) {
                log("callAMListResources has no URL to work on");
                return false;
            }

            final ServerBuilder serverBuilder = new ServerBuilder();
            serverBuilder.setDefaultComponentManagerUrn("urn:publicid:IDN+dummyforscan+authority+cm");
            serverBuilder.setName("scannedServer");
            // May be null, in which case no certificate alias is allowed.
            serverBuilder.setAllowedCertificateAlias(trustedAlias);

            if (trustedAuthCerts != null && !trustedAuthCerts.isEmpty()) {
                serverBuilder.setCertificateChain(KeyUtil.x509certificateChainToPem(trustedAuthCerts));
            }

            for (Map.Entry<Api, URL> e : urlMap.entrySet()) {
                Api api = e.getKey();
                URL url = e.getValue();
                ServiceBuilder serviceBuilder = new ServiceBuilder();
                serviceBuilder.setApi(api.getId());
                serviceBuilder.setApiVersion(api.getVersion());
                serviceBuilder.setUrl(url.toExternalForm());
                serviceBuilder.setUrn("urn:publicid:IDN+dummyforscan+authority+cm");
                serverBuilder.addServiceBuilder(serviceBuilder);
            }

            Server wizardCreatedServer = serverBuilder.create();

            ConnectionBuilder connectionBuilder = connectionBuilderFactory.createConnectionBuilder();
            // Debug info uses the first service of the description, whichever Api that is.
            connectionBuilder.setDebugInfo(DebugInfoFactory.createFromService(null, wizardCreatedServer.getServices().get(0)));

            connectionBuilder.setProxy(getProxyInfo(), false);
            connectionBuilder.useHttps(new JFedTrustStore(ServerTrustInfo.convert(wizardCreatedServer)), null);
            connectionBuilder.useSslClientAuthentication(input.userCerts, input.userPrivateKey);

            // Timeouts come from preferences, defaulting to 10 seconds to connect and 120 seconds
            // to read; the GetVersion connection does not set them.
            connectionBuilder.setSocketConnectTimeoutMs(jFedPreferences.getInt(CorePreferenceKey.PREF_SOCKET_CONNECT_TIMEOUT_MS, 10000));
            connectionBuilder.setSocketReadTimeoutMs(jFedPreferences.getInt(CorePreferenceKey.PREF_SOCKET_READ_TIMEOUT_MS, 120000));

            AbstractGeniAggregateManager.AggregateManagerReply<String> listResourcesReply = null;

            if (urlMap.containsKey(new Api(ApiName.GENI_AM, 3))) {
                //AM3
                connectionBuilder.setUrl(urlMap.get(new Api(ApiName.GENI_AM, 3)));

                AggregateManager3 am3 = new AggregateManager3(getLogger(), jFedPreferences);

                // Both the v3 and the v2 calls ask for a GENI version 3 RSpec with the user's
                // credentials.
                listResourcesReply = am3.listResources(connectionBuilder.buildSfaConnection(), credentialList, "geni", "3", false, true, null);
            }

            if (listResourcesReply==null && urlMap.containsKey(new Api(ApiName.GENI_AM, 2))) {
                //AM2
                connectionBuilder.setUrl(urlMap.get(new Api(ApiName.GENI_AM, 2)));

                AggregateManager2 am2 = new AggregateManager2(getLogger(), jFedPreferences);
                listResourcesReply = am2.listResources(connectionBuilder.buildSfaConnection(), credentialList, "geni", "3", false, true, null,null);
            }

            if (listResourcesReply == null) {
                log("ListResources reply is null");
                return false;
            }

            log("  Processing ListResources result. ("+ XmlRpcPrintUtil.xmlRpcObjectToString(listResourcesReply.getRawResult()).length()+" bytes in json)");

            if (listResourcesReply.getRawResult() == null) {
                log("ListResources result is null");
                return false;
            }
            if (listResourcesReply.getRawResult().get("value") == null) {
                log("ListResources result has no value");
                return false;
            }
            // The value must be the RSpec text itself; the processed value is checked next because
            // parsing it is what yields the RSpec.
            if(! (listResourcesReply.getRawResult().get("value") instanceof String)) {
                log("ListResources result has non String value: "+listResourcesReply.getRawResult().get("value").getClass().getName());
                return false;
            }
            if (listResourcesReply.getValue() == null) {
                log("ListResources result has no processed value");
                return false;
            }
            String rspec = listResourcesReply.getValue();
            BasicStringRspec basicStringRspec = new BasicStringRspec(rspec);
            if (!basicStringRspec.isWellFormed()) {
                log("ListResources returned an RSpec that is not well formed");
                return false;
            }
            if (!basicStringRspec.isValidRspec()) {
                log("ListResources returned an RSpec that is not a valid RSpec");
                return false;
            }
            List<String> componentManagerUrns = basicStringRspec.getAllComponentManagerUrns();
            if (componentManagerUrns==null) {
                //This should not happen if isValidRspec returned true
                log("ListResources returned an RSpec that BasicStringRspec had trouble processing");
                return false;
            }
            // Exactly one component manager URN is taken as RECV_FROM_SERVER. Several are all
            // stored at GUESS. None only logs, and the call still returns true.
            if (componentManagerUrns.size() == 1) {
                final String urn = componentManagerUrns.get(0);
                urns.add(ScanCertainty.RECV_FROM_SERVER, urn);
                log("ListResources found AM urn: "+urn);
            }
            if (componentManagerUrns.size() > 1) {
                log("ListResources found multiple AM urn candidates: "+componentManagerUrns);
                for (String urn: componentManagerUrns) {
                    urns.add(ScanCertainty.GUESS, urn);
                }
            }
            if (componentManagerUrns.isEmpty()) {
                log("ListResources found not a single component_manager_urn");
            }

            return true;
        } catch (Exception e) {
            log("exception calling ListResources: "+e.getMessage(), e);
            return false;
        }
    }


    /**
     * Runs the whole scan: collect types and the user URN from the input, seed candidate URLs,
     * test them, and then test only the URLs that testing or the fallback added. mode must be set
     * first.
     */
    public void scan() {
        // Step 1: get type from (user) certificates
        for (X509Certificate cert : input.trustedCerts) {
            // Types guessed from certificates carry whatever certainty AuthorityTypeFinder
            // assigns.
            types.addAll(AuthorityTypeFinder.findTypeFromCert(cert));
        }
        for (X509Certificate cert : input.userCerts) {
            types.addAll(AuthorityTypeFinder.findTypeFromCert(cert));
        }

        // Step 3: get type from URN(s)
        for (String urn : input.urns) {
            types.addAll(AuthorityTypeFinder.findTypeFromUrn(urn));
        }

        // Step 4: get type from URL(s)
        for (String url : input.urls) {
            types.addAll(AuthorityTypeFinder.findTypeFromUrl(url));
        }

        // Step 5: get type from user input
        if (input.type != null) {
            types.add(ScanCertainty.USER_INPUT, input.type);
        }

        // Step 6: get URN from user input
        if (input.urns.size() == 1) {
            // A URN counts as user input only when exactly one was given; with several URNs none
            // is taken here.
            urns.add(ScanCertainty.USER_INPUT, input.urns.get(0));
        }

        log("Derived Authority type from initial input: "+types);

        // Server bases are needed only for the guessed URLs of EXPERIMENTAL mode.
        if (mode == Mode.EXPERIMENTAL) {
            findServerBases();
            log("serverBases: "+serverBases);
        }

        // try each URL
        input.urls.forEach(this::processInputUrl);

        // Each type known so far, from any source, adds its URL guesses for every server base.
        if (mode == Mode.EXPERIMENTAL)
            types.getSet().forEach(this::addUrlsForType);


        // a copy of the URLs found so far
        final Map<Api, List<String>> origUrlsByServerType = new HashMap<>();
        for (Map.Entry<Api, ScannedInformation<String>> e : urlsByApi.entrySet()) {
            Api api = e.getKey();
            ScannedInformation<String> urls = e.getValue();
            origUrlsByServerType.put(api, new ArrayList<>(urls.getSet()));
        }

        for (Map.Entry<Api, List<String>> e : origUrlsByServerType.entrySet()) {
            Api serverType = e.getKey();
            List<String> urls = e.getValue();

            testUrls(serverType, urls);
        }

        // in case we are not sure about the authority type at all, we test all URLs
        if (mode == Mode.EXPERIMENTAL && types.isEmpty()) {
            log("No types are known, so falling back to trying all types. This could take a while.");
            for (AuthorityType authorityType : AuthorityType.values()) {
                addUrlsForType(authorityType, ScanCertainty.FALLBACK);
            }
        }


        // The second pass takes only URLs absent from the snapshot, such as those from
        // geni_api_versions or the fallback guesses; URLs found during the second pass are not
        // tested.
        final Map<Api, List<String>> newUrlsByServerType = new HashMap<>();
        for (Map.Entry<Api, ScannedInformation<String>> e : urlsByApi.entrySet()) {
            Api api = e.getKey();
            ScannedInformation<String> urls = e.getValue();
            final List<String> orig_urls = origUrlsByServerType.get(api);
            final List<String> newUrlList = new ArrayList<>(urls.getSet());
            if (orig_urls != null)
                newUrlList.removeAll(orig_urls);
            if (!newUrlList.isEmpty()) {
                newUrlsByServerType.put(api, newUrlList);
            }
        }

        for (Map.Entry<Api, List<String>> e : newUrlsByServerType.entrySet()) {
            Api api = e.getKey();
            List<String> urls = e.getValue();

            testUrls(api, urls);
        }
    }

    /**
     * For each URL: skip it if malformed, skip it if its host and port already failed, then run
     * checkUrl and record any failure in the shared set. AM URLs then get GetVersion, followed by
     * ListResources if no URN from the server is known yet. Clearinghouse and SCS URLs stop after
     * the certificate check, and any other Api only logs.
     */
    private void testUrls(Api api, List<String> urls) {
        log("URLs to test for "+api+": "+urls);

        assert(mode != null);
        assert(urls != null);

        for (String urlStr : urls) {
            URL url;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                log("Invalid URL: " + urlStr);
                continue;
            }

            // check for failures already
            ServerPort serverPort = new ServerPort(url.getHost(), url.getPort() <= 0 ? url.getDefaultPort() : url.getPort());
            final boolean ok;
            if (failedServerPorts.contains(serverPort)) {
                log("Server port is already known not to work, will not try again: "+urlStr);
                ok = false;
            } else {
                ok = checkUrl(urlStr);
            }


            if (!ok) {
                log("Could not setup secure SSL connection to: "+urlStr);
                failedServerPorts.add(serverPort);
                continue;
            }


            switch (api.getName()) {
                case GENI_AM: {
                    boolean getVersionResult = callAMGetVersion(api, url);
                    if (getVersionResult) {

                        // A URN read from a certificate is only INDIRECT_RECV_FROM_SERVER, which
                        // is too low here, so ListResources still runs in that case.
                        final boolean goodUrnKnown = !urns.isEmpty() && urns.getMostTrustedScannedSingleFact().getCertainty().isMoreOrEqualCertainThan(ScanCertainty.RECV_FROM_SERVER);

                        // try listresources to determine URN
                        if (goodUrnKnown) {
                            log("AM URN known already, no need for ListResources.");
                        } else {
                            log("No AM URN known, will try to get it using ListResources.");
                            boolean listResourcesResult = callAMListResources();
                            if (!listResourcesResult) {
                                log("ListResources was unsuccesful");
                            }
                        }
                    }
                    break;
                }

                case PROTOGENI_CH:
                case GENI_CH:
                case GENI_SCS:
                    break;
                default:
                    // Guessed URLs such as PROTOGENI_SA or the slice registry reach this branch
                    // after their certificate check.
                    log("unsupported servertype: "+api);
            }
        }
    }


    /**
     * Returns the most certain type, or null when no type is known.
     */
    public AuthorityType getType() {
        return types.getMostTrusted();
    }

    /**
     * Can throw RuntimeException from createResult when the most trusted URN does not parse or a
     * scanned Api has no URN role.
     */
    public Testbed getAutoResult() {
        return createResult(types, urlsByApi, hrns, urns, trustedAuthCerts, trustedAlias);
    }

    /**
     * log calls this for every line, so listeners run on the scanning thread while it holds this
     * scanner's lock.
     */
    public synchronized void fireLogLine(String logLine) {
        for (AuthorityScannerLogListener l : resultListeners)
            l.onLogLine(logLine);
    }

    public synchronized void addResultListener(AuthorityScannerLogListener l) {
        resultListeners.add(l);
    }

    public synchronized void removeResultListener(AuthorityScannerLogListener l) {
        resultListeners.remove(l);
    }

    /**
     * Each stored entry is followed by one newline, so a stack trace entry ends up after its
     * message line.
     */
    public String getLogText() {
        String res = "";
        for (String logline : logs) {
            res+=logline+"\n";
        }
        return res;
    }

    /**
     * Returns the live list, which keeps growing while a scan runs.
     */
    public List<String> getLogs() {
        return logs;
    }

    public ScannedInformation<String> getHrns() {
        return hrns;
    }

    public ScannedInformation<String> getUrns() {
        return urns;
    }

    /**
     * Returns the live map, so changes by the caller affect later scanning and results.
     */
    public Map<Api, ScannedInformation<String>> getUrlsByApi() {
        return urlsByApi;
    }

    public String getTrustedAlias() {
        return trustedAlias;
    }

    public Set<X509Certificate> getTrustedAuthCerts() {
        return trustedAuthCerts;
    }

    public ScannedInformation<AuthorityType> getTypes() {
        return types;
    }

    public boolean isConnectionSuccess() {
        return connectionSuccess;
    }

    public boolean isGetVersionSuccess() {
        return getVersionSuccess;
    }

    /**
     * Ordered by the explicit value, not by declaration order: WRONG is -1 and CONFIRMED is 10,
     * well above RECV_FROM_SERVER at 5.
     */
    public enum ScanCertainty {
        WRONG(-1), FALLBACK(0), GUESS(1), GOOD_GUESS(2), USER_INPUT(3), INDIRECT_RECV_FROM_SERVER(4), RECV_FROM_SERVER(5), CONFIRMED(10);

        public final int value;

        ScanCertainty(int value) {
            this.value = value;
        }

        public boolean isMoreCertainThan(ScanCertainty o) {
            return this.value > o.value;
        }

        public boolean isMoreOrEqualCertainThan(ScanCertainty o) {
            return this.value >= o.value;
        }
    }


    /**
     * A value together with how it was learned. Equality needs both the value and the certainty to
     * match, so one value can sit in a set at several certainties.
     */
    public static class ScannedSingleFact<T> {
        private final T fact;
        private final ScanCertainty certainty;

        public ScannedSingleFact(ScanCertainty certainty, T fact) {
            this.fact = fact;
            this.certainty = certainty;
        }

        public T getFact() {
            return fact;
        }

        public ScanCertainty getCertainty() {
            return certainty;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ScannedSingleFact that = (ScannedSingleFact) o;

            if (certainty != that.certainty) return false;
            if (fact != null ? !Objects.equals(fact, that.fact) : that.fact != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = fact != null ? fact.hashCode() : 0;
            result = 31 * result + (certainty != null ? certainty.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ScannedSingleFact{" +
                    "fact=" + fact +
                    ", certainty=" + certainty +
                    '}';
        }
    }


    /**
     * A growing set of facts about one kind of value; nothing removes facts, and a more certain
     * fact does not replace a less certain one.
     */
    public static class ScannedInformation<T> {
        final Set<ScannedSingleFact<T>> infoSet = new HashSet<>();

        public void add(ScanCertainty certainty, T fact) {
            infoSet.add(new ScannedSingleFact<>(certainty, fact));
        }

        public void add(ScannedSingleFact<T> fact) {
            infoSet.add(fact);
        }

        public T getMostTrusted() {
            ScannedSingleFact<T> res = getMostTrustedScannedSingleFact();
            if (res==null)
                return null;
            return res.getFact();
        }
        /**
         * Only a strictly more certain fact replaces the current pick, so among equally certain
         * facts the first in HashSet iteration order wins. For example, with GUESS a, USER_INPUT b
         * and USER_INPUT c, either b or c is returned. It returns null when the set is empty.
         */
        public ScannedSingleFact<T> getMostTrustedScannedSingleFact() {
            ScannedSingleFact<T> res = null;
            for (ScannedSingleFact<T> fact : infoSet) {
                if (res!=null && !fact.certainty.isMoreCertainThan(res.certainty))
                    continue;
                res = fact;
            }
            if (res==null)
                return null;
            return res;
        }
        /**
         * Drops the certainties and merges duplicates, so "x" stored at GUESS and at CONFIRMED
         * appears once.
         */
        public Set<T> getSet() {
            return infoSet.stream().map(ScannedSingleFact::getFact).collect(Collectors.toSet());
        }

        /**
         * Returns the live backing set, not a copy.
         */
        public Collection<ScannedSingleFact<T>> getFacts() {
            return infoSet;
        }

        public boolean isEmpty() {
            return infoSet.isEmpty();
        }

        /**
         * A null argument is ignored, so finder methods that return null can be passed in
         * directly.
         */
        public void addAll(ScannedInformation<T> infos) {
            if (infos==null)
                return;
            infoSet.addAll(infos.infoSet);
        }

        @Override
        public String toString() {
            return infoSet.toString();
        }
    }


    /**
     * A host, an optional port and an optional path, from which guessed service URLs are built.
     * The host must not contain a colon, since toString adds the port itself.
     */
    private class ServerBase {
        final String hostname;
        final int port;
        final String path;

        ServerBase(String hostname, int port, String path) {
            assert(hostname != null);

            this.hostname = hostname;
            this.port = port;
            this.path = path;
            assert(!hostname.contains(":")) : "ServerBase hostname contains port: \""+ hostname +"\"";
        }

        /**
         * A port of 0 or less is left out and the text always ends in "/", so ("example.net",
         * 3626, "x") gives "example.net:3626/x/" and ("example.net", 0, null) gives
         * "example.net/".
         */
        @Override
        public String toString() {
            if (path == null) {
                if (port <= 0)
                    return hostname+"/";
                return hostname+":"+port+"/";
            }
            if (port <= 0)
                return hostname+"/"+path+"/";
            return hostname+":"+port+"/"+path+"/";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ServerBase that = (ServerBase) o;

            if (port != that.port) return false;
            if (!Objects.equals(hostname, that.hostname)) return false;
            if (path != null ? !Objects.equals(path, that.path) : that.path != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = hostname.hashCode();
            result = 31 * result + port;
            result = 31 * result + (path != null ? path.hashCode() : 0);
            return result;
        }
    }

    /**
     * Key for the shared failure set: a host and its effective port, without scheme or path.
     */
    private class ServerPort {
        public final String hostname;
        public final int port;

        private ServerPort(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ServerPort that = (ServerPort) o;

            if (port != that.port) return false;
            if (!Objects.equals(hostname, that.hostname)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = hostname.hashCode();
            result = 31 * result + port;
            return result;
        }
    }

    /**
     * BASIC tests only the URLs the user gave. EXPERIMENTAL also derives server bases, adds URL
     * guesses for known types and, when no type is known, falls back to the guesses of every type.
     */
    public enum Mode {
        BASIC, EXPERIMENTAL
    }

    /**
     * Must be called before scan; testUrls asserts that a mode is set, and without assertions a
     * null mode behaves like BASIC.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
