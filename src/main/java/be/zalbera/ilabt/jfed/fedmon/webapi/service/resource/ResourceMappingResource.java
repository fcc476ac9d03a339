/*
 * Lists, adds and removes the links between a resource class, a resource and an optional GUI
 * config set. Each handler first checks admin access on the request, then validates its input,
 * then calls ResourceMappingDao. After a successful write it clears the cache of
 * JFedExperimenterGuiConfigResource. Because of this order, a rejected or failed request leaves
 * both the database and the cache unchanged.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceMappingDao.ResourceMapping;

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
 * Which resources a resource class offers in which GUI config set. Admin only; every write clears
 * the GUI config cache, as ResourceResource does.
 */
@Path("/resourcemapping")
@Produces(MediaType.APPLICATION_JSON)
public class ResourceMappingResource {
    /**
     * These are shared with the application, and the config resource is held only so that its
     * cache can be cleared.
     */
    private final ResourceMappingDao resourceMappingDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource;

    public ResourceMappingResource(ResourceMappingDao resourceMappingDao,
                                   FedmonWebApiServiceConfiguration configuration,
                                   JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource) {
        this.resourceMappingDao = resourceMappingDao;
        this.configuration = configuration;
        this.jFedExperimenterGuiConfigResource = jFedExperimenterGuiConfigResource;
    }

    @GET
    @Timed
    public List<ResourceMapping> all(@Context HttpServletRequest request) {
        // This runs before the DAO call, so a caller without access never reaches the database.
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        return resourceMappingDao.findAll();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public ResourceMapping insert(@NotNull ResourceMapping mapping, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // The GUI config set id may be null, so a mapping can exist without a config set.
        if (mapping.getResourceClassId() == null || mapping.getResourceId() == null)
            throw new BadRequestException("You need to specify resourceClassId and resourceId");
        // If the insert throws, the cache is not cleared and the exception reaches the client.
        resourceMappingDao.insert(mapping);
        jFedExperimenterGuiConfigResource.invalidateCache();
        // Returns the body as it was posted. Nothing the insert might change is read back.
        return mapping;
    }

    /**
     * Without guiConfigSetId, the row without config set is removed.
     */
    @DELETE
    @Timed
    public void delete(@QueryParam("resourceClassId") String resourceClassId,
                       @QueryParam("resourceId") Integer resourceId,
                       @QueryParam("guiConfigSetId") String guiConfigSetId,
                       @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (resourceClassId == null || resourceId == null)
            throw new BadRequestException("You need to specify resourceClassId and resourceId");
        // The mapping is matched on all three values. A count of 0 gives 404 and leaves the cache
        // unchanged.
        if (resourceMappingDao.delete(new ResourceMapping(resourceClassId, resourceId, guiConfigSetId)) == 0)
            throw new NotFoundException("There is no such mapping");
        // Cleared after the delete, so the next config request reads the new state.
        jFedExperimenterGuiConfigResource.invalidateCache();
    }
}
