/*
 * Serves monitored resources as JSON under /resource, with integer ids. A GET on the collection
 * goes through search, which picks findByServerId when a serverId query parameter is present and
 * all otherwise. Both of these, like get, map DAO builders through the configuration's URI tool
 * and create(). Insert, delete and update call assureAccessAllowed with ADMIN first, then the DAO,
 * then invalidate the JFedExperimenterGuiConfigResource cache. Insert answers with an object built
 * from the request plus the new id, while update answers by re-reading the row through get.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/resource")
@Produces(MediaType.APPLICATION_JSON)
public class ResourceResource {
    private static final Logger LOG =  LoggerFactory.getLogger(ResourceResource.class);

    @Context
    UriInfo uriInfo;

    private final ResourceDao resourceDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource;

    public ResourceResource(ResourceDao resourceDao, FedmonWebApiServiceConfiguration configuration, JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource) {
        this.resourceDao = resourceDao;
        this.configuration = configuration;
        this.jFedExperimenterGuiConfigResource = jFedExperimenterGuiConfigResource;
    }

    @GET
    @Timed
    public List<Resource> search(@Context HttpServletRequest request,
                             @Nullable @QueryParam("serverId") Integer serverId) {
        // A serverId of 0 is still non-null and takes the server filter; only an absent parameter
        // lists everything.
        if (serverId!=null)
            return findByServerId(request, serverId);
        return all(request);
    }

    /**
     * Carries no JAX-RS annotation, so HTTP reaches it only through search, and the request
     * argument is not read. A null DAO result becomes an empty list.
     */
    public List<Resource> all(HttpServletRequest request) {
        List<ResourceBuilder> resBase = resourceDao.findAll();
        if (resBase==null)
            return Collections.emptyList();
        List<Resource> res=new ArrayList<>();
        for (ResourceBuilder rb : resBase) {
            rb = configuration.getUriTool().setUriRecursive(rb, false);
            res.add(rb.create());
        }
        return res;
    }

    /**
     * Same mapping as all, but limited to the given server; a null DAO result also becomes an
     * empty list.
     */
    public List<Resource> findByServerId(HttpServletRequest request, Integer serverId) {
        List<ResourceBuilder> resBase = resourceDao.findByServerId(serverId);
        if (resBase==null)
            return Collections.emptyList();
        List<Resource> res=new ArrayList<>();
        for (ResourceBuilder rb : resBase) {
            rb = configuration.getUriTool().setUriRecursive(rb, false);
            res.add(rb.create());
        }
        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public Resource get(@NotNull @PathParam("id") Integer id) {
        ResourceBuilder resBuilder = resourceDao.findById(id);

        if (resBuilder==null)
            throw new NotFoundException("There is no object with id=" + id);

        resBuilder = configuration.getUriTool().setUriRecursive(resBuilder, false);
        return resBuilder.create();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Resource insert(@NotNull final Resource resource, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // The DAO hands back the generated id; null is treated as a failed insert and surfaces as
        // a RuntimeException.
        Integer newId = resourceDao.insert(resource);
        if (newId==null)
            throw new RuntimeException("Exception inserting resource");

        // The response is built from the request body and the new id, not re-read from the DAO, so
        // it gets no URIs from the URI tool.
        ResourceBuilder res = new ResourceBuilder(resource);
        res.setId(newId);
        // Normalises allowed sliver types for the response: null becomes empty, and an empty list
        // falls back to the single sliverType. For example, sliverType "x" with no allowed types
        // gives ["x"]; with sliverType null the list stays empty.
        if (res.getAllowedSliverTypes()==null)
            res.setAllowedSliverTypes(Collections.emptyList());
        if (res.getAllowedSliverTypes().isEmpty() && res.getSliverType()!=null)
            res.setAllowedSliverTypes(Collections.singletonList(res.getSliverType()));
        jFedExperimenterGuiConfigResource.invalidateCache();
        return res.create();
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        resourceDao.delete(id);
        jFedExperimenterGuiConfigResource.invalidateCache();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Resource update(@NotNull @PathParam("id") Integer id, Resource resource, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        //check that the ID in the request body is the same as the :id part of the URL path
        if (resource.getId()==null  ||  !resource.getId().equals(id))
            throw new WebApplicationException("ID of provided Resource differs with ID in request URL path", Response.Status.BAD_REQUEST);

        // Reached only when the body id equals the path id; a body with no id is rejected with 400
        // instead of taking the path id.
        resourceDao.update(resource);
        jFedExperimenterGuiConfigResource.invalidateCache();
        // Answers with the stored row, mapped through the URI tool like any other read.
        return get(id);
    }
}
