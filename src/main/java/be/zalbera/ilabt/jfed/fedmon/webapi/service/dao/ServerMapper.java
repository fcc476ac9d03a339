/*
 * Builds a ServerBuilder from one row of the query in ServerDao.findById. The *_csv text becomes
 * lists again and the service id columns become id-only services. ServerDao attaches the server's
 * services later.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Maps one server row, without its services. The arrays arrive as *_csv text; the service
 * references (scs, user_auth and the defaults) become id-only services.
 */
public class ServerMapper implements ResultSetMapper<ServerBuilder> {
    @Override
    public ServerBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // Returns the builder without calling create(), which ServerDao does after setting the
        // services. The location is rebuilt from the coordinates text that BindServer wrote with
        // encodeToString.
        return new ServerBuilder()
                .setId(r.getInt("id"))
                .setTestbedId(r.getString("testbed_id"))
                .setBaseUrl(r.getString("base_url"))
                .setName(r.getString("name"))
                .setAllowedCertificateAlias(r.getString("allowed_certificate_alias"))
                .setCertificateChain(r.getString("certificate_chain"))
                .setLocation(DaoCommon.toLocation(r.getString("coordinates")))
                .setServerType(r.getString("server_type"))
                .setUrnTld(r.getString("urn_tld"))
                .setFlags(DaoCommon.rowStringArray(r, "flags_csv"))
                .setScs(DaoCommon.idsToService(r.getString("scs_csv")))
                .setUserAuth(DaoCommon.idsToService(r.getString("user_auth_csv")))
                .setDefaultScs(DaoCommon.rowService(r, "default_scs"))
                .setDefaultUserAuth(DaoCommon.rowService(r, "default_user_auth"))
                .setDefaultAMService(DaoCommon.rowService(r, "default_am"))
                .setDefaultComponentManagerUrn(r.getString("default_urn"));
    }
}
