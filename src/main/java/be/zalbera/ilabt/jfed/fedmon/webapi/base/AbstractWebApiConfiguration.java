/*
 * Holds the settings every web API shares: the database, admin mail, base URLs and access lists.
 * It decides access for each request. The configured user URNs and host names are parsed and
 * resolved lazily, once, on the first access check. The request's certificate URN and remote
 * address are then matched against them, and the resulting levels are compared by name with the
 * level asked for. URI tools and JSON-LD metadata are also created lazily by the subclass
 * factories and cached. Those caches and the one-time parsing are synchronized, so concurrent
 * requests share one copy.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.base;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.util.EmailSender;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base configuration of a web API: database, admin mail, base URLs and access levels.
 * <p>
 * Access is granted per level to the user URNs (from the TLS client certificate) and hosts listed
 * for it: readUsers/readHosts and adminUsers/adminHosts here, more levels in subclasses, which
 * extend getUserBasedAccess/getHostBasedAccess and initAccessUrns/initAccessAddresses.
 */
public abstract class AbstractWebApiConfiguration<A extends Enum<A> & AbstractWebApiConfiguration.AccessEnum>
        extends Configuration implements AbstractWebApiConfigurationIface {

    private final static Logger LOG = LoggerFactory.getLogger(AbstractWebApiConfiguration.class);

    /** An access level. Levels of different enums match when their names are equal. */
    public interface AccessEnum {
        /**
         * Access checks compare this name, not the enum constant, so a level from another enum
         * with the same name grants the same access.
         */
        String getName();
    }

    /** Which constants of the access enum stand for the base read and admin levels. */
    public interface BaseAccessEnumFactory<A> {
        A getRead();

        A getAdmin();
    }

    /**
     * Kept because the type parameter is erased at runtime, and EnumSet.noneOf needs the class to
     * build the granted sets.
     */
    private final Class<A> accessEnumClass;
    private final BaseAccessEnumFactory<A> baseAccess;

    @Valid
    @NotNull
    private DataSourceFactory database = new DataSourceFactory();

    private EmailSender.EmailSenderConfig adminEmail;

    private String baseUrl;
    private String authenticatedBaseUrl;

    /**
     * Raw entries from the configuration file, which may be null when a key is absent; only the
     * parsed lists further down are used for access checks.
     */
    private List<String> readUsers;
    private List<String> adminUsers;
    private List<String> readHosts;
    private List<String> adminHosts;

    /** Parsed by initAccessUrns and initAccessAddresses. They stay null until then. */
    private @JsonIgnore List<GeniUrn> readUsersUrns;
    private @JsonIgnore List<GeniUrn> adminUsersUrns;
    private @JsonIgnore List<InetAddress> readHostsAddresses;
    private @JsonIgnore List<InetAddress> adminHostsAddresses;

    private @JsonIgnore JsonLdObjectsMetaData jsonLdObjectsMetaData;
    /**
     * One UriTool per UriType, created on first use by getUriTool.
     */
    private final @JsonIgnore Map<UriType, UriTool> uriTools = new EnumMap<>(UriType.class);

    protected AbstractWebApiConfiguration(Class<A> accessEnumClass, BaseAccessEnumFactory<A> baseAccess) {
        this.accessEnumClass = accessEnumClass;
        this.baseAccess = baseAccess;
    }

    /**
     * Called at most once, under the lock of getJsonLdObjectsMetaData.
     */
    protected abstract JsonLdObjectsMetaData createJsonLdObjectsMetaData();

    @Nonnull
    protected abstract UriTool createUriTool(String baseUrl);

    @JsonProperty("database")
    public DataSourceFactory getDataSourceFactory() {
        return database;
    }

    @JsonProperty("database")
    public void setDataSourceFactory(DataSourceFactory database) {
        this.database = database;
    }

    @Nullable
    @JsonProperty
    public EmailSender.EmailSenderConfig getAdminEmail() {
        return adminEmail;
    }

    @JsonProperty
    public void setAdminEmail(EmailSender.EmailSenderConfig adminEmail) {
        this.adminEmail = adminEmail;
    }

    @JsonProperty
    public String getBaseUrl() {
        return baseUrl;
    }

    @JsonProperty
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The base URL of the HTTPS port that asks for a client certificate. Absent means baseUrl. */
    @JsonProperty
    public String getAuthenticatedBaseUrl() {
        return authenticatedBaseUrl;
    }

    @JsonProperty
    public void setAuthenticatedBaseUrl(String authenticatedBaseUrl) {
        this.authenticatedBaseUrl = authenticatedBaseUrl;
    }

    @JsonProperty
    public List<String> getReadUsers() {
        return readUsers;
    }

    @JsonProperty
    public void setReadUsers(List<String> readUsers) {
        this.readUsers = readUsers;
    }

    @JsonProperty
    public List<String> getAdminUsers() {
        return adminUsers;
    }

    @JsonProperty
    public void setAdminUsers(List<String> adminUsers) {
        this.adminUsers = adminUsers;
    }

    @JsonProperty
    public List<String> getReadHosts() {
        return readHosts;
    }

    @JsonProperty
    public void setReadHosts(List<String> readHosts) {
        this.readHosts = readHosts;
    }

    @JsonProperty
    public List<String> getAdminHosts() {
        return adminHosts;
    }

    @JsonProperty
    public void setAdminHosts(List<String> adminHosts) {
        this.adminHosts = adminHosts;
    }

    @JsonIgnore
    public synchronized JsonLdObjectsMetaData getJsonLdObjectsMetaData() {
        if (jsonLdObjectsMetaData == null) {
            // Lazy creation inside a synchronized method, so concurrent first callers get the same
            // instance.
            jsonLdObjectsMetaData = createJsonLdObjectsMetaData();
        }
        return jsonLdObjectsMetaData;
    }

    @JsonIgnore
    public UriTool getUriTool() {
        return getUriTool(UriType.DEFAULT);
    }

    @Override
    @JsonIgnore
    public synchronized UriTool getUriTool(UriType uriType) {
        UriTool res = uriTools.get(uriType);
        if (res == null) {
            // AUTHENTICATED_HTTPS falls back to baseUrl when authenticatedBaseUrl is not set. The
            // tool is cached at the first call, so a base URL set afterwards no longer changes it.
            String url = uriType == UriType.AUTHENTICATED_HTTPS && authenticatedBaseUrl != null ? authenticatedBaseUrl : baseUrl;
            res = createUriTool(url);
            uriTools.put(uriType, res);
        }
        return res;
    }

    /** The first subject alternative name of type URI in the client certificate that is a GENI URN. */
    @Override
    @Nullable
    @JsonIgnore
    public GeniUrn getAuthenticatedUserUrn(HttpServletRequest request) {
        // Standard servlet attribute holding the client certificate chain; the first element is
        // the client's own certificate. It is absent without TLS client authentication.
        Object certs = request.getAttribute("javax.servlet.request.X509Certificate");
        if (!(certs instanceof X509Certificate[]) || ((X509Certificate[]) certs).length == 0) {
            return null;
        }
        X509Certificate cert = ((X509Certificate[]) certs)[0];
        Collection<List<?>> altNames;
        try {
            // Returns null when the certificate has no subject alternative name extension, which
            // is handled below.
            altNames = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            LOG.warn("Could not read the subject alternative names of the client certificate", e);
            return null;
        }
        if (altNames == null) {
            return null;
        }
        // Each entry is a two-element list of the name type and its value. URIs that are not GENI
        // URNs are skipped, and the first one that parses wins.
        for (List<?> altName : altNames) {
            // type 6 is uniformResourceIdentifier
            if (Integer.valueOf(6).equals(altName.get(0)) && altName.get(1) instanceof String) {
                GeniUrn urn = GeniUrn.parse((String) altName.get(1));
                if (urn != null) {
                    return urn;
                }
            }
        }
        return null;
    }

    @Nonnull
    @JsonIgnore
    protected Set<A> getUserBasedAccess(@Nonnull GeniUrn user) {
        // Requires initAccessUrns to have run, since the URN lists stay null until then;
        // isAccessAllowed makes that call first.
        Set<A> res = EnumSet.noneOf(accessEnumClass);
        if (readUsersUrns.contains(user)) {
            res.add(baseAccess.getRead());
        }
        if (adminUsersUrns.contains(user)) {
            res.add(baseAccess.getAdmin());
        }
        return res;
    }

    @Nonnull
    @JsonIgnore
    protected Set<A> getHostBasedAccess(@Nonnull String remoteAddress) {
        Set<A> res = EnumSet.noneOf(accessEnumClass);
        InetAddress remote;
        try {
            // A literal IP address is parsed without a DNS lookup. An unparsable address grants
            // nothing instead of failing the request.
            remote = InetAddress.getByName(remoteAddress);
        } catch (UnknownHostException e) {
            LOG.error("Unknown host: \"" + remoteAddress + "\"", e);
            return res;
        }
        // InetAddress equality compares addresses, so the configured hosts match by the addresses
        // they resolved to once at startup of the checks; later DNS changes are not seen.
        if (readHostsAddresses.contains(remote)) {
            res.add(baseAccess.getRead());
        }
        if (adminHostsAddresses.contains(remote)) {
            res.add(baseAccess.getAdmin());
        }
        return res;
    }

    /** Parses the configured user URNs once. Invalid ones are logged and skipped. */
    @JsonIgnore
    protected synchronized void initAccessUrns() {
        // readUsersUrns doubles as the flag for both lists. The check and both assignments sit
        // under one lock, so the lists are never half-set.
        if (readUsersUrns == null) {
            readUsersUrns = parseUrns(readUsers, "readUsers");
            adminUsersUrns = parseUrns(adminUsers, "adminUsers");
        }
    }

    /** Resolves the configured hosts once. Hosts that fail are logged and skipped. */
    @JsonIgnore
    protected synchronized void initAccessAddresses() {
        if (readHostsAddresses == null) {
            // readHostsAddresses is the done-flag for both host lists, as in initAccessUrns.
            readHostsAddresses = resolveHosts(readHosts, "readHosts");
            adminHostsAddresses = resolveHosts(adminHosts, "adminHosts");
        }
    }

    private static List<GeniUrn> parseUrns(@Nullable List<String> urns, String key) {
        List<GeniUrn> res = new ArrayList<>();
        if (urns != null) {
            for (String uStr : urns) {
                // Surrounding whitespace from the configuration file is trimmed before parsing.
                GeniUrn urn = GeniUrn.parse(uStr.trim());
                if (urn != null) {
                    res.add(urn);
                } else {
                    LOG.error("Config error: Invalid user URN in " + key + ": " + uStr);
                }
            }
        }
        return res;
    }

    private static List<InetAddress> resolveHosts(@Nullable List<String> hosts, String key) {
        List<InetAddress> res = new ArrayList<>();
        if (hosts != null) {
            for (String addressStr : hosts) {
                try {
                    // getByName yields a single address, so for a host name with several addresses
                    // only that one is matched.
                    res.add(InetAddress.getByName(addressStr));
                } catch (UnknownHostException e) {
                    LOG.error("Config error: unknown host in " + key + ": \"" + addressStr + "\"", e);
                }
            }
        }
        return res;
    }

    /**
     * True when the request's user URN or remote host was granted a level with the name of the
     * given one.
     */
    @Override
    @JsonIgnore
    public boolean isAccessAllowed(AccessEnum access, HttpServletRequest request) {
        // Both inits must precede the lookups below, which read the parsed lists.
        initAccessUrns();
        initAccessAddresses();

        // The union of both grants: a request from a host in readHosts carrying a URN listed in
        // adminUsers gets read and admin.
        Set<A> granted = EnumSet.noneOf(accessEnumClass);
        GeniUrn user = getAuthenticatedUserUrn(request);
        if (user != null) {
            granted.addAll(getUserBasedAccess(user));
        }
        // Host-based access applies even when no certificate is present.
        granted.addAll(getHostBasedAccess(request.getRemoteAddr()));

        for (A a : granted) {
            if (a.getName().equals(access.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    @JsonIgnore
    public void assureAccessAllowed(AccessEnum access, HttpServletRequest request) {
        if (!isAccessAllowed(access, request)) {
            // Reaches the client as HTTP 403 with this message.
            throw new WebApplicationException("Access denied: this requires " + access.getName() + " access", Response.Status.FORBIDDEN);
        }
    }

    @JsonIgnore
    public boolean hasAnyAccess(HttpServletRequest request, AccessEnum... accesses) {
        for (AccessEnum access : accesses) {
            if (isAccessAllowed(access, request)) {
                return true;
            }
        }
        return false;
    }
}
