/*
 * Reads, searches, inserts, updates and deletes testinstance rows. Fixed lookups and writes are
 * annotated jdbi methods. search instead assembles its SQL at run time: the nested SearchFilter
 * collects WHERE parts and their bind values, the query runs on the handle from GetHandle, and
 * TestInstanceMapper builds the results. Writes read server and user through dedicated
 * TestInstance bean properties, so they land in their own columns while the other parameters go to
 * jsonb.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;

/**
 * The "server" and "user" parameters of a test instance live in their own columns (server_id,
 * user_id); the other parameters are stored as jsonb. TestInstanceMapper puts them back together.
 */
@RegisterMapper(TestInstanceMapper.class)
public abstract class TestInstanceDao implements GetHandle {
    /**
     * Every column named here is read by name in TestInstanceMapper, so adding or renaming one
     * needs a matching change there. The trailing space lets joins or clauses be appended.
     */
    static final String SELECT_COLUMNS =
            "SELECT ti.id, ti.name, ti.testdefinition_id, ti.test_version, ti.enabled, ti.frequency_id," +
            "       CAST(ti.parameters AS text) AS parameters_json_text, ti.server_id, ti.user_id, ti.self_test_immune" +
            "  FROM testinstance ti ";

    /**
     * Joins the server of a test instance and its testbed, for the testbed filters of
     * {@link SearchFilter}. Instances without server are kept (LEFT JOIN).
     */
    static final String TESTBED_JOINS =
            " LEFT JOIN server s ON s.id = ti.server_id" +
            " LEFT JOIN testbed_with_categories tb ON tb.id = s.testbed_id ";

    /**
     * Selects by primary key through the annotated query; the result is built by
     * TestInstanceMapper.
     */
    @SqlQuery(SELECT_COLUMNS + " WHERE ti.id = :id")
    public abstract TestInstance findById(@Bind("id") Integer id);

    @SqlQuery(SELECT_COLUMNS + " ORDER BY ti.id")
    public abstract List<TestInstance> findAll();

    /**
     * Every list filter matches any of its values; a null or empty list, and a null Boolean, do not
     * filter. nextRun=true keeps the instances that are due (next run passed or not set yet).
     * disabled=true keeps the disabled instances. hasActiveTasks filters on the active task link.
     */
    public List<TestInstance> search(List<String> versionNames,
                                     List<String> names,
                                     List<String> testDefinitionIds,
                                     List<Integer> ids,
                                     List<String> testbedCategories,
                                     List<String> testbedGeniIds,
                                     List<String> testbedIds,
                                     List<String> testbedUrns,
                                     boolean nextRun,
                                     Boolean disabled,
                                     Boolean hasActiveTasks,
                                     List<String> userIds,
                                     List<Integer> serverIds) {
        // Filters shared with ResultDao.searchLast go through addInstanceFilters; user, nextRun
        // and hasActiveTasks filters are added only here.
        SearchFilter filter = new SearchFilter();
        filter.addInstanceFilters(versionNames, names, testDefinitionIds, ids,
                testbedCategories, testbedGeniIds, testbedIds, testbedUrns, serverIds, disabled);
        filter.in("ti.user_id", "uid", userIds);
        // nextRun=false adds nothing, so it means no filter, not "not due".
        if (nextRun)
            filter.add("ti.next_run IS NULL OR ti.next_run <= now()");
        if (hasActiveTasks != null)
            filter.add(hasActiveTasks ? "ti.active_task_id IS NOT NULL" : "ti.active_task_id IS NULL");

        // The testbed joins are always added, even without testbed filters, because SearchFilter
        // parts may refer to tb. Thanks to the LEFT JOIN, an instance without a server still
        // appears unless a testbed filter is set. In that case its NULL tb columns match no value,
        // and the instance drops out.
        String queryString = SELECT_COLUMNS + TESTBED_JOINS + filter.where() + " ORDER BY ti.id";
        Handle h = getHandle();
        Query<Map<String, Object>> query = h.createQuery(queryString);
        // Must be set before binding: the WHERE parts use #name placeholders, which jdbi's default
        // colon-prefix rewriter does not treat as named parameters.
        query.setStatementRewriter(new HashPrefixStatementRewriter());
        // Binding returns the query to continue with, so the result is reassigned before mapping.
        query = filter.bind(query);
        return query.map(new TestInstanceMapper()).list();
    }

    @SqlQuery("INSERT INTO testinstance (name, testdefinition_id, test_version, enabled, frequency_id," +
            "                          parameters, server_id, user_id, self_test_immune)" +
            " VALUES (:name, :testDefinitionId, :testVersion, :enabled, :frequencyId," +
            "         CAST(:parametersExceptServerAndUserAsJsonString AS jsonb), :serverIdParameter, :userIdParameter, :selfTestImmune)" +
            " RETURNING id")
    public abstract Integer insert(@BindBean TestInstance testInstance);

