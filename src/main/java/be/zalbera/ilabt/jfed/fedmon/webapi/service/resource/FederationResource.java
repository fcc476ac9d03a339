/*
 * Serves federations at /federation as JSON, reading through a shared cache and writing through
 * the federation DAO and a federation-to-testbed mapping DAO. Create and update run the ADMIN
 * access check, write the federation, and replace its testbed mapping when testbeds are given.
 * They then invalidate the cached data the write made stale and answer by calling get, so the
 * reply comes from the cache after invalidation. The class is marked as a singleton, so one
 * instance handles every request.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationTestbedMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.codahale.metrics.annotation.Timed;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Singleton;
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

@Path("/federation")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class FederationResource {

	private static final Logger LOG = LoggerFactory.getLogger(FederationResource.class);
	
	@Context UriInfo uriInfo;
	
    private final FederationDao federationDao;
	private final FederationTestbedMappingDao ftMappingDao;
	private final FedmonWebApiServiceConfiguration configuration;
	/**
	 * Holds the cached federations that get and getAll read; the write methods invalidate it so
	 * that later reads see their changes.
	 */
	private final SharedResourceCache sharedResourceCache;
	/**
	 * Used only to drop its search cache when a federation's testbed list is rewritten.
	 */
	private final TestbedResource testbedResource;
    	
    public FederationResource(
    		FederationDao federationDao,
			FederationTestbedMappingDao ftMappingDao,
			SharedResourceCache sharedResourceCache,
			TestbedResource testbedResource,
			FedmonWebApiServiceConfiguration configuration) {
        this.federationDao = federationDao;
		this.ftMappingDao = ftMappingDao;
		this.sharedResourceCache = sharedResourceCache;
		this.testbedResource = testbedResource;
		this.configuration = configuration;
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Federation update(
    		@NotNull @PathParam("id") String id,
    		Federation federation,
			@Context HttpServletRequest request
	) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // The body must carry an ID equal to the path ID; a missing or different ID gives 400
        // before anything is written.
        if (federation.getId()==null || !federation.getId().equals(id)) {
            throw new WebApplicationException("ID of provided Federation differs with ID in request URL path", Response.Status.BAD_REQUEST);
        }

        federationDao.update(federation);

        // A null testbed list leaves the mapping untouched, while an empty list is still passed on
        // to replace it. Each testbed is reduced to its ID, so testbeds with IDs a and b become
        // the list [a, b].
        if (federation.getTestbeds()!=null) {
			ftMappingDao.updateTestbedsForFederation(federation.getId(), federation.getTestbeds().stream().map(PrimaryIdObject::getId).collect(Collectors.toList()));
        	testbedResource.invalidateSearchCache();
		}

        // Only this federation's cache entry is dropped here, unlike create, which clears the
        // whole shared cache when it writes testbeds.
        sharedResourceCache.getFederationCache().invalidateOnlySingle(id);
        return get(id, request);
    }
    
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Timed
    public Federation create(@NotNull Federation newFederation, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (newFederation.getId() == null) {
			throw new WebApplicationException("Provided federation must have an (new and non existing) ID", Response.Status.BAD_REQUEST);
		}

        // An ID that already exists gives 409 Conflict; the existence check and the insert are
        // separate DAO calls.
        if (federationDao.findById(newFederation.getId()) != null) {
            throw new WebApplicationException("A Federation with that ID (" + newFederation.getId() + ") already exists.", Response.Status.CONFLICT);
        }

        LOG.debug("Federation.create: Federation \"" + newFederation.getId() + "\" does not exist yet.");

		LOG.debug("Federation.create: Creating Federation \"" + newFederation.getId() + "\".");
		federationDao.insert(newFederation);

		// Unlike update, an empty testbed list is skipped here, and the whole shared cache is
		// invalidated only when a mapping was written.
		if (newFederation.getTestbeds() != null && !newFederation.getTestbeds().isEmpty()) {
			ftMappingDao.updateTestbedsForFederation(newFederation.getId(),
					newFederation.getTestbeds().stream()
							.map(PrimaryIdObject::getId)
							.collect(Collectors.toList()));
			sharedResourceCache.invalidateFull();
		}

		return get(newFederation.getId(), request);
    }
    
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Federation get(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
		// Looks the federation up in the cache, not the DAO; an unknown ID becomes a 404 through
		// NotFoundException.
		Federation res = sharedResourceCache.getFederationCache().getById(id);
		if (res==null)
			throw new NotFoundException("No Federation with id "+id+" found");
		return res;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	@Timed
    public List<Federation> getAll(@Context HttpServletRequest request) {
		return sharedResourceCache.getFederationCache().getAll();
    }
    
    @DELETE
    @Path("{id}")
    @Timed
	public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
		// After the ADMIN check, every delete answers 501 Not Implemented and nothing is removed.
		throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }
}
