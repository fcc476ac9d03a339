/*
 * Reads and writes the two flags of the admin table through jDBI SQL objects; reads map through
 * AdminMapper, and updates bind the Admin bean's properties by name.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;

import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * The admin table has exactly one row (created by the migrations), holding the switches that stop
 * task creation.
 */
@RegisterMapper(AdminMapper.class)
public abstract class AdminDao {
    /**
     * Has no WHERE clause; it depends on the table holding the single row described above.
     */
    @SqlQuery("SELECT disable_all_tests, disable_production_tests FROM admin")
    public abstract Admin get();

    /**
     * Without a WHERE clause every row is updated, which here is the single row; both flags are
     * always written together.
     */
    @SqlUpdate("UPDATE admin SET disable_all_tests = :disableAllTests, disable_production_tests = :disableProductionTests")
    public abstract void update(@BindBean Admin admin);
}
