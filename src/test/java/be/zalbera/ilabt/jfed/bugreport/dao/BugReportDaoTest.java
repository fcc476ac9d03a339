package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.bugreport.model.BugReport;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDb;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Bug reports and their calls, stored on PostgreSQL and read back through the mappers. */
public class BugReportDaoTest {
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    private static BugReportDao dao;
    private static BugReportCallDao callDao;

    @BeforeClass
    public static void setUp() {
        DBI dbi = TestDb.fresh("all-migrations.xml");
        dao = dbi.onDemand(BugReportDao.class);
        callDao = dbi.onDemand(BugReportCallDao.class);
    }

    private static SerializableApiCallDetails call(int id, String content, Date start) {
        return new SerializableApiCallDetails(id, "Wall 1", "urn:publicid:IDN+wall1.example+authority+cm", null,
                "https://wall1.example:3626/am/3.0", null, null, null,
                null, content, null, null,
                null, null, null, null,
                null, null, null, "AM",
                "listResources", "ListResources", null, null,
                null, null, null, null,
                null, null, null, start,
                new Date(start.getTime() + 1500), null, null);
    }

    @Test
    public void reportAndCallsRoundTrip() throws Exception {
        BugReport posted = MAPPER.readValue("{\"subject\":\"It broke\",\"description\":\"d\",\"mail\":\"a@b.example\","
                + "\"reporterUrn\":\"urn:publicid:IDN+wall2.example+user+alice\",\"reportType\":\"BUG\","
                + "\"relatedTestbeds\":[\"urn:publicid:IDN+wall1.example+authority+cm\"],"
                + "\"logLines\":[{\"level\":\"WARN\",\"text\":\"x\",\"nested\":{\"n\":[1,2]}}],\"slices\":[{\"urn\":\"s\"}],"
                + "\"screenshot\":\"iVBORw0K\"}", BugReport.class);
        int id = dao.insert(posted);

        BugReport read = dao.get(id);
        assertEquals(Integer.valueOf(id), read.getId());
        assertNotNull(read.getCommitTime());
        assertEquals(posted.getLogLines(), read.getLogLines());
        assertEquals(posted.getSlices(), read.getSlices());
        assertEquals(posted.getRelatedTestbeds(), read.getRelatedTestbeds());
        assertEquals("a@b.example", read.getMail());
        assertNull(read.getApiCallDetailIds());

        BugReport basics = dao.getBasics(id);
        assertEquals("urn:publicid:IDN+wall2.example+user+alice", basics.getReporterUrn());
        assertNull(basics.getSubject());
        assertEquals(1, dao.getAllBasics().size());
        assertNull(dao.get(id + 1));

        Date start = new Date(1600000000123L);
        assertEquals(1, callDao.insert(id, 7, call(7, "<methodCall/>", start)));
        assertEquals(1, callDao.insert(id, 3, call(3, "<other/>", start)));
        assertEquals(Arrays.asList(3, 7), dao.get(id).getApiCallDetailIds());

        SerializableApiCallDetails full = callDao.get(id, 7);
        assertEquals("<methodCall/>", full.getRequestHttpContent());
        assertEquals(start, full.getStartTime());
        assertNull(callDao.get(id, 8));

        List<SerializableApiCallDetails> minimal = callDao.getMinimalAllForBugReport(id);
        assertEquals(2, minimal.size());
        assertEquals(3, minimal.get(0).getId());
        assertEquals("https://wall1.example:3626/am/3.0", minimal.get(0).getCallServerUrl());
        assertEquals("ListResources", minimal.get(0).getGeniMethodName());
        assertEquals(start, minimal.get(0).getStartTime());
        assertEquals(new Date(start.getTime() + 1500), minimal.get(0).getStopTime());
        assertNull(minimal.get(0).getRequestHttpContent());
    }
}
