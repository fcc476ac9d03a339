/*
 * Exposes the /testinstance REST endpoints, which search, fetch, create, update and delete test
 * instances through TestInstanceDao. Create and update require ADMIN access and first pass
 * checkTestInstance. That check validates the required fields and compares the instance's
 * parameters with those of its TestDefinition, which is looked up in the SharedResourceCache. Read
 * results are given links by the configuration's URI tool and then minimized to
 * FULL_WITH_MINIMAL_LINK_IDS. update answers by reading the stored instance back through get,
 * while insert answers with the submitted object plus the new id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionParameter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/testinstance")
@Produces(MediaType.APPLICATION_JSON)
public class TestInstanceResource {

    private final static Logger LOG = LoggerFactory.getLogger(TestInstanceResource.class);

    @Context
    UriInfo uriInfo;

    private final TestInstanceDao testinstanceDAO;
    private final FedmonWebApiServiceConfiguration configuration;
    private final SharedResourceCache sharedResourceCache;

    public TestInstanceResource(TestInstanceDao testinstanceDAO,
                                FedmonWebApiServiceConfiguration configuration,
                                SharedResourceCache sharedResourceCache) {
        this.testinstanceDAO = testinstanceDAO;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }

    /**
     * Checks name, enabled, testVersion and testDefinition (with its id) in that order and reports
     * the first one missing. It then validates the parameters against the referenced definition,
     * and checks the frequency last. So an instance with both a bad parameter and no frequency is
     * rejected for the parameter.
     */
    private void checkTestInstance(TestInstance testInstance) throws BadRequestException {
        if (testInstance.getName() == null)
            throw new BadRequestException("TestInstance.name is a required field");
        if (testInstance.getEnabled() == null)
            throw new BadRequestException("TestInstance.enabled is a required field");
        if (testInstance.getTestVersion() == null)
            throw new BadRequestException("TestInstance.testVersion is a required field");
        if (testInstance.getTestDefinition() == null)
            throw new BadRequestException("TestInstance.testDefinition is a required field");
        if (testInstance.getTestDefinition().getId() == null)
            throw new BadRequestException("TestInstance.testDefinition must have an ID");

        TestDefinition testDefinition;
        // NotFoundException extends WebApplicationException, so it has to be caught first. An
        // unknown definition id therefore becomes a 400, while other lookup failures become a 500.
        try {
            testDefinition = sharedResourceCache.getTestDefinitionCache().getById(testInstance.getTestDefinition().getId());
            if (testDefinition == null)
                throw new InternalServerErrorException("Internal error: null returned for TestInstance.testDefinition \"" + testInstance.getTestDefinition().getId() + "\"");
        } catch (NotFoundException e) {
            throw new BadRequestException("TestInstance.testDefinition \"" + testInstance.getTestDefinition().getId() + "\" not found");
        } catch (WebApplicationException e) {
            throw new InternalServerErrorException("Internal exception while fetching TestInstance.testDefinition \"" + testInstance.getTestDefinition().getId() + "\"");
        }

        // check that test definition matches the parameters
        Set<String> allowedParameterNames = new HashSet<>();
        // test_class and test_group are always allowed, even when the definition lists no
        // parameters.
        allowedParameterNames.add("test_class");
        allowedParameterNames.add("test_group");
        if (testDefinition.getParameters() != null) {
            // get required parameters, and set allowed parameter names
            for (TestDefinitionParameter param: testDefinition.getParameters()) {
                // A parameter is mandatory only when it requires a non-null value and has no
                // default. For example, a required "x" with default null must be present in the
                // instance, while one with default "5" may be left out.
                if (param.isNonNullValueRequired() && param.getDefaultValue() == null) {
                    // check if the value is given
                    if (testInstance.getParameter(param.getName()) == null)
                        throw new BadRequestException("a TestInstance with TestDefinition \"" + testInstance.getTestDefinition().getId() + "\" must always specify a \"" + param.getName() + "\" parameter");
                }
                // Every parameter of the definition, whether mandatory or not, becomes an allowed
                // name.
                allowedParameterNames.add(param.getName());
            }
        }
        // Any key outside the allowed set is rejected. For example, an instance with {test_class,
        // foo}, whose definition has no "foo", gets a 400.
        if (testInstance.getParameters() != null) {
            // check that no other parameters are set
            for (Map.Entry<String,Object> o : testInstance.getParameters().entrySet()) {
                String paramName = o.getKey();
                if (! allowedParameterNames.contains(paramName)) {
                    throw new BadRequestException("a TestInstance with TestDefinition \"" + testInstance.getTestDefinition().getId() + "\" can not have a \"" + paramName + "\" parameter");
                }
            }
        }

        if (testInstance.getFrequencyId() == null)
            throw new BadRequestException("TestInstance.frequency is a required field");
    }

    /**
     * Updates an existing instance when the path id matches the body id and the body passes
     * checkTestInstance, then returns the stored version.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public TestInstance update(@NotNull @PathParam("id") Integer id,
                               TestInstance testInstance,
                               @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (id == null)
            throw new BadRequestException("Path ID cannot be null");
        if (testInstance.getId() == null)
            throw new BadRequestException("Provided TestInstance ID may not be null");
        // Example: a PUT to /testinstance/7 with a body id of 8 is rejected with 400 before
        // anything is stored.
        if (! id.equals(testInstance.getId()))
            throw new BadRequestException("Path ID (" + id + ") does not match ID of provided TestInstance (" + testInstance.getId() + ")");

        checkTestInstance(testInstance);

        testinstanceDAO.update(testInstance);

        // Re-reading through get shows the stored state, with links and minimized, and gives a 404
        // if the row is gone after the update.
        return get(id);
    }

    /**
     * Stores a new instance after access and content checks. The reply is built from the submitted
     * object plus the id the DAO returned rather than read back, and unlike get and search it is
     * not minimized.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public TestInstance insert(@NotNull TestInstance testInstance,
                               @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        checkTestInstance(testInstance);

        Integer newId = testinstanceDAO.insert(testInstance);

        TestInstanceBuilder res = new TestInstanceBuilder(testInstance).setId(newId);
        configuration.getUriTool().setUriRecursive(res);

        return res.create();
    }

    /**
     * Turns each query string into a filter list through ResourceCommon and runs one DAO search.
     * Only the derived 'disabled' value is passed on, and 'enabled' serves only to derive it.
     */
    @GET
    @Timed
    public List<TestInstance> search(
            @QueryParam("testversionname") String versionNameArgString,
            @QueryParam("testname") String testInstanceNameArgString,
            @QueryParam("testdefinitionname") String testDefinitionNameArgString,
            @QueryParam("testinstanceid") String testInstanceIdArgString,
            @QueryParam("testbedcategory") String testbedCategoryArgString,
            @QueryParam("geni_testbed") String testbedGeniNameArgString,
            @QueryParam("testbed") String testbedNameArgString,
            @QueryParam("testbed_urn") String testbedUrnNamesArgString,
            @QueryParam("nextrun") String nextRunArg,
            @QueryParam("enabled") String enabledArg,
            @QueryParam("disabled") String disabledArg,
            @QueryParam("activeTasks") String hasActiveTasksArg,
            @QueryParam("user") String userIdArgString,
            @QueryParam("server") String serverIdArgString
    ) {
        List<String> versionNameFilter = ResourceCommon.parseArg(versionNameArgString);
        List<String> testInstanceNameFilter = ResourceCommon.parseArg(testInstanceNameArgString);
        List<String> testDefinitionNameFilter = ResourceCommon.parseArg(testDefinitionNameArgString);
        List<Integer> testInstanceIdFilter = ResourceCommon.parseIntListArg(testInstanceIdArgString);
        List<String> testbedCategoryFilter = ResourceCommon.parseArg(testbedCategoryArgString);
        List<String> testbedGeniNameFilter = ResourceCommon.parseArg(testbedGeniNameArgString);
        List<String> testbedNameFilter = ResourceCommon.parseArg(testbedNameArgString);
        List<String> testbedUrnNames = ResourceCommon.parseArg(testbedUrnNamesArgString);
        List<String> userIds = ResourceCommon.parseArg(userIdArgString);
        List<Integer> serverIds = ResourceCommon.parseIntListArg(serverIdArgString);

        LOG.debug("testbedNameFilter=" + testbedNameFilter);

        // The flags conflict only when both are present and have the same truth value.
        // enabled=true&disabled=true gives 400, while enabled=true&disabled=false is accepted.
        if (disabledArg != null && enabledArg != null && (ResourceCommon.parameterTruth(disabledArg) == ResourceCommon.parameterTruth(enabledArg)))
            throw new WebApplicationException("disabled and enabled query parameter conflict", Response.Status.BAD_REQUEST);
        Boolean enabled = ResourceCommon.parameterTruthOrNull(enabledArg);
        // With only enabled=true, disabled becomes false. With neither flag, disabled stays null,
        // so the DAO gets no enabled filter.
        Boolean disabled = (disabledArg == null ? (enabled == null ? null : !enabled) : ResourceCommon.parameterTruthOrNull(disabledArg));

        // An absent nextrun is passed to the DAO as false, whereas activeTasks is passed on as
        // null when absent.
        Boolean nextRunHelper = ResourceCommon.parameterTruthOrNull(nextRunArg);

        List<TestInstance> resBase = testinstanceDAO.search(versionNameFilter,
                testInstanceNameFilter,
                testDefinitionNameFilter,
                testInstanceIdFilter,
                testbedCategoryFilter,
                testbedGeniNameFilter,
                testbedNameFilter, testbedUrnNames,
                (nextRunHelper==null ? false : nextRunHelper),
                disabled,
                ResourceCommon.parameterTruthOrNull(hasActiveTasksArg),
                userIds,
                serverIds
        );

        // Each result gets links before it is minimized, the same order get uses.
        List<TestInstance> res = new ArrayList<>(resBase.size());
        for (TestInstance ti : resBase) {
            res.add(minimize(addUris(uriInfo, ti)));
        }

        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public TestInstance get(@NotNull @PathParam("id") Integer id) {
        TestInstance res = testinstanceDAO.findById(id);
        if(res == null)
            throw new NotFoundException("There is no object with id=" + id);
        return minimize(addUris(uriInfo, res));
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        testinstanceDAO.deleteById(id);
    }

    public TestInstance minimize(TestInstance orig) {
        return TestInstanceBuilder.minimize(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS, orig);
    }

    /**
     * Hands orig straight to the URI tool and returns what the tool returns. The asserts are
     * checked only when assertions are enabled in the JVM.
     */
    public TestInstance addUris(UriInfo uriInfo, TestInstance orig) {
        assert(uriInfo != null);
        assert(orig != null);
        assert(orig.getId() != null);

        return configuration.getUriTool().setUriRecursive(orig);
   }

}
