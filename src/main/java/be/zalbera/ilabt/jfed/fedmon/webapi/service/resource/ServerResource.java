/*
 * Serves server records as JSON at /server. GET loads a server together with its services. PUT
 * updates only the server's own fields. POST creates a server and any services nested in it. The
 * PUT, POST and DELETE handlers each call the configuration's ADMIN access check, and PUT and POST
 * clear the shared resource cache after writing through the DAOs. Each returned server is copied
 * into a ServerBuilder, passed through the configuration's URI tool and minimized with
 * FULL_WITH_MINIMAL_LINK_IDS.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/server")
@Produces("application/json")
public class ServerResource {
    private final static Logger LOG = LoggerFactory.getLogger(ServerResource.class);

    @Context
    UriInfo uriInfo;

    private final ServerDao serverDao;
    private final ServiceDao serviceDao;
    private final FedmonWebApiServiceConfiguration configuration;
    /**
     * The same cache type is handed to the service resource, and both resources clear it in full
     * after each write they make.
     */
    private final SharedResourceCache sharedResourceCache;

    public ServerResource(ServerDao serverDao, ServiceDao serviceDao, FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache) {
        this.serverDao = serverDao;
        this.serviceDao = serviceDao;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Server get(@NotNull @PathParam("id") Integer id) {
        // Loads the server and its services in one DAO call; a null result means no server has
        // this id and becomes a 404.
        Server res = serverDao.findWithServicesById(id);
        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);

        ServerBuilder serverBuilder = new ServerBuilder(res);
        // The URI tool works on the builder, including nested entries, before the minimized Server
        // is created from it.
        configuration.getUriTool().setUriRecursive(serverBuilder);

        return serverBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Server update(@NotNull @PathParam("id") Integer id, Server server, @Context HttpServletRequest request) {
        // The access check comes before any look at the body, so validation errors are only
        // reported to callers who pass it.
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // The body id must be present and equal the path id: PUT /server/5 with id 5 passes, while
        // id 6 or a missing id gets 400.
        if (server.getId() == null || (!server.getId().equals(id)))
            throw new WebApplicationException("ID of provided Server differs with ID in request URL path", Response.Status.BAD_REQUEST);

        if (server.getTestbedId() == null)
            throw new WebApplicationException("Server must have testbedID for PUT (= update) call", Response.Status.BAD_REQUEST);

        // A null or empty services list is accepted; any services present are rejected, because
        // this update writes only the server itself.
        if (server.getServices() != null && !server.getServices().isEmpty())
            throw new WebApplicationException("Server must not have Services for PUT (= update) call. Edit, add and delete Services directly.", Response.Status.BAD_REQUEST);

        serverDao.update(server);
        sharedResourceCache.invalidateFull();

        // Reading back through get returns the stored state in the same minimized form as a GET,
        // and throws NotFoundException if no server has this id.
        return get(id);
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
    public Server insert(@NotNull Server server, @Context HttpServletRequest request) {

        LOG.debug("Received server to add: " + server.toStringWithoutMinimize());

        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (server.getTestbedId() == null)
            throw new WebApplicationException("Server must have testbedID for POST (= create/insert) call", Response.Status.BAD_REQUEST);

        // Each nested service is checked before anything is written, so a request with one bad
        // service stores nothing: it must carry no id or @id, no server reference, and it needs
        // api, apiVersion, url and urn.
        if (server.getServices() != null && !server.getServices().isEmpty())
            for (Service service : server.getServices()) {
                if (service.getId() != null || service.getUri() != null) // must be without ID since we will generate them
                    throw new WebApplicationException("For POST (= create/insert) call, Server must not have Services with an id or @id. These IDs will instead be generated automatically.", Response.Status.BAD_REQUEST);
                if (service.getServer() != null || service.getServerId() != null) // not that this is possible, but just to catch obvious error scenarios
                    throw new WebApplicationException("For POST (= create/insert) call, Server must not have Services with a Server reference.", Response.Status.BAD_REQUEST);
                if (service.getApi()==null || service.getApiVersion() ==null)
                    throw new WebApplicationException("For POST (= create/insert) Server call, any Services must have API and version specified.", Response.Status.BAD_REQUEST);
                if (service.getUrn() ==null || service.getUrl() ==null)
                    throw new WebApplicationException("For POST (= create/insert) Server call, any Services must have URL and URN specified.", Response.Status.BAD_REQUEST);
            }

        // The server is inserted first because every nested service needs the generated server id
        // as its serverId.
        Integer newId = serverDao.insert(server);
        ServerBuilder res = new ServerBuilder(server).setId(newId);

        if (server.getServices() != null) {
            // Services are cleared from the result copy so that only services actually inserted,
            // with their generated ids, are added back below.
            res.setServices(null);
            res.setServiceBuilders(null);
            for (Service service : server.getServices()) {
                // For a POST with two services, this runs twice: each copy gets serverId set to
                // the new server id, is inserted, receives its own generated id and is then
                // appended to the result.
                ServiceBuilder serviceBuilder = new ServiceBuilder(service); // copy

                // set serverId in copy and insert
                serviceBuilder.setServerId(newId);
                Integer serviceId = serviceDao.insert(serviceBuilder.create());

                // add created service (has actual serverId now) to server result object
                serviceBuilder.setId(serviceId);
                res.addService(serviceBuilder.create());
            }
        }

        // The cache is cleared once, after the server and all its services have been inserted.
        sharedResourceCache.invalidateFull();

        configuration.getUriTool().setUriRecursive(res);
        Server finalRes = res.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
        LOG.debug("Replying with inserted server: " + finalRes.toStringWithoutMinimize());

        return finalRes;
    }
}
