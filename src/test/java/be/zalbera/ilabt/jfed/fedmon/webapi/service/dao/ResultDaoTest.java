package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.exceptions.TransactionFailedException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ResultDaoTest {
    private static final long HOUR = 3600_000L;
    private static final ResultDao.CancelledTestResultIncluded INCLUDED = ResultDao.CancelledTestResultIncluded.INCLUDED;

    private DBI dbi;
    private ResultDao resultDao;
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    @Before
    public void setUp() {
        dbi = TestDb.fresh();
        try (Handle h = dbi.open()) {
            h.execute("INSERT INTO testdefinition (id) VALUES ('login'), ('ping')");
            h.execute("INSERT INTO testbed (id, default_urn) VALUES ('tb1', 'urn:publicid:IDN+tb1+authority+cm'), ('tb2', 'urn:publicid:IDN+tb2+authority+cm')");
            h.execute("INSERT INTO server (id, testbed_id) VALUES (1, 'tb1'), (2, 'tb2')");
            h.execute("INSERT INTO testbedcategory (id, name) VALUES (1, 'wireless')");
            h.execute("INSERT INTO testbed_category (testbed_id, category_id) VALUES ('tb2', 1)");
            h.execute("INSERT INTO testinstance (id, name, testdefinition_id, enabled, server_id) VALUES" +
                    " (1, 'a', 'login', true, 1), (2, 'b', 'ping', true, 2), (3, 'c', 'ping', false, 2)");
        }
        resultDao = dbi.onDemand(ResultDao.class);
    }

    private Long result(int testInstanceId, String summary, long createdOffset, Long expireOffset) throws Exception {
        return resultDao.insert(new ResultBuilder().setTestInstanceId(testInstanceId).setSummary(summary)
                        .setCreated(new Timestamp(now + createdOffset)).create(),
                expireOffset == null ? null : new Timestamp(now + expireOffset), new Timestamp(now + HOUR));
    }

    private static List<String> summaries(List<Result> results) {
        return results.stream().map(r -> r.getTestInstanceId() + ":" + r.getSummary()).collect(Collectors.toList());
    }

    private List<Result> searchLast(List<String> testbedCategories, List<String> testbedUrns, List<String> testbedIds,
                                    Boolean disabled, ResultDao.CancelledTestResultIncluded cancelled, Boolean expired) {
        return resultDao.searchLast(null, null, null, null, testbedCategories, null, testbedUrns, testbedIds, null,
                disabled, cancelled, expired);
    }

    @Test
    public void insertStoresResultWithGivenExpireAndUpdatesRunsOnce() throws Exception {
        Long taskId;
        try (Handle h = dbi.open()) {
            taskId = (Long) h.createQuery("INSERT INTO task (testinstance_id, state, deadline) VALUES (1, 'RUNNING', now()) RETURNING id").first().get("id");
        }
        Result result = new ResultBuilder().setTestInstanceId(1).setTask(taskId, null).setSummary("WARNING")
                .setCreated(new Timestamp(now)).setExpire(new Timestamp(now + 5 * HOUR))
                .setLogUrl("https://logs.example/1").addSubResult("count", 3).create();
        Long id = resultDao.insert(result, new Timestamp(now + HOUR), new Timestamp(now + 2 * HOUR));

        Result stored = resultDao.findById(id);
        assertEquals(new ResultBuilder(result).setId(id).setExpire(new Timestamp(now + HOUR))
                .setTestInstance(1, "login").setTestDefinitionId("login").create(), stored);
        try (Handle h = dbi.open()) {
            Map<String, Object> ti = h.createQuery("SELECT last_run, next_run FROM testinstance WHERE id = 1").first();
            assertEquals(new Timestamp(now), ti.get("last_run"));
            assertEquals(new Timestamp(now + 2 * HOUR), ti.get("next_run"));
            h.execute("UPDATE task SET result_id = ? WHERE id = ?", id, taskId);
        }

        try {
            resultDao.insert(result, null, null);
            fail("a second result for one task is a conflict");
        } catch (TransactionFailedException e) {
            assertTrue(e.getCause() instanceof ResultDao.ResultInsertException);
        }
        assertEquals(1, resultDao.searchHistory(1, null, null, null).size());
    }

    @Test
    public void searchLastGivesTheNewestResultPerInstanceUnderItsFilters() throws Exception {
        result(1, "SUCCESS", -3 * HOUR, HOUR);
        result(1, "CANCELLED", -HOUR, HOUR);
        result(2, "SUCCESS", -3 * HOUR, HOUR);
        result(2, "FAILURE", -2 * HOUR, -HOUR);
        result(3, "WARNING", -HOUR, null);

        assertEquals(Arrays.asList("1:CANCELLED", "2:FAILURE", "3:WARNING"), summaries(searchLast(null, null, null, null, INCLUDED, null)));
        assertEquals(Arrays.asList("1:SUCCESS", "2:FAILURE", "3:WARNING"),
                summaries(searchLast(null, null, null, null, ResultDao.CancelledTestResultIncluded.EXCLUDED, null)));
        assertEquals(Collections.singletonList("2:FAILURE"), summaries(searchLast(null, null, null, null, INCLUDED, true)));
        assertEquals(Arrays.asList("1:CANCELLED", "3:WARNING"), summaries(searchLast(null, null, null, null, INCLUDED, false)));
        assertEquals(Arrays.asList("1:CANCELLED", "2:FAILURE"), summaries(searchLast(null, null, null, false, INCLUDED, null)));
        assertEquals(Collections.singletonList("3:WARNING"), summaries(searchLast(null, null, null, true, INCLUDED, null)));
        assertEquals(Arrays.asList("2:FAILURE", "3:WARNING"), summaries(searchLast(Collections.singletonList("wireless"), null, null, null, INCLUDED, null)));
        assertEquals(Collections.singletonList("1:CANCELLED"), summaries(searchLast(null, null, Collections.singletonList("tb1"), null, INCLUDED, null)));
        assertEquals(Collections.singletonList("1:CANCELLED"),
                summaries(searchLast(null, Collections.singletonList("urn:publicid:IDN+tb1+authority+cm"), null, null, INCLUDED, null)));
        assertEquals(Collections.singletonList("2:FAILURE"),
                summaries(resultDao.searchLast(Collections.emptyList(), Collections.singletonList("b"), Collections.singletonList("ping"),
                        Arrays.asList(2, 3), null, null, null, null, Collections.singletonList(2), null, INCLUDED, null)));
        assertEquals(Collections.singletonList("2:SUCCESS"),
                summaries(resultDao.searchLastSummaryFiltered(2, null, Arrays.asList("SUCCESS", "WARNING"))));
        assertEquals(Collections.emptyList(), resultDao.searchLastSummaryFiltered(2, true, Collections.singletonList("SUCCESS")));
    }

    @Test
    public void statisticsGiveStoredRrdJsonAndLastResults() throws Exception {
        Long success = result(1, "SUCCESS", -2 * HOUR, null);
        Long cancelled = result(1, "CANCELLED", -HOUR, null);
        TestInstanceStatistics.RrdStatistics rrdStatistics = new TestInstanceStatisticsBuilder.RrdStatisticsBuilder()
                .setMetricName("downtime").setUnit("s").setDayTotal(1).setWeekTotal(2).setMonthTotal(3).create();
        TestInstanceStatistics.Summation summation = new TestInstanceStatisticsBuilder.SummationBuilder().setUnit("times").create();
        TestInstanceStatisticsDao statisticsDao = dbi.onDemand(TestInstanceStatisticsDao.class);
        statisticsDao.updateTestStatistics(1, new ObjectMapper().writeValueAsString(rrdStatistics));
        statisticsDao.updateSummation(1, new ObjectMapper().writeValueAsString(summation));

        TestInstanceStatistics statistics = statisticsDao.findById(1);
        assertEquals(rrdStatistics, statistics.getRrdStatistics());
        assertEquals(summation, statistics.getSummation());
        assertEquals(new Timestamp(now - HOUR), statistics.getLastRun());
        assertEquals(new Timestamp(now + HOUR), statistics.getNextRun());
        assertEquals(cancelled, statistics.getLastResultId());
        assertEquals(success, statistics.getLastResultExcludingCancelledId());
        assertEquals(Arrays.asList(1, 2, 3), statisticsDao.search(null).stream()
                .map(TestInstanceStatistics::getTestInstanceId).collect(Collectors.toList()));
    }

    @Test
    public void searchHistoryGivesResultsBetweenDatesNewestFirst() throws Exception {
        for (int i = 1; i <= 4; i++)
            result(1, "SUCCESS", i * HOUR, null);
        result(2, "SUCCESS", 2 * HOUR, null);

        List<Result> between = resultDao.searchHistory(1, null, new Date(now + 2 * HOUR), new Date(now + 3 * HOUR));
        assertEquals(Arrays.asList(new Timestamp(now + 3 * HOUR), new Timestamp(now + 2 * HOUR)),
                between.stream().map(Result::getCreated).collect(Collectors.toList()));
        List<Result> lastTwo = resultDao.searchHistory(1, 2, null, null);
        assertEquals(Arrays.asList(new Timestamp(now + 4 * HOUR), new Timestamp(now + 3 * HOUR)),
                lastTwo.stream().map(Result::getCreated).collect(Collectors.toList()));
        assertEquals(3, resultDao.searchHistory(1, null, new Date(now + 2 * HOUR), null).size());
    }
}
