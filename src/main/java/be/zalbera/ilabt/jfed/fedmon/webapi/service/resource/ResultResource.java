/*
 * Serves the /result REST endpoint: it accepts posted test results, returns one result by id, and
 * searches results either as the latest result per test instance or as the history of a single
 * instance. A POST checks the result, computes its next run and expiry through FedmonLogic,
 * inserts it through ResultDao, links it to its task, and then feeds it to the instance's RRD
 * files, whose statistics are written back as JSON. The GET handlers build on search(), which
 * turns the query parameters into one searchLast or searchHistory call. searchExtractedData reuses
 * search() and streams CSV lines. Results from the GET handlers pass through addUris, and through
 * embedParentLinks when embed is true.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdConfig;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.AdminDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResultDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdminBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.logic.FedmonLogic;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.util.EmailSender;
import be.zalbera.ilabt.jfed.util.common.IOUtils;
import be.zalbera.ilabt.jfed.util.common.TextUtil;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.skife.jdbi.v2.exceptions.TransactionFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class-level JSON production applies to every method unless overridden; searchExtractedData
 * overrides it so it can answer with text/plain.
 */
@Path("/result")
@Produces(MediaType.APPLICATION_JSON)
public class ResultResource {
    private static final Logger LOG = LoggerFactory.getLogger(ResultResource.class);

    /**
     * Injected by JAX-RS, so it describes the current request. createResultAndDeleteTask, get and
     * search read it to build absolute URIs.
     */
    @Context
    UriInfo uriInfo;

    private final AdminDao adminDao;
    private final TaskDao taskDao;
    private final ResultDao resultDAO;
    private final TestInstanceDao testInstanceDao;
    private final TestInstanceStatisticsDao testInstanceStatisticsDao;
    private final UserDao userDao;
    private final FrequencyDao frequencyDao;
    private final TestDefinitionDao testDefinitionDao;
    private final TestbedResource testbedResource;
    /**
     * Used for access checks, as the RrdConfig for RrdManager, and for the URI tool in addUris.
     */
    private final FedmonWebApiServiceConfiguration configuration;
    /**
     * Only used to alert the admin when the next run and expiry cannot be calculated.
     */
    private final EmailSender emailSender;

