/*
 * Reads the frequency rows through jDBI, mapped by FrequencyMapper, either all of them in id order
 * or one by id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(FrequencyMapper.class)
public abstract class FrequencyDao {
    @SqlQuery("SELECT id, name, cron, never FROM frequency ORDER BY id")
    public abstract List<Frequency> findAll();

    /**
     * Yields null when no row has this id.
     */
    @SqlQuery("SELECT id, name, cron, never FROM frequency WHERE id = :id")
    public abstract Frequency findById(@Bind("id") Integer id);
}
