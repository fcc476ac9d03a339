/*
 * Serves the /organisation REST endpoints: reading all organisations or one, and, for ADMIN
 * callers, creating or updating one. Writes go to OrganisationDao and then empty the whole shared
 * SharedResourceCache through invalidateFull. Every returned organisation gets its URIs from the
 * configured URI tool. Reads are also minimized with FULL_WITH_MINIMAL_LINK_IDS and drop technical
 * contact emails unless the caller has CREATE_TASK_AND_RESULT access.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.OrganisationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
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
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/organisation")
@Produces(MediaType.APPLICATION_JSON)
public class OrganisationResource {
    private static final Logger LOG = LoggerFactory.getLogger(OrganisationResource.class);
    @Context UriInfo uriInfo;

    private final OrganisationDao organisationDAO;
    private final FedmonWebApiServiceConfiguration configuration;
    /**
     * Shared cache that is emptied in full after each insert or update made here.
     */
    private final SharedResourceCache sharedResourceCache;
    
    public OrganisationResource(OrganisationDao organisationDAO, FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache) {
        this.organisationDAO=organisationDAO;
        this.configuration=configuration;
        this.sharedResourceCache=sharedResourceCache;
    }

    /**
     * Replaces an organisation with the body as sent; ADMIN only. The body id must be present and
     * equal to the path id, otherwise 400. The answer is the sent object with URIs added, not a
     * re-read of the stored row.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Organisation update(@NotNull @PathParam("id") String id, Organisation organisation, @Context HttpServletRequest request){
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        
        if (organisation.getId()==null || !organisation.getId().equals(id))
            throw new WebApplicationException("Id of provided organisation does not match path", Response.Status.BAD_REQUEST);

        organisationDAO.update(organisation);
        
        sharedResourceCache.invalidateFull();
        
        //add URI to clean json
        OrganisationBuilder organisationBuilder = new OrganisationBuilder(organisation);
        configuration.getUriTool().setUriRecursive(organisationBuilder);
        return organisationBuilder.create();        
    }

    /**
     * Inserts a new organisation under an id chosen by the caller; ADMIN only. A missing id gives
     * 400, and any testbeds in the body give 501, so testbeds cannot be created through this call.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Organisation create(Organisation organisation, @Context HttpServletRequest request){
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        
        if (organisation.getId()==null)
            throw new WebApplicationException("Provided organisation must have an (new and non existing) ID", Response.Status.BAD_REQUEST);

        if (organisation.getTestbeds() != null && !organisation.getTestbeds().isEmpty())
        	throw new WebApplicationException("Provided organisation must not have testbeds", Response.Status.NOT_IMPLEMENTED);
        
        organisationDAO.insert(organisation);
        
        sharedResourceCache.invalidateFull();
        
        //add URI to clean json
        OrganisationBuilder organisationBuilder = new OrganisationBuilder(organisation);
        // The answer lists testbeds as an empty list, because none were accepted.
        organisationBuilder.setTestbeds(Collections.emptyList());
        configuration.getUriTool().setUriRecursive(organisationBuilder);
        return organisationBuilder.create();        
    }

    @GET
    @Timed
    public List<Organisation> getAll(@Context HttpServletRequest request){
        List<Organisation> resBase=organisationDAO.findAll();
        
        // As for a single organisation, technical contact emails are shown only to callers with
        // CREATE_TASK_AND_RESULT access.
        boolean showEmails=configuration.hasAnyAccess(request, FedmonAccess.CREATE_TASK_AND_RESULT);

        // The list is sized to the DAO result. Each entry gets the same treatment as in get:
        // emails hidden when not allowed, URIs added, then minimized.
        List<Organisation> res=new ArrayList<>(resBase.size());        
        for (Organisation orig: resBase) {            
            if (!showEmails)
                orig=new OrganisationBuilder(orig).setTechnicalContactEmails(null).create();
            res.add(minimize(addUris(uriInfo, orig)));
        }
        
        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public Organisation get(@NotNull @PathParam("id") String id, @Context HttpServletRequest request){
        // findById returns null for an unknown id, which is answered as 404.
        Organisation res=organisationDAO.findById(id);
        LOG.debug("organisationDAO.findById("+id+") returned " + res);
        if(res==null)
            throw new javax.ws.rs.NotFoundException("There is no object with id="+id);

        boolean showEmails=configuration.hasAnyAccess(request, FedmonAccess.CREATE_TASK_AND_RESULT);
        
        if (!showEmails) {
            // Emails are cleared on a rebuilt copy with technicalContactEmails set to null.
            res=new OrganisationBuilder(res).setTechnicalContactEmails(null).create();
        }

        return minimize(addUris(uriInfo, res));        
    }


    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request){
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        
        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

    
    /**
     * Shared by get and getAll; applies the FULL_WITH_MINIMAL_LINK_IDS minimization through
     * OrganisationBuilder.
     */
    public Organisation minimize(Organisation orig) {
        return OrganisationBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, orig);
    }
    
    /**
     * Requires a non-null organisation with an id, as the asserts check. The URIs are set
     * recursively by the configured URI tool, and its result is returned.
     */
    public Organisation addUris(UriInfo uriInfo, Organisation orig) {
        assert(uriInfo!=null);
        assert(orig!=null);
        assert(orig.getId()!=null);
        
        return configuration.getUriTool().setUriRecursive(orig);
    }

}
