/*
 * Reads and writes fedmon_user rows through JDBI's SQL Object API. UserMapper turns each selected
 * row into a User, and @BindBean takes the insert and update parameters from the User getters.
 * Both queries share one column list, so every select returns exactly the columns UserMapper
 * reads.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * The users that test instances run as (table fedmon_user, as "user" is reserved). The id is
 * chosen by the client.
 */
@RegisterMapper(UserMapper.class)
public abstract class UserDao {
    /**
     * The trailing space, together with the leading space of each appended clause, keeps the SQL
     * keywords apart.
     */
    private static final String SELECT_COLUMNS =
            "SELECT id, authority_urn, username, private_key_and_cert_pem, self_test_failed FROM fedmon_user ";

    @SqlQuery(SELECT_COLUMNS + " ORDER BY id")
    public abstract List<User> findAll();

    /**
     * JDBI returns null when no row has this id.
     */
    @SqlQuery(SELECT_COLUMNS + " WHERE id = :id")
    public abstract User findById(@Bind("id") String id);

    @SqlUpdate("INSERT INTO fedmon_user (id, authority_urn, username, private_key_and_cert_pem, self_test_failed)" +
            " VALUES (:id, :authorityUrn, :username, :privateKeyAndCertPem, :selfTestFailed)")
    public abstract void insert(@BindBean User user);

    /**
     * Overwrites every column except id. The update count is dropped, so a User whose id has no
     * row changes nothing and raises no error.
     */
    @SqlUpdate("UPDATE fedmon_user SET authority_urn = :authorityUrn, username = :username," +
            "       private_key_and_cert_pem = :privateKeyAndCertPem, self_test_failed = :selfTestFailed" +
            " WHERE id = :id")
    public abstract void update(@BindBean User user);
}
