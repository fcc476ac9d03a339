/*
 * Turns the admin row into an Admin through AdminBuilder, reading both flag columns by name.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdminBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps the single admin row. Both flag columns are NOT NULL.
 */
public class AdminMapper implements ResultSetMapper<Admin> {
    @Override
    public Admin map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // ResultSet.getBoolean would return false for SQL NULL, which the NOT NULL columns rule
        // out.
        return new AdminBuilder()
                .setDisableAllTests(r.getBoolean("disable_all_tests"))
                .setDisableProductionTests(r.getBoolean("disable_production_tests"))
                .create();
    }
}
