/*
 * Reads GUI configuration for a collection of config-set ids from PostgreSQL and merges it into
 * one JFedExperimenterGuiConfigBuilder. getConfig runs two reads in one transaction.
 * findResourceClassByUserConfigSet folds joined class/resource rows into one ResourceClassBuilder
 * per class, and getUserConfigSets parses each configset row, including its JSON columns, into a
 * GuiConfigSet. getConfig then unions the server, message and login-site collections, overlays the
 * flag maps and keeps the GTS config. Both queries receive the ids as one comma-joined string that
 * the SQL splits back into an array.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSetBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.ResultIterator;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract because JDBI's SQL Object support generates the concrete class and supplies getHandle,
 * which both query methods use to build their statements.
 */
public abstract class JFedExperimenterGuiConfigDao implements GetHandle {
	
	private static final Logger LOG = LoggerFactory.getLogger(JFedExperimenterGuiConfigDao.class);
	
	/**
	 * These mappers are reused across calls and configured through setters, so each use below sets
	 * the id column right before calling map.
	 */
	private final ResourceMapper resourceMapper = new ResourceMapper();
	private final ResourceClassMapper resourceClassMapper = new ResourceClassMapper();
	
	
	public List<ResourceClassBuilder> findResourceClassByUserConfigSet(Collection<String> guiConfigSetIds) {
		// The id columns of both tables are aliased with a $ suffix so the two ids stay separate
		// within one flat row map.
		String resourceClassColumns = "rc.id AS resourceclass$id, rc.image_url, rc.image_id, rc.hrn, \n"
						+ "rc.visible_in_toolbox, rc.draggable_from_toolbox, rc.parent_id, rc.instantiate_as_id, \n"
						+ "array_to_string(rc.default_resource_id, ',') AS default_resource_id_csv, rc.weight";
		String resourceColumns =
				"r.id AS resource$id, r.server_id, r.rspec_element_name, r.layer3, \n"
				+ "r.require_fixed_node_assignment, r.require_disk_image, r.require_hardware_type, \n"
				+ "r.allow_fixed_node_assignment, r.allow_disk_image, r.allow_hardware_type, \n"
				+ "r.exclusive, r.allow_modify_exclusive, \n"
				+ "r.sliver_type, r.hardware_type, r.disk_image, r.component_urn, array_to_string(r.allowed_sliver_types, ',') AS allowed_sliver_types,"
				+ "r.allow_links, r.allow_stitched_links, r.default_link_type, array_to_string(r.allowed_link_types, ',') AS allowed_link_types,"
				+ " r.auto_filter_fixed_nodes_by_hardware_type, r.auto_filter_fixed_nodes_by_sliver_type, "
				+ "array_to_string(r.filter_fixed_nodes_by_hardware_type, ',') AS filter_fixed_nodes_by_hardware_type_csv, "
				+ "array_to_string(r.filter_fixed_nodes_by_sliver_type, ',') AS filter_fixed_nodes_by_sliver_type_csv, "
				+ "CAST(r.link_info AS TEXT) AS link_info_jsontext, "
				
				+ "overwrite_server_name, allow_site_selection ";

		
		// The LEFT JOINs give one row per (resource class, resource) pair, or a single row with
		// NULL resource columns for a class without resources mapped in the requested sets. The
		// && overlap keeps classes whose configset_id array shares any element with the requested ids.
		final String  queryString = "SELECT " + resourceClassColumns + ",\n         "
				+ resourceColumns
				+ "\n FROM resourceclass rc\n"
				+ " LEFT JOIN resourceclass_resource_map map ON rc.id = map.resourceclass_id \n"
				+ "   AND map.configset_id = ANY(string_to_array(#guiConfigSetsCsv, ',')::text[]) \n"
				+ " LEFT JOIN resource r ON r.id = map.resource_id \n"
				+ " WHERE rc.configset_id && string_to_array(#guiConfigSetsCsv, ',')::text[] ";
		LOG.debug("Using query: "+queryString);
		
		Handle h = getHandle();
		Query<Map<String,Object>> query = h.createQuery(queryString);
		// Lets the #guiConfigSetsCsv placeholders be bound by name; the name appears twice in the
		// query and both uses take the one bound value.
		query.setStatementRewriter(new HashPrefixStatementRewriter());
		
		
		// The ids are joined with commas and split again in SQL, so an id that itself contains a
		// comma would be split into two ids.
		String guiConfigSetsCsv = guiConfigSetIds.stream().collect(Collectors.joining(","));
		query = query.bind("guiConfigSetsCsv", guiConfigSetsCsv);
		
		
		// Keyed by class id so the several rows of one class fold into one builder; the TreeMap
		// also makes the returned list sorted by id string.
		Map<String, ResourceClassBuilder> resourceClassBuilderById = new TreeMap<>();
		final ResultIterator<Map<String,Object>> it = query.iterator();
		while (it.hasNext()) {
			final Map<String, Object> row = it.next();
			String resourceClassId = DaoCommon.rowString(row, "resourceclass$id");
			// Null when the LEFT JOIN found no mapped resource for this class in the requested
			// sets.
			Integer resourceId = DaoCommon.rowInteger(row, "resource$id");
			
			// rc is the driving table, so its id is present on every row; the assert checks this
			// only when assertions are enabled.
			assert resourceClassId != null;
			
			ResourceClassBuilder resourceClass = resourceClassBuilderById.get(resourceClassId);
			if (resourceClass == null) {
				try {
					// The mapper is switched to read the class id from the aliased column and to
					// skip config-set ids and default resources, which are not handled by the
					// mapper here; defaults are attached per row below.
					resourceClassMapper.setIncludeConfigSetIds(false);
					resourceClassMapper.setIncludeDefaultResources(false);
					resourceClassMapper.setIdColumnName("resourceclass$id");
					resourceClass = resourceClassMapper.map(row);
				} catch (SQLException e) {
					throw new RuntimeException("Exception mapping ResourceClass from "+row, e);
				}
				
				resourceClassBuilderById.put(resourceClassId, resourceClass);
			}
			
			// This comes from the rc columns, so every row of the same class carries the same
			// list.
			List<Integer> defaultResourceIds = DaoCommon.rowIntegerArray(row, "default_resource_id_csv");
			
			// A row without a resource only registers the class, leaving it with no resources.
			if (resourceId != null) {
				ResourceBuilder resource = null;
				try {
					resourceMapper.setIdColumnName("resource$id");
					resource = resourceMapper.map(row);
				} catch (SQLException e) {
					throw new RuntimeException("Exception mapping Resource from "+row, e);
				}
				
				resourceClass.addResourceBuilder(resource);
				
				// A resource is marked default only if it is both in the class's default list and
				// mapped for the requested sets; e.g. defaults {3,5} with mapped resources 3 and 7
				// give resources 3 and 7 and default 3 only, and 5 never appears.
				if (defaultResourceIds != null && defaultResourceIds.contains(resourceId)) {
					resourceClass.addDefaultResourceBuilder(resource);
				}
				
			}
		}
		
		return new ArrayList<>(resourceClassBuilderById.values());
	}
	
