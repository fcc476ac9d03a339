/*
 * Stores test results and reads them back in three ways: a single result, the latest result per
 * test instance, or the history of one instance. insert runs in one transaction through the SQL
 * object's handle. It checks the task the result claims, inserts the row and moves the instance's
 * run times forward. The search methods build their SQL as text and bind only the filters that are
 * set, through #name placeholders. Every read selects COLUMNS joined with the test instance, so
 * ResultMapper gets the test definition id and the results as JSON text.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;

/**
 * Results are read with the test definition of their test instance (ResultMapper). A result's
 * results map is stored as jsonb.
 */
@RegisterMapper(ResultMapper.class)
public abstract class ResultDao implements GetHandle {

    /**
     * Thrown by insert when the result cannot be stored as given, e.g. for a task that already has
     * a result. Checked, so that jDBI wraps it in a TransactionFailedException.
     */
    public static class ResultInsertException extends Exception {
        public ResultInsertException(String message) {
            super(message);
        }
    }

    /**
     * Whether searchLast may pick a result with summary CANCELLED as the last one of an instance.
     */
    public enum CancelledTestResultIncluded { INCLUDED, EXCLUDED }

    /**
     * results is cast to text here because ResultMapper parses it with Jackson from a string
     * column; testdefinition_id comes from the joined test instance, not from result.
     */
    private static final String COLUMNS =
            " r.id, r.testinstance_id, ti.testdefinition_id, r.task_id, r.created, r.expire, r.summary," +
            " r.log_file, r.log_url, CAST(r.results AS text) AS results_json_text";
    /**
     * An inner join, so a result whose test instance row is missing is never returned.
     */
    private static final String FROM = " FROM result r JOIN testinstance ti ON ti.id = r.testinstance_id ";
    private static final String SELECT_COLUMNS = "SELECT" + COLUMNS + FROM;

    /**
     * Stores the result with the given expire (not the result's own), and sets the last run of its
     * test instance to the result's creation time and the next run to nextRun. Returns the new id.
     */
    @Transaction
    public Long insert(Result result, Timestamp expire, Timestamp nextRun) throws ResultInsertException {
        // The handle of the running transaction, so the lock, the insert and the update commit or
        // roll back together.
        Handle h = getHandle();
        if (result.getTaskId() != null) {
            // FOR UPDATE locks the task row until the transaction ends, so a concurrent statement
            // writing that row waits for this one.
            Map<String, Object> task = h.createQuery("SELECT result_id FROM task WHERE id = :taskId FOR UPDATE")
                    .bind("taskId", result.getTaskId())
                    .first();
            // first() gives null when no task has this id.
            if (task == null)
                throw new ResultInsertException("Task " + result.getTaskId() + " of the result does not exist");
            if (task.get("result_id") != null)
                throw new ResultInsertException("Task " + result.getTaskId() + " already has result " + task.get("result_id"));
        }

        // The results map goes in as JSON text and is cast to jsonb; RETURNING id with the row
        // mapper yields the generated key without a second query.
        Long id = h.createQuery("INSERT INTO result (testinstance_id, task_id, created, expire, summary, log_file, log_url, results)" +
                        " VALUES (:testInstanceId, :taskId, :created, :expire, :summary, :logFile, :logUrl, CAST(:results AS jsonb))" +
                        " RETURNING id")
                .bind("testInstanceId", result.getTestInstanceId())
                .bind("taskId", result.getTaskId())
                .bind("created", result.getCreated())
                .bind("expire", expire)
                .bind("summary", result.getSummary())
                .bind("logFile", result.getLogFile())
                .bind("logUrl", result.getLogUrl())
                .bind("results", result.getResultsAsJsonString())
                .map((index, r, ctx) -> r.getLong("id"))
                .first();

        // last_run takes the result's created time, not the clock, so a result stored late still
        // records when the test ran; a null nextRun clears next_run.
        h.createStatement("UPDATE testinstance SET last_run = :created, next_run = :nextRun WHERE id = :testInstanceId")
                .bind("created", result.getCreated())
                .bind("nextRun", nextRun)
                .bind("testInstanceId", result.getTestInstanceId())
                .execute();
        return id;
    }

    /**
     * Null when no result has this id.
     */
    @SqlQuery(SELECT_COLUMNS + " WHERE r.id = :id")
    public abstract Result findById(@Bind("id") Long id);

