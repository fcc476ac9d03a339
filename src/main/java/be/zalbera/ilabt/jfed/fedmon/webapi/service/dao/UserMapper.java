/*
 * Turns one fedmon_user row into an immutable User through UserBuilder. UserDao registers this
 * mapper for all its selects, so the column names read here must match UserDao's column list.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserMapper implements ResultSetMapper<User> {
    @Override
    public User map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // getString gives null for a NULL column, so a user without a stored key and certificate
        // gets a null PEM rather than an empty string.
        return new UserBuilder()
                .setId(r.getString("id"))
                .setAuthorityUrn(r.getString("authority_urn"))
                .setUsername(r.getString("username"))
                .setPrivateKeyAndCertPem(r.getString("private_key_and_cert_pem"))
                .setSelfTestFailed(DaoCommon.rowBoolean(r, "self_test_failed"))
                .create();
    }
}
