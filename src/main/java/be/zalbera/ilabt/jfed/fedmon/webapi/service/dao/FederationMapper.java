/*
 * Maps an aggregated federation row to a FederationBuilder. The comma-separated testbed ids are
 * expanded into testbeds carrying only their id, so the row gives the links without loading the
 * testbeds themselves.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps one federation row; testbed_ids_csv holds the ids of its testbeds ("" for none), which
 * become id-only testbeds.
 */
public class FederationMapper implements ResultSetMapper<FederationBuilder> {
    @Override
    public FederationBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // Returns the builder rather than a built Federation, so the caller can complete it; the
        // testbeds are already minimized to ID_ONLY.
        return new FederationBuilder()
                .setId(r.getString("id"))
                .setTestbeds(DaoCommon.csvToStringArray(r.getString("testbed_ids_csv")).stream()
                        .map(id -> new TestbedBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                        .collect(Collectors.toList()));
    }
}
