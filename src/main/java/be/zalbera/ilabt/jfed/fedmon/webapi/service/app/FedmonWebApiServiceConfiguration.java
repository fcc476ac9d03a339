/*
 * Holds the service's YAML-bound settings and extends the base access model with two extra levels,
 * CREATE_TASK_AND_RESULT and RESTART. Users and hosts for those levels arrive as plain string
 * lists. initAccessUrns and initAccessAddresses turn them once into GeniUrn and InetAddress lists.
 * getUserBasedAccess and getHostBasedAccess then add the extra levels to whatever the base class
 * grants. Those two methods read the parsed lists without a null check, so both init methods must
 * run before any access lookup. The class also supplies the RRD database directory and the JSON-LD
 * metadata and URI tool.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.app;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.SearchUriGenerator;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unknown keys in the configuration file are ignored rather than rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FedmonWebApiServiceConfiguration extends AbstractWebApiConfiguration<FedmonAccess> implements RrdConfig {

    private final static Logger LOG = LoggerFactory.getLogger(FedmonWebApiServiceConfiguration.class);

    /**
     * Raw entries as written in the configuration. They are never consulted directly for access
     * decisions.
     */
    private List<String> createTaskAndResultUsers;
    private List<String> restartUsers;
    
    /**
     * Derived from the string lists by initAccessUrns, and excluded from JSON so they cannot be
     * set from the configuration file.
     */
    private @JsonIgnore List<GeniUrn> createTaskAndResultUsersUrns;
    private @JsonIgnore List<GeniUrn> restartUsersUrns;
    
    private List<String> createTaskAndResultHosts;
    private List<String> restartHosts;
    
    /**
     * Resolved once by initAccessAddresses. A host name is looked up at that moment, so later DNS
     * changes are not picked up.
     */
    private @JsonIgnore List<InetAddress> createTaskAndResultHostsAddresses;
    private @JsonIgnore List<InetAddress> restartHostsAddresses;
    
    private String rrdDbDir;

    public FedmonWebApiServiceConfiguration(){
        // Only READ and ADMIN are mapped for the base class. The two extra levels are granted
        // solely by the overrides below.
        super(FedmonAccess.class, new BaseAccessEnumFactory<FedmonAccess>() {
            @Override
            public FedmonAccess getRead() {
                return FedmonAccess.READ;
            }

            @Override
            public FedmonAccess getAdmin() {
                return FedmonAccess.ADMIN;
            }
        });
    }

    @Override
    protected JsonLdObjectsMetaData createJsonLdObjectsMetaData() {
        // JSON-LD metadata is built from the package that holds the Testbed JSON class.
        return JsonLdObjectsMetaData.getInstance(Testbed.class.getPackage().getName());
    }

    @Override
    @JsonProperty
    public String getRrdDbDir() {
        return rrdDbDir;
    }

    @JsonProperty
    public void setRrdDbDir(String rrdDbDir) {
        this.rrdDbDir = rrdDbDir;
    }

    @JsonProperty
    public List<String> getCreateTaskAndResultUsers() {
        return createTaskAndResultUsers;
    }

    @JsonProperty
    public void setCreateTaskAndResultUsers(List<String> createTaskAndResultUsers) {
        this.createTaskAndResultUsers = createTaskAndResultUsers;
    }

    @JsonProperty
    public List<String> getRestartUsers() {
        return restartUsers;
    }

    @JsonProperty
    public void setRestartUsers(List<String> restartUsers) {
        this.restartUsers = restartUsers;
    }

    @JsonProperty
    public List<String> getCreateTaskAndResultHosts() {
        return createTaskAndResultHosts;
    }

    @JsonProperty
    public void setCreateTaskAndResultHosts(List<String> createTaskAndResultHosts) {
        this.createTaskAndResultHosts = createTaskAndResultHosts;
    }

    @JsonProperty
    public List<String> getRestartHosts() {
        return restartHosts;
    }

    @JsonProperty
    public void setRestartHosts(List<String> restartHosts) {
        this.restartHosts = restartHosts;
    }
    
    @Nonnull
    @Override
    protected UriTool createUriTool(String baseUrl) {
        return getJsonLdObjectsMetaData().makeUriTool(baseUrl, new SearchUriGenerator());
    }

    @Override
    @Nonnull
    @JsonIgnore
    protected Set<FedmonAccess> getUserBasedAccess(@Nonnull GeniUrn user) {
        // The base set is extended, not replaced. For example, a user who is listed in
        // restartUsers but not in createTaskAndResultUsers ends up with the base levels plus
        // RESTART.
        Set<FedmonAccess> res = super.getUserBasedAccess(user);
        if(createTaskAndResultUsersUrns.contains(user)){
            res.add(FedmonAccess.CREATE_TASK_AND_RESULT);
        }
        if(restartUsersUrns.contains(user)){
            res.add(FedmonAccess.RESTART);
        }
        LOG.debug("   access=" + res + " for user=\"" + user + "\"");
        return res;
    }

    @Override
    @Nonnull
    @JsonIgnore
    protected Set<FedmonAccess> getHostBasedAccess(@Nonnull String remoteAddress) {
        Set<FedmonAccess> res = super.getHostBasedAccess(remoteAddress);
        InetAddress remote;
        try {
             // If the address cannot be resolved, the catch block below returns only the base
             // levels, so that caller gets neither extra level.
             remote = InetAddress.getByName(remoteAddress);
             if (remote == null) {
                 LOG.warn("remote address is null");
             }
        } catch (UnknownHostException e) {
            LOG.error("Unknown host: \"" + remoteAddress + "\"", e);
            return res;
        }

        if (createTaskAndResultHostsAddresses.contains(remote)) {
            res.add(FedmonAccess.CREATE_TASK_AND_RESULT);
        }
        if (restartHostsAddresses.contains(remote)) {
            res.add(FedmonAccess.RESTART);
        }

        LOG.debug("   access=" + res + " for remoteAddress=\"" + remoteAddress + "\"");
        return res;
    }

    @Override
    @JsonIgnore
    protected synchronized void initAccessAddresses() {
        super.initAccessAddresses();

        // Both lists are created together inside this synchronized method, so checking the first
        // one is enough to tell whether initialisation already happened. Repeated calls leave the
        // lists untouched.
        if (createTaskAndResultHostsAddresses == null) {
            createTaskAndResultHostsAddresses = new ArrayList<>();
            restartHostsAddresses = new ArrayList<>();
            
            if (createTaskAndResultHosts != null) {
                for (String addressStr : createTaskAndResultHosts) {
                    try {
                        // An entry that cannot be resolved is logged and skipped. One bad host
                        // therefore does not stop the remaining entries from being loaded.
                        InetAddress address = InetAddress.getByName(addressStr);
                        if (address != null) {
                            createTaskAndResultHostsAddresses.add(address);
                        } else {
                            LOG.error("Config error: Invalid Internet address in createTaskAndResultHosts: " + addressStr);
                        }
                    } catch (UnknownHostException e) {
                        LOG.error("UnknownHostException calling InetAddress.getByName(\"" + addressStr + "\")", e);
                    }
                }
            }
            
            if (restartHosts != null) {
                for (String addressStr : restartHosts) {
                    try {
                        InetAddress address = InetAddress.getByName(addressStr);
                        if (address != null) {
                            restartHostsAddresses.add(address);
                        } else {
                            LOG.error("Config error: Invalid Internet address in restartHosts: " + addressStr);
                        }
                    } catch (UnknownHostException e) {
                        LOG.error("UnknownHostException calling InetAddress.getByName(\"" + addressStr + "\")", e);
                    }
                }
            }
        }

        assert createTaskAndResultHostsAddresses != null;
        assert restartHostsAddresses != null;
    }

    @Override
    @JsonIgnore
    protected synchronized void initAccessUrns() {
        super.initAccessUrns();

        if (createTaskAndResultUsersUrns == null) {
            createTaskAndResultUsersUrns = new ArrayList<>();
            restartUsersUrns = new ArrayList<>();
            
            if (createTaskAndResultUsers != null) {
                for (String uStr : createTaskAndResultUsers) {
                    // Entries are trimmed before parsing, so stray spaces around a URN in the
                    // configuration do not prevent a match. When parse returns null, the entry is
                    // logged and left out of the list.
                    GeniUrn urn = GeniUrn.parse(uStr.trim());
                    if (urn != null) {
                        createTaskAndResultUsersUrns.add(urn);
                    } else {
                        LOG.error("Config error: Invalid user URN in createTaskAndResultUsers: " + uStr);
                    }
                }
            }
            
            if (restartUsers != null) {
                for (String uStr : restartUsers) {
                    GeniUrn urn = GeniUrn.parse(uStr.trim());
                    if (urn != null) {
                        restartUsersUrns.add(urn);
                    } else {
                        LOG.error("Config error: Invalid user URN in restartUsers: " + uStr);
                    }
                }
            }
        }

        assert createTaskAndResultUsersUrns != null;
        assert restartUsersUrns != null;
    }
}
