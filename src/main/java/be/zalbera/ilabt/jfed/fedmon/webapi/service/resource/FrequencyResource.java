/*
 * Serves read-only frequency records at /frequency as JSON. Both endpoints load records from the
 * frequency DAO and pass each one through addUris, which hands it to the configured URI tool to
 * fill in its URIs.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("/frequency")
@Produces(MediaType.APPLICATION_JSON)
public class FrequencyResource {
	@Context UriInfo uriInfo;
	
	private final FrequencyDao frequencyDAO;
	private final FedmonWebApiServiceConfiguration configuration;
	
	public FrequencyResource(FrequencyDao frequencyDAO, FedmonWebApiServiceConfiguration configuration) {
        this.frequencyDAO = frequencyDAO;
		this.configuration = configuration;
	}
    
    @GET
    @Timed
    public List<Frequency> all() {
        List<Frequency> resBase = frequencyDAO.findAll();

        // A null list from the DAO is returned as null, which JAX-RS sends as 204; an empty list
        // yields an empty JSON array.
        if (resBase==null)
            return null;

        List<Frequency> res = new ArrayList<>();
        for (Frequency base : resBase) {
        	res.add(addUris(uriInfo, base));
		}
        
        return res;
        
    }
    
    @GET
    @Path("{id}")
    @Timed
    public Frequency get(@NotNull @PathParam("id") Integer id) {
        Frequency res = frequencyDAO.findById(id);
        if (res==null)
            throw new NotFoundException("There is no object with id=" + id);
        return addUris(uriInfo, res);
    }
    
    public Frequency addUris(UriInfo uriInfo, Frequency orig) {
    	// These checks run only when JVM assertions are enabled; the result is whatever
    	// setUriRecursive returns for the record.
    	assert(uriInfo!=null);
    	assert(orig!=null);
    	assert(orig.getId()!=null);
    	return configuration.getUriTool().setUriRecursive(orig);
    }
}
