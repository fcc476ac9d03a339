/*
 * Builds a Frequency from a frequency row through FrequencyBuilder. The integer and boolean
 * columns go through the DaoCommon row helpers, and the name and cron are read as plain strings.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FrequencyBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class FrequencyMapper implements ResultSetMapper<Frequency> {
    @Override
    public Frequency map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // The cron text is kept as stored; it is not parsed here.
        return new FrequencyBuilder()
                .setId(DaoCommon.rowInteger(r, "id"))
                .setName(r.getString("name"))
                .setCron(r.getString("cron"))
                .setNever(DaoCommon.rowBoolean(r, "never"))
                .create();
    }
}