    /**
     * All collaborators are passed in by the application wiring. The constructor only stores them,
     * so this class keeps no other state between requests.
     */
    public ResultResource(TaskDao taskDao, ResultDao resultDAO, TestInstanceDao testInstanceDao, TestInstanceStatisticsDao testInstanceStatisticsDao, FrequencyDao frequencyDao, TestDefinitionDao testDefinitionDao, AdminDao adminDao, UserDao userDao, TestbedResource testbedResource, FedmonWebApiServiceConfiguration configuration, EmailSender emailSender) {
        this.adminDao = adminDao;
        this.taskDao = taskDao;
        this.resultDAO = resultDAO;
        this.testInstanceDao = testInstanceDao;
        this.testInstanceStatisticsDao = testInstanceStatisticsDao;
        this.frequencyDao = frequencyDao;
        this.testDefinitionDao = testDefinitionDao;
        this.userDao = userDao;
        this.testbedResource = testbedResource;
        this.configuration = configuration;
        this.emailSender = emailSender;
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Result createResultAndDeleteTask(@NotNull Result result, @Context HttpServletRequest request) {
        // The access check runs before any validation, so an unauthorised caller cannot learn
        // anything from the validation errors below.
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

        LOG.debug("createResultAndDeleteTask() called with result="+ result);
        // Test instance id, summary and creation time are all required, because the next-run and
        // expiry calculation and the insert below depend on them.
        if (result.getTestInstanceId() == null) throw new BadRequestException("Result does not have a testinstanceid");
        if (result.getSummary() == null) throw new BadRequestException("Result does not have a summary");
        if (result.getCreated() == null) throw new BadRequestException("Result does not have a timestamp");

        // A single "now" is taken here and reused both for the task cancellation timestamp and as
        // the result's received date.
        Date now = Clock.nowDate();

        // Get Needed TestInstance, Frequency, TestDefinition, User.
        TestInstance testInstance = testInstanceDao.findById(result.getTestInstanceId());
        if (testInstance == null) throw new BadRequestException("Result has an unknown testinstanceid");

        // A test instance without a frequency id gets a null Frequency, and FedmonLogic is called
        // with that null.
        Frequency testInstanceFrequency = (testInstance.getFrequencyId() == null) ? null : frequencyDao.findById(testInstance.getFrequencyId());
        TestDefinition testDefinition = testDefinitionDao.findById(testInstance.getTestDefinitionId());
        User user = (testInstance.getUserParameter() == null) ? null : userDao.findById(testInstance.getUserIdParameter());

        // Self-test handling: a failed self-test flag on the user blocks the result, unless the
        // test instance is itself marked immune. An instance with no user always passes this
        // check.
        if ( (user != null) && Objects.equals(user.getSelfTestFailed(), Boolean.TRUE) &&
                ! Objects.equals(testInstance.getSelfTestImmune(), Boolean.TRUE) ) {
            // user has self-test failed AND this testInstance is not immune for that
            // --> throw error

            taskDao.updateState(result.getTaskId(), Task.State.CANCELLED, new Timestamp(now.getTime()));

            // The task has already been marked CANCELLED, so the request ends with HTTP 205 and
            // nothing is inserted.
            throw new WebApplicationException("Self test for user has failed. Result was not committed.", Response.Status.RESET_CONTENT);
        }

        Date resultReceivedDate = now;

        // Stays null only if the calculation throws, and in that case the catch block rethrows, so
        // every later use sees a value.
        FedmonLogic.NextRunAndExpire nextRunAndExpire = null;
        try {
            nextRunAndExpire = FedmonLogic.calculateResultNextRunAndExpire(
                    result,
                    testInstance, testInstanceFrequency, testDefinition,
                    resultReceivedDate);
        } catch (Exception e) {
            // this really should never happen.
            LOG.error("Exception while calculating expire and nextRun. (This is bad!)", e);

            // Safety brake: the admin record is rebuilt with disableAllTests set and saved before
            // the email is sent. Then the original exception is rethrown, so the caller sees the
            // post fail.
            Admin adminInfo = adminDao.get(); // safety lock and email, then again throw the exception to report the result as failed
            adminInfo = new AdminBuilder(adminInfo).setDisableAllTests(true).create();
            LOG.warn("SAFETY BRAKE: will stop ALL tests now.");
            adminDao.update(adminInfo);
            String message = "MAJOR BUG: Stopped all tests!\n\nException while calculating expire and nextRun. This is bad! Safety brake activated: stopped all tests.\n\nStacktrace:\n"+ IOUtils.exceptionToStacktraceString(e) + "\n";
            emailSender.sendToAdmin("MAJOR BUG: Stopped all tests!", message);

            throw e;
        }

        // The calculated expiry wins. The result's own expiry is only used when the calculation
        // produced none, and the calculated next run is kept either way.
        if (nextRunAndExpire.getExpire()==null && result.getExpire()!=null) {
            LOG.debug("Expire could not be calculated, but Result has expire info, so we'll use that.");

            // replace nextRunAndExpire with a new one with Result's expire
            nextRunAndExpire = new FedmonLogic.NextRunAndExpire(result.getExpire(), nextRunAndExpire.getNextRun());
        }

        // The builder is kept so that create() can produce a fresh Result both for the database
        // insert and for each RRD insert below.
        ResultBuilder commitedResult = new ResultBuilder(result);

        Long resultId=null;
        // A ResultInsertException can arrive either directly or wrapped in a JDBI
        // TransactionFailedException. Both become HTTP 409, while any other transaction failure is
        // rethrown unchanged.
        try {
            resultId = resultDAO.insert(commitedResult.create(), nextRunAndExpire.getExpire(), nextRunAndExpire.getNextRun());
        } catch (TransactionFailedException e) {
            if (e.getCause() instanceof ResultDao.ResultInsertException) {
                // cause of TransactionFailedException was a ResultInsertException
                throw new WebApplicationException(e.getMessage(), e, Response.Status.CONFLICT);
            }
            throw e; //throw original exception
        } catch (ResultDao.ResultInsertException e) {
            throw new WebApplicationException(e.getMessage(), e, Response.Status.CONFLICT);
        }

        LOG.debug("createResultAndDeleteTask created result "+resultId);

        // The task link is only made when the result names a task. If no id came back from the
        // insert, the method returns null before touching the task.
        if (result.getTaskId() != null) {
            if (resultId == null) {
                // the result was not inserted
                return null;
            }
            LOG.debug("createResultAndDeleteTask is updating task "+result.getTaskId()+" with result "+resultId);
            taskDao.setResult(result.getTaskId(), resultId);
        }

        // Instances whose id matches one of these two values get extra INFO-level logging during
        // RRD handling, and their RRD failures are logged without the stack trace.
        boolean debugHack = (testInstance.getId() != null) &&
                (testInstance.getId().equals(7) ||
                        testInstance.getId().equals(135));

        //handle RRD
        try {
            // RrdManager is built fresh for each request from the service configuration. The false
            // argument to get() is passed through as is.
            RrdConfig rrdConfig = configuration; //configuration is an instance of (a subclass of) RrdConfig
            RrdManager rrdManager = new RrdManager(rrdConfig);
            // A null list and an empty list are handled separately: null skips the loop entirely,
            // and empty only logs a message.
            List<TestInstanceRrd> testInstanceRrds = rrdManager.get(testInstance, testInstanceFrequency, testDefinition, false);

            if (testInstanceRrds != null) {
                // The start time is taken once before the loop, so each "Handled RRD update" log
                // line reports the time since the loop began, not the time for that RRD alone.
                long startTime = System.currentTimeMillis();
                if (testInstanceRrds.isEmpty()) {
                    LOG.debug("testInstanceRrds.isEmpty()");
                    if (debugHack)
                        LOG.info("ResultResource RRD handling debugHack ti={} testInstanceRrds.isEmpty()", testInstance.getId());
                }

                for (TestInstanceRrd testInstanceRrd : testInstanceRrds) {
                    if (debugHack)
                        LOG.info("ResultResource RRD handling debugHack ti={} handling TestInstanceRrd type={} class={} enabled={} td.id={} td.type={}",
                                testInstance.getId(),
                                (testInstanceRrd == null) ? "NULL" : testInstanceRrd.getType(),
                                (testInstanceRrd == null) ? "NULL" : testInstanceRrd.getClass().getName(),
                                (testInstanceRrd == null) ? "NULL" : testInstanceRrd.isEnabled(),
                                testDefinition.getId(),
                                testDefinition.getType());

                    // Null entries and disabled RRDs are skipped with only a log line. Enabled
                    // ones are created on first use and then receive the result.
                    if (testInstanceRrd != null && testInstanceRrd.isEnabled()) {
                        LOG.debug("Handling RRD");

                        if (!testInstanceRrd.exists())
                            testInstanceRrd.create();

                        testInstanceRrd.insert(commitedResult.create());

                        LOG.debug("updating statistics in TestInstance if needed");
                        // After the insert, the RRD may report new statistics and a new summation.
                        // Each one is serialised to JSON with Jackson and stored on the test
                        // instance, and a null value leaves the stored JSON untouched.
                        TestInstanceStatistics.RrdStatistics updatedStatistics = testInstanceRrd.getTestStatistics();
                        if (updatedStatistics != null) {
                            String testStatisticsJsonText = new ObjectMapper().writeValueAsString(updatedStatistics);
                            testInstanceStatisticsDao.updateTestStatistics(testInstance.getId(), testStatisticsJsonText);

                            if (debugHack)
                                LOG.info("ResultResource RRD handling debugHack ti={} updated statistics: {}",
                                        testInstance.getId(), testStatisticsJsonText);
                        } else {
                            if (debugHack)
                                LOG.info("ResultResource RRD handling debugHack ti={} updatedStatistics == null",
                                        testInstance.getId());
                        }

                        LOG.debug("updating summation in TestInstance if needed");
                        TestInstanceStatistics.Summation updatedSummation = testInstanceRrd.getSummation();
                        if (updatedSummation != null) {
                            String summationJsonText = new ObjectMapper().writeValueAsString(updatedSummation);
                            testInstanceStatisticsDao.updateSummation(testInstance.getId(), summationJsonText);
                        }

                        long stopTime = System.currentTimeMillis();
                        LOG.debug("Handled RRD update in " + (stopTime - startTime) + " ms");
                        if (debugHack)
                            LOG.info("ResultResource RRD handling debugHack ti={} Handled RRD update in " + (stopTime - startTime) + " ms",
                                    testInstance.getId());
                    } else {
                        if (testInstanceRrd != null) {
                            LOG.debug("testInstanceRrd.isEnabled() == " + testInstanceRrd.isEnabled());
                            if (debugHack)
                                LOG.info("ResultResource RRD handling debugHack ti={} a testInstanceRrd.isEnabled() == {}",
                                        testInstance.getId(), testInstanceRrd.isEnabled());
                        } else {
                            LOG.debug("testInstanceRrd == null");
                            if (debugHack)
                                LOG.info("ResultResource RRD handling debugHack ti={} a testInstanceRrd == null",
                                        testInstance.getId());
                        }
                    }
                }
            } else {
                if (debugHack)
                    LOG.info("ResultResource RRD handling debugHack ti={} testInstanceRrds == null", testInstance.getId());
                else
                    LOG.debug("testInstanceRrds == null");
            }
        } catch (java.lang.Throwable e) {
            if (debugHack)
                LOG.info("ResultResource RRD handling debugHack ti={} Something went wrong trying to update RDD. Will ignore that.", testInstance.getId());

            else
                LOG.error("Something went wrong trying to update RDD. Will ignore that.", e);
        }

        //return the result
        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        // The new id is appended as a path segment to the request's absolute path, so a post to
        // .../result that creates id 42 returns .../result/42.
        URI uri = ub.path("" + resultId).build();

        // Only the id and URI are returned, not the full stored result.
        return new ResultBuilder().setId(resultId).setUri(uri).create();
    }

    /**
     * Replaces the embedded test instance with a minimised copy, after first rebuilding its
     * embedded test definition and server through their builders. A null input gives null back. A
     * result with no test instance id, or with no embedded test instance, is returned unchanged.
     */
    private Result embedParentLinks(Result orig) {
        if (orig == null)
            return null;

        if (orig.getTestInstanceId() == null)
            return orig;

        ResultBuilder resultBuilder = new ResultBuilder(orig);
        if (resultBuilder.getTestInstance() == null)
            return orig;

        // The nested objects are rebuilt through their builders, not copied as they are, so that
        // create() produces the embedded form that JSON-LD minimisation works on.
        TestInstanceBuilder testInstanceBuilder = new TestInstanceBuilder(resultBuilder.getTestInstance());
        if (testInstanceBuilder.getTestDefinition() != null) {
            // add embedded testdefinition to testinstance
            TestDefinitionBuilder testDefinitionBuilder = new TestDefinitionBuilder(testInstanceBuilder.getTestDefinition());
            testInstanceBuilder.setTestDefinition(testDefinitionBuilder.create());
        }
        if (testInstanceBuilder.getServerParameter() != null) {
            // add embedded server to testinstance
            ServerBuilder serverBuilder = new ServerBuilder(testInstanceBuilder.getServerParameter());
            testInstanceBuilder.setServerParameter(serverBuilder.create());
        }

        // add embedded testinstance to result
        resultBuilder.setTestInstance(testInstanceBuilder.create());

        // now minimize embedded data
        // TESTINSTANCE
        resultBuilder.setTestInstance(testInstanceBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL));

        return resultBuilder.create();
    }

