/*
 * Serves single service records as JSON at /service. GET loads one service by id. PUT updates a
 * service after checking its ids and required fields. POST inserts a new service. PUT, POST and
 * DELETE each call the configuration's ADMIN access check. PUT and POST clear the shared resource
 * cache after writing. Responses go through the same steps as servers: the service is copied into
 * a ServiceBuilder, processed by the URI tool and minimized with FULL_WITH_MINIMAL_LINK_IDS.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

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

@Path("/service")
@Produces("application/json")
public class ServiceResource {
    @Context
    UriInfo uriInfo;

    private final ServiceDao serviceDao;
    private final FedmonWebApiServiceConfiguration configuration;
    /**
     * The same cache type is handed to the server resource, and both resources clear it in full
     * after each write they make.
     */
    private final SharedResourceCache sharedResourceCache;

    public ServiceResource(ServiceDao serviceDao, FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache) {
        this.serviceDao = serviceDao;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Service get(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {

        // A null result from the DAO means no service has this id and becomes a 404.
        Service res = serviceDao.findById(id);

        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);

        ServiceBuilder serviceBuilder = new ServiceBuilder(res);
        configuration.getUriTool().setUriRecursive(serviceBuilder);
        return serviceBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Service update(@NotNull @PathParam("id") Integer id, Service service, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // The body id must be present and equal the path id; a mismatch or a missing id gets 400.
        if (service.getId() == null || (!service.getId().equals(id)))
            throw new WebApplicationException("ID of provided Service differs with ID in request URL path", Response.Status.BAD_REQUEST);

        // When an @id is sent, its ASCII form must end with a slash followed by the path id: for
        // id 7, a URI ending in /service/7 passes, but one ending in /service/17 fails because its
        // last two characters are 17, not /7.
        if (service.getUri() != null && !service.getUri().toASCIIString().endsWith("/" + id))
            throw new WebApplicationException("@id of provided Service differs with ID in request URL path", Response.Status.BAD_REQUEST);

        // Unlike the id checks, api, apiVersion, url and urn are all required here, so a PUT must
        // send the full service.
        if (service.getApi() == null || service.getApiVersion() == null)
            throw new WebApplicationException("Service requires api and apiVersion to be specified", Response.Status.BAD_REQUEST);
        if (service.getUrl() == null)
            throw new WebApplicationException("Service requires URL to be specified", Response.Status.BAD_REQUEST);
        if (service.getUrn() == null)
            throw new WebApplicationException("Service requires URN to be specified", Response.Status.BAD_REQUEST);


        // With a server reference present, the row is only updated if it also belongs to that
        // server, so a service cannot be changed under a different server id. Without one, the
        // update matches on the service id alone. In both cases a row count of zero becomes a 404.
        if (service.getServer() != null) {
            int rowsChanged = serviceDao.updateIfSameServer(service);
            if (rowsChanged == 0)
                throw new WebApplicationException("Service with ID " + id + " and server ID " + service.getServerId() + " does not exist", Response.Status.NOT_FOUND); // TODO right return code?
        } else {
            int rowsChanged = serviceDao.updateIgnoreServer(service);
            if (rowsChanged == 0)
                throw new WebApplicationException("Service with ID " + id + " does not exist", Response.Status.NOT_FOUND); // TODO right return code?
        }

        sharedResourceCache.invalidateFull();

        // Reading back through get returns the stored state in the same minimized form as a GET.
        return get(id, request);
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Service insert(@NotNull Service service, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // The DAO returns the generated id, which is set on a builder copy of the posted service
        // for the response.
        Integer newId = serviceDao.insert(service);

        // The cache is cleared after the insert and before the response is built.
        sharedResourceCache.invalidateFull();

        ServiceBuilder res = new ServiceBuilder(service).setId(newId);
        configuration.getUriTool().setUriRecursive(res);
        return res.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);

    }
}
