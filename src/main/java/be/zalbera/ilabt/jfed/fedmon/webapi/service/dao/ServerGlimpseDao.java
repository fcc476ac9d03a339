/*
 * Reads, writes and patches the per-server glimpse row, which holds advertisement, health and
 * maintenance data as jsonb plus an integer reputation. Queries cast the jsonb columns to text
 * under *_json_text aliases, and ServerGlimpseMapper parses those back into a
 * ServerGlimpseBuilder. Writes serialize Java objects to JSON strings with a shared Jackson mapper
 * and let PostgreSQL cast them to jsonb. The upsert methods build their SQL at run time from
 * boolean flags, so only the chosen columns are written. Parameters are bound with #name syntax
 * through HashPrefixStatementRewriter on the handle obtained via GetHandle.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Update;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisterMapper(ServerGlimpseMapper.class)
public abstract class ServerGlimpseDao implements GetHandle {
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpseDao.class);

    /**
     * Returns one builder per table row, in no set order. The casts to text are needed because the
     * mapper reads these columns with getString and parses the JSON itself.
     */
    @SqlQuery("SELECT server_id," +
            "        CAST(advertisement_info AS text) AS advertisement_info_json_text," +
            "        CAST(health_info AS text) AS health_info_json_text," +
            "        CAST(maintenance AS text) AS maintenance_json_text," +
            "        reputation" +
            "  FROM serverglimpse")
    public abstract Collection<ServerGlimpseBuilder> findAllServerGlimpses();


    /**
     * Same column list as the full listing, filtered to one server.
     */
    @SqlQuery("SELECT server_id," +
            "        CAST(advertisement_info AS text) AS advertisement_info_json_text," +
            "        CAST(health_info AS text) AS health_info_json_text," +
            " " +
            "        CAST(maintenance AS text) AS maintenance_json_text," +
            "        reputation" +
            "  FROM serverglimpse " +
            " WHERE server_id = :serverId")
    public abstract ServerGlimpseBuilder getServerGlimpse(@Bind("serverId") Integer serverId);

    /**
     * Deleting a server that has no glimpse row raises no error, because the affected-row count is
     * discarded.
     */
    @SqlUpdate("DELETE FROM serverglimpse WHERE server_id = :serverId")
    public abstract void deleteByServerId(@Bind("serverId") Integer serverId);

    /**
     * Serializes a single MaintenanceInfo object, not a list, so the SQL below appends it as one
     * element to the stored array.
     */
    public void addMaintenance(@Nonnull Integer serverId, @Nonnull MaintenanceInfo maintenanceInfo) {
        addMaintenanceFromJsonString(serverId, maintenanceToJson(maintenanceInfo));
    }
    /**
     * Serializes the whole list into a JSON array that overwrites the column outright. An empty
     * list stores [] rather than NULL.
     */
    public void replaceMaintenances(@Nonnull Integer serverId, @Nonnull List<MaintenanceInfo> maintenanceInfos) {
        replaceMaintenancesFromJsonString(serverId, maintenanceToJson(maintenanceInfos));
    }

    /**
     * COALESCE first turns a NULL column into an empty jsonb array, since NULL || x would give
     * NULL. Then jsonb array || object appends the object. If no row exists for the server,
     * nothing is updated and no error is raised.
     */
    @SqlUpdate("UPDATE serverglimpse " +
            "SET maintenance = COALESCE(maintenance, CAST('[]' AS jsonb)) || CAST(:maintenance AS jsonb) " +
            "WHERE server_id=:serverId")
    abstract void addMaintenanceFromJsonString(@Bind("serverId") Integer serverId, @Bind("maintenance") String maintenance);

    /**
     * Unlike the add variant, this discards the previous value entirely. A server without a
     * glimpse row is left unchanged and no error is raised.
     */
    @SqlUpdate("UPDATE serverglimpse " +
            "SET maintenance = CAST(:maintenances AS jsonb) " +
            "WHERE server_id=:serverId")
    abstract void replaceMaintenancesFromJsonString(@Bind("serverId") Integer serverId, @Bind("maintenances") String maintenances);

    /**
     * Always delegates to the ON CONFLICT variant, so callers need a PostgreSQL server that
     * supports INSERT ... ON CONFLICT. The update-then-insert path is never chosen from here.
     */
    public void upsert(ServerGlimpse serverGlimpse, boolean updateAdvertisement, boolean updateHealth, boolean updateReputation, boolean updateMaintenance) {
        upsertPostPostgres95(serverGlimpse, updateAdvertisement, updateHealth, updateReputation, updateMaintenance);
    }

    @Transaction
    public void upsertPostPostgres95(ServerGlimpse serverGlimpse, boolean updateAdvertisement, boolean updateHealth, boolean updateReputation, boolean updateMaintenance) {
        // With no column selected there is nothing to write, and the SET clause would be empty.
        // The method therefore returns before touching the database.
        if (!(updateAdvertisement || updateHealth || updateMaintenance || updateReputation))
            return;

        // A separator follows a column only when that column is written and some later column is
        // too. Example with only health and reputation selected: has1stComma is false, has2ndComma
        // is true and has3rdComma is false, giving the column list server_id, health_info,
        // reputation.
        final boolean has1stComma = updateAdvertisement && (updateHealth || updateMaintenance || updateReputation);
        final boolean has2ndComma = updateHealth && (updateMaintenance || updateReputation);
        final boolean has3rdComma = updateMaintenance && updateReputation;

        // server_id is always present, so its comma is fixed. The three clauses reuse the same
        // flags, which keeps the column list, VALUES list and SET list in the same order and
        // length.
        String upsertString = "INSERT INTO serverglimpse (server_id, ";
        if (updateAdvertisement)
            upsertString += "advertisement_info";
        if (has1stComma)
            upsertString += ", ";
        if (updateHealth)
            upsertString += "health_info";
        if (has2ndComma)
            upsertString += ", ";
        if (updateMaintenance)
            upsertString += "maintenance";
        if (has3rdComma)
            upsertString += ", ";
        if (updateReputation)
            upsertString += "reputation";
        upsertString += ")";

        upsertString += " VALUES (#serverId,\n";
        if (updateAdvertisement)
            upsertString += "  CAST(#advertisementInfoJson AS jsonb)";
        if (has1stComma)
            upsertString += ",\n";
        if (updateHealth)
            upsertString += "  CAST(#healthInfoJson AS jsonb)";
        if (has2ndComma)
            upsertString += ",\n";
        if (updateMaintenance)
            upsertString += "  CAST(#maintenance AS jsonb)";
        if (has3rdComma)
            upsertString += ",\n";
        if (updateReputation)
            upsertString += "  #reputation";
        upsertString += ")\n";

        // On an existing server_id, only the selected columns are overwritten, using the values
        // from the proposed row. Unselected columns keep their stored data; on a fresh insert they
        // get their column defaults.
        upsertString += "   ON CONFLICT (server_id) DO UPDATE SET ";
        if (updateAdvertisement)
            upsertString += "advertisement_info=EXCLUDED.advertisement_info";
        if (has1stComma)
            upsertString += ",";
        if (updateHealth)
            upsertString += "health_info=EXCLUDED.health_info";
        if (has2ndComma)
            upsertString += ",";
        if (updateMaintenance)
            upsertString += "maintenance=EXCLUDED.maintenance";
        if (has3rdComma)
            upsertString += ",";
        if (updateReputation)
            upsertString += "reputation=EXCLUDED.reputation";


        Handle h = getHandle();
        Update upsert = h.createStatement(upsertString);
        // Needed because the generated SQL marks its parameters as #name, which this rewriter
        // recognizes.
        upsert.setStatementRewriter(new HashPrefixStatementRewriter());
        // All values are bound regardless of the flags. serverGlimpse.getServer() must be
        // non-null, and a null nested object binds as a null string through the *ToJson helpers,
        // which casts to a NULL jsonb.
        upsert = upsert.bind("serverId", serverGlimpse.getServer().getId());
        upsert = upsert.bind("advertisementInfoJson", advertisementInfoToJson( serverGlimpse.getAdvertisementInfo() ));
        upsert = upsert.bind("healthInfoJson", healthInfoToJson( serverGlimpse.getHealthInfo() ));
        upsert = upsert.bind("maintenance", maintenanceToJson( serverGlimpse.getMaintenance() ));
        upsert = upsert.bind("reputation", serverGlimpse.getReputation());

        int rows = upsert.execute();

        // INSERT ... ON CONFLICT DO UPDATE reports one row whether it inserted or updated, so any
        // other count is treated as a server error.
        if (rows != 1) {
            throw new WebApplicationException("upsert affected "+rows+" rows instead of the expected 1", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    // UPSERT: try an update first, insert when no row was updated
    @Transaction
    public void upsertPrePostgres95(ServerGlimpse serverGlimpse, boolean updateAdvertisement, boolean updateHealth) {
        // Only advertisement and health are handled on this path; maintenance and reputation
        // cannot be written through it.
        if (!(updateAdvertisement || updateHealth))
            return;

        // Controls the comma between the two SET assignments. Both flags true give
        // "advertisement_info=..., health_info=..."; either flag alone gives a single assignment.
        final boolean updateBoth = updateAdvertisement && updateHealth;

        String updateString = "UPDATE serverglimpse SET \n";
        if (updateAdvertisement)
            updateString += " advertisement_info=CAST(#advertisementInfoJson AS jsonb)";
        if (updateBoth)
            updateString += ",\n";
        if (updateHealth)
            updateString += "    health_info=CAST(#healthInfoJson AS jsonb)\n";
        updateString += " WHERE server_id=#serverId";


        // The INSERT names no columns, so it depends on the table's column order starting with
        // server_id, advertisement_info, health_info. It writes both JSON values even when a flag
        // was false.
        String insertString = "INSERT INTO serverglimpse VALUES (#serverId,\n" +
                "                               CAST(#advertisementInfoJson AS jsonb),\n" +
                "                               CAST(#healthInfoJson AS jsonb))";


        Handle h = getHandle();
        Update update = h.createStatement(updateString);
        update.setStatementRewriter(new HashPrefixStatementRewriter());
        update = update.bind("serverId", serverGlimpse.getServer().getId());
        update = update.bind("advertisementInfoJson", advertisementInfoToJson( serverGlimpse.getAdvertisementInfo() ));
        update = update.bind("healthInfoJson", healthInfoToJson( serverGlimpse.getHealthInfo() ));

        int rowsUpdated = update.execute();

        // Any count other than one, including zero when no row exists yet for the server, leads to
        // an insert.
        if (rowsUpdated != 1) {
            Update insert = h.createStatement(insertString);
            insert.setStatementRewriter(new HashPrefixStatementRewriter());
            insert = insert.bind("serverId", serverGlimpse.getServer().getId());
            insert = insert.bind("advertisementInfoJson", advertisementInfoToJson( serverGlimpse.getAdvertisementInfo() ));
            insert = insert.bind("healthInfoJson", healthInfoToJson( serverGlimpse.getHealthInfo() ));

            int rowsInserted = insert.execute();

            // Reached only when the update missed and the insert did not add exactly one row. The
            // message reports both counts.
            if (rowsInserted != 1) {
                throw new WebApplicationException("upsert failed both update and insert: affected "+rowsUpdated+" rows on update and "+rowsInserted+" rows on insert instead of the expected 1", Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
    }


    // TODO: get these from a common location
    private final static ObjectMapper MAPPER;
    /**
     * Configured once in the static block before any use. After that, Jackson allows the mapper to
     * be shared across threads.
     */
    static
    {
        MAPPER = Jackson.newObjectMapper();
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }

    /**
     * Null maps to null, so the bound parameter becomes SQL NULL. Serialization failures become
     * HTTP 500 errors.
     */
    private String advertisementInfoToJson(ServerGlimpse.AdvertisementInfo advertisementInfo) {
        if (advertisementInfo == null)
            return null;
        try {

            return MAPPER.writer().writeValueAsString(advertisementInfo);
        }catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting ServerGlimpse.AdvertisementInfo to JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    private String healthInfoToJson(ServerGlimpse.HealthInfo healthInfo) {
        if (healthInfo == null)
            return null;
        try {
            return MAPPER.writer().writeValueAsString(healthInfo);
        }catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting ServerGlimpse.HealthInfo to JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    /**
     * Overloaded with the single-object form below. This one writes a JSON array and is used for
     * replacing and for full upserts.
     */
    private String maintenanceToJson(List<MaintenanceInfo> maintenanceInfo) {
        if (maintenanceInfo == null)
            return null;
        try {
            return MAPPER.writer().writeValueAsString(maintenanceInfo);
        }catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting MaintenanceInfo to JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    /**
     * Writes one JSON object, which addMaintenance appends to the stored array.
     */
    private String maintenanceToJson(MaintenanceInfo maintenanceInfo) {
        if (maintenanceInfo == null)
            return null;
        try {

            return MAPPER.writer().writeValueAsString(maintenanceInfo);
        }catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting MaintenanceInfo to JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Maps each id to an ID_ONLY minimized Result and keeps list order. Null elements stay null
     * through the single-id overload.
     */
    private static List<Result> idToResult(List<Long> resultIds) {
        if (resultIds == null)
            return null;
        return resultIds.stream().map( i -> idToResult(i) ).collect(Collectors.toList());
    }
    private static Result idToResult(Long resultId) {
        if (resultId == null)
            return null;
        return new ResultBuilder().setId(resultId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }
    /**
     * Same pattern as for results: each id becomes an ID_ONLY minimized Server, and a null list or
     * null element stays null.
     */
    private static List<Server> idToServer(List<Integer> serverIds) {
        if (serverIds == null)
            return null;
        return serverIds.stream().map( i -> idToServer(i) ).collect(Collectors.toList());
    }
    private static Server idToServer(Integer serverId) {
        if (serverId == null)
            return null;
        return new ServerBuilder().setId(serverId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }
}
