/*
 * Turns one task row into a Task for jdbi queries that register this mapper, reading every column
 * by name. The query must therefore select id, testinstance_id, state, run_info, start, deadline,
 * stop and result_id. The test instance and the result are built as id-only objects from their
 * link columns, so mapping a row runs no further query.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps a task row. The test instance and the result are id-only links; the state is stored as the
 * enum name.
 */
public class TaskMapper implements ResultSetMapper<Task> {
    @Override
    public Task map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        Integer testInstanceId = DaoCommon.rowInteger(r, "testinstance_id");
        Long resultId = DaoCommon.rowLong(r, "result_id");
        // The stored text must equal a Task.State constant name exactly. Any other non-null value
        // makes valueOf throw IllegalArgumentException, which fails the whole query rather than
        // just this row. A NULL column gives a null state.
        String state = r.getString("state");
        return new TaskBuilder()
                .setId(DaoCommon.rowLong(r, "id"))
                .setTestInstance(testInstanceId == null ? null : new TestInstanceBuilder().setId(testInstanceId).create())
                .setState(state == null ? null : Task.State.valueOf(state))
                .setRunInfo(r.getString("run_info"))
                .setStart(r.getTimestamp("start"))
                .setDeadline(r.getTimestamp("deadline"))
                .setStop(r.getTimestamp("stop"))
                .setResult(resultId == null ? null : new ResultBuilder().setId(resultId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .create();
    }
}