	/**
	 * Matches configset ids exactly with ANY and maps each row here, reading the aliases chosen in
	 * the SELECT, rather than through GuiConfigSetMapper.
	 */
	public List<GuiConfigSet> getUserConfigSets(Collection<String> guiConfigSetIds) {
		String queryString =
				"SELECT id,\n" +
				"         array_to_string(bindable_servers_id, ',') AS bindable_servers_csv,\n" +
				"         array_to_string(hide_servers_id, ',') AS hide_servers_csv, \n" +
				"         flags::text AS flags_text, \n" +
				"         gts::text AS gts_json_text, \n" +
				"         triggered_messages::text AS triggered_messages_json_text, \n" +
				"         login_sites::text AS login_sites_json_text \n" +
				" FROM configset\n" +
				" WHERE id = ANY(string_to_array(#guiConfigSetsCsv, ','))";
		LOG.debug("Using query: "+queryString);
		
		Handle h = getHandle();
		Query<Map<String,Object>> query = h.createQuery(queryString);
		query.setStatementRewriter(new HashPrefixStatementRewriter());
		
		String guiConfigSetsCsv = guiConfigSetIds.stream().collect(Collectors.joining(","));
		query = query.bind("guiConfigSetsCsv", guiConfigSetsCsv);
		
		List<GuiConfigSet> res = new ArrayList<>();
		
		final ResultIterator<Map<String,Object>> it = query.iterator();
		while (it.hasNext()) {
			final Map<String, Object> row = it.next();
			
			String id = DaoCommon.rowString(row, "id");
			// Server ids become ID-only Server stubs via idToServer, which passes a null list
			// through as null.
			List<Server> bindableServers = idToServer(DaoCommon.rowIntegerArray(row, "bindable_servers_csv"));
			List<Server> hideServers = idToServer(DaoCommon.rowIntegerArray(row, "hide_servers_csv"));
			String flagsStr = DaoCommon.rowString(row, "flags_text");
			String gtsJsonStr = DaoCommon.rowString(row, "gts_json_text");
			String triggeredMessagesJsonStr = DaoCommon.rowString(row, "triggered_messages_json_text");
			String loginSitesJsonStr = DaoCommon.rowString(row, "login_sites_json_text");
			
			GuiConfigSetBuilder guiConfigSetBuilder = new GuiConfigSetBuilder();
			guiConfigSetBuilder.setId(id);
			guiConfigSetBuilder.setBindableServers(bindableServers);
			guiConfigSetBuilder.setHideServers(hideServers);
			
			// Each JSON column is parsed with a new ObjectMapper, and a NULL column leaves that
			// field unset on the builder.
			if (flagsStr != null) {
				try {
					Map<String, Object> flagsJson = new ObjectMapper().readValue(flagsStr, Map.class);
					guiConfigSetBuilder.setFlags(flagsJson);
				} catch (IOException e) {
					LOG.error("Error parsing flag JSON in DB. \""+flagsStr+"\"");
					// On bad JSON the error is logged; assert false stops here only with
					// assertions enabled, otherwise the field stays unset and the set is still
					// returned.
					assert false;
				}
			}
			if (gtsJsonStr != null) {
				try {
					GtsConfig gtsConfig = new ObjectMapper().readValue(gtsJsonStr, GtsConfig.class);
					guiConfigSetBuilder.setGtsConfig(gtsConfig);
				} catch (IOException e) {
					LOG.error("Error parsing gts JSON in DB. \""+gtsJsonStr+"\"", e);
					assert false;
				}
			}
			if (triggeredMessagesJsonStr != null) {
				try {
					List<TriggeredMessage> triggeredMessages = new ObjectMapper().readValue(triggeredMessagesJsonStr, new TypeReference<List<TriggeredMessage>>() {});
					guiConfigSetBuilder.setTriggeredMessages(triggeredMessages);
				} catch (IOException e) {
					LOG.error("Error parsing gts JSON in DB. \""+triggeredMessagesJsonStr+"\"", e);
					assert false;
				}
			}
			if (loginSitesJsonStr != null) {
				try {
					List<LoginSite> loginSites = new ObjectMapper().readValue(loginSitesJsonStr, new TypeReference<List<LoginSite>>() {});
					guiConfigSetBuilder.setLoginSites(loginSites);
				} catch (IOException e) {
					LOG.error("Error parsing gts JSON in DB. \""+loginSitesJsonStr+"\"", e);
					assert false;
				}
			}
			
			res.add(guiConfigSetBuilder.create());
		}
		
		return res;
	}
	
