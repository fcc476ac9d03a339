/*
 * Exposes the /task REST endpoints, which update, list, create, expire and delete monitoring
 * tasks, backed by TaskDao and the Admin flags read through AdminDao. Every task handed back goes
 * through addUris, which switches a TaskBuilder to implicit state and lets the configuration's URI
 * tool fill in links. The result is then minimized to FULL_WITH_MINIMAL_LINK_IDS. The four
 * endpoints that change data call configuration.assureAccessAllowed with CREATE_TASK_AND_RESULT
 * before doing anything else, while the two GET endpoints do no access check. Creating tasks reads
 * the Admin flags both before and after the DAO call, so tests disabled in the meantime still lead
 * to an empty reply.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.AdminDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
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

@Path("/task")
@Produces(MediaType.APPLICATION_JSON)
public class TaskResource {

    @Context
    UriInfo uriInfo;

    private final TaskDao taskDao;
    private final AdminDao adminDao;
    private final TestInstanceDao testinstanceDAO;
    private final FedmonWebApiServiceConfiguration configuration;

    public TaskResource(TaskDao taskDao, AdminDao adminDao, TestInstanceDao testinstanceDAO, FedmonWebApiServiceConfiguration configuration) {
        this.taskDao = taskDao;
        this.adminDao = adminDao;
        this.testinstanceDAO = testinstanceDAO;
        this.configuration = configuration;
    }

    /**
     * Replaces a stored task with the posted JSON after checking that the path id equals the body
     * id, that a deadline is present and that stop time and result fit the requested state.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Task update(@NotNull @PathParam("id") Long id, Task task, @Context HttpServletRequest request)
    {
        // The access check comes before any validation, so a caller is checked even when the body
        // would be rejected.
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

        // A body without an id also fails here, because Long.equals returns false for a null
        // argument.
        if (! id.equals(task.getId()))
            throw new WebApplicationException("path ID does not match provided JSON id", Response.Status.BAD_REQUEST);

        // The builder, not the incoming task, is what gets stored and returned, so the CANCELLED
        // branch can fill in a stop time without touching the posted object.
        TaskBuilder taskBuilder = new TaskBuilder(task);

        if (task.getDeadline() == null)
            throw new WebApplicationException("Task must always have deadline", Response.Status.BAD_REQUEST);

        // CREATED, CANCELLING and RUNNING may have neither stop time nor result. CANCELLED may not
        // have a result, and a missing stop time is set to the current time. For example, PUT with
        // state CANCELLED and no stop stores stop = Clock.nowDate(). FINISHED and EXPIRED can
        // never be set or edited through this endpoint.
        switch (task.getState()) {
            case CREATED:
            case CANCELLING:
            case RUNNING:
                if (task.getStop() != null)
                    throw new WebApplicationException("Task in state " + task.getState() + " cannot have a stop time set", Response.Status.BAD_REQUEST);
                if (task.getResultId() != null)
                    throw new WebApplicationException("Task in state " + task.getState() + " cannot have a result", Response.Status.BAD_REQUEST);
                break;
            case CANCELLED:
                if (task.getStop() == null)
                    taskBuilder.setStop(Clock.nowDate());
                if (task.getResultId() != null)
                    throw new WebApplicationException("Task set to state " + task.getState() + " cannot have a result set", Response.Status.BAD_REQUEST);
                break;
            case FINISHED:
                throw new WebApplicationException("Cannot change Task to FINISHED, or change FINISHED Task", Response.Status.BAD_REQUEST);
            case EXPIRED:
                throw new WebApplicationException("Cannot change Task to EXPIRED, or change EXPIRED Task", Response.Status.BAD_REQUEST);
            default:
                // Only reached for an enum value not listed above, which is reported as a server
                // error (500) instead of a bad request.
                throw new WebApplicationException("Server implementation bug: Unhandled state: " + task.getState(), Response.Status.INTERNAL_SERVER_ERROR);
        }

        // The stored task carries the possibly defaulted stop time, and the DAO is also given the
        // current timestamp.
        taskDao.updateAll(taskBuilder.create(), Clock.nowTimestamp());

        // The reply is built from the same builder, so the client sees the stop time that was
        // filled in.
        return addUris(uriInfo, taskBuilder)
                .createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }

    /**
     * Serves both as the default and as the upper limit for the 'last' query parameter of getAll.
     */
    private static int MAX_REQUESTED_TASKS = 100;

    /**
     * Lists up to 'last' tasks, with at most one of 'active' and 'expired' used as a filter. For
     * example, ?active=false calls findHistoric(100, now), ?last=150 gives 400, and ?expired=false
     * gives 400.
     */
    @GET
    @Timed
    public List<Task> getAll(
            @QueryParam("active") Boolean active,
            @QueryParam("expired") Boolean expired,
            @QueryParam("last") Integer last
            )
    {
        if (active != null && expired != null)
            throw new WebApplicationException("The 'active' and 'expired' parameters are mutually exclusive",
                    Response.Status.BAD_REQUEST);

        List<Task> baseRes;
        // The limit is checked before the default is applied, so only an explicit value above 100
        // is rejected. Values of zero or below are passed on to the DAO unchanged.
        if (last != null && last > MAX_REQUESTED_TASKS) {
            throw new WebApplicationException("Maximum " + MAX_REQUESTED_TASKS + " last tasks can be requested. You requested " + last + ".", Response.Status.BAD_REQUEST);
        }
        if (last == null)
            last = MAX_REQUESTED_TASKS;

        if (expired != null) { // wants only expired tasks (used to request which tasks are expired)
            // in this case it makes no sense to have a false expired parameter (it should be true)
            if (! expired)
                throw new WebApplicationException("The 'expired' parameters must either be missing, or set to 'true'",
                        Response.Status.BAD_REQUEST);
            baseRes = taskDao.findExpired(last, Clock.nowTimestamp());
        } else if (active == null) { // no expired flag, no active flag: give all
            baseRes = taskDao.findAll(last);
        } else if (active) {
            // not expired, but active flag: give non-expired
            baseRes = taskDao.findActive(last, Clock.nowTimestamp());
        } else {
            // not expired, but inactive flag  -> means historic
            baseRes = taskDao.findHistoric(last, Clock.nowTimestamp());
        }

        // Each DAO task is wrapped in its own builder so that links can be added and the result
        // minimized.
        List<Task> res = new ArrayList<>(baseRes.size());
        for (Task task : baseRes) {
            TaskBuilder taskBuilder = new TaskBuilder(task);
            addUris(uriInfo, taskBuilder);
            res.add(taskBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS));
        }
        return res;
    }

    /**
     * Creates tasks in one of two modes. With stresstestCount > 0 it creates that many tasks for a
     * single test instance. Otherwise it asks the DAO to search for and create up to maxCount
     * tasks that match the filters. A stresstestCount of zero or below counts as absent and
     * selects the second mode.
     */
    @POST
    @Timed
    public List<Task> findAndCreate(@QueryParam("maxCount") Integer maxCount,
                                    @NotNull @QueryParam("runInfo") String runInfo,
                                    @QueryParam("testinstanceid") Integer testInstanceId,
                                    @QueryParam("testversionname") String testVersionName,
                                    @QueryParam("testdefinitionname") String testDefinitionName,
                                    @QueryParam("testbed") String testbed,
                                    @QueryParam("testname") String testInstanceName,
                                    @QueryParam("stresstestCount") Integer stressTestCount,
                                    @Context HttpServletRequest request)
    {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

        // Read once, this time is used as both the task start and the base of the deadline. The
        // separate Clock.nowTimestamp() passed to the DAO is read later.
        Timestamp start = Clock.nowTimestamp();

        List<Task> res;
        if (stressTestCount != null && stressTestCount > 0) {
            if (testInstanceId == null)
                throw new BadRequestException("stresstestCount requires testinstanceid");
            if (maxCount != null || testVersionName != null || testDefinitionName != null || testbed != null || testInstanceName != null)
                throw new BadRequestException("maxCount, testversionname, testdefinitionname, testbed and testname are not allowed with stresstestcount");

            // check if generating tasks is allowed
            Admin currentAdmin = adminDao.get();
            // In stress-test mode only the disable-all flag is checked, and the production flag
            // plays no part.
            if (currentAdmin.getDisableAllTests()) {
                return Collections.emptyList();
            } else {
                // Example: if start is t milliseconds, the deadline is t +
                // STRESSTEST_CREATED_TASK_DEADLINE_MILLIS.
                Timestamp deadline = new Timestamp(start.getTime() + Task.STRESSTEST_CREATED_TASK_DEADLINE_MILLIS);

                List<Task> resBase = taskDao.createMultiple(stressTestCount, testInstanceId, runInfo, start, deadline, Clock.nowTimestamp());
                res = new ArrayList<>(resBase.size());
                for (Task task : resBase) {
                    TaskBuilder taskBuilder = new TaskBuilder(task);
                    addUris(uriInfo, taskBuilder);
                    res.add(taskBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS));
                }
            }
        } else {
            if (maxCount == null)
                throw new BadRequestException("maxCount is required");
            // "a,b" becomes ["a","b"]. When the parameter is absent, null is passed, which leaves
            // this filter unset.
            List<String> testDefinitionNameArray = ((testDefinitionName==null) ? null : Arrays.asList(testDefinitionName.split(",")));

            // Any version name starting with "prod", such as "prod" or "production", counts as a
            // production test for the disableProductionTests flag.
            boolean requestedProdTests = testVersionName != null && testVersionName.startsWith("prod");

            // check if generating tasks is allowed
            Admin currentAdmin = adminDao.get();
            if (currentAdmin.getDisableAllTests() || (currentAdmin.getDisableProductionTests() && requestedProdTests)) {
                return Collections.emptyList();
            } else {
                // The normal mode uses CREATED_TASK_DEADLINE_MILLIS rather than the stress-test
                // deadline.
                Timestamp deadline = new Timestamp(start.getTime() + Task.CREATED_TASK_DEADLINE_MILLIS);
                List<Task> resBase;
                resBase = taskDao.searchAndCreate(maxCount, testInstanceId, testVersionName,
                        testDefinitionNameArray, testbed, testInstanceName,
                        runInfo, start, deadline, Clock.nowTimestamp());

                // re-check flags
                currentAdmin = adminDao.get();
                // The flags are read again after the tasks were created, so a disable issued
                // during the DAO call still yields an empty reply.
                if (currentAdmin.getDisableAllTests() || (currentAdmin.getDisableProductionTests() && requestedProdTests)) {
                    // Only the disable-all flag forces every task into the cancelling state. When
                    // only production tests are disabled, the tasks just created stay stored but
                    // are left out of the reply.
                    if (currentAdmin.getDisableAllTests())
                        taskDao.forceCancellingStateAll(new Timestamp(System.currentTimeMillis()));
                    return Collections.emptyList();
                }

                res = new ArrayList<>(resBase.size());
                for (Task task : resBase) {
                    TaskBuilder taskBuilder = new TaskBuilder(task);
                    addUris(uriInfo, taskBuilder);
                    res.add(taskBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS));
                }
            }
        }

        return res;
    }

    /**
     *
     * @param request HttpServletRequest
     * @return List of tasks that expired
     */
    @POST
    @Path("expired")
    @Timed
    public List<Task> handleExpired(@Context HttpServletRequest request)
    {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

        // The DAO is given the current time and returns the tasks it handled as expired, and each
        // one is then given links like every other reply.
        List<Task> resBase = taskDao.handleExpired(Clock.nowTimestamp());
        List<Task> res = new ArrayList<>(resBase.size());
        for (Task task : resBase) {
            TaskBuilder taskBuilder = new TaskBuilder(task);
            addUris(uriInfo, taskBuilder);
            res.add(taskBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS));
        }
        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public Task get(@NotNull @PathParam("id") Long id) {
        // A null from the DAO becomes a 404. Otherwise the Task overload of addUris copies the
        // task into a fresh builder.
        Task resBase = taskDao.findById(id);
        if(resBase == null)
            throw new NotFoundException("There is no object with id=" + id);
        return addUris(uriInfo, resBase)
                .createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }

    /**
     * Deletes by id after the access check. Because the method is void, JAX-RS answers 204 No
     * Content, and the DAO's outcome is not inspected here.
     */
    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

        taskDao.deleteById(id);
    }

    /**
     * Copies orig into a new builder, so the given Task itself is not modified. Implicit state is
     * switched on before the URI tool runs. The asserts are checked only when assertions are
     * enabled in the JVM.
     */
    public TaskBuilder addUris(UriInfo uriInfo, Task orig) {
        assert(orig != null);
        assert(orig.getId() != null);

        TaskBuilder res = new TaskBuilder(orig);
        res.useImplicitState();

        res = configuration.getUriTool().setUriRecursive(res);

        return res;
    }

    /**
     * Unlike the Task overload, this changes the caller's builder directly when switching to
     * implicit state, and returns whatever the URI tool returns.
     */
    public TaskBuilder addUris(UriInfo uriInfo, TaskBuilder orig) {
        assert(orig != null);
        assert(orig.getId() != null);

        orig.useImplicitState();

        return configuration.getUriTool().setUriRecursive(orig);
    }
}
