/*
 * Turns one row of a configset query into an immutable GuiConfigSet. Plain columns are copied onto
 * a GuiConfigSetBuilder, the two server-id CSV columns are handed to DaoCommon.idsToServer, and
 * four JSON text columns are parsed with one shared Jackson mapper. A NULL JSON column leaves that
 * builder field unset, while unparsable JSON stops the mapping with a RuntimeException. The row
 * must expose exactly the column names read here.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSetBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class GuiConfigSetMapper implements ResultSetMapper<GuiConfigSet> {
	
	/**
	 * Built once from Dropwizard's preconfigured mapper and shared by every call; a configured
	 * Jackson ObjectMapper can serve reads from several threads, so no per-row mapper is needed.
	 */
	private static final ObjectMapper mapper = Jackson.newObjectMapper();
	
	
	
	/**
	 * The index and context are ignored; each call reads only the current row of resultSet and
	 * never moves the cursor.
	 */
	@Override
	public GuiConfigSet map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException {
		GuiConfigSetBuilder builder = new GuiConfigSetBuilder();
		builder.setId(resultSet.getString("id"));
		
		builder.setBindableServers(DaoCommon.idsToServer(resultSet.getString("bindable_servers_id_csv")));
		builder.setHideServers(DaoCommon.idsToServer(resultSet.getString("hide_servers_id_csv")));
		
		builder.setDescription(resultSet.getString("description"));
		
		String flagsJsonStr = resultSet.getString("flags_jsonstr");
		if (flagsJsonStr != null) {
			try {
				// With raw Map.class Jackson builds a plain map of JSON values, with nested
				// objects as nested maps; for example {"a":1} gives key "a" with Integer 1.
				Map<String, Object> flags = mapper.readValue(flagsJsonStr, Map.class);
				builder.setFlags(flags);
			} catch (IOException e) {
				// map may only throw SQLException, so the checked IOException is wrapped, and the
				// whole query then fails on this row.
				throw new RuntimeException("Failed to convert JSON for \"flags\" in DB to Map<String, Object>", e);
			}
		}
		
		String gtsJsonStr = resultSet.getString("gts_jsonstr");
		if (gtsJsonStr != null) {
			try {
				GtsConfig gtsConfig = mapper.readValue(gtsJsonStr, GtsConfig.class);
				builder.setGtsConfig(gtsConfig);
			} catch (IOException e) {
				throw new RuntimeException("Failed to convert JSON for \"gts\" in DB to GtsConfig",e);
			}
		}

		String triggeredMessagesJsonStr = resultSet.getString("triggered_messages_jsonstr");
		if (triggeredMessagesJsonStr != null) {
			try {
				// The collection type is built at runtime so each element is bound as a
				// TriggeredMessage; plain List.class would leave the elements as maps.
				List<TriggeredMessage> messages = mapper.readValue(triggeredMessagesJsonStr, mapper.getTypeFactory().constructCollectionType(List.class, TriggeredMessage.class));
				builder.setTriggeredMessages(messages);
			} catch (IOException e) {
				throw new RuntimeException("Failed to convert JSON for \"triggered_messages\" in DB to List<TriggeredMessage>",e);
			}
		}
		
		String loginSitesJsonStr = resultSet.getString("login_sites_jsonstr");
		if (loginSitesJsonStr != null) {
			try {
				List<LoginSite> loginSites = mapper.readValue(loginSitesJsonStr, mapper.getTypeFactory().constructCollectionType(List.class, LoginSite.class));
				builder.setLoginSites(loginSites);
			} catch (IOException e) {
				throw new RuntimeException("Failed to convert JSON for \"login_sites\" in DB to List<LoginSite>",e);
			}
		}
		
		return builder.create();
	}
}