	/**
	 * Runs both reads on the same handle inside one transaction.
	 */
	@Transaction
	public JFedExperimenterGuiConfigBuilder getConfig(Collection<String> guiConfigSetIds) {
		// Classes are loaded independently of the sets; a class is returned when its configset_id
		// array overlaps the ids, even if no matching configset row exists.
		List<ResourceClassBuilder> resourceClasses =  findResourceClassByUserConfigSet(guiConfigSetIds);
		List<GuiConfigSet> guiConfigSets =  this.getUserConfigSets(guiConfigSetIds);
		
		// Sets drop duplicates across config sets as judged by equals and hashCode of the element
		// types.
		Set<Server> bindableServers = new HashSet<>();
		Set<Server> hideServers = new HashSet<>();
		// Flags are overlaid in row order, so for a key present in two sets the later one wins;
		// the query has no ORDER BY, so that order is not fixed.
		Map<String, Object> mergedFlags = new TreeMap<>();
		GtsConfig gtsConfig = null;
		Set<TriggeredMessage> triggeredMessages = new HashSet<>();
		Set<LoginSite> loginSites = new HashSet<>();
		
		for (GuiConfigSet guiConfigSet : guiConfigSets) {
			assert guiConfigSet != null;
			
			if (guiConfigSet.getBindableServers() != null) {
				bindableServers.addAll(guiConfigSet.getBindableServers());
			}
			if (guiConfigSet.getHideServers() != null) {
				hideServers.addAll(guiConfigSet.getHideServers());
			}
			if (guiConfigSet.getFlags() != null) {
				mergedFlags.putAll(guiConfigSet.getFlags());
			}
			if (guiConfigSet.getGtsConfig() != null) {
				// At most one set is expected to carry a GTS config; with assertions disabled the
				// last non-null one wins.
				assert gtsConfig == null;
				gtsConfig = guiConfigSet.getGtsConfig();
			}
			if (guiConfigSet.getTriggeredMessages() != null) {
				triggeredMessages.addAll(guiConfigSet.getTriggeredMessages());
			}
			if (guiConfigSet.getLoginSites() != null) {
				loginSites.addAll(guiConfigSet.getLoginSites());
			}
			
		}
		
		JFedExperimenterGuiConfigBuilder resBuilder = new JFedExperimenterGuiConfigBuilder();
		// Empty collections are left unset on the result builder rather than set to empty lists.
		if (!bindableServers.isEmpty()) {
			resBuilder.setBindableServers(new ArrayList<>(bindableServers));
		}
		if (! hideServers.isEmpty()) {
			resBuilder.setHideServers(new ArrayList<>(hideServers));
		}
		if (! mergedFlags.isEmpty()) {
			resBuilder.setFlags(mergedFlags);
		}
		if (gtsConfig != null) {
			resBuilder.setGtsConfig(gtsConfig);
		}
		if (!triggeredMessages.isEmpty()) {
			resBuilder.setTriggeredMessages(triggeredMessages);
		}
		if (!loginSites.isEmpty()) {
			resBuilder.setLoginSites(loginSites);
		}
		
		// Set even when no class matched, in which case the list is empty.
		resBuilder.setResourceClassBuilders(resourceClasses);
		return resBuilder;
	}
	
