/*
 * Turns rows from the glimpse queries into ServerGlimpseBuilder objects. It expects the jsonb
 * columns already cast to text under the *_json_text aliases and parses each with a shared Jackson
 * mapper that rejects unknown properties. The server is attached as a builder holding only the id.
 * JSON that does not match the target classes surfaces as an HTTP 500 WebApplicationException
 * rather than an SQLException.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGlimpseMapper implements ResultSetMapper<ServerGlimpseBuilder> {
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpseMapper.class);

    /**
     * The row index and context are unused. Each JSON column is parsed independently, so a NULL
     * column gives a null field rather than failing the row.
     */
    @Override
    public ServerGlimpseBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        final ServerGlimpseBuilder builder = new ServerGlimpseBuilder();

        final ServerGlimpse.AdvertisementInfo advertisementInfo =
                advertisementInfoFromJson(r.getString("advertisement_info_json_text"));
        final ServerGlimpse.HealthInfo healthInfo =
                healthInfoFromJson(r.getString("health_info_json_text"));

        builder.setAdvertisementInfo(advertisementInfo);
        builder.setHealthInfo(healthInfo);

        // Only the id is set. Per JDBC, getInt returns 0 when server_id is SQL NULL.
        builder.setServerBuilder(new ServerBuilder().setId(r.getInt("server_id")));
        builder.setReputation( DaoCommon.rowInteger(r, "reputation") );
        builder.setMaintenance( maintenanceFromJson(r.getString("maintenance_json_text")) );

        return builder;
    }


    // TODO: get these from a common location
    private final static ObjectMapper MAPPER;
    /**
     * FAIL_ON_UNKNOWN_PROPERTIES is true, so a stored JSON key with no matching property in the
     * target class fails the whole row instead of being dropped.
     */
    static
    {
        MAPPER = Jackson.newObjectMapper();
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }
    /**
     * Public and static, so it can be called without a mapper instance; null input returns null.
     * JsonProcessingException must be caught before IOException, its superclass.
     */
    public static ServerGlimpse.AdvertisementInfo advertisementInfoFromJson(String json) {
        if (json == null)
            return null;
        try {
            return MAPPER.readValue(json, ServerGlimpse.AdvertisementInfo.class);
        }catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting AdvertisementInfo from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }catch (IOException e) {
            throw new WebApplicationException("IOException converting AdvertisementInfo from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    private static ServerGlimpse.HealthInfo healthInfoFromJson(String json) {
        if (json == null)
            return null;
        try {
            return MAPPER.readValue(json, ServerGlimpse.HealthInfo.class);
        }catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting HealthInfo from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }catch (IOException e) {
            throw new WebApplicationException("IOException converting HealthInfo from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    /**
     * Passes a List<MaintenanceInfo> collection type so Jackson creates MaintenanceInfo elements
     * rather than maps. The column holds a JSON array, as written by the DAO's replace and append
     * updates.
     */
    private static List<MaintenanceInfo> maintenanceFromJson(String json) {
        if (json == null)
            return null;
        try {
            return MAPPER.readValue(json,
                    MAPPER.getTypeFactory().constructCollectionType(List.class, MaintenanceInfo.class));
        }catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting maintenance from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }catch (IOException e) {
            throw new WebApplicationException("IOException converting maintenance from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
