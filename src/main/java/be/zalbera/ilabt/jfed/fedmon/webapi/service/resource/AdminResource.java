/*
 * Serves the admin settings record at /admin as JSON. GET loads it through the admin DAO and
 * returns a copy with the request's absolute URI attached. PUT runs the ADMIN access check, stores
 * the submitted record, optionally moves tasks into a cancelling state, and then answers by
 * calling get, so the reply is whatever the DAO returns after the write.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.AdminDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdminBuilder;

import com.codahale.metrics.annotation.Timed;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("/admin")
@Produces(MediaType.APPLICATION_JSON)
public class AdminResource {
	@Context UriInfo uriInfo;
	
	private final AdminDao adminDAO;
	private final TaskDao taskDAO;
	private final FedmonWebApiServiceConfiguration configuration;
	
	public AdminResource(
			AdminDao adminDAO,
			TaskDao taskDAO,
			FedmonWebApiServiceConfiguration configuration) {
        this.adminDAO = adminDAO;
		this.taskDAO = taskDAO;
		this.configuration = configuration;
    }
	
    @GET
    @Timed
    public Admin get() {
        Admin res = adminDAO.get();
        // A missing record is returned as null, which JAX-RS answers with 204 No Content rather
        // than 404.
        if (res==null)
            return null;
        AdminBuilder adminBuilder = new AdminBuilder(res);
        adminBuilder.setUri(uriInfo.getAbsolutePathBuilder().build());
        return adminBuilder.create();
    }


    @PUT
    @Timed
    public Admin set(Admin admin, @Context HttpServletRequest request) {
    	configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

    	adminDAO.update(admin);
    	
		// When disableAllTests is set, the task DAO is asked to put tasks into a cancelling state
		// stamped with the current time, inside this same request.
		if (admin.getDisableAllTests()) {
			// todo: is this correct place? Maybe do it in the background?
			taskDAO.forceCancellingStateAll(new Timestamp(System.currentTimeMillis()));
		}
		
		return get();
    }
}