    /**
     * Writes the fields a client sets; next/last run, the active task and the statistics are left
     * as they are.
     */
    @SqlUpdate("UPDATE testinstance SET name = :name, testdefinition_id = :testDefinitionId, test_version = :testVersion," +
            "       enabled = :enabled, frequency_id = :frequencyId," +
            "       parameters = CAST(:parametersExceptServerAndUserAsJsonString AS jsonb)," +
            "       server_id = :serverIdParameter, user_id = :userIdParameter, self_test_immune = :selfTestImmune" +
            " WHERE id = :id")
    public abstract void update(@BindBean TestInstance testInstance);

    /**
     * Deleting an id that has no row changes nothing and raises no error here.
     */
    @SqlUpdate("DELETE FROM testinstance WHERE id = :id")
    public abstract void deleteById(@Bind("id") Integer id);

    /**
     * Collects the WHERE parts of a test instance search (alias ti, with {@link #TESTBED_JOINS})
     * and the values they bind, as #name placeholders for HashPrefixStatementRewriter. Shared with
     * ResultDao.searchLast.
     */
    static class SearchFilter {
        /**
         * Kept in the order filters are added, which fixes their order in the SQL text.
         */
        private final List<String> whereParts = new ArrayList<>();
        /**
         * Each name must be unique within one filter. A second put with the same name replaces the
         * first list, while both WHERE parts stay and would then bind the same values.
         */
        private final Map<String, List<?>> listVars = new LinkedHashMap<>();
        /**
         * Holds single values bound with query.bind, as opposed to the expanded lists in listVars.
         */
        private final Map<String, Object> vars = new LinkedHashMap<>();

        void addInstanceFilters(List<String> versionNames,
                                List<String> names,
                                List<String> testDefinitionIds,
                                List<Integer> ids,
                                List<String> testbedCategories,
                                List<String> testbedGeniIds,
                                List<String> testbedIds,
                                List<String> testbedUrns,
                                List<Integer> serverIds,
                                Boolean disabled) {
            in("ti.test_version", "ver", versionNames);
            in("ti.name", "tiname", names);
            in("ti.testdefinition_id", "tdid", testDefinitionIds);
            in("ti.id", "tiid", ids);
            // Example: categories ["a","b"] give two placeholders built from "tbcat" inside
            // ARRAY[...]::varchar[], and listVars maps tbcat to that list. Postgres && then keeps
            // testbeds whose categories overlap it.
            if (testbedCategories != null && !testbedCategories.isEmpty()) {
                // && matches a testbed that has at least one of the categories
                whereParts.add("tb.categories && ARRAY[" + DaoCommon.makeWherePartList("tbcat", testbedCategories.size()) + "]::varchar[]");
                listVars.put("tbcat", testbedCategories);
            }
            in("tb.geni_id", "tbgeni", testbedGeniIds);
            in("tb.id", "tbid", testbedIds);
            in("tb.default_urn", "tburn", testbedUrns);
            in("ti.server_id", "srvid", serverIds);
            // The flag is inverted: disabled=true binds enabled=false and disabled=false binds
            // true. The name "enabled" must match #enabled in the WHERE part.
            if (disabled != null)
                add("ti.enabled = #enabled", "enabled", !disabled);
        }

        /**
         * Skipping a null or empty list avoids an empty IN list and means "no filter". Example:
         * ids [3,7] add one WHERE part over ti.id with two placeholders built from "tiid", and
         * listVars maps tiid to [3,7].
         */
        void in(String column, String varName, List<?> values) {
            if (values == null || values.isEmpty())
                return;
            whereParts.add(DaoCommon.makeWherePart(column, varName, values.size()));
            listVars.put(varName, values);
        }

        void add(String wherePart) {
            whereParts.add(wherePart);
        }

        /**
         * varName must be the name used after # in wherePart, or that placeholder stays unbound.
         */
        void add(String wherePart, String varName, Object value) {
            whereParts.add(wherePart);
            vars.put(varName, value);
        }

        String where() {
            return DaoCommon.joinWhereParts(whereParts);
        }

        /**
         * List values are bound first through DaoCommon.setVars, under the same names and counts
         * used when building their placeholders. Scalar values are bound after them. Each call
         * returns the query to continue with.
         */
        Query<Map<String, Object>> bind(Query<Map<String, Object>> query) {
            for (Map.Entry<String, List<?>> e : listVars.entrySet())
                query = DaoCommon.setVars(query, e.getKey(), e.getValue());
            for (Map.Entry<String, Object> e : vars.entrySet())
                query = query.bind(e.getKey(), e.getValue());
            return query;
        }
    }
}
