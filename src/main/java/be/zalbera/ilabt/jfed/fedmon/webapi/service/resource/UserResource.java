/*
 * Serves user records as JSON under /user, reading and writing them through userDAO. Every method
 * first calls configuration.assureAccessAllowed with the request. Listing and fetching need
 * CREATE_TASK_AND_RESULT, while insert and update need ADMIN. Read results are wrapped in a
 * UserBuilder so each returned user carries a URI built from the current request path. An update
 * can also push the user's running tasks into a cancelling state through taskDAO, and it answers
 * by re-reading the stored record through get.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder;

import com.codahale.metrics.annotation.Timed;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/user")
@Produces(MediaType.APPLICATION_JSON)
public class UserResource {
	private final static Logger LOG = LoggerFactory.getLogger(UserResource.class);
	
	/**
	 * Injected per request by JAX-RS, so the URIs built from it always reflect the path of the
	 * call being served.
	 */
	@Context
	UriInfo uriInfo;

	private final UserDao userDAO;
	private final TaskDao taskDAO;
	private final FedmonWebApiServiceConfiguration configuration;
	
	public UserResource(UserDao userDAO, TaskDao taskDAO, FedmonWebApiServiceConfiguration configuration) {
		this.userDAO = userDAO;
		this.taskDAO = taskDAO;
		this.configuration = configuration;
	}
	
	/**
	 * Each user's URI is the request's absolute path plus its id, e.g. a call to .../user for id 7
	 * yields .../user/7. If the DAO returns null, the response body is null rather than an empty
	 * list.
	 */
	@GET
	@Timed
	public List<User> all(@Context HttpServletRequest request) {
		configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);
		
		List<User> resBase = userDAO.findAll();
		
		if (resBase == null)
			return null;
		
		List<User> res = new ArrayList<>();
		
		for (User base:resBase) {
			// A fresh builder is taken for every user because path() appends to the builder, so
			// reusing one would chain ids into .../user/7/8.
			UriBuilder ub = uriInfo.getAbsolutePathBuilder();
			assert ub != null;
			// Concatenating with "" turns the id into a String whatever its declared type.
			URI uri = ub.path(base.getId()+"").build();
			assert uri != null;
			
			UserBuilder userBuilder = new UserBuilder(base);
			userBuilder.setUri(uri);
			res.add(userBuilder.create());
		}
		
		return res;
	}
	
	/**
	 * The request path already ends in {id}, so it is used unchanged as the user's URI. An unknown
	 * id gives 404.
	 */
	@GET
	@Path("{id}")
	@Timed
	public User get(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
		configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);
		
		User res = userDAO.findById(id);
		
		if (res == null) {
			throw new NotFoundException("There is no object with id=" + id);
		}
		
		UserBuilder userBuilder = new UserBuilder(res);
		userBuilder.setUri(uriInfo.getAbsolutePathBuilder().build());
		return userBuilder.create();
	}
	
	
	/**
	 * The path id and the body id must be equal, and authorityUrn, username and
	 * privateKeyAndCertPem must all be present, or 400 is returned before anything is stored.
	 */
	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Timed
	public User update(@NotNull @PathParam("id") String id, User user, @Context HttpServletRequest request) {
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
		
		if (id == null)
			throw new BadRequestException("Path ID cannot be null");
		if (user.getId() == null)
			throw new BadRequestException("Provided User ID may not be null");
		if (!id.equals(user.getId()))
			throw new BadRequestException("Path ID ("+id+") does not match ID of provided User ("+user.getId()+")");
		
		if (user.getAuthorityUrn() == null) {
			throw new BadRequestException("You need to specify authorityUrn");
		}
		if (user.getUsername() == null) {
			throw new BadRequestException("You need to specify username");
		}
		if (user.getPrivateKeyAndCertPem() == null) {
			throw new BadRequestException("You need to specify privateKeyAndCertPem");
		}
		
		userDAO.update(user);
		
		// Objects.equals treats a null flag as false, so tasks are cancelled only when the flag is
		// explicitly TRUE. The current timestamp is passed as the moment of cancellation.
		if (Objects.equals(user.getSelfTestFailed(), Boolean.TRUE)) {
			LOG.info("User had self test failed set to TRUE. Will cancel all currently running tests for the user.");
			taskDAO.forceCancellingStateForUser(user.getId(), Clock.nowTimestamp());
		}
		
		// Re-reads the stored record, which repeats the access check and builds the URI from this
		// PUT's path, .../user/{id}.
		return get(id,request);
	}
	
	/**
	 * Checks the same required fields as update, plus an id. The reply is built from the submitted
	 * object, not from a re-read, and the configuration's URI tool fills in its URIs recursively.
	 */
	@POST
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces(MediaType.APPLICATION_JSON)
	@Timed
	public User insert(@NotNull User user, @Context HttpServletRequest request) {
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
		
		if (user.getId() == null) {
			throw new BadRequestException("You need to specify an ID for the testdefinition (a unique String)");
		}
		
		if (user.getAuthorityUrn() == null) {
			throw new BadRequestException("You need to specify authorityUrn");
		}
		if (user.getUsername() == null) {
			throw new BadRequestException("You need to specify username");
		}
		if (user.getPrivateKeyAndCertPem() == null) {
			throw new BadRequestException("You need to specify privateKeyAndCertPem");
		}
		
		userDAO.insert(user);
		
		UserBuilder res = new UserBuilder(user);
		
		configuration.getUriTool().setUriRecursive(res);
		
		return res.create();
	}
	
	
}
