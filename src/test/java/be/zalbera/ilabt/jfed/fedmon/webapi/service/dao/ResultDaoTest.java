/*
 * Seeds three enabled test instances with results timed in whole hours around a second-rounded
 * "now". It then flattens searchLast and searchHistory output to "instance:summary" strings and
 * compares them. One test on a fresh database covers the cancelled and expired filters, the run
 * times that insert sets, and the history's from bound.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertEquals;

/**
 * The parts of searchLast and searchHistory that the HTTP tests do not reach: cancelled results left
 * out, the expired filter applied to the newest result of each instance (the instance filters are
 * those of the test instance search), the runs insert sets, and the history's lower date bound.
 */
public class ResultDaoTest {
    private static final long HOUR = 3600_000L;
    private static final ResultDao.CancelledTestResultIncluded INCLUDED = ResultDao.CancelledTestResultIncluded.INCLUDED;

    private ResultDao resultDao;
    /**
     * Rounded down to whole seconds; every stored time is now plus whole hours, and the run-time
     * check compares read-back values with timestamps built the same way.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    /**
     * Offsets are in milliseconds from now. A null expireOffset stores no expiry. Every insert
     * passes now + HOUR as the instance's next run.
     */
    private void result(int testInstanceId, String summary, long createdOffset, Long expireOffset) throws Exception {
        resultDao.insert(new ResultBuilder().setTestInstanceId(testInstanceId).setSummary(summary)
                        .setCreated(new Timestamp(now + createdOffset)).create(),
                expireOffset == null ? null : new Timestamp(now + expireOffset), new Timestamp(now + HOUR));
    }

    private List<String> searchLast(ResultDao.CancelledTestResultIncluded cancelled, Boolean expired) {
        // Every other filter is left null; only the cancelled and expired choices vary.
        return resultDao.searchLast(null, null, null, null, null, null, null, null, null, null, cancelled, expired).stream()
                .map(r -> r.getTestInstanceId() + ":" + r.getSummary()).collect(Collectors.toList());
    }

    @Test
    public void searchLastAndHistoryFilters() throws Exception {
        DBI dbi = TestDb.fresh();
        try (Handle h = dbi.open()) {
            h.execute("INSERT INTO testdefinition (id) VALUES ('login')");
            h.execute("INSERT INTO testinstance (id, name, testdefinition_id, enabled) VALUES" +
                    " (1, 'a', 'login', true), (2, 'b', 'login', true), (3, 'c', 'login', true)");
        }
        resultDao = dbi.onDemand(ResultDao.class);
        // Instance 1's newest result is CANCELLED (-1h) over SUCCESS (-3h). Instance 2's newest is
        // FAILURE (-2h), which expired at -1h. Instance 3 has one WARNING with no expiry.
        result(1, "SUCCESS", -3 * HOUR, HOUR);
        result(1, "CANCELLED", -HOUR, HOUR);
        result(2, "SUCCESS", -3 * HOUR, HOUR);
        result(2, "FAILURE", -2 * HOUR, -HOUR);
        result(3, "WARNING", -HOUR, null);

        assertEquals(Arrays.asList("1:CANCELLED", "2:FAILURE", "3:WARNING"), searchLast(INCLUDED, null));
        // With cancelled results excluded, instance 1 falls back to its older SUCCESS instead of
        // dropping out.
        assertEquals(Arrays.asList("1:SUCCESS", "2:FAILURE", "3:WARNING"), searchLast(ResultDao.CancelledTestResultIncluded.EXCLUDED, null));
        // Only instance 2's newest result has an expiry in the past.
        assertEquals(Collections.singletonList("2:FAILURE"), searchLast(INCLUDED, true));
        // A null expiry (instance 3) counts as not expired, as does a future one (instance 1).
        assertEquals(Arrays.asList("1:CANCELLED", "3:WARNING"), searchLast(INCLUDED, false));
        // insert set the instance's last run to the result's creation and its next run as given
        TestInstanceStatistics statistics = dbi.onDemand(TestInstanceStatisticsDao.class).findById(3);
        // Instance 3's only result was created at now - HOUR, and every insert passed now + HOUR
        // as the next run.
        assertEquals(Arrays.asList(new Timestamp(now - HOUR), new Timestamp(now + HOUR)), Arrays.asList(statistics.getLastRun(), statistics.getNextRun()));
        // the history's lower bound (GET /result?from=...)
        assertEquals(Collections.singletonList("2:FAILURE"), resultDao.searchHistory(2, null, new Date(now - 5 * HOUR / 2), null).stream()
                .map(r -> r.getTestInstanceId() + ":" + r.getSummary()).collect(Collectors.toList()));
    }
}
