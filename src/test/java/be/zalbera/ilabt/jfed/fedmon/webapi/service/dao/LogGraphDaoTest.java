package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LogGraphDaoTest {
    private DBI dbi;
    private final Timestamp start = new Timestamp(System.currentTimeMillis() / 1000 * 1000);

    @Before
    public void setUp() {
        dbi = TestDb.fresh();
    }

    private static ByteArrayInputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void logCreatedAppendedTwiceAndCompletedGivesTheBytesBack() throws Exception {
        LogDao logDao = new LogDao(dbi);
        Long id = logDao.insert(new LogBuilder().setName("run.log").setMediaType(Log.LogMediaType.TEXT)
                .setLive(true).setStartTime(start).create());
        assertNull(logDao.getContentById(id).getContent());

        assertEquals(1, logDao.appendContent(id, bytes("first "), "TEXT"));
        assertEquals(1, logDao.appendContent(id, bytes("second"), "TEXT"));
        assertEquals(0, logDao.appendContent(id, bytes("json"), "JSON"));
        assertEquals(Long.valueOf(12), logDao.getById(id).getSize());

        Timestamp stop = new Timestamp(start.getTime() + 1000);
        assertEquals(1, logDao.updateFields(id, stop, true, null, null));
        assertEquals(1, logDao.updateFields(id, null, null, null, null));
        Log log = logDao.getById(id);
        assertEquals(Boolean.TRUE, log.getComplete());
        assertEquals(stop, log.getStopTime());
        assertEquals(start, log.getStartTime());
        assertEquals("run.log", log.getName());

        assertEquals(0, logDao.appendContent(id, bytes("late"), "TEXT"));
        LogDao.ContentAndType content = logDao.getContentById(id);
        assertEquals(Log.LogMediaType.TEXT, content.getMediaType());
        assertArrayEquals("first second".getBytes(StandardCharsets.UTF_8), content.getContent());
        assertNull(logDao.getContentById(id + 1));
        assertEquals(0, logDao.updateFields(id + 1, stop, true, null, null));
    }

    @Test
    public void graphUpsertedAndItsImageStoredAndReadBack() throws Exception {
        try (Handle h = dbi.open()) {
            h.execute("INSERT INTO testdefinition (id) VALUES ('login')");
            h.execute("INSERT INTO testinstance (id, testdefinition_id, enabled) VALUES (12, 'login', true)");
        }
        GraphDao graphDao = new GraphDao(dbi);
        Graph graph = new Graph("12-login-1day", "login", null, "1d", "logins", 86400L,
                new TestInstanceBuilder().setId(12).create(), new TestDefinitionBuilder().setId("login").create(),
                start, new Timestamp(start.getTime() + 86400_000L), new Timestamp(start.getTime() + 600_000L), null, null);
        assertNull(graphDao.getImageDataById("12-login-1day"));

        assertEquals(1, graphDao.upsertFields(graph));
        assertEquals(0, graphDao.getImageDataById("12-login-1day").length);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        assertEquals(1, graphDao.updateImageData("12-login-1day", new ByteArrayInputStream(png)));
        assertEquals(0, graphDao.updateImageData("unknown", new ByteArrayInputStream(png)));

        Graph changed = new Graph("12-login-1day", "login", "sub", "1d", "changed", 86400L,
                new TestInstanceBuilder().setId(12).create(), new TestDefinitionBuilder().setId("login").create(),
                start, null, null, null, null);
        assertEquals(1, graphDao.upsertFields(changed));
        assertEquals(changed, graphDao.getById("12-login-1day"));
        assertEquals(Collections.singletonList(changed), graphDao.getByTestInstanceId(12));
        assertArrayEquals(png, graphDao.getImageDataById("12-login-1day"));
        assertNull(graphDao.getById("unknown"));
    }
}
