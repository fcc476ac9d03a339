/*
 * Reads testbed categories together with the ids of their testbeds, and maintains the
 * testbed_category link table. Reads aggregate each category's links into one CSV column for
 * TestbedCategoryMapper. The two public write methods each run their SQL steps inside one jdbi
 * transaction, so a failing step leaves the links as they were.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(TestbedCategoryMapper.class)
public abstract class TestbedCategoryDao {
    /**
     * The LEFT JOIN keeps categories without testbeds. For those, string_agg ignores the NULL
     * testbed_id and returns NULL, which COALESCE turns into "". Ids are sorted, e.g. "a,b".
     * Filters must come before GROUP BY, as findById does.
     */
    private static final String SELECT =
            "SELECT c.id, c.name, c.gui_filter, " +
            "       COALESCE(string_agg(tc.testbed_id, ',' ORDER BY tc.testbed_id), '') AS testbed_ids_csv " +
            "  FROM testbedcategory c LEFT JOIN testbed_category tc ON tc.category_id = c.id ";

    @SqlQuery(SELECT + " GROUP BY c.id ORDER BY c.id")
    public abstract List<TestbedCategory> findAll();

    @SqlQuery(SELECT + " WHERE c.id = :id GROUP BY c.id")
    public abstract TestbedCategory findById(@Bind("id") Integer id);

    /**
     * Replaces all categories of the testbed by the given ones.
     */
    @Transaction
    public void setCategoryIdsForTestbed(String testbedId, List<Integer> categoryIds) {
        // Deleting first means an empty list removes every link of the testbed. If an insert
        // fails, the transaction rolls the delete back too.
        deleteCategoriesOfTestbed(testbedId);
        for (Integer categoryId : categoryIds)
            insertMapping(testbedId, categoryId);
    }

    /**
     * Links the testbed to the category with that name. A missing category is created if
     * createIfMissing, otherwise nothing is linked.
     */
    @Transaction
    public void addTestbedToCategory(String testbedId, String categoryName, boolean createIfMissing) {
        // ON CONFLICT (name) needs a unique constraint or index on name in Postgres. An existing
        // category is left unchanged.
        if (createIfMissing)
            insertCategoryIfMissing(categoryName);
        // Runs even when nothing was created. If no category has that name, the INSERT ... SELECT
        // inserts zero rows, so nothing is linked.
        insertMappingByName(testbedId, categoryName);
    }

    @SqlUpdate("DELETE FROM testbed_category WHERE testbed_id = :testbedId")
    abstract void deleteCategoriesOfTestbed(@Bind("testbedId") String testbedId);

    @SqlUpdate("INSERT INTO testbed_category (testbed_id, category_id) VALUES (:testbedId, :categoryId)")
    abstract void insertMapping(@Bind("testbedId") String testbedId, @Bind("categoryId") Integer categoryId);

    @SqlUpdate("INSERT INTO testbedcategory (name) VALUES (:name) ON CONFLICT (name) DO NOTHING")
    abstract void insertCategoryIfMissing(@Bind("name") String name);

    /**
     * ON CONFLICT DO NOTHING makes linking an already linked testbed a no-op, so repeated calls
     * are harmless.
     */
    @SqlUpdate("INSERT INTO testbed_category (testbed_id, category_id) " +
            "SELECT :testbedId, id FROM testbedcategory WHERE name = :name ON CONFLICT DO NOTHING")
    abstract void insertMappingByName(@Bind("testbedId") String testbedId, @Bind("name") String name);
}
