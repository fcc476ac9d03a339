package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Read-only: the statistics are written by ResultResource. The id is that of the test instance.
 */
@Path("/testinstancestatistics")
@Produces(MediaType.APPLICATION_JSON)
public class TestInstanceStatisticsResource {
    private final TestInstanceStatisticsDao testInstanceStatisticsDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public TestInstanceStatisticsResource(TestInstanceStatisticsDao testInstanceStatisticsDao,
                                          FedmonWebApiServiceConfiguration configuration) {
        this.testInstanceStatisticsDao = testInstanceStatisticsDao;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<TestInstanceStatistics> search(@QueryParam("testinstanceid") String testInstanceIdArgString) {
        List<TestInstanceStatistics> resBase = testInstanceStatisticsDao.search(ResourceCommon.parseIntListArg(testInstanceIdArgString));
        List<TestInstanceStatistics> res = new ArrayList<>(resBase.size());
        for (TestInstanceStatistics s : resBase)
            res.add(configuration.getUriTool().setUriRecursive(s));
        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public TestInstanceStatistics get(@NotNull @PathParam("id") Integer testInstanceId) {
        TestInstanceStatistics res = testInstanceStatisticsDao.findById(testInstanceId);
        if (res == null)
            throw new NotFoundException("There is no object with id=" + testInstanceId);
        return configuration.getUriTool().setUriRecursive(res);
    }
}
