/*
 * Builds one instance for each way searchAndCreate can pick or skip one, calls it once and checks
 * that exactly three tasks come back. Each must be CREATED, carry the run info and be recorded as
 * its instance's active_task_id. A second identical call must create nothing, because every picked
 * instance now has an active task.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertEquals;

/**
 * Which instances TaskDao.searchAndCreate picks: the rule behind POST /task that the HTTP tests do
 * not spell out case by case.
 */
public class TaskDaoTest {
    private static final long HOUR = 3600_000L;

    private DBI dbi;
    private TaskDao taskDao;
    private final Timestamp now = new Timestamp(System.currentTimeMillis());
    private final Timestamp deadline = new Timestamp(now.getTime() + HOUR);

    /**
     * Frequency ids from the seeded rows; the test relies on NEVER not being picked even with no
     * next run.
     */
    private static final int EVERY_5_MINUTES = 1;
    private static final int NEVER = 4;

    /**
     * Stores an instance with a seeded frequency through TestInstanceDao, then sets its next run (null: never run yet).
     */
    private Integer instance(String name, boolean enabled, int frequency, Timestamp nextRun) {
        // The server parameter names the server row with id 1, which the test inserts before any
        // instance.
        Integer id = dbi.onDemand(TestInstanceDao.class).insert(new TestInstanceBuilder().setName(name).setTestDefinition("login")
                .setTestVersion("prod").setEnabled(enabled).setFrequency(frequency).setParameters(Collections.<String, Object>singletonMap("server", 1)).create());
        try (Handle h = dbi.open()) {
            // A null nextRun leaves next_run empty, the never-run case that must still be picked.
            h.update("UPDATE testinstance SET next_run = ? WHERE id = ?", nextRun, id);
        }
        return id;
    }

    private List<Task> create() {
        // The same arguments on both calls, with creation at now and the deadline one hour later.
        return taskDao.searchAndCreate(10, null, null, null, null, null, "run", now, deadline, now);
    }

    @Test
    public void searchAndCreatePicksExactlyTheDueEnabledScheduledTaskFreeInstances() {
        dbi = TestDb.fresh();
        try (Handle h = dbi.open()) {
            h.execute("INSERT INTO testdefinition (id) VALUES ('login')");
            h.execute("INSERT INTO testbed (id) VALUES ('tb1')");
            h.execute("INSERT INTO server (id, testbed_id) VALUES (1, 'tb1')");
        }
        taskDao = dbi.onDemand(TaskDao.class);
        // One hour back, so instances with this next run are due.
        Timestamp past = new Timestamp(now.getTime() - HOUR);
        Integer neverRun = instance("a", true, EVERY_5_MINUTES, null);
        Integer due = instance("b", true, EVERY_5_MINUTES, past);
        instance("disabled", false, EVERY_5_MINUTES, past);
        instance("neverFrequency", true, NEVER, null);
        // Its next run is the deadline, one hour ahead, so it is not due at now.
        instance("notDue", true, EVERY_5_MINUTES, deadline);
        Integer withOpenTask = instance("busy", true, EVERY_5_MINUTES, past);
        // An open task, still in the state createMultiple leaves it, keeps this instance from
        // being picked.
        taskDao.createMultiple(1, withOpenTask, "stress", now, deadline, now);
        Integer withClosedTask = instance("done", true, EVERY_5_MINUTES, past);
        // Once cancelled, the task no longer blocks the instance.
        taskDao.updateState(taskDao.createMultiple(1, withClosedTask, "x", now, deadline, now).get(0).getId(),
                Task.State.CANCELLED, now);

        List<Task> tasks = create();

        // Ids are compared after sorting; the expected order holds because these three were
        // inserted in this order.
        assertEquals(Arrays.asList(neverRun, due, withClosedTask),
                tasks.stream().map(Task::getTestInstanceId).sorted().collect(Collectors.toList()));
        for (Task task : tasks) {
            assertEquals(Task.State.CREATED, task.getState());
            assertEquals("run", task.getRunInfo());
            try (Handle h = dbi.open()) {
                // Each picked instance now points at its new task.
                assertEquals(task.getId(), h.createQuery("SELECT active_task_id FROM testinstance WHERE id = :id")
                        .bind("id", task.getTestInstanceId()).first().get("active_task_id"));
            }
        }
        // Nothing is due any more: the picked instances all have an active task.
        assertEquals(Collections.emptyList(), create());
    }
}
