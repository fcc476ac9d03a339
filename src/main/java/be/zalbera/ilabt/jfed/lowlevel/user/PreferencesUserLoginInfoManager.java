/*
 * Stores the current login in a Configuration as a "source" tag plus either a location or URNs,
 * and rebuilds file- or URL-based logins from it. save always clears the four keys first, then
 * writes only the keys that match the login's runtime type. load reads the source tag and builds
 * the login with the factory and authority finder given to the constructor. It returns null for
 * the string source and falls back to defaults() when no known tag is stored; reset clears the
 * keys and also returns defaults().
 */
package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.lowlevel.authority.finder.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages/stores the UserLoginInfo object in configuration.
 *
 * Note: does not work for ManualUserLoginInfo
 */
public class PreferencesUserLoginInfoManager implements UserLoginInfoManager {
	private final static Logger LOG = LoggerFactory.getLogger(PreferencesUserLoginInfoManager.class);
	private final static String PREFS_KEY_SOURCE = "source";
	/**
	 * One key holds either a file URI or a URL string; the "source" value decides how load reads
	 * it.
	 */
	private final static String PREFS_KEY_CERT_FILE_URI = "keyCertFileURI";
	private final static String PREFS_USER_AUTH_URN = "userauthurn";
	private final static String PREFS_USER_URN = "userurn";
	/**
	 * load compares the stored tag to these values exactly, so changing them makes logins saved
	 * earlier unreadable.
	 */
	protected final static String SOURCE_FILE = "FILE";
	protected final static String SOURCE_URL = "URL";
	protected final static String SOURCE_STRING = "STRING";

    private final Configuration configuration;
    private final GeniUserFactory geniUserFactory;
    private final AuthorityFinder authorityFinder;

    public PreferencesUserLoginInfoManager(Configuration configuration,
										   GeniUserFactory geniUserFactory,
										   AuthorityFinder authorityFinder) {
		this.configuration = configuration;
		this.geniUserFactory = geniUserFactory;
		this.authorityFinder = authorityFinder;
	}

	@Override
	public void save(UserLoginInfo userLoginInfo) {
		//some classes that implement UserLoginInfo cannot be saved (e.g. manual with certChain):
		// such user logins will be forgotten when the JVM terminates.
		clearConfiguration();

		// Because save cleared the keys first, values from an earlier login of another type do not
		// remain. An unrecognised type leaves no source, so a later load falls back to defaults().
		if (userLoginInfo instanceof KeyCertFileUserLoginInfo) {
			KeyCertFileUserLoginInfo keyCertFileUserLoginInfo = (KeyCertFileUserLoginInfo) userLoginInfo;
			configuration.setProperty(PREFS_KEY_SOURCE, SOURCE_FILE);
			// Stored as a URI string such as "file:/tmp/a.pem", which load turns back into a File
			// through URL and URI.
			configuration.setProperty(PREFS_KEY_CERT_FILE_URI, keyCertFileUserLoginInfo.getFile().toURI().toString());
		} else if (userLoginInfo instanceof KeyCertUrlUserLoginInfo) {
			KeyCertUrlUserLoginInfo keyCertUrlUserLoginInfo = (KeyCertUrlUserLoginInfo) userLoginInfo;
			configuration.setProperty(PREFS_KEY_SOURCE, SOURCE_URL);
			configuration.setProperty(PREFS_KEY_CERT_FILE_URI, keyCertUrlUserLoginInfo.getUrl().toString());
		} else if (userLoginInfo instanceof ManualUserLoginInfo) {
			//This does not support 'cert-chain-only' login, and will be forgotten at next startup
			ManualUserLoginInfo manualUserLoginInfo = (ManualUserLoginInfo) userLoginInfo;
			// Only the user and authority URNs are kept, with no key material, and load returns
			// null for this source.
			configuration.setProperty(PREFS_KEY_SOURCE, SOURCE_STRING);
			if (manualUserLoginInfo.getUserUrn() != null)
				configuration.setProperty(PREFS_USER_URN, manualUserLoginInfo.getUserUrn().toString());
			if (manualUserLoginInfo.getUserAuthorityServer() != null) {
				configuration.setProperty(PREFS_USER_AUTH_URN, manualUserLoginInfo.getUserAuthorityServer().getDefaultComponentManagerUrn());  //TODO: really use DEFAULT cm urn? Or maybe rather store all cm urns? Also in UrnUrlUserLoginInfo?
			}
		}
	}

	/**
	 * Removes exactly the keys save can write, so the next load sees a clean state.
	 */
	private void clearConfiguration() {
		configuration.clearProperty(PREFS_KEY_SOURCE);
		configuration.clearProperty(PREFS_KEY_CERT_FILE_URI);
		configuration.clearProperty(PREFS_USER_URN);
		configuration.clearProperty(PREFS_USER_AUTH_URN);
	}

	@Override
	public UserLoginInfo load() throws InvalidLoginException {
		// A missing key gives null, which matches no source and reaches the final branch.
		String sourceType = configuration.getString(PREFS_KEY_SOURCE);
		if (Objects.equals(SOURCE_FILE, sourceType)) {
			String fileLocation = configuration.getString(PREFS_KEY_CERT_FILE_URI);
			if (fileLocation == null)
				throw new InvalidLoginException("File location is not present in configuration");
			File file;
			// "file:/tmp/a.pem" converts cleanly. A plain path like "/tmp/a.pem" has no protocol,
			// so it throws MalformedURLException and the stored string is used as a path instead.
			try {
				URL fileUrl = new URL(fileLocation);
				file = new File(fileUrl.toURI());
			} catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
				LOG.debug("Could not parse file URI in configuration. Trying to revert to non-URI file path.");
				file = new File(configuration.getString(PREFS_KEY_CERT_FILE_URI));
			}
			try {
				return new KeyCertFileUserLoginInfo(file, geniUserFactory, authorityFinder);
			} catch (IOException e) {
				// The stored location goes into the message so a bad entry can be traced.
				throw new InvalidLoginException("Cannot process login file '" + fileLocation + "'", e);
			}
		} else if (Objects.equals(SOURCE_URL, sourceType)) {
			String url = configuration.getString(PREFS_KEY_CERT_FILE_URI);
			if (url == null) {
				throw new InvalidLoginException("URL is not present in configuration");
			}
			try {
				// A malformed stored URL throws MalformedURLException, an IOException, so it is
				// reported as an InvalidLoginException below.
				return new KeyCertUrlUserLoginInfo(new URL(url), geniUserFactory, authorityFinder);
			} catch (IOException e) {
				throw new InvalidLoginException("Cannot process login url '" + url + "'", e);
			}
		} else if (Objects.equals(SOURCE_STRING, sourceType)) {
			//Cannot load this one as this requires user input
			return null;
		} else {
			//source type not in configuration
			LOG.info("No configuration found. Reverting to defaults");
			return defaults();
		}
	}

	@Override
	public UserLoginInfo reset() {
		// The keys are cleared before the defaults are returned, so a later load also reaches
		// defaults().
		clearConfiguration();
		return defaults();
	}
	@Override
	public UserLoginInfo defaults() {
		// Because this returns null, load returns null both when nothing is stored and for the
		// string source.
		return null;
	}
}
