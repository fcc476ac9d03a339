/*
 * Serves resource classes as JSON under /resourceclass. Reads fetch builders from the DAO, run
 * each one through the configuration's URI tool via setUriRecursive, and build the returned
 * objects with create(). Writes first call assureAccessAllowed with ADMIN for the request, then
 * change the DAO, then invalidate the cache of the JFedExperimenterGuiConfigResource. The cache
 * call comes after the DAO call, so it is reached only when the write returns normally. Update
 * answers by reading the stored row back through get.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceClassDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/resourceclass")
@Produces(MediaType.APPLICATION_JSON)
public class ResourceClassResource {
    private static final Logger LOG =  LoggerFactory.getLogger(ResourceClassResource.class);

    @Context
    UriInfo uriInfo;

    private final ResourceClassDao resourceClassDao;
    private final FedmonWebApiServiceConfiguration configuration;
    /**
     * Used only to invalidate its cache after each insert, delete and update here.
     */
    private final JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource;

    public ResourceClassResource(ResourceClassDao resourceClassDao,
                                 FedmonWebApiServiceConfiguration configuration,
                                 JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource) {
        this.resourceClassDao = resourceClassDao;
        this.configuration = configuration;
        this.jFedExperimenterGuiConfigResource = jFedExperimenterGuiConfigResource;
    }

    @GET
    @Timed
    public List<ResourceClass> all(@Context HttpServletRequest request) {
        // Unlike ResourceResource.all, a null list from the DAO is returned as null rather than
        // replaced by an empty list.
        List<ResourceClassBuilder> resBase = resourceClassDao.findAll();
        if (resBase==null)
            return null;
        List<ResourceClass> res=new ArrayList<>();
        for (ResourceClassBuilder rb : resBase) {
            // setUriRecursive returns the builder to use, and its result replaces rb before
            // create(), so the built object carries whatever URIs the tool set.
            rb = configuration.getUriTool().setUriRecursive(rb, false);
            res.add(rb.create());
        }
        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public ResourceClass get(@NotNull @PathParam("id") String id) {
        ResourceClassBuilder resBuilder = resourceClassDao.findById(id);
        // A missing id becomes a JAX-RS NotFoundException, which the framework turns into a 404.
        if (resBuilder==null)
            throw new NotFoundException("There is no object with id=" + id);
        resBuilder = configuration.getUriTool().setUriRecursive(resBuilder, false);
        return resBuilder.create();
    }

    @POST
    @Timed
    public void insert(@NotNull final ResourceClass resourceClass, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // The method is void, so the client gets no copy of the stored class back, unlike update.
        resourceClassDao.insert(resourceClass);
        jFedExperimenterGuiConfigResource.invalidateCache();
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        resourceClassDao.delete(id);
        jFedExperimenterGuiConfigResource.invalidateCache();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public ResourceClass update(@NotNull @PathParam("id") String id,
                                ResourceClass resourceClass, @Context HttpServletRequest request) {
        // The access check is the first step, ahead of the body id check and the DAO write.
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        //check that the ID in the request body is the same as the :id part of the URL path
        if (resourceClass.getId()==null  ||  !resourceClass.getId().equals(id))
            throw new WebApplicationException("ID of provided ResourceClass differs with ID in request URL path", Response.Status.BAD_REQUEST);

        resourceClassDao.update(resourceClass);
        jFedExperimenterGuiConfigResource.invalidateCache();
        // Re-reading through get returns the stored state with its URIs set; if the row is missing
        // after the update, this throws NotFoundException.
        return get(id);
    }

}