    /*
    * Retrieve result by id.
    */
    @GET
    @Path("{id}")
    @Timed
    public Result get(@NotNull @PathParam("id") Long id, @QueryParam("embed") Boolean embed) {
        // Only checked when assertions are enabled; @NotNull validation is what guards the request
        // path.
        assert (id != null);

        // get result
        Result res = resultDAO.findById(id);

        // add embedded parent links if requested
        if ((embed != null) && embed) {
            // embedParentLinks passes null through, so a missing id still reaches the 404 check
            // below even when embed is requested.
            res = embedParentLinks(res);
        }

        // throw exception if res does not exist
        if (res == null) {
            throw new NotFoundException("There is no object with id=" + id);
        }

        // addUris needs a non-null result with an id, which is why it runs only after the 404
        // check.
        return addUris(uriInfo, res);
    }

    /*
    * Search for last result, one per testinstance
    *
    * This method optionally also contains to search for history of one testinstance (if only it's id is provided)
    */
    @GET
    @Timed
    public List<Result> search(
            @QueryParam("last") String last,
            @QueryParam("testinstanceid") String testInstanceIds,
            @QueryParam("testversionname") String testVersionNames,
            @QueryParam("testdefinitionname") String testDefinitionNames,
            @QueryParam("testbedcategory") String testbedCategories,
            @QueryParam("testname") String testInstanceNames,
            @QueryParam("testbed") String testbedNames,
            @QueryParam("server") String serverIds,
            @QueryParam("testbed_urn") String testbedUrnNames,
            @QueryParam("geni_testbed") String testbedGeniNames,
            @QueryParam("summary") String summaries,
            @QueryParam("enabled") String enabledParam,
            @QueryParam("disabled") String disabledParam,
            @QueryParam("expired") String expiredParam,
            @QueryParam("cancelled_excluded") String cancelledExcludedParam,
            @QueryParam("cancelled_included") String cancelledIncludedParam,
            @QueryParam("from") Date from, // history
            @QueryParam("till") Date till, // history
            @QueryParam("embed") Boolean embed
            ) {

        // The last parameter is decoded into three values. lastParamSet is true when last asks for
        // latest-only mode. lastParamIsMultiLast is true when last is a number, which means a
        // limited history. lastParamIntValue holds the history limit, where zero or less means no
        // limit.
        boolean lastParamSet;
        boolean lastParamIsMultiLast;
        int lastParamIntValue;
        if (last != null) {
            // last parameter SET
            lastParamSet = true;
            // An empty or blank last=, as in ?last=, behaves like last=1: latest-only mode, not
            // multi.
            if (last.trim().isEmpty()) {
                // empty last parameter --> same as setting last=1
                lastParamIsMultiLast = false;
                lastParamIntValue = 1;
            } else {
                // last parameter value has content
                Boolean truthRes = TextUtil.stringToBoolean(last);
                if (truthRes != null) {
                    // last is set to true or false
                    lastParamSet = truthRes;
                    lastParamIsMultiLast = false;
                    lastParamIntValue = truthRes ? 1 : -1;
                } else {
                    // last parameters has a value that is not boolean. So it should be numeric.
                    try {
                        // A number such as last=3 switches to multi-last, which forces history
                        // mode below with a limit of 3 rows. last=0 also parses, but it gives an
                        // unlimited history because the limit must be positive. Text that is
                        // neither a boolean nor a number, such as last=abc, gets HTTP 400.
                        lastParamIntValue = Integer.parseInt(last);
                        lastParamIsMultiLast = true;
                    } catch (NumberFormatException e) {
                        throw new WebApplicationException("last parameter is not understood: \""+last+"\"", Response.Status.BAD_REQUEST);
                    }
                }
            }
        } else {
            // last parameter NOT SET
            lastParamSet = false;
            lastParamIsMultiLast = false;
            lastParamIntValue = -1;
        }

        // filters
        List<Integer> testInstanceIdFilter = ResourceCommon.parseIntListArg(testInstanceIds);
        List<String> versionNameFilter = ResourceCommon.parseArg(testVersionNames);
        List<String> testInstanceNameFilter = ResourceCommon.parseArg(testInstanceNames);
        List<String> testDefinitionNameFilter = ResourceCommon.parseArg(testDefinitionNames);
        List<String> testbedCategoryFilter = ResourceCommon.parseArg(testbedCategories);

        List<String> testbedGeniNameFilter = ResourceCommon.parseArg(testbedGeniNames);
        List<String> testbedUrnFilter = ResourceCommon.parseArg(testbedUrnNames);
        List<String> testbedNameFilter = ResourceCommon.parseArg(testbedNames);
        List<Integer> serverIdFilter = ResourceCommon.parseIntListArg(serverIds);

        // enabled and disabled conflict when both are present and parse to the same truth value,
        // for example enabled=true&disabled=true, which is rejected with HTTP 400.
        if ((disabledParam != null) && (enabledParam != null) && (ResourceCommon.parameterTruth(disabledParam) == ResourceCommon.parameterTruth(enabledParam))) {
            throw new WebApplicationException("disabled and enabled query parameter conflict", Response.Status.BAD_REQUEST);
        }

        // enabled only has 3 possibilities: null (not set), true, false
        //  disabled also has 3 possibilities: null (not set), true, false
        Boolean disabled;
        // With disabled absent, enabled is inverted: enabled=true gives disabled=false. If both
        // are absent, disabled stays null, meaning no filter.
        if (disabledParam == null) {
            Boolean tmp = ResourceCommon.parameterTruthOrNull(enabledParam);
            disabled = (tmp == null) ? null : !tmp;
        } else {
            disabled = ResourceCommon.parameterTruthOrNull(disabledParam);
        }

        ResultDao.CancelledTestResultIncluded cancelledIncluded = ResultDao.CancelledTestResultIncluded.INCLUDED; //default
        // Two identical strings contradict each other, since the same value would both exclude and
        // include. Differing strings pass, and cancelled_included is applied last, so its value
        // decides whenever both are present.
        if ( (cancelledExcludedParam != null) && (cancelledIncludedParam != null) && (Objects.equals(cancelledExcludedParam, cancelledIncludedParam)) ) {
            LOG.error("cancelled_excluded ("+cancelledExcludedParam+") contradicts cancelled_included ("+cancelledIncludedParam+")");
            throw new WebApplicationException("cancelled_excluded contradicts cancelled_included", Response.Status.BAD_REQUEST);
        }
        if (cancelledExcludedParam != null) {
            cancelledIncluded = ResourceCommon.parameterTruth(cancelledExcludedParam) ?
                    ResultDao.CancelledTestResultIncluded.EXCLUDED :
                    ResultDao.CancelledTestResultIncluded.INCLUDED;
        }
        if (cancelledIncludedParam != null) {
            cancelledIncluded = ResourceCommon.parameterTruth(cancelledIncludedParam) ?
                    ResultDao.CancelledTestResultIncluded.INCLUDED :
                    ResultDao.CancelledTestResultIncluded.EXCLUDED;
        }
        Boolean expired = ResourceCommon.parameterTruthOrNull(expiredParam);

        List<String> summary = ResourceCommon.parseArg(summaries);


        // These parameters change constrains when yielding on of the output sets.
        boolean mustBeLast = false; //only a search for last results can serve the request
        boolean mustBeHistory = false; //only a history search can serve the request
        boolean noSummary = false; //summary filter may not be used

        // Any request not aimed at exactly one test instance, whether it names no id or several,
        // can only be served by the latest-per-instance search.
        if ((testInstanceIdFilter == null) || (testInstanceIdFilter.size() != 1))
            mustBeLast = true;
        if ( ! ResourceCommon.empty(versionNameFilter) ) {
            mustBeLast = true;
            noSummary = true;
        }
        if ( ! ResourceCommon.empty(testInstanceNameFilter) ) {
            mustBeLast = true;
            noSummary = true;
        }
        if ( ! ResourceCommon.empty(testDefinitionNameFilter) ) {
            mustBeLast = true;
            noSummary = true;
        }
        if ( ! ResourceCommon.empty(testbedCategoryFilter) ) {
            mustBeLast = true;
            noSummary = true;
        }
        if ( ! ResourceCommon.empty(testbedGeniNameFilter) ) {
            mustBeLast = true;
            noSummary = true;
        }
        if ( ! ResourceCommon.empty(testbedUrnFilter) ) {
            mustBeLast = true;
            noSummary = true;
        }
        if ( ! ResourceCommon.empty(testbedNameFilter) ) {
            mustBeLast = true;
            noSummary = true;
        }
        if ( ! ResourceCommon.empty(serverIdFilter) ) {
            mustBeLast = true;
            noSummary = true;
        }
        if (disabled != null) {
            mustBeLast = true;
            noSummary = true;
        }
        if (cancelledIncluded == ResultDao.CancelledTestResultIncluded.EXCLUDED) {
            mustBeLast = true;
            noSummary = true;
        }
        // expired forces last mode but still allows the summary filter, because
        // searchLastSummaryFiltered accepts expired.
        if (expired != null) {
            mustBeLast = true;
            // not noSummary
        }
        if ( ! ResourceCommon.empty(summary) )
            mustBeLast = true; // not noSummary !

        // from and till are only understood by searchHistory, and they also rule out a summary
        // filter.
        if (from != null) {
            mustBeHistory = true;
            noSummary = true;
        }
        if (till != null) {
            mustBeHistory = true;
            noSummary = true;
        }
        // History mode is forced when last is absent, false or numeric. Combined with the single
        // testinstanceid rule above, a request with no last and no single testinstanceid needs
        // both modes and is rejected with 400.
        if ((!lastParamSet) || (lastParamIsMultiLast)) {
            mustBeHistory = true;
        }

        // Example: ?testinstanceid=5&from=... forces history, and adding testbed=x also forces
        // last, so the request gets HTTP 400.
        if (mustBeHistory && mustBeLast) {
            // contradictory input for last
            LOG.error("illegal combination of parameters. (last=\"" + last + "\") " +
                    "mustBeHistory="+mustBeHistory+" mustBeLast="+mustBeLast+" " +
                    "testInstanceIdFilter="+testInstanceIdFilter+" " +
                    "cancelledIncluded="+cancelledIncluded);
            throw new WebApplicationException("illegal combination of parameters. (last=\"" + last + "\")", Response.Status.BAD_REQUEST);
        }
        // Example: ?last=true&testinstanceid=5 forces neither mode, so it falls back to the latest
        // result of instance 5.
        if ((!mustBeHistory) && (!mustBeLast)) {
            // nothing forces a choice: default to last
            mustBeLast = true;
        }
        assert mustBeHistory != mustBeLast; // exactly one of these has to be true!

        // now this method can search for: last results for every TestInstance OR the entire history for 1 TestInstance.


        List<Result> baseRes;
        if (mustBeLast) {
            // The summary path is the only one that calls searchLastSummaryFiltered, and it passes
            // just the single id, expired and the summary list.
            if (! ResourceCommon.empty(summary)) {
                // only allowed if also exactly one testinstanceid is set !
                List<String> summaryUpper = summary.stream()
                        .map(String::toUpperCase)
                        .map(String::trim)
                        .collect(Collectors.toList());

                // checked first, as it gives more relevant error messages
                List<String> acceptableSummaryNames = Arrays.stream(Result.ResultStatus.values())
                        .map(Object::toString)
                        .collect(Collectors.toList());

                // Unknown status names are reported before the parameter-combination check, so a
                // bad value such as summary=foo gets the more specific message.
                if (! acceptableSummaryNames.containsAll(summaryUpper))
                    throw new WebApplicationException("illegal value in summary: "+String.join(", ", summary)+
                            " (acceptable values: "+String.join(", ", acceptableSummaryNames)+")"
                            , Response.Status.BAD_REQUEST);

                if ( (testInstanceIdFilter == null) || (testInstanceIdFilter.size() != 1) || noSummary)
                    throw new WebApplicationException("illegal combination of parameters. (summary filter can only be used with: last, single testinstanceid filter and optionally expired)", Response.Status.BAD_REQUEST);

                // This get(0) relies on the size check just above, which rejects every case except
                // exactly one id.
                baseRes = resultDAO.searchLastSummaryFiltered(testInstanceIdFilter.get(0), expired, summaryUpper);
            } else {
                baseRes = resultDAO.searchLast(
                        versionNameFilter, testInstanceNameFilter, testDefinitionNameFilter,
                        testInstanceIdFilter, testbedCategoryFilter,
                        testbedGeniNameFilter, testbedUrnFilter, testbedNameFilter,
                        serverIdFilter,
                        disabled, cancelledIncluded, expired);
            }
        } else {
            assert(testInstanceIdFilter != null);
            assert(testInstanceIdFilter.size() == 1) : "testInstanceIdFilter.size() == "+testInstanceIdFilter.size()+" != 1";
            // Safe because history mode is only reached with exactly one testinstanceid; see the
            // single testinstanceid rule above.
            int testInstanceId = testInstanceIdFilter.get(0);

            // A limit of zero or less, as when last is absent or false, becomes null, so
            // searchHistory is not limited to a row count. Example: last=3 gives at most 3 rows.
            baseRes = resultDAO.searchHistory(testInstanceId, (lastParamIntValue <=0) ? null : lastParamIntValue, from, till);
        }

        // bump the selected rows with more info
        List<Result> res = new ArrayList<>(baseRes.size());
        for(Result r : baseRes) {
            if ((embed != null) && embed)
                r = embedParentLinks(r);

            r = addUris(uriInfo, r);
            res.add(r);
        }

        return res;
    }

