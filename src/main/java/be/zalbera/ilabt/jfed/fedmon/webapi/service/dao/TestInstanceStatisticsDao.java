/*
 * Writes the RRD statistics and summation JSON into a testinstance row and reads them back as
 * TestInstanceStatistics. search builds one query with an optional id filter, uses #name
 * placeholders through HashPrefixStatementRewriter, and maps each row with
 * TestInstanceStatisticsMapper. findById is search with a single id. Each row also carries the
 * newest result overall and the newest result that is not cancelled, found by two lateral
 * subqueries.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;

/**
 * The statistics of a test instance are stored in its testinstance row: the RRD statistics and
 * summation as the JSON that the RRD code produces. Reading adds the runs, the active task and the
 * last results.
 */
public abstract class TestInstanceStatisticsDao implements GetHandle {
    /**
     * Each LATERAL subquery keeps one result per instance: newest created first, with the higher
     * id winning a tie. LEFT JOIN ... ON true keeps instances without results, leaving their
     * result columns NULL. upper makes the cancelled check case-insensitive. A result with a NULL
     * summary is left out of lastnc, because NULL <> 'CANCELLED' is not true.
     */
    private static final String SELECT =
            "SELECT ti.id, ti.next_run, ti.last_run, ti.active_task_id," +
            "       CAST(ti.test_statistics AS text) AS test_statistics_json_text," +
            "       CAST(ti.summation AS text) AS summation_json_text," +
            "       lastany.id AS any_result_id, lastany.created AS any_created," +
            "       lastnc.id AS notcancelled_result_id, lastnc.created AS notcancelled_created" +
            "  FROM testinstance ti" +
            "  LEFT JOIN LATERAL (SELECT r.id, r.created FROM result r WHERE r.testinstance_id = ti.id" +
            "                     ORDER BY r.created DESC, r.id DESC LIMIT 1) lastany ON true" +
            "  LEFT JOIN LATERAL (SELECT r.id, r.created FROM result r WHERE r.testinstance_id = ti.id" +
            "                       AND upper(r.summary) <> 'CANCELLED'" +
            "                     ORDER BY r.created DESC, r.id DESC LIMIT 1) lastnc ON true ";

    /**
     * The database performs the jsonb cast, so text that is not valid JSON fails the update. An id
     * with no row updates nothing.
     */
    @SqlUpdate("UPDATE testinstance SET test_statistics = CAST(:json AS jsonb) WHERE id = :id")
    public abstract void updateTestStatistics(@Bind("id") Integer testInstanceId, @Bind("json") String testStatisticsJson);

    @SqlUpdate("UPDATE testinstance SET summation = CAST(:json AS jsonb) WHERE id = :id")
    public abstract void updateSummation(@Bind("id") Integer testInstanceId, @Bind("json") String summationJson);

    /**
     * The statistics of the given test instances; a null or empty list gives those of all.
     */
    public List<TestInstanceStatistics> search(List<Integer> testInstanceIds) {
        List<String> whereParts = new ArrayList<>();
        // Decided once and used for both the WHERE part and the binding, so the two always agree.
        final boolean searchIds = testInstanceIds != null && !testInstanceIds.isEmpty();
        if (searchIds)
            whereParts.add(DaoCommon.makeWherePart("ti.id", "tiid", testInstanceIds.size()));
        Handle h = getHandle();
        Query<Map<String, Object>> query = h.createQuery(SELECT + DaoCommon.joinWhereParts(whereParts) + " ORDER BY ti.id");
        // Needed because makeWherePart produces #name placeholders, which the default rewriter
        // does not bind.
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        if (searchIds)
            query = DaoCommon.setVars(query, "tiid", testInstanceIds);
        return query.map(new TestInstanceStatisticsMapper()).list();
    }

    /**
     * Null when there is no such test instance.
     */
    public TestInstanceStatistics findById(Integer testInstanceId) {
        // Each lateral join adds at most one row per instance, so the list holds one entry per
        // matching testinstance row, and the first entry is returned.
        List<TestInstanceStatistics> res = search(Collections.singletonList(testInstanceId));
        return res.isEmpty() ? null : res.get(0);
    }
}
