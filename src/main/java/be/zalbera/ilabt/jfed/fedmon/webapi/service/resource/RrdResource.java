/*
 * Exposes the RRD data series kept for test instances as JSON under /rrd. search collects
 * RawDataInfo entries for one test instance, or for every enabled instance of a testbed, then
 * filters them on optional details. Id lookups parse a composite id and pick one entry from the
 * same kind of list. getRawDataInfos is the shared step: it resolves the test definition and
 * frequency through SharedResourceCache and asks the RrdManager for the instance's RRDs. The data
 * endpoint fetches the raw values of the matched entry.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd.RawData;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd.RawDataInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import com.codahale.metrics.annotation.Timed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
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

@Path("/rrd")
@Produces(MediaType.APPLICATION_JSON)
public class RrdResource {
    private static final Logger LOG =  LoggerFactory.getLogger(RrdResource.class);

    @Context
    UriInfo uriInfo;

    private final FedmonWebApiServiceConfiguration configuration;
    private final TestInstanceDao testInstanceDao;

    private final SharedResourceCache sharedResourceCache;
    /**
     * Built in the constructor from the configuration rather than passed in.
     */
    private final RrdManager rrdManager;

    public RrdResource(FedmonWebApiServiceConfiguration configuration,
            SharedResourceCache sharedResourceCache,
            TestInstanceDao testInstanceDao) {
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
        this.testInstanceDao = testInstanceDao;
        rrdManager = new RrdManager(configuration);
    }

    @GET
    @Timed
    public List<RawDataInfo> search(@Nullable @QueryParam("testinstanceid") Integer testInstanceId,
                                    @Nullable @QueryParam("testbedid") String testbedId,
                                    @Nullable @QueryParam("consolidationFunction") String consolidationFunction,
                                    @Nullable @QueryParam("periodDescription") String periodDescription,
                                    @Nullable @QueryParam("periodSeconds") Long periodSeconds,
                                    @Nullable @QueryParam("metric") String metric
                                    ) throws SQLException {
        // Exactly one of testinstanceid and testbedid must be given; neither or both gives 400.
        if (testInstanceId==null && testbedId==null)
            throw new BadRequestException("Specify either \"testinstanceid\" or \"testbedid\" in the search string.");
        if (testInstanceId!=null && testbedId!=null)
            throw new BadRequestException("Specify either \"testinstanceid\" or \"testbedid\" in the search string, but not both.");

        List<RawDataInfo> res = null;

        if (testInstanceId!=null) {
            TestInstance testInstance = sharedResourceCache.getTestInstanceCache().getById(testInstanceId);
            res = getRawDataInfos(testInstance);
        }

        if (testbedId!=null) {
            res = new ArrayList<>();
            // Only the testbed id is passed to the DAO search; every other criterion is null or
            // false.
            List<TestInstance> testInstances = testInstanceDao.search(null, null, null, null, null, null, Arrays.asList(testbedId), null, false, null, null, null, null);

            for (TestInstance testInstance : testInstances) {
                // Disabled instances are skipped on the testbed path, while a single instance
                // asked for by id is used whether enabled or not.
                if (testInstance.isEnabled()) {
                    res.addAll(getRawDataInfos(testInstance));
                }
            }
        }

        if (res==null)
            throw new WebApplicationException("bad request?", Response.Status.BAD_REQUEST);

        // Filtering happens after all entries are gathered, so every candidate instance goes
        // through getRawDataInfos even when the filters drop most of its entries.
        res = res.stream().filter(rawDataInfo -> matchesRrdDetails(rawDataInfo, consolidationFunction, periodDescription, periodSeconds, metric)).collect(Collectors.toList());

        return res;
    }

    /**
     * Each non-null filter must match, and null filters match anything; an entry lacking the
     * compared value fails that filter. The consolidation function compares ignoring case, and the
     * period description ignoring case and spaces, so "1 day" matches "1DAY". The metric must be
     * one of the entry's metrics, and periodSeconds must be equal.
     */
    private static boolean matchesRrdDetails(RawDataInfo rawDataInfo, String consolidationFunction, String periodDescription, Long periodSeconds, String metric) {
        if (consolidationFunction!=null)
            if (rawDataInfo.getConsolidationFunction()==null  ||  !rawDataInfo.getConsolidationFunction().equalsIgnoreCase(consolidationFunction))
                return false;

        if (periodDescription!=null)
            if (rawDataInfo.getPeriodDescription()==null  ||  !rawDataInfo.getPeriodDescription().replaceAll(" ", "").equalsIgnoreCase(periodDescription.replaceAll(" ", "")))
                return false;

        if (metric!=null)
            if (rawDataInfo.getMetrics()==null  ||  !rawDataInfo.getMetrics().contains(metric))
                return false;

        if (periodSeconds!=null)
            if (!Objects.equals(periodSeconds, rawDataInfo.getPeriodSeconds()))
                return false;

        return true;
    }

    @Nonnull
    public List<RawDataInfo> getRawDataInfos(@Nonnull TestInstance testInstance) {
        TestDefinition testDefinition = sharedResourceCache.getTestDefinitionCache().getById(testInstance.getTestDefinitionId());
        // Only the presence of a parameter named rrd_enabled is checked, not its value; without it
        // the instance has no RRD entries.
        if (testDefinition.getParameters().stream().noneMatch(p -> p.getName().equals("rrd_enabled"))) {
            return Collections.emptyList();
        }

        Frequency testInstanceFrequency = sharedResourceCache.getFrequencyCache().getById(testInstance.getFrequencyId());
        List<TestInstanceRrd> testInstanceRrds = rrdManager.get(testInstance, testInstanceFrequency, testDefinition, false);

        LOG.debug("getRawDataInfo testInstance={} testInstanceRrds.size()={}", testInstance.getName(), testInstanceRrds.size());

        List<RawDataInfo> rawDataInfos = new ArrayList<>();
        for (TestInstanceRrd rrd : testInstanceRrds) {
            // Each RRD may yield several entries, each built with the configured base URL.
            rawDataInfos.addAll(rrd.getRawDataInfo(configuration.getBaseUrl()));
        }
        return rawDataInfos;
    }

    // id has the form "<testInstanceId>-<periodDescription>-<consolidationFunction>"
    @Nonnull
    private RawDataInfo getRawDataInfo(@Nonnull String id) {
        // Splitting on every dash means exactly three parts are needed. "42-1day-AVERAGE" gives
        // instance 42, period "1day" and function "AVERAGE", whereas a period description
        // containing a dash yields four parts and a 404.
        String[] idParts = id.trim().split("-");
        if (idParts.length!=3)
            throw new NotFoundException("There is no RRD with ID " + id + " (and there can never be one, as this is a malformed ID (bad -))");

        String periodDesc = idParts[1].trim();
        String consFunc = idParts[2].trim();

        LOG.debug("getRawDataInfo id=\"{}\" -> \"{}\" \"{}\" \"{}\"", id, idParts[0], periodDesc, consFunc);

        int tiId;
        try {
            // Only the whole id is trimmed, not this part, so "42 -1day-AVERAGE" fails to parse
            // here and also gives 404.
            tiId = Integer.parseInt(idParts[0]);
        } catch (NumberFormatException e) {
            throw new NotFoundException("There is no RRD with ID " + id + " (and there can never be one, as this is a malformed ID (bad ti))");
        }

        TestInstance testInstance = sharedResourceCache.getTestInstanceCache().getById(tiId);

        List<RawDataInfo> rawDataInfos = getRawDataInfos(testInstance);
        LOG.debug("getRawDataInfo rawDataInfos.size()=" + rawDataInfos.size());

        for (RawDataInfo rawDataInfo : rawDataInfos) {
            LOG.debug("getRawDataInfo is checking {} {} <-> {} {}",
                    rawDataInfo.getConsolidationFunction(),
                    rawDataInfo.getPeriodDescription(),
                    consFunc,
                    periodDesc);
            // Unlike search, this match is case-sensitive, and spaces are removed only from the
            // stored period description; the id part was only trimmed, so it must already be free
            // of inner spaces.
            if (    rawDataInfo.getConsolidationFunction().equals(consFunc) &&
                    rawDataInfo.getPeriodDescription().replaceAll(" ", "").equals(periodDesc)) {
                return rawDataInfo;
            }
        }

        throw new NotFoundException("There is no RRD with ID " + id);
    }

    @GET
    @Path("{id}")
    @Timed
    public RawDataInfo getRrdInfo(@NotNull @PathParam("id") String id) throws SQLException {
        // Malformed ids and ids with no matching entry both come back as 404.
        return getRawDataInfo(id);
    }

    @GET
    @Path("{id}/data")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<RawData> getRrdData(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) throws SQLException {
        RawDataInfo rawDataInfo = getRawDataInfo(id);

        // The lookup runs again on every data request, so the entry is rebuilt from the current
        // cache and RRD state before its values are fetched.
        return rawDataInfo.fetchRawData();
    }

}
