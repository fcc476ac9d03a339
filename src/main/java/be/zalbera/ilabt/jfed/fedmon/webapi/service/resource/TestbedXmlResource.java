/*
 * Produces an XML authority list from the testbeds returned by the DAO. testbedsXml queries
 * testbedDao with all filter arguments null and turns each server of a testbed into a
 * LegacySfaAuthority, or the testbed itself into one when it has no servers. It collects these in
 * a LegacyAuthorityListModel, where it looks them up by URN with getByUrnExact, and serializes the
 * model with LegacyStoredAuthorityList.toXml. The static helpers translate between service API
 * strings and GeniServerRole values, and between server flag strings and SpecialCase values. For
 * the flags they use two lookup maps filled once from Server.Flag in a static initializer.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.authority.binding.Authorities;
import be.zalbera.ilabt.jfed.lowlevel.authority.legacy.LegacyAuthorityListModel;
import be.zalbera.ilabt.jfed.lowlevel.authority.legacy.LegacySfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.authority.legacy.LegacyStoredAuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.lib.Gid;
import be.zalbera.ilabt.jfed.lowlevel.lib.ServerType;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;

import com.codahale.metrics.annotation.Timed;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/testbeds.xml")
@Produces({MediaType.APPLICATION_XML})
public class TestbedXmlResource {
    private static final Logger LOG = LoggerFactory.getLogger(TestbedXmlResource.class);

    @Context
    UriInfo uriInfo;

    private final ServiceDao serviceDao;
    private final TestbedDao testbedDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public TestbedXmlResource(TestbedDao testbedDao,
                              ServiceDao serviceDao,
					   FedmonWebApiServiceConfiguration configuration) {
    	this.testbedDao = testbedDao;
    	this.serviceDao = serviceDao;
        this.configuration = configuration;
    }

    @GET
    @Timed
    @Produces(MediaType.APPLICATION_XML)
    public String testbedsXml() {
    	//Returns a String with XML testbeds
		//NOTE: we need an Application/XML format, not JSON!

    	List<TestbedBuilder> testbeds = testbedDao.query(
    			configuration.getUriTool(),
				null,
				null,
				null,
				null,
				null,
				true);
		LOG.debug("testbedsXml() Got "+testbeds.size()+" testbeds");

		// Only read to name the earlier testbed in the duplicate-URN warning; it never affects the
		// output.
		Map<String, Testbed> testbedsByUrnStringForDebugging=new HashMap<>();

    	LegacyAuthorityListModel authorityListModel = new LegacyAuthorityListModel();
    	// Each testbed is built from its builder. The try blocks below isolate failures per
    	// server, or per server-less testbed, so one bad entry is logged and the rest of the list
    	// is still produced.
    	for (TestbedBuilder testbedBuilder : testbeds) {
			Testbed testbed = testbedBuilder.create();
			if (testbed.getServers()!=null && !testbed.getServers().isEmpty()) {
				LOG.debug("testbedsXml() Got "+testbed.getServers().size()+" servers for testbed "+testbed.getId());
				for (Server server : testbed.getServers()) {
					try {
						// With several servers each one gets its own name as hrn; a single server
						// takes the testbed's long name, e.g. a one-server testbed with long name
						// "X Lab" yields hrn "X Lab".
						String hrn = testbed.getServers().size() > 1 ? server.getName() : testbed.getLongName();
						LegacySfaAuthority.Location location;
						if (server.getLocation()!=null){
							Location serverLocation=server.getLocation();
							location = new LegacySfaAuthority.Location(serverLocation.getCountryCode(), serverLocation.getLatitude(), serverLocation.getLongitude());
						} else{
							location = null;
						}

						List<LegacySfaAuthority.ProxyInfo> proxies;
						// proxies stays null when the testbed lists none, but becomes an empty
						// list when it lists only non-SSH proxies.
						if (testbed.getProxies()!=null && !testbed.getProxies().isEmpty()){
							proxies = new ArrayList<>();
							for (Proxy proxy: testbed.getProxies()){
								if (!proxy.getType().equalsIgnoreCase("SSH")){
									//only SSH proxies are imported
									continue;
								}
								Authorities.Authority.Proxies.Proxy p = new Authorities.Authority.Proxies.Proxy();
								p.setHostKey(proxy.getHostKey());
								p.setPortRange(proxy.getPortRange());
								p.setHostname(proxy.getHostname());
								p.setProxyType("jFed SSH Proxy");
								proxies.add(new LegacySfaAuthority.ProxyInfo(p));
							}
						} else {
							proxies = null;
						}
						Gid gid=null;
						Map<ServerType, URL> urls = new HashMap<>();

						if (server.getServices()!=null){
							LOG.debug("testbedsXml() Got "+server.getServices().size()+" services for testbed "+testbed.getId()+" server "+server.getId());
							for (Service service: server.getServices()){
								// The map is keyed by ServerType, so two services with the same
								// API and version keep only the later URL. An unknown API or a
								// malformed URL throws here, and the outer catch skips the whole
								// server.
								urls.put(getServiceServerType(service), new URL(service.getUrl()));
							}
						} else {
							LOG.debug("testbedsXml() Got null services for testbed "+testbed.getId()+" server "+server.getId());
						}

						// The continue statements here skip only the current server and move on to
						// the next one in the server loop.
						if (testbed.getDefaultComponentManagerUrn()==null){
							LOG.warn("A Testbed has NO component manager URN. Skipping it. Testbed id="+testbed.getId());
							continue;
						}

						// Every server of a testbed uses the testbed's component manager URN, so
						// only the first server added under a URN becomes an authority; later
						// servers, from this or another testbed, are logged and skipped.
						if (authorityListModel.getByUrnExact(testbed.getDefaultComponentManagerUrn()) != null){
							//duplicate component manager URN: skip this testbed
							LegacySfaAuthority existingAuth=authorityListModel.getByUrnExact(testbed.getDefaultComponentManagerUrn());
							Testbed existingTestbed=testbedsByUrnStringForDebugging.get(testbed.getDefaultComponentManagerUrn());
							LOG.warn("A Testbed has with component manager URN " + testbed.getDefaultComponentManagerUrn() + " already exists (" + existingAuth.getName() + " testbedId=" + (existingTestbed==null?"<no testbed found>":existingTestbed.getId()) + ")! Skipping this one. Testbed id="+testbed.getId());
							continue;
						}

						testbedsByUrnStringForDebugging.put(testbed.getDefaultComponentManagerUrn(), testbed);

						LegacySfaAuthority auth = new LegacySfaAuthority(testbed.getDefaultComponentManagerUrn(), hrn,
								location,
								urls,
								proxies,
								gid,
								server.getServerType());
						auth.setSource(null);
						if (server.getAllowedCertificateAlias()!=null){
							auth.setAllowedCertificateHostnameAlias(Arrays.asList(server.getAllowedCertificateAlias()));
						}
						if (server.getCertificateChain()!=null){
							auth.addPemSslTrustCert(server.getCertificateChain());
						}
						auth.setReconnectEachTime(false);
						// RECONNECT_EACH_TIME is both a special case and a separate reconnect
						// setting, so it also switches that setting from false to true.
						for (LegacySfaAuthority.SpecialCase specialCase : getSpecialCases(server)) {
							auth.setSpecialCase(specialCase, true);
							if (specialCase== LegacySfaAuthority.SpecialCase.RECONNECT_EACH_TIME){
								auth.setReconnectEachTime(true);
							}
						}
						try {
							// The SCS URN comes from the server's own default SCS reference when
							// that carries a URN. Otherwise it comes from a lookup of the full
							// service by id, which needs serviceDao.
							if (server.getDefaultScs() != null && server.getDefaultScs().getId()!=null) {
								if (server.getDefaultScs().getUrn() != null) {
									auth.setDefaultScsUrn(new GeniUrn(server.getDefaultScs().getUrn()));
								} else if (serviceDao != null) {
									Service fullScsService = serviceDao.findById(server.getDefaultScs().getId());
									if (fullScsService != null && fullScsService.getUrn() != null) {
										auth.setDefaultScsUrn(new GeniUrn(fullScsService.getUrn()));
									} else if (fullScsService == null) {
										LOG.warn("did not find default SCS service " + server.getDefaultScs().getId());
									} else if (fullScsService.getUrn() == null) {
										LOG.warn("Default SCS service has no urn :" + fullScsService);
									}
								} else {
									LOG.warn("serviceDao is null, cannot fetch default SCS " + server.getDefaultScs().getId());
								}
							}
						} catch (Exception e) {
							// Any exception while resolving the SCS, such as one from GeniUrn,
							// only clears the default SCS URN; the authority is still added below.
							LOG.warn("Problem processing SCS urn: "+server.getDefaultScs());
							auth.setDefaultScsUrn(null); //be safe, do not try to decode again
						}

						authorityListModel.addAuthority(auth);
					} catch (Exception e) {
						// Logged with the stack trace, after which the loop continues with the
						// next server.
						LOG.error("Error processing Testbed "+testbed.getId()+" Server "+server.getId(), e);
					}
				}
			}else {
				// A testbed without servers still yields one authority, named by its long name,
				// with no URLs, no location and server type "fake".
				LOG.debug("testbedsXml() Got null or empty servers for testbed "+testbed.getId());
				//A testbed without servers.

				try {
					String hrn = testbed.getLongName();

					List<LegacySfaAuthority.ProxyInfo> proxies;
					if (testbed.getProxies() != null && !testbed.getProxies().isEmpty()) {
						proxies = new ArrayList<>();
						for (Proxy proxy : testbed.getProxies()) {
							if (!proxy.getType().equalsIgnoreCase("SSH")) {
								//only SSH proxies are imported
								continue;
							}
							Authorities.Authority.Proxies.Proxy p = new Authorities.Authority.Proxies.Proxy();
							p.setHostKey(proxy.getHostKey());
							p.setPortRange(proxy.getPortRange());
							p.setHostname(proxy.getHostname());
							p.setProxyType("jFed SSH Proxy");
							proxies.add(new LegacySfaAuthority.ProxyInfo(p));
						}
					} else {
						proxies = null;
					}
					Gid gid = null;
					Map<ServerType, URL> urls = null;

					// Here continue moves on to the next testbed, since no server loop encloses
					// it.
					if (testbed.getDefaultComponentManagerUrn() == null) {
						LOG.warn("A Testbed has NO component manager URN. Skipping it. Testbed id=" + testbed.getId());
						continue;
					}

					if (authorityListModel.getByUrnExact(testbed.getDefaultComponentManagerUrn()) != null) {
						//duplicate component manager URN: skip this testbed
						LegacySfaAuthority existingAuth = authorityListModel.getByUrnExact(testbed.getDefaultComponentManagerUrn());
						Testbed existingTestbed = testbedsByUrnStringForDebugging.get(testbed.getDefaultComponentManagerUrn());
						LOG.warn("A Testbed has with component manager URN " + testbed.getDefaultComponentManagerUrn() + " already exists (" + existingAuth.getName() + " testbedId=" + (existingTestbed == null ? "<no testbed found>" : existingTestbed.getId()) + ")! Skipping this one. Testbed id=" + testbed.getId());
						continue;
					}

					testbedsByUrnStringForDebugging.put(testbed.getDefaultComponentManagerUrn(), testbed);

					LegacySfaAuthority.Location location=null;

					LegacySfaAuthority auth = new LegacySfaAuthority(testbed.getDefaultComponentManagerUrn(), hrn,
							location,
							urls,
							proxies,
							gid,
							"fake");
					auth.setSource(null);
					auth.setReconnectEachTime(false);

					// Only an organisation id of exactly "fake-edge-vlan" marks the authority as
					// supporting stitching.
					if ( (testbed.getOrganisationId()!=null) && testbed.getOrganisationId().equals("fake-edge-vlan")){
						auth.setSpecialCase(LegacySfaAuthority.SpecialCase.SUPPORTS_STITCHING, true);
					}

					authorityListModel.addAuthority(auth);
				} catch (Exception e) {
					LOG.error("Error processing Testbed "+testbed.getId()+" without Server", e);
				}

			}
    	}

    	// Only the authorities that were added are serialized, so skipped servers and testbeds are
    	// absent from the XML.
    	return LegacyStoredAuthorityList.toXml(authorityListModel);
    }

	// The version string goes into ServerType unchanged; only the API name is normalized, and an
	// unrecognized API throws IllegalArgumentException from apiToServerRole.
	public static ServerType getServiceServerType(Service service){
		ServerType.GeniServerRole role=apiToServerRole(service.getApi());
		return new ServerType(role, service.getApiVersion());
	}

	// Matching ignores case and punctuation: "Geni.AM" becomes "geniam" and maps to AM, and
	// "ProtoGeni.SA" becomes "protogenisa" and maps to PROTOGENI_SA. A prefix branch that finds no
	// exact match falls through to the later checks, and anything left unmatched ends in
	// IllegalArgumentException. The asserts need enabled assertions; without them an empty api
	// normalizes to an empty string and also ends in that exception.
	public static ServerType.GeniServerRole apiToServerRole(String api) {
		assert api!=null;
		assert !api.isEmpty();

		//lowercase and strip everything that is not alphanumeric
		String normalized=api.toLowerCase().replaceAll("[^A-Za-z0-9]", "");
		assert !normalized.isEmpty();

		// Both "am" and "geniam" give AM, and both "scs" and "geniscs" give SCS.
		if (normalized.equals("am")){
			return ServerType.GeniServerRole.AM;
		}

		if (normalized.equals("scs")){
			return ServerType.GeniServerRole.SCS;
		}

		if (normalized.startsWith("geni")) {
			if (normalized.equals("geniam")) {
				return ServerType.GeniServerRole.AM;
			} else if (normalized.equals("genisa")) {
				return ServerType.GeniServerRole.GENI_CH_SA;
			} else if (normalized.equals("genima")) {
				return ServerType.GeniServerRole.GENI_CH_MA;
			} else if (normalized.equals("genich")) {
				return ServerType.GeniServerRole.GENI_CH;
			} else if (normalized.equals("geniscs")) {
				return ServerType.GeniServerRole.SCS;
			}
		} else if (normalized.startsWith("protogeni")) {
			if (normalized.equals("protogenisa")) {
				return ServerType.GeniServerRole.PROTOGENI_SA;
			} else if (normalized.equals("protogenich")) {
				return ServerType.GeniServerRole.PROTOGENI_CH;
			}
		} else if (normalized.startsWith("fed4fire")) {
			if (normalized.equals("fed4firefedmon")){
				return ServerType.GeniServerRole.Fedmon;
			}else if (normalized.equals("fed4firereputationservice")){
				return ServerType.GeniServerRole.REPUTATION_SERVICE;
			}else if (normalized.equals("fed4firereservationcalendarpage")){
				return ServerType.GeniServerRole.ReservationCalendarPage;
			}else if (normalized.equals("fed4fireslacollector")){
				return ServerType.GeniServerRole.SLA_COLLECTOR;
			}
		}

		// These names match without the long prefix, e.g. "Fed4Fire.SlaCollector" and
		// "SlaCollector" both give SLA_COLLECTOR. In the PlanetLab branch, "planetlab.sr" gives
		// PlanetLabSliceRegistry.
		if (normalized.equals("reservationcalendarpage")){
			return ServerType.GeniServerRole.ReservationCalendarPage;
		}else if (normalized.equals("slacollector")){
			return ServerType.GeniServerRole.SLA_COLLECTOR;
		}else if (normalized.equals("gts")){
			return ServerType.GeniServerRole.GTS_REST;
		}else if (normalized.startsWith("planetlab")) {
			if (normalized.equals("planetlabsliceregistry")) {
				return ServerType.GeniServerRole.PlanetLabSliceRegistry;
			}else if (normalized.equals("planetlabsr")) {
				return ServerType.GeniServerRole.PlanetLabSliceRegistry;
			}
		}

		throw new IllegalArgumentException("Invalid server role: \""+api+"\""+"  (normalized="+normalized+")");
	}
	// Every string returned here normalizes in apiToServerRole back to the same role, e.g.
	// "Fed4Fire.SlaCollector" becomes "fed4fireslacollector" and maps to SLA_COLLECTOR. A role
	// without a case falls through to the RuntimeException, and a null role throws
	// NullPointerException from the switch.
	public static String serverRoleToApi(ServerType.GeniServerRole role) {
		switch (role) {

			case PlanetLabSliceRegistry: return "PlanetLabSliceRegistry";
			case PROTOGENI_SA: return "ProtoGeni.SA";
			case AM: return "Geni.AM";
			case PROTOGENI_CH: return "ProtoGeni.CH";
			case GENI_CH: return "Geni.CH";
			case GENI_CH_SA: return "Geni.SA";
			case GENI_CH_MA: return "Geni.MA";
			case SCS: return "Geni.SCS";
			case GTS_REST: return "GTS";


			case Fedmon: return "Fed4Fire.Fedmon";
			case ReservationCalendarPage: return "Fed4Fire.ReservationCalendarPage";
			case SLA_COLLECTOR: return "Fed4Fire.SlaCollector";
			case REPUTATION_SERVICE: return "Fed4Fire.ReputationService";
		}

		throw new RuntimeException("Unsupported ServerType.GeniServerRole "+role);
	}

	// Filled once from Server.Flag in the static block. The first map goes from a flag's JSON text
	// to its special case id, and the second goes the other way.
	static Map<String, String> specialCaseIdByFlag = new HashMap<>();
	static Map<String, String> flagBySpecialCaseId = new HashMap<>();
	static {
		for (Server.Flag flag: Server.Flag.values()){
			specialCaseIdByFlag.put(flag.getJsonText(),flag.getSpecialCaseId());
			flagBySpecialCaseId.put(flag.getSpecialCaseId(), flag.getJsonText());
		}
	}
	public static Set<LegacySfaAuthority.SpecialCase> getSpecialCases(Server server) {
    	// A null flag list gives an immutable empty set; duplicate flags collapse into one entry
    	// of the HashSet.
    	if (server.getFlags()==null){
    		return Collections.emptySet();
		}

    	Set<LegacySfaAuthority.SpecialCase> res = new HashSet<>();
    	for (String flag : server.getFlags()) {
			// A flag without a Server.Flag entry is tried as a special case id itself. A flag that
			// SpecialCase.fromString rejects with IllegalArgumentException is logged and left out.
			String specialCaseId=specialCaseIdByFlag.getOrDefault(flag, flag); //give flag name itself as default
			try {
				LegacySfaAuthority.SpecialCase specialCase = LegacySfaAuthority.SpecialCase.fromString(specialCaseId);
				res.add(specialCase);
			} catch (IllegalArgumentException e) {
				//probably unknown flag
				LOG.debug("Ignoring unknown flag \""+flag+"\" (mapped to "+specialCaseId+")");
				continue;
			}
		}

		return res;
	}
	public static String specialCaseToFlag(LegacySfaAuthority.SpecialCase specialCase) {
      	// Returns null when no Server.Flag has this special case's id.
      	return flagBySpecialCaseId.get(specialCase.getId());
	}
}
