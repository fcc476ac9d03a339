package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TaskDaoTest {
    private static final long HOUR = 3600_000L;

    private DBI dbi;
    private TaskDao taskDao;
    private TestInstanceDao testInstanceDao;
    private final Timestamp now = new Timestamp(System.currentTimeMillis());

    @Before
    public void setUp() {
        dbi = TestDb.fresh();
        try (Handle h = dbi.open()) {
            h.execute("INSERT INTO testdefinition (id) VALUES ('login'), ('ping')");
            h.execute("INSERT INTO testbed (id) VALUES ('tb1'), ('tb2')");
            h.execute("INSERT INTO server (id, testbed_id) VALUES (1, 'tb1'), (2, 'tb2')");
        }
        taskDao = dbi.onDemand(TaskDao.class);
        testInstanceDao = dbi.onDemand(TestInstanceDao.class);
    }

    /**
     * Stores an instance through TestInstanceDao, then sets its next run (null: never run yet).
     */
    private Integer instance(String name, String testDefinition, int serverId, String version, boolean enabled, Timestamp nextRun) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("server", serverId);
        Integer id = testInstanceDao.insert(new TestInstanceBuilder().setName(name).setTestDefinition(testDefinition)
                .setTestVersion(version).setEnabled(enabled).setParameters(parameters).create());
        try (Handle h = dbi.open()) {
            h.update("UPDATE testinstance SET next_run = ? WHERE id = ?", nextRun, id);
        }
        return id;
    }

    private List<Task> create(int maxCount, String version, List<String> testDefinitions, String testbed, String name, Timestamp deadline) {
        return taskDao.searchAndCreate(maxCount, null, version, testDefinitions, testbed, name, "run", now, deadline, now);
    }

    private static List<Integer> instanceIds(List<Task> tasks) {
        return tasks.stream().map(Task::getTestInstanceId).sorted().collect(Collectors.toList());
    }

    private Long activeTaskId(Integer testInstanceId) {
        try (Handle h = dbi.open()) {
            return (Long) h.createQuery("SELECT active_task_id FROM testinstance WHERE id = :id").bind("id", testInstanceId).first().get("active_task_id");
        }
    }

    @Test
    public void searchAndCreatePicksExactlyTheDueEnabledTaskFreeInstances() {
        Timestamp past = new Timestamp(now.getTime() - HOUR);
        Integer neverRun = instance("a", "login", 1, "prod", true, null);
        Integer due = instance("b", "ping", 2, "dev", true, past);
        instance("disabled", "login", 1, "prod", false, past);
        instance("notDue", "login", 1, "prod", true, new Timestamp(now.getTime() + HOUR));
        Integer withOpenTask = instance("busy", "login", 1, "prod", true, past);
        taskDao.createMultiple(1, withOpenTask, "stress", now, new Timestamp(now.getTime() + HOUR), now);
        Integer withClosedTask = instance("done", "login", 1, "prod", true, past);
        taskDao.updateState(taskDao.createMultiple(1, withClosedTask, "x", now, new Timestamp(now.getTime() + HOUR), now).get(0).getId(),
                Task.State.CANCELLED, now);

        List<Task> tasks = create(10, null, null, null, null, new Timestamp(now.getTime() + HOUR));

        assertEquals(Arrays.asList(neverRun, due, withClosedTask), instanceIds(tasks));
        for (Task task : tasks) {
            assertEquals(Task.State.CREATED, task.getState());
            assertEquals("run", task.getRunInfo());
            assertEquals(task.getId(), activeTaskId(task.getTestInstanceId()));
        }
        assertEquals(Collections.emptyList(), create(10, null, null, null, null, new Timestamp(now.getTime() + HOUR)));
    }

    @Test
    public void searchAndCreateRespectsMaxCountAndFilters() {
        Integer prodLogin = instance("a", "login", 1, "prod", true, null);
        Integer devPing = instance("b", "ping", 2, "dev", true, null);
        Integer prodPing = instance("c", "ping", 1, "prod", true, null);
        Timestamp deadline = new Timestamp(now.getTime() + HOUR);

        assertEquals(Collections.singletonList(devPing), instanceIds(create(10, null, null, "tb2", null, deadline)));
        assertEquals(Collections.singletonList(prodPing), instanceIds(create(10, "prod", Arrays.asList("ping", "other"), null, null, deadline)));
        assertEquals(1, create(1, null, null, null, null, deadline).size());
        assertEquals(Collections.emptyList(), create(10, null, null, null, "a", deadline));
        assertNotNull(activeTaskId(prodLogin));
    }

    @Test
    public void expiryAndResultLinkingCloseTasks() throws Exception {
        Integer expiring = instance("a", "login", 1, "prod", true, null);
        Task expiringTask = create(10, null, null, null, null, new Timestamp(now.getTime() - 1000)).get(0);
        Integer finishing = instance("b", "login", 2, "prod", true, null);
        Task finishingTask = create(10, null, null, null, null, new Timestamp(now.getTime() + HOUR)).get(0);
        assertEquals(finishing, finishingTask.getTestInstanceId());

        assertEquals(Collections.singletonList(expiringTask.getId()), taskDao.findExpired(10, now).stream().map(Task::getId).collect(Collectors.toList()));
        List<Task> expired = taskDao.handleExpired(now);
        assertEquals(1, expired.size());
        assertEquals(Task.State.EXPIRED, expired.get(0).getState());
        assertEquals(now, expired.get(0).getStop());
        assertNull(activeTaskId(expiring));
        assertEquals(Collections.emptyList(), taskDao.handleExpired(now));
        assertEquals(Collections.singletonList(finishingTask.getId()), taskDao.findActive(10, now).stream().map(Task::getId).collect(Collectors.toList()));

        Long resultId = dbi.onDemand(ResultDao.class).insert(new ResultBuilder().setTestInstanceId(finishing)
                .setTask(finishingTask.getId(), null).setSummary("SUCCESS").setCreated(now).create(), null, now);
        taskDao.setResult(finishingTask.getId(), resultId);
        Task finished = taskDao.findById(finishingTask.getId());
        assertEquals(Task.State.FINISHED, finished.getState());
        assertEquals(resultId, finished.getResultId());
        assertNotNull(finished.getStop());
        assertNull(activeTaskId(finishing));
        assertEquals(Collections.emptyList(), taskDao.findActive(10, now));
        assertEquals(2, taskDao.findHistoric(10, now).size());
        assertTrue(taskDao.findExpired(10, now).isEmpty());
    }
}
