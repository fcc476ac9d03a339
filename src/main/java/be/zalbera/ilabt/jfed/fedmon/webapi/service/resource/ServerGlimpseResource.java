package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;

import com.codahale.metrics.annotation.Timed;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The glimpse of a server (advertisement, health, reputation, maintenance), keyed by server id.
 * The monitoring writes it like results, so a PUT needs CREATE_TASK_AND_RESULT; maintenance and
 * removal are for admins.
 */
@Path("/serverglimpse")
@Produces(MediaType.APPLICATION_JSON)
public class ServerGlimpseResource {
    private final ServerGlimpseDao serverGlimpseDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final SharedResourceCache sharedResourceCache;

    public ServerGlimpseResource(ServerGlimpseDao serverGlimpseDao,
                                 FedmonWebApiServiceConfiguration configuration,
                                 SharedResourceCache sharedResourceCache) {
        this.serverGlimpseDao = serverGlimpseDao;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }

    @GET
    @Timed
    public List<ServerGlimpse> getAll() {
        return sharedResourceCache.getServerGlimpseCache().getAll();
    }

    @GET
    @Path("{serverId}")
    @Timed
    public ServerGlimpse get(@NotNull @PathParam("serverId") Integer serverId) {
        return sharedResourceCache.getServerGlimpseCache().getById(serverId);
    }

    /**
     * Only the parts present in the body are written; the others keep their stored values.
     */
    @PUT
    @Path("{serverId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public ServerGlimpse put(@NotNull @PathParam("serverId") Integer serverId,
                             @NotNull ServerGlimpse serverGlimpse,
                             @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

        if (serverGlimpse.getServerId() == null || !serverGlimpse.getServerId().equals(serverId))
            throw new BadRequestException("Server of provided ServerGlimpse differs with server ID in request URL path");

        serverGlimpseDao.upsert(serverGlimpse,
                serverGlimpse.getAdvertisementInfo() != null,
                serverGlimpse.getHealthInfo() != null,
                serverGlimpse.getReputation() != null,
                serverGlimpse.getMaintenance() != null);
        sharedResourceCache.getServerGlimpseCache().invalidateAllAndSingle(serverId);
        return get(serverId);
    }

    @POST
    @Path("{serverId}/maintenance")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public ServerGlimpse addMaintenance(@NotNull @PathParam("serverId") Integer serverId,
                                        @NotNull MaintenanceInfo maintenanceInfo,
                                        @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        serverGlimpseDao.addMaintenance(serverId, maintenanceInfo);
        sharedResourceCache.getServerGlimpseCache().invalidateAllAndSingle(serverId);
        return get(serverId);
    }

    @PUT
    @Path("{serverId}/maintenance")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public ServerGlimpse replaceMaintenances(@NotNull @PathParam("serverId") Integer serverId,
                                             @NotNull List<MaintenanceInfo> maintenanceInfos,
                                             @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        serverGlimpseDao.replaceMaintenances(serverId, maintenanceInfos);
        sharedResourceCache.getServerGlimpseCache().invalidateAllAndSingle(serverId);
        return get(serverId);
    }

    @DELETE
    @Path("{serverId}")
    @Timed
    public void delete(@NotNull @PathParam("serverId") Integer serverId, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        serverGlimpseDao.deleteByServerId(serverId);
        sharedResourceCache.getServerGlimpseCache().invalidateAllAndSingle(serverId);
    }
}
