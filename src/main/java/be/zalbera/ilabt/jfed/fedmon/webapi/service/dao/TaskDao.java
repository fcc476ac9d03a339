/*
 * Creates, lists and closes monitoring tasks of test instances. searchAndCreate picks due test
 * instances and makes each new task the instance's active task; createMultiple makes a batch for
 * one instance without linking it. Every statement that may close a task is a PostgreSQL
 * data-modifying CTE: the task UPDATE returns its new rows as closed, and CLEAR_ACTIVE then sets
 * active_task_id to NULL on instances that point at a task no longer open, all in one statement.
 * The caller passes the time in as now everywhere except setResult, which uses the database clock.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;

/**
 * A task is "open" while its state is CREATED, RUNNING or CANCELLING. A test instance links to its
 * newest scheduled task through testinstance.active_task_id; the statements that close a task
 * clear that link.
 */
@RegisterMapper(TaskMapper.class)
public abstract class TaskDao implements GetHandle {
    /**
     * Written without a table alias and starting with the column name, so searchAndCreate can
     * prefix it with "ot." to get "ot.state IN (...)".
     */
    private static final String OPEN = "state IN ('CREATED', 'RUNNING', 'CANCELLING')";

    /**
     * Follows a CTE "closed" that returns the changed task rows: clears the active task link of
     * the test instances whose task is no longer open.
     */
    private static final String CLEAR_ACTIVE =
            " UPDATE testinstance SET active_task_id = NULL WHERE active_task_id IN (SELECT id FROM closed WHERE NOT " + OPEN + ")";

    /**
     * The outer statement sees the new values returned by the CTE. Setting task 9 to a state
     * outside OPEN clears active_task_id of the instance linked to 9, while a move to RUNNING
     * leaves the link. Every listed column is overwritten from the bean, nulls included.
     */
    @SqlUpdate("WITH closed AS (UPDATE task SET state = :t.state, deadline = :t.deadline, stop = :t.stop, run_info = :t.runInfo," +
            "                                   last_update = :now" +
            "                 WHERE id = :t.id RETURNING *)" +
            CLEAR_ACTIVE)
    public abstract void updateAll(@BindBean("t") Task task, @Bind("now") Timestamp now);

    /**
     * Newest first by id; last caps the count.
     */
    @SqlQuery("SELECT * FROM task ORDER BY id DESC LIMIT :last")
    public abstract List<Task> findAll(@Bind("last") int last);

    /**
     * Open tasks whose deadline has passed, that handleExpired has not closed yet.
     */
    @SqlQuery("SELECT * FROM task WHERE " + OPEN + " AND deadline < :now ORDER BY id DESC LIMIT :last")
    public abstract List<Task> findExpired(@Bind("last") int last, @Bind("now") Timestamp now);

    @SqlQuery("SELECT * FROM task WHERE " + OPEN + " AND deadline >= :now ORDER BY id DESC LIMIT :last")
    public abstract List<Task> findActive(@Bind("last") int last, @Bind("now") Timestamp now);

    /**
     * The negation of findActive: closed tasks, and open ones past their deadline.
     */
    @SqlQuery("SELECT * FROM task WHERE NOT (" + OPEN + " AND deadline >= :now) ORDER BY id DESC LIMIT :last")
    public abstract List<Task> findHistoric(@Bind("last") int last, @Bind("now") Timestamp now);

    /**
     * count new CREATED tasks for one test instance (stress tests), whatever its schedule.
     */
    @SqlQuery("INSERT INTO task (testinstance_id, state, start, deadline, run_info, last_update)" +
            " SELECT :testInstanceId, 'CREATED', :start, :deadline, :runInfo, :now FROM generate_series(1, :count)" +
            " RETURNING *")
    public abstract List<Task> createMultiple(@Bind("count") int count,
                                              @Bind("testInstanceId") Integer testInstanceId,
                                              @Bind("runInfo") String runInfo,
                                              @Bind("start") Timestamp start,
                                              @Bind("deadline") Timestamp deadline,
                                              @Bind("now") Timestamp now);

