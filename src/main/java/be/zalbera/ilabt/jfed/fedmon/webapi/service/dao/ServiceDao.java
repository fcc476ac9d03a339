/*
 * Reads, inserts and updates rows of service through jDBI SQL objects, taking bind values from
 * Service getters with @BindBean and mapping rows with ServiceMapper. Ids are either generated or
 * forced; after a forced insert the id sequence is moved past the highest id in the same
 * transaction. Neither update changes server_id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(ServiceMapper.class)
public abstract class ServiceDao {

    /**
     * Null when no service has this id.
     */
    @SqlQuery("SELECT id, server_id, api, api_version, urn, url FROM service WHERE id = :id")
    public abstract Service findById(@Bind("id") Integer id);

    /**
     * The id of the bean is ignored; the new id is returned.
     */
    @SqlUpdate("INSERT INTO service (server_id, api, api_version, urn, url) " +
            "VALUES (:serverId, :api, :apiVersion, :urn, :url)")
    @GetGeneratedKeys
    public abstract Integer insert(@BindBean Service service);

    /**
     * Inserts with the id of the bean, then moves the id sequence past the highest id, so later
     * plain inserts do not collide.
     */
    @Transaction
    public Integer insertWithForcedId(Service service) {
        // The generated key returned is the forced id itself.
        Integer id = insertForcedId(service);
        // Without this the sequence would keep handing out ids that forced inserts already took,
        // and a later plain insert would fail on the key.
        syncIdSequence();
        return id;
    }

    @SqlUpdate("INSERT INTO service (id, server_id, api, api_version, urn, url) " +
            "VALUES (:id, :serverId, :api, :apiVersion, :urn, :url)")
    @GetGeneratedKeys
    abstract Integer insertForcedId(@BindBean Service service);

    @SqlQuery("SELECT setval(pg_get_serial_sequence('service', 'id'), (SELECT MAX(id) FROM service))")
    abstract long syncIdSequence();

    /**
     * Changes nothing (and returns 0) unless the row belongs to the server of the bean.
     */
    @SqlUpdate("UPDATE service SET api=:api, api_version=:apiVersion, urn=:urn, url=:url " +
            "WHERE id=:id AND server_id=:serverId")
    public abstract int updateIfSameServer(@BindBean Service service);

    /**
     * Returns the number of rows changed: 1, or 0 when the id does not exist.
     */
    @SqlUpdate("UPDATE service SET api=:api, api_version=:apiVersion, urn=:urn, url=:url WHERE id=:id")
    public abstract int updateIgnoreServer(@BindBean Service service);
}
