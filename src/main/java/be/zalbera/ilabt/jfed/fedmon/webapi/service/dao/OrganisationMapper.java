/*
 * Turns one row of the OrganisationDao query into an Organisation, decoding the location with
 * DaoCommon.toLocation and splitting the contact emails from their csv alias.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps one organisation row; testbed_ids_csv holds the ids of its testbeds ("" for none), which
 * become id-only testbeds.
 */
public class OrganisationMapper implements ResultSetMapper<Organisation> {
    @Override
    public Organisation map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // Column names must match the aliases in the OrganisationDao SELECT. Testbeds carry only
        // their id, since the row holds no other testbed columns; for example, 'a,b' gives two
        // id-only testbeds, a and b, in that order.
        return new OrganisationBuilder()
                .setId(r.getString("id"))
                .setName(r.getString("name"))
                .setSiteUrl(r.getString("site_url"))
                .setLogoUrl(r.getString("logo_url"))
                .setLocation(DaoCommon.toLocation(r.getString("coordinates")))
                .setTechnicalContactEmails(DaoCommon.rowStringArray(r, "technical_contact_emails_csv"))
                .setTestbeds(DaoCommon.csvToStringArray(r.getString("testbed_ids_csv")).stream()
                        .map(id -> new TestbedBuilder().setId(id).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                        .collect(Collectors.toList()))
                .create();
    }
}
