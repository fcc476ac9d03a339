package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;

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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Test definitions, read through the shared cache. The client chooses the (String) id.
 */
@Path("/testdefinition")
@Produces(MediaType.APPLICATION_JSON)
public class TestDefinitionResource {
    private final TestDefinitionDao testDefinitionDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final SharedResourceCache sharedResourceCache;

    public TestDefinitionResource(TestDefinitionDao testDefinitionDao,
                                  FedmonWebApiServiceConfiguration configuration,
                                  SharedResourceCache sharedResourceCache) {
        this.testDefinitionDao = testDefinitionDao;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }

    @GET
    @Timed
    public List<TestDefinition> getAll() {
        return sharedResourceCache.getTestDefinitionCache().getAll();
    }

    @GET
    @Path("{id}")
    @Timed
    public TestDefinition get(@NotNull @PathParam("id") String id) {
        return sharedResourceCache.getTestDefinitionCache().getById(id);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public TestDefinition insert(@NotNull TestDefinition testDefinition, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (testDefinition.getId() == null)
            throw new BadRequestException("You need to specify an ID for the testdefinition (a unique String)");
        if (testDefinitionDao.findById(testDefinition.getId()) != null)
            throw new WebApplicationException("A TestDefinition with that ID (" + testDefinition.getId() + ") already exists.", Response.Status.CONFLICT);

        testDefinitionDao.insert(testDefinition);
        sharedResourceCache.getTestDefinitionCache().invalidateAllAndSingle(testDefinition.getId());
        return get(testDefinition.getId());
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public TestDefinition update(@NotNull @PathParam("id") String id, @NotNull TestDefinition testDefinition,
                                 @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (testDefinition.getId() == null || !testDefinition.getId().equals(id))
            throw new BadRequestException("Path ID (" + id + ") does not match ID of provided TestDefinition (" + testDefinition.getId() + ")");

        testDefinitionDao.update(testDefinition);
        sharedResourceCache.getTestDefinitionCache().invalidateAllAndSingle(id);
        return get(id);
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }
}
