package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserConfigSetMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserConfigSetMappingDao.UserConfigSetMapping;

import com.codahale.metrics.annotation.Timed;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Which users (authority and username, or a whole authority) get which GUI config sets. Admin
 * only, like GuiConfigSetResource.
 */
@Path("/userconfigsetmapping")
@Produces(MediaType.APPLICATION_JSON)
public class UserConfigSetMappingResource {
    private final UserConfigSetMappingDao userConfigSetMappingDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public UserConfigSetMappingResource(UserConfigSetMappingDao userConfigSetMappingDao,
                                        FedmonWebApiServiceConfiguration configuration) {
        this.userConfigSetMappingDao = userConfigSetMappingDao;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<UserConfigSetMapping> all(@Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        return userConfigSetMappingDao.findAll();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public UserConfigSetMapping insert(@NotNull UserConfigSetMapping mapping, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (mapping.getAuthority() == null || mapping.getGuiConfigSetId() == null)
            throw new BadRequestException("You need to specify authority and guiConfigSetId");
        userConfigSetMappingDao.insert(mapping);
        return mapping;
    }

    /**
     * Without username, the authority-wide row is removed.
     */
    @DELETE
    @Timed
    public void delete(@QueryParam("authority") String authority,
                       @QueryParam("username") String username,
                       @QueryParam("guiConfigSetId") String guiConfigSetId,
                       @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (authority == null || guiConfigSetId == null)
            throw new BadRequestException("You need to specify authority and guiConfigSetId");
        if (userConfigSetMappingDao.delete(new UserConfigSetMapping(authority, username, guiConfigSetId)) == 0)
            throw new NotFoundException("There is no such mapping");
    }
}