    /**
     * The newest result of every test instance that passes the filters. Cancelled results are
     * skipped before picking the newest when cancelledIncluded is EXCLUDED. expired then keeps
     * only instances whose newest result has (true) or has not (false) expired; a result without
     * expire never expires.
     */
    public List<Result> searchLast(List<String> versionNames,
                                   List<String> testInstanceNames,
                                   List<String> testDefinitionIds,
                                   List<Integer> testInstanceIds,
                                   List<String> testbedCategories,
                                   List<String> testbedGeniIds,
                                   List<String> testbedUrns,
                                   List<String> testbedIds,
                                   List<Integer> serverIds,
                                   Boolean disabled,
                                   CancelledTestResultIncluded cancelledIncluded,
                                   Boolean expired) {
        TestInstanceDao.SearchFilter filter = new TestInstanceDao.SearchFilter();
        filter.addInstanceFilters(versionNames, testInstanceNames, testDefinitionIds, testInstanceIds,
                testbedCategories, testbedGeniIds, testbedIds, testbedUrns, serverIds, disabled);
        // upper() makes the test case-insensitive. A null summary also fails it, because the
        // comparison gives NULL, so such results are skipped too.
        if (cancelledIncluded == CancelledTestResultIncluded.EXCLUDED)
            filter.add("upper(r.summary) <> 'CANCELLED'");

        // DISTINCT ON keeps the first row of each instance in the inner ORDER BY: the newest
        // created, with the higher id breaking ties. The expired filter wraps that subquery, so it
        // judges only the newest result. Take an instance whose newest result is unexpired but
        // whose older one has expired: with expired true it yields nothing, rather than the older
        // result.
        String queryString = "SELECT * FROM (" +
                "SELECT DISTINCT ON (r.testinstance_id)" + COLUMNS + FROM + TestInstanceDao.TESTBED_JOINS +
                filter.where() +
                " ORDER BY r.testinstance_id, r.created DESC, r.id DESC) lastres" +
                expiredWhere(expired) +
                " ORDER BY testinstance_id";
        Handle h = getHandle();
        Query<Map<String, Object>> query = h.createQuery(queryString);
        // Parameters in these queries are written #name, and this rewriter turns them into bound
        // parameters; filter.bind then supplies the values.
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        query = filter.bind(query);
        return query.map(new ResultMapper()).list();
    }

    /**
     * The newest result of one test instance among those whose summary is one of summariesUpper
     * (upper case), with the expired filter of searchLast. Zero or one result.
     */
    public List<Result> searchLastSummaryFiltered(Integer testInstanceId, Boolean expired, List<String> summariesUpper) {
        // LIMIT 1 picks the newest matching result before the expired filter runs, so if that
        // result fails the filter the list is empty instead of holding an older one.
        String queryString = "SELECT * FROM (" + SELECT_COLUMNS +
                " WHERE r.testinstance_id = #tiid AND " + DaoCommon.makeWherePart("upper(r.summary)", "sum", summariesUpper.size()) +
                " ORDER BY r.created DESC, r.id DESC LIMIT 1) lastres" +
                expiredWhere(expired);
        Handle h = getHandle();
        Query<Map<String, Object>> query = h.createQuery(queryString);
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        query = query.bind("tiid", testInstanceId);
        // Binds each summary to the placeholder makeWherePart made for it; both calls use the
        // prefix "sum" and the same list.
        query = DaoCommon.setVars(query, "sum", summariesUpper);
        return query.map(new ResultMapper()).list();
    }

    /**
     * Applied to the outer lastres alias, after the newest result is chosen; now() is the database
     * clock, not the JVM's.
     */
    private static String expiredWhere(Boolean expired) {
        if (expired == null)
            return "";
        return expired ?
                " WHERE lastres.expire < now()" :
                " WHERE (lastres.expire IS NULL OR lastres.expire >= now())";
    }

    /**
     * The results of one test instance created between from and till (a null bound is open),
     * newest first, at most limit of them when limit is not null.
     */
    public List<Result> searchHistory(int testInstanceId, Integer limit, Date from, Date till) {
        // The instance condition is always present. Each date bound is added only when set and is
        // bound below under the same condition.
        List<String> whereParts = new ArrayList<>();
        whereParts.add("r.testinstance_id = #tiid");
        if (from != null)
            whereParts.add("r.created >= #from");
        if (till != null)
            whereParts.add("r.created <= #till");
        // created DESC, id DESC gives a total order, so LIMIT cuts at the same place every time,
        // even when two results share a created time.
        String queryString = SELECT_COLUMNS + DaoCommon.joinWhereParts(whereParts) +
                " ORDER BY r.created DESC, r.id DESC" +
                (limit == null ? "" : " LIMIT #limit");
        Handle h = getHandle();
        Query<Map<String, Object>> query = h.createQuery(queryString);
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        query = query.bind("tiid", testInstanceId);
        if (from != null)
            query = query.bind("from", new Timestamp(from.getTime()));
        if (till != null)
            query = query.bind("till", new Timestamp(till.getTime()));
        if (limit != null)
            query = query.bind("limit", limit);
        return query.map(new ResultMapper()).list();
    }
}
