/*
 * Rewrites the links between federations and testbeds from either side. Each update deletes every
 * existing link on that side and then inserts one row per given id, inside a single jDBI
 * transaction. The delete, insert and update SQL methods are package-private and are called only
 * through these two public methods.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;

/**
 * The federation_testbed mapping. Both updates replace the whole set on their side.
 */
public abstract class FederationTestbedMappingDao {

    @Transaction
    public void updateTestbedsForFederation(String federationId, List<String> testbedIds) {
        deleteByFederation(federationId);
        for (String testbedId : testbedIds)
            insert(federationId, testbedId);
    }

    @Transaction
    public void updateFederationsForTestbed(String testbedId, List<String> federationIds) {
        deleteByTestbed(testbedId);
        for (String federationId : federationIds)
            insert(federationId, testbedId);
    }

    @SqlUpdate("DELETE FROM federation_testbed WHERE federation_id = :federationId")
    abstract void deleteByFederation(@Bind("federationId") String federationId);

    @SqlUpdate("DELETE FROM federation_testbed WHERE testbed_id = :testbedId")
    abstract void deleteByTestbed(@Bind("testbedId") String testbedId);

    @SqlUpdate("INSERT INTO federation_testbed (federation_id, testbed_id) VALUES (:federationId, :testbedId)")
    abstract void insert(@Bind("federationId") String federationId, @Bind("testbedId") String testbedId);
}
