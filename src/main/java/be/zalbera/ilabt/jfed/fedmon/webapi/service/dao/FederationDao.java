/*
 * Reads federations together with the ids of their testbeds in one aggregated query, and inserts
 * new federation ids. Rows are mapped by FederationMapper to builders, so callers can add to them
 * before creating the Federation.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * A federation row holds only its id; its testbeds are in federation_testbed
 * (FederationTestbedMappingDao).
 */
@RegisterMapper(FederationMapper.class)
public abstract class FederationDao {
    /**
     * The LEFT JOIN keeps federations without testbeds. For those, string_agg yields NULL, and
     * COALESCE turns that into "". A federation with testbeds b and a yields "a,b". The GROUP BY
     * in each query is required by the aggregate.
     */
    private static final String SELECT =
            "SELECT f.id, COALESCE(string_agg(ft.testbed_id, ',' ORDER BY ft.testbed_id), '') AS testbed_ids_csv " +
            "  FROM federation f LEFT JOIN federation_testbed ft ON ft.federation_id = f.id ";

    /**
     * Null if there is no such federation.
     */
    @SqlQuery(SELECT + " WHERE f.id = :id GROUP BY f.id")
    public abstract FederationBuilder findById(@Bind("id") String id);

    /**
     * One row per federation, ordered by id.
     */
    @SqlQuery(SELECT + " GROUP BY f.id ORDER BY f.id")
    public abstract List<FederationBuilder> findAll();

    /**
     * Writes only the id; testbed links go through FederationTestbedMappingDao.
     */
    @SqlUpdate("INSERT INTO federation (id) VALUES (:id)")
    public abstract void insert(@BindBean Federation federation);

    /**
     * The row holds nothing but the id, so there is nothing to change here.
     */
    public void update(Federation federation) {
    }
}