    /**
     * This method does the same thing as search(), with the same parameters.
     * But after searching for results, it looks at the extract field of the results
     * and takes out the value with extractName, and then writes a simple line (to text/plain) with fixed_node_name,status,value for every result in search().
     *
     * So: result: CSV file with line for (some?) results.
     *   It will not return results where the extractName is not present (null)
     * @param extractName name of the value to take from the extract field
     * @return the CSV lines, or no content if nothing was found
     */
    @GET
    @Path("results/extract/{name}")
    @Produces(MediaType.WILDCARD)
    @Timed
    public Response searchExtractedData(
            @NotNull @PathParam("name") String extractName,

            @QueryParam("last") String last,
            @QueryParam("testinstanceid") String testInstanceIds,
            @QueryParam("testversionname") String testVersionNames,
            @QueryParam("testdefinitionname") String testDefinitionNames,
            @QueryParam("testbedcategory") String testbedCategories,
            @QueryParam("testname") String testInstanceNames,
            @QueryParam("testbed") String testbedNames,
            @QueryParam("server") String serverIds,
            @QueryParam("testbed_urn") String testbedUrnNames,
            @QueryParam("geni_testbed") String testbedGeniNames,
            @QueryParam("summary") String summaries,
            @QueryParam("enabled") String enabledParam,
            @QueryParam("disabled") String disabledParam,
            @QueryParam("expired") String expiredParam,
            @QueryParam("cancelled_excluded") String cancelledExcludedParam,
            @QueryParam("cancelled_included") String cancelledIncludedParam,
            @QueryParam("from") Date from, // history
            @QueryParam("till") Date till, // history
            @QueryParam("embed") Boolean embed
    ) {
        // All parameters are passed straight to search(), so this endpoint inherits its mode rules
        // and HTTP 400 errors unchanged.
        List<Result> results = search(last, testInstanceIds, testVersionNames, testDefinitionNames, testbedCategories,
                testInstanceNames, testbedNames, serverIds, testbedUrnNames, testbedGeniNames,
                summaries, enabledParam, disabledParam, expiredParam, cancelledExcludedParam, cancelledIncludedParam,
                from, till, embed);

        // An empty search gives HTTP 204 instead of an empty text body.
        if ((results == null) || results.isEmpty()) {
            return Response.noContent().build();
        }

        // The lines are written lazily, when JAX-RS streams the response body, using the results
        // list captured here.
        StreamingOutput stream = new StreamingOutput() {
            @Override
            public void write(OutputStream os) throws IOException, WebApplicationException {
                // Closing the PrintWriter also flushes and closes the response stream once every
                // line is written.
                try (PrintWriter pw = new PrintWriter(os)) {
                    for (Result r : results) {
                        Map<String, Object> subresults = r.getResults();
                        Object extract = subresults.get("extract");
                        // Rows are skipped silently when they have no extract map, when the named
                        // value is missing, or when fixed_node_name is not a String.
                        if ((extract == null) || !(extract instanceof Map))
                            continue;
                        Map<String, Object> extractMap = (Map<String, Object>) extract;
                        Object extractedValue = extractMap.get(extractName);

                        if (extractedValue == null)
                            continue;

                        Object nodeName = subresults.get("fixed_node_name");
                        if ((nodeName == null) || !(nodeName instanceof String))
                            continue;

                        String status = r.getSummary();

                        // Values are joined with commas and no quoting. Example: node "n1",
                        // summary "SUCCESS" and value 12 give the line n1,SUCCESS,12.
                        pw.println(nodeName + "," + status + "," + extractedValue);
                    }
                }
            }
        };
        return Response.ok(stream, MediaType.TEXT_PLAIN_TYPE).build();

    }

    /**
     * The asserts only take effect when assertions are enabled. The URI tool from the
     * configuration sets the URIs on the result and on its nested objects recursively.
     */
    public Result addUris(UriInfo uriInfo, Result orig) {
        assert uriInfo != null;
        assert orig != null;
        assert orig.getId() != null;

        return configuration.getUriTool().setUriRecursive(orig);
    }

}
