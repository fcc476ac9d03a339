/*
 * Serves testbed categories as JSON over REST. The two read endpoints load categories from the
 * DAO, wrap each one in a builder, fill in URIs through the configuration's URI tool, and return a
 * minimized form. The update and delete endpoints check for admin access and then answer with
 * status 501.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedCategoryDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategoryBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/testbedcategory")
@Produces(MediaType.APPLICATION_JSON)
public class TestbedCategoryResource {
    /**
     * Injected per request by JAX-RS; addUris only asserts that it is set.
     */
    @Context
	UriInfo uriInfo;

    private final TestbedCategoryDao testbedCategoryDAO;
    private final FedmonWebApiServiceConfiguration configuration;

    public TestbedCategoryResource(TestbedCategoryDao testbedCategoryDAO,
								   FedmonWebApiServiceConfiguration configuration) {
        this.testbedCategoryDAO = testbedCategoryDAO;
        this.configuration = configuration;
    }

    @PUT
	@Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public TestbedCategory update(@NotNull @PathParam("id") Integer id, TestbedCategory testbedCategory, @Context HttpServletRequest request) {
		// The admin check runs first, so only a call where assureAccessAllowed returns normally
		// reaches the 501 Not Implemented response.
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

		//TODO: implement TestbedCategory update
    	throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

	@GET
	@Timed
	public List<TestbedCategory> getAll() {

		// Every category goes through the same builder, URI and minimization steps as get(id), so
		// list and single results have the same shape; an empty DAO result gives an empty list.
		List<TestbedCategory> resBase = testbedCategoryDAO.findAll();
		List<TestbedCategory> res = new ArrayList<TestbedCategory>();
		for (TestbedCategory tc: resBase){
			TestbedCategoryBuilder testbedCategoryBuilder=new TestbedCategoryBuilder(tc);

			testbedCategoryBuilder = addUris(testbedCategoryBuilder);

			res.add(createMinimized(testbedCategoryBuilder));
		}
		return res;
	}

	@GET
    @Path("{id}")
	@Timed
	public TestbedCategory get(@NotNull @PathParam("id") Integer id) {
		// A missing id becomes a 404 through NotFoundException rather than a null result.
		TestbedCategory t = testbedCategoryDAO.findById(id);
		if (t==null)
			throw new NotFoundException("There is no object with id="+id);

		TestbedCategoryBuilder testbedCategoryBuilder=new TestbedCategoryBuilder(t);

		testbedCategoryBuilder = addUris(testbedCategoryBuilder);

		return createMinimized(testbedCategoryBuilder);
	}

	@DELETE
	@Path("{id}")
	@Timed
	public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

		//TODO: implement TestbedCategory delete
		throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
	}

	/**
	 * Both read endpoints go through this, so they share one minimization mode,
	 * FULL_WITH_MINIMAL_LINK_IDS.
	 */
	private TestbedCategory createMinimized(TestbedCategoryBuilder testbedCategoryBuilder) {
		return testbedCategoryBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
	}

	/**
	 * Callers replace their builder with the one setUriRecursive returns. The asserts only run
	 * when the JVM has assertions enabled; without them a null builder reaches the URI tool
	 * unchecked.
	 */
	public TestbedCategoryBuilder addUris(TestbedCategoryBuilder orig) {
		assert uriInfo!=null;
		assert orig!=null;
		assert orig.getId()!=null;

		return configuration.getUriTool().setUriRecursive(orig);
	}

}
