/*
 * Runs ServerScanner against a StandInAggregateManager served locally and checks the facts a scan
 * gathers: URLs per API, URNs, trusted certificates, and the testbed it drafts. It also checks the
 * URL guesses made without a scan. scan() builds an input with only the AM v2 URL, a feedback that
 * accepts every certificate and alias, and an optional logged-in user, then runs a BASIC scan.
 * guessUrls() only calls findServerBases and then addUrlsForType. The last test covers a
 * GetVersion reply with no URN, where the URN must instead come from a ListResources call made
 * with the user's credential.
 */
package be.zalbera.ilabt.jfed.scanner;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.testbed_info.ApiInfo.Api;
import be.zalbera.ilabt.jfed.lowlevel.testbed_info.ApiInfo.ApiName;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.SimpleGeniUser;
import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.standin.StandInAggregateManager;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.jfed.util.library.KeyUtil;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServerScannerTest {

    /**
     * Every trust question gets the same answer. Only true is used here, so each certificate chain
     * and hostname alias the scan asks about is accepted.
     */
    private static ScanFeedback trustEverything(final boolean trust) {
        return new ScanFeedback() {
            @Override
            public boolean trustSelfSignedCert(List<X509Certificate> certChain) {
                return trust;
            }

            @Override
            public boolean trustNonSelfSignedCert(List<X509Certificate> certChain) {
                return trust;
            }

            @Override
            public boolean trustAlias(String hostname, String certSubject) {
                return trust;
            }
        };
    }

    private static ServerScanner scan(StandInAggregateManager am, GeniUser loggedInUser) throws IOException {
        AuthorityScannerInput input = new AuthorityScannerInput();
        // Only the v2 URL is given; any other URL the tests expect has to be found by the scan
        // itself.
        input.urls.add(am.getUrl("/am/2.0"));
        // The logged-in user is handed over as a supplier, so passing null means no user is logged
        // in.
        ServerScanner scanner = new ServerScanner(new be.zalbera.ilabt.jfed.log.Logger() { }, input, trustEverything(true),
                new JFedCorePreferences(null), false, () -> loggedInUser, null);
        // The mode is set before scan(), which uses it.
        scanner.setMode(ServerScanner.Mode.BASIC);
        scanner.scan();
        return scanner;
    }

    @Test
    public void scanOfStandInAggregateManagerDraftsItsTestbed() throws Exception {
        // Try-with-resources shuts the server down when the test ends, even when an assertion
        // fails.
        try (StandInAggregateManager am = new StandInAggregateManager("standin.example", true)) {
            ServerScanner scanner = scan(am, null);

            assertTrue(scanner.isGetVersionSuccess());
            // Api(ApiName.GENI_AM, n) is built fresh as a map key, so the lookup relies on Api's
            // value equality. The v2 URL comes from the input and the v3 URL from the server.
            assertEquals(am.getUrl("/am/2.0"), scanner.getUrlsByApi().get(new Api(ApiName.GENI_AM, 2)).getMostTrusted());
            assertEquals(am.getUrl("/am/3.0"), scanner.getUrlsByApi().get(new Api(ApiName.GENI_AM, 3)).getMostTrusted());
            assertEquals(am.getUrn(), scanner.getUrns().getMostTrusted());
            assertTrue(scanner.getTrustedAuthCerts().contains(am.getCertificate()));

            Testbed testbed = scanner.getAutoResult();
            // The id is the host name given to the server with its dot dropped: "standin.example"
            // becomes "standinexample". The ping host is expected to be "localhost", not that
            // name.
            assertEquals("standinexample", testbed.getId());
            assertEquals("localhost", testbed.getPingHost());
            Server server = testbed.getServers().get(0);
            // The server's certificate chain is stored as the PEM text of the certificate the
            // server presents.
            assertEquals(KeyUtil.x509certificateToPem(am.getCertificate()), server.getCertificateChain());
            assertEquals("EMULAB", server.getServerType());
            // Collectors.toMap throws IllegalStateException on a duplicate key, so this step also
            // fails if two services share an API version.
            Map<String, String> urlByVersion = server.getServices().stream()
                    .collect(Collectors.toMap(Service::getApiVersion, Service::getUrl));
            assertEquals(am.getUrl("/am/2.0"), urlByVersion.get("2"));
            assertEquals(am.getUrl("/am/3.0"), urlByVersion.get("3"));
            for (Service service : server.getServices()) {
                assertEquals("Geni.AM", service.getApi());
                assertEquals(am.getUrn(), service.getUrn());
            }
        }
    }

    private static ServerScanner guessUrls(String url, AuthorityType type) throws Exception {
        AuthorityScannerInput input = new AuthorityScannerInput();
        input.urls.add(url);
        ServerScanner scanner = new ServerScanner(new be.zalbera.ilabt.jfed.log.Logger() { }, input, trustEverything(true),
                new JFedCorePreferences(null), false, null, null);
        scanner.findServerBases();
        // findServerBases must run first, since the guesses for the type are built from the bases
        // it finds.
        scanner.addUrlsForType(type);
        return scanner;
    }

    @Test
    public void foamGuessesKeepTheHostOutOfThePath() throws Exception {
        // Starting from /foam/gapi/2, the scanner guesses /foam/gapi/1 and keeps /foam/gapi/2.
        // Each set must hold exactly that one URL, with no host text repeated in the path.
        ServerScanner scanner = guessUrls("https://foam.example:3626/foam/gapi/2", AuthorityType.FOAM);

        assertEquals(Collections.singleton("https://foam.example:3626/foam/gapi/1"),
                scanner.getUrlsByApi().get(new Api(ApiName.GENI_AM, 1)).getSet());
        assertEquals(Collections.singleton("https://foam.example:3626/foam/gapi/2"),
                scanner.getUrlsByApi().get(new Api(ApiName.GENI_AM, 2)).getSet());
    }

    @Test
    public void guessesForAUrlWithoutPathHaveNoEmptyPathSegment() throws Exception {
        // For a URL with no path, the SFAWRAP guess for AM v3 is the base with a single "/" added,
        // and no empty segment such as "//".
        ServerScanner scanner = guessUrls("https://sfa.example:12346", AuthorityType.SFAWRAP);

        assertEquals(Collections.singleton("https://sfa.example:12346/"),
                scanner.getUrlsByApi().get(new Api(ApiName.GENI_AM, 3)).getSet());
    }

    @Test
    public void withoutUrnInGetVersionTheUrnComesFromListResourcesWithTheUsersCredential() throws Exception {
        try (StandInAggregateManager am = new StandInAggregateManager("nourn.example", false)) {
            String userUrn = "urn:publicid:IDN+nourn.example+user+alice";
            // A key and self-signed certificate for alice, with the user URN passed prefixed by
            // "uri:".
            KeyStore.PrivateKeyEntry userKey = StandInAggregateManager.selfSignedKey("alice", "uri:" + userUrn);
            // the user's authority is the same stand-in server, acting as slice authority
            Server authority = new TestbedBuilder().setId("nourn")
                    .addServerBuilder(new ServerBuilder().setId(1)
                            .setCertificateChain(KeyUtil.x509certificateToPem(am.getCertificate()))
                            .addServiceBuilder(new ServiceBuilder().setApi("ProtoGeni.SA").setApiVersion("2").setUrl(am.getUrl("/sa"))))
                    .create().getServers().get(0);
            // Unlike a user with no key, this one has a certificate and a private key, so calls
            // can be made with the user's credential at the authority given here.
            GeniUser user = new SimpleGeniUser(new GeniUrn(userUrn),
                    Collections.singletonList((X509Certificate) userKey.getCertificate()), userKey.getPrivateKey(), authority);

            ServerScanner scanner = scan(am, user);

            assertEquals(am.getUrn(), scanner.getUrns().getMostTrusted());
            // The URN must be marked RECV_FROM_SERVER, so a URN learned through ListResources
            // counts as received from the server.
            assertEquals(ServerScanner.ScanCertainty.RECV_FROM_SERVER,
                    scanner.getUrns().getMostTrustedScannedSingleFact().getCertainty());
            assertTrue(scanner.getLogText().contains("ListResources found AM urn: " + am.getUrn()));
        }
    }
}
