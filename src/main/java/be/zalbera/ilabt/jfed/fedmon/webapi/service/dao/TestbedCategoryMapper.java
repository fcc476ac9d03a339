/*
 * Builds a TestbedCategory from one TestbedCategoryDao row, splitting the aggregated testbed id
 * CSV into an array.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategoryBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps one category row; testbed_ids_csv holds the ids of its testbeds ("" for none).
 */
public class TestbedCategoryMapper implements ResultSetMapper<TestbedCategory> {
    @Override
    public TestbedCategory map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // id is read with getInt, which gives 0, not null, for a SQL NULL. The testbed ids keep
        // the sorted order from string_agg.
        return new TestbedCategoryBuilder()
                .setId(r.getInt("id"))
                .setName(r.getString("name"))
                .setGuiFilter(DaoCommon.rowBoolean(r, "gui_filter"))
                .setTestbedIds(DaoCommon.csvToStringArray(r.getString("testbed_ids_csv")))
                .create();
    }
}
