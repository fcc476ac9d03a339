/*
 * Reads proxies from the proxy table, inserts new ones and links a proxy to a testbed, with rows
 * mapped by ProxyMapper. jDBI implements each abstract method from its SQL and binds parameters by
 * name.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(ProxyMapper.class)
public abstract class ProxyDao {
    /**
     * Shared by all three SELECTs, so each maps the same set of columns.
     */
    private static final String COLUMNS = "id, name, type, hostname, port_range, host_key, username_pattern";

    @SqlQuery("SELECT " + COLUMNS + " FROM proxy ORDER BY id")
    public abstract List<Proxy> getAll();

    /**
     * jDBI returns the first mapped row, or null when no proxy has this id.
     */
    @SqlQuery("SELECT " + COLUMNS + " FROM proxy WHERE id = :id")
    public abstract Proxy get(@Bind("id") Integer id);

    @SqlQuery("SELECT " + COLUMNS + " FROM proxy WHERE name = :name")
    public abstract Proxy getByName(@Bind("name") String name);

    /**
     * The id of the bean is ignored; the new id is returned.
     */
    @SqlUpdate("INSERT INTO proxy (name, type, hostname, port_range, host_key, username_pattern) " +
            "VALUES (:name, :type, :hostname, :portRange, :hostKey, :usernamePattern)")
    @GetGeneratedKeys
    public abstract Integer insert(@BindBean Proxy proxy);

    /**
     * A testbed has a single proxy: this replaces any earlier link.
     */
    @SqlUpdate("UPDATE testbed SET proxy_id = :proxyId WHERE id = :testbedId")
    public abstract void linkTestbedAndProxy(@Bind("proxyId") Integer proxyId, @Bind("testbedId") String testbedId);
}