	/**
	 * Turns ids into Resource stubs holding only the id, one per id in the same order; a null list
	 * gives null, and a null element gives a null element.
	 */
	static List<Resource> idToResource(List<Integer> resourceIds) {
		if (resourceIds == null)
			return null;
		return resourceIds.stream().map(i -> idToResource(i)).collect(Collectors.toList());
	}
	
	private static Resource idToResource(Integer resourceId) {
		if (resourceId == null)
			return null;
		return new ResourceBuilder()
				.setId(resourceId)
				.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
	}
	
	/**
	 * Same as idToResource but builds ID-only Server stubs, as used for the bindable and hidden
	 * server columns.
	 */
	private static List<Server> idToServer(List<Integer> serverIds) {
		if (serverIds == null)
			return null;
		return serverIds.stream().map(i -> idToServer(i)).collect(Collectors.toList());
	}
	
	private static Server idToServer(Integer serverId) {
		if (serverId == null)
			return null;
		return new ServerBuilder()
				.setId(serverId)
				.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
	}
	
	/**
	 * Same pattern for ResourceClass stubs keyed by string ids.
	 */
	private static List<ResourceClass> idToResourceClass(List<String> resourceClassIds) {
		if (resourceClassIds == null)
			return null;
		return resourceClassIds.stream().map(i -> idToResourceClass(i)).collect(Collectors.toList());
	}
	
	private static ResourceClass idToResourceClass(String resourceClassId) {
		if (resourceClassId == null)
			return null;
		return new ResourceClassBuilder()
				.setId(resourceClassId)
				.createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
	}
	
	
}