    /**
     * Creates a CREATED task for at most maxCount test instances that are enabled, have a frequency
     * that is not never, are due (next run passed or not set yet) and have no open task, within the
     * filters (null: any), and makes each new task the active task of its instance. The instances
     * are locked while this runs; ones locked by a concurrent call are skipped, so two calls never
     * create tasks for one instance.
     */
    public List<Task> searchAndCreate(int maxCount,
                                      Integer testInstanceId,
                                      String testVersionName,
                                      List<String> testDefinitionIds,
                                      String testbedId,
                                      String testInstanceName,
                                      String runInfo,
                                      Timestamp start,
                                      Timestamp deadline,
                                      Timestamp now) {
        // Each entry is one condition. The optional ones are added here and bound below under the
        // same null checks, so a clause and its value always come together.
        List<String> whereParts = new ArrayList<>();
        whereParts.add("ti.enabled");
        // An instance with a NULL frequency_id fails IN and is never picked.
        whereParts.add("ti.frequency_id IN (SELECT f.id FROM frequency f WHERE NOT f.never)");
        // An instance that has never been scheduled (next_run NULL) counts as due.
        whereParts.add("ti.next_run IS NULL OR ti.next_run <= #now");
        // Any open task of the instance excludes it, whether or not it is the active one, so this
        // method never gives an instance a second open task.
        whereParts.add("NOT EXISTS (SELECT 1 FROM task ot WHERE ot.testinstance_id = ti.id AND ot." + OPEN + ")");
        if (testInstanceId != null)
            whereParts.add("ti.id = #testInstanceId");
        if (testVersionName != null)
            whereParts.add("ti.test_version = #testVersionName");
        // A null or empty list means no test definition filter, which also keeps makeWherePart
        // from being asked for zero placeholders.
        final boolean searchTestDefinitions = testDefinitionIds != null && !testDefinitionIds.isEmpty();
        if (searchTestDefinitions)
            whereParts.add(DaoCommon.makeWherePart("ti.testdefinition_id", "tdid", testDefinitionIds.size()));
        if (testbedId != null)
            whereParts.add("ti.server_id IN (SELECT s.id FROM server s WHERE s.testbed_id = #testbedId)");
        if (testInstanceName != null)
            whereParts.add("ti.name = #testInstanceName");

        // due picks and locks the instances: never-run ones first, then the most overdue. With
        // maxCount 2 and instances A (next_run NULL), B and C, where C's next_run is earlier than
        // B's, A and C get tasks. SKIP LOCKED passes over rows another transaction holds instead
        // of waiting for them. PostgreSQL runs the marked UPDATE even though the final SELECT does
        // not read it.
        String queryString =
                "WITH due AS (SELECT ti.id FROM testinstance ti" + DaoCommon.joinWhereParts(whereParts) +
                "             ORDER BY ti.next_run NULLS FIRST, ti.id LIMIT #maxCount FOR UPDATE OF ti SKIP LOCKED)," +
                " created AS (INSERT INTO task (testinstance_id, state, start, deadline, run_info, last_update)" +
                "             SELECT id, 'CREATED', #start, #deadline, #runInfo, #now FROM due RETURNING *)," +
                " marked AS (UPDATE testinstance ti SET active_task_id = c.id FROM created c WHERE ti.id = c.testinstance_id)" +
                " SELECT * FROM created ORDER BY id";

        Handle h = getHandle();
        Query<Map<String, Object>> query = h.createQuery(queryString);
        // The # placeholders above are bound through this rewriter.
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        query = query.bind("now", now)
                .bind("maxCount", maxCount)
                .bind("start", start)
                .bind("deadline", deadline)
                .bind("runInfo", runInfo);
        if (testInstanceId != null)
            query = query.bind("testInstanceId", testInstanceId);
        if (testVersionName != null)
            query = query.bind("testVersionName", testVersionName);
        if (searchTestDefinitions)
            query = DaoCommon.setVars(query, "tdid", testDefinitionIds);
        if (testbedId != null)
            query = query.bind("testbedId", testbedId);
        if (testInstanceName != null)
            query = query.bind("testInstanceName", testInstanceName);
        // Returns the new tasks in id order, or an empty list when nothing was due.
        return query.map(new TaskMapper()).list();
    }

    /**
     * Asks every open task to cancel: open tasks go to CANCELLING.
     */
    @SqlUpdate("UPDATE task SET state = 'CANCELLING', last_update = :now WHERE " + OPEN)
    public abstract void forceCancellingStateAll(@Bind("now") Timestamp now);

    /**
     * As forceCancellingStateAll, for the tasks of the test instances that run as this user.
     */
    @SqlUpdate("UPDATE task SET state = 'CANCELLING', last_update = :now WHERE " + OPEN +
            " AND testinstance_id IN (SELECT id FROM testinstance WHERE user_id = :userId)")
    public abstract void forceCancellingStateForUser(@Bind("userId") String userId, @Bind("now") Timestamp now);

    /**
     * Moves open tasks past their deadline to EXPIRED, stopped now, and returns them.
     */
    @SqlQuery("WITH closed AS (UPDATE task SET state = 'EXPIRED', stop = :now, last_update = :now" +
            "                 WHERE " + OPEN + " AND deadline < :now RETURNING *)," +
            " cleared AS (" + CLEAR_ACTIVE + ")" +
            " SELECT * FROM closed ORDER BY id")
    public abstract List<Task> handleExpired(@Bind("now") Timestamp now);

    /**
     * Null when no task has this id.
     */
    @SqlQuery("SELECT * FROM task WHERE id = :id")
    public abstract Task findById(@Bind("id") Long id);

    @SqlUpdate("DELETE FROM task WHERE id = :id")
    public abstract void deleteById(@Bind("id") Long id);

    /**
     * Links the task to its result and finishes it, stopped now.
     */
    @SqlUpdate("WITH closed AS (UPDATE task SET result_id = :resultId, state = 'FINISHED', stop = now(), last_update = now()" +
            "                 WHERE id = :taskId RETURNING *)" +
            CLEAR_ACTIVE)
    public abstract void setResult(@Bind("taskId") Long taskId, @Bind("resultId") Long resultId);

    /**
     * Sets the state and the stop time. A null taskId (a result without task) changes nothing.
     */
    @SqlUpdate("WITH closed AS (UPDATE task SET state = :state, stop = :stop, last_update = :stop" +
            "                 WHERE id = :taskId RETURNING *)" +
            CLEAR_ACTIVE)
    public abstract void updateState(@Bind("taskId") Long taskId, @Bind("state") Task.State state, @Bind("stop") Timestamp stop);
}
