package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;

import io.dropwizard.jackson.Jackson;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;
import org.skife.jdbi.v2.DBI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ServerGlimpseDaoTest {

    @Test
    public void upsertWritesOnlyTheChosenColumns() throws Exception {
        DBI dbi = TestDb.fresh();
        dbi.onDemand(TestbedDao.class).insert(new TestbedBuilder().setId("tb1").create());
        Integer serverId = dbi.onDemand(ServerDao.class).insert(new ServerBuilder().setTestbedId("tb1").create());
        ServerGlimpseDao dao = dbi.onDemand(ServerGlimpseDao.class);
        MaintenanceInfo maintenance = Jackson.newObjectMapper().readValue("{\"reason\":\"upgrade\"}", MaintenanceInfo.class);

        Timestamp now = new Timestamp(1_700_000_000_000L);
        dao.upsert(new ServerGlimpseBuilder().setServerBuilder(new ServerBuilder().setId(serverId))
                .setHealthTimestamp(now).setHealth(80).setHealthStatus("UP").setReputation(5).create(),
                false, true, true, false);
        ServerGlimpseBuilder read = dao.getServerGlimpse(serverId);
        assertEquals(serverId, read.getServerId());
        assertEquals(Integer.valueOf(80), read.getHealth());
        assertEquals("UP", read.getHealthStatus());
        assertEquals(now, read.getHealthTimestamp());
        assertEquals(Integer.valueOf(5), read.getReputation());
        assertNull(read.getMaintenance());

        // the second upsert hits the existing row: health is kept, reputation and maintenance change
        dao.upsert(new ServerGlimpseBuilder().setServerBuilder(new ServerBuilder().setId(serverId))
                .setHealth(10).setReputation(7).setMaintenance(Arrays.asList(maintenance)).create(),
                false, false, true, true);
        dao.addMaintenance(serverId, maintenance);
        read = dao.getServerGlimpse(serverId);
        assertEquals(Integer.valueOf(80), read.getHealth());
        assertEquals(Integer.valueOf(7), read.getReputation());
        assertEquals(Arrays.asList(maintenance, maintenance), read.getMaintenance());
        assertEquals(1, dao.findAllServerGlimpses().size());
    }
}
