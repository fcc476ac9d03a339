package be.zalbera.ilabt.jfed.bugreport.jira;

import be.zalbera.ilabt.jfed.standin.StandInJira;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** JiraClient's calls and errors that the bug report jobs do not reach, with basic auth, against the Jira stand-in. */
public class JiraClientTest {
    private StandInJira jira;
    private JiraClient client;

    @Before
    public void setUp() throws Exception {
        jira = new StandInJira(0, "bugreporter", "secret", "FEDIBBTDEV");
        client = new JiraClient(jira.getBaseUrl(), "bugreporter", "secret");
    }

    @After
    public void tearDown() {
        jira.close();
    }

    @Test
    public void unknownIssueTypeAndWrongPasswordAreErrors() throws Exception {
        try {
            client.createIssue("FEDIBBTDEV", "s", "d", "Epic", null, null, null, null, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(jira.getIssueKeys().isEmpty());
        }
        try {
            new JiraClient(jira.getBaseUrl(), "bugreporter", "wrong").getCreateMetaData();
            fail();
        } catch (JiraClient.JiraException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Got status 401"));
        }
    }

    @Test
    public void serviceDeskCustomersRequestsAndIssueDescription() throws Exception {
        assertNull(client.getCustomerIdByEmail("1", "jane@mail.example"));
        String customerId = client.getOrCreateCustomerAccountId("1", "jane@mail.example", "Jane");
        assertEquals(customerId, client.getCustomerIdByEmail("1", "JANE@mail.example"));
        assertEquals("jane@mail.example", ((Map) ((List) client.getCustomerList("1", false).get("values")).get(0)).get("emailAddress"));

        String key = client.createRequest("FEDIBBTDEV", "Cannot log in", "details", "Problem",
                Collections.singletonList("jane@mail.example"), "jane@mail.example", "Jane", null);
        Map fields = (Map) jira.getIssue(key).get("fields");
        assertEquals("Cannot log in", fields.get("summary"));
        assertEquals("3", fields.get("requestTypeId"));
        assertEquals(Collections.singletonList("jane@mail.example"), fields.get("requestParticipants"));
        assertEquals("details", client.getIssueDescription(key));
    }

    @Test
    public void anExistingCustomerIsFoundNotCreatedAgain() throws Exception {
        String customerId = client.getOrCreateCustomerAccountId("1", "jane@mail.example", "Jane");
        assertEquals(customerId, client.getOrCreateCustomerAccountId("1", "jane@mail.example", "Jane"));
    }

    @Test
    public void aRequestWithoutTypeNameIsAJiraError() throws Exception {
        String noRequestType = null;
        try {
            client.createRequest("FEDIBBTDEV", "Cannot log in", "details", noRequestType,
                    Collections.emptyList(), null, null, null);
            fail();
        } catch (JiraClient.JiraException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Got status 400"));
            assertTrue(jira.getIssueKeys().isEmpty());
        }
    }

    @Test
    public void searchTextWithDoubleQuotes() throws Exception {
        String key = client.createIssue("FEDIBBTDEV", "For input string: \"abc\"", "d", "Bug", null, null, null, null, null);
        client.createIssue("FEDIBBTDEV", "For input string: abc", "d", "Bug", null, null, null, null, null);
        assertEquals(Collections.singletonList(key), client.getIssueKeysMatchingSummarySearch("FEDIBBTDEV",
                Collections.singletonList("string: \"abc\""), true));
    }

    @Test
    public void callsLeaveNoConnectionOpen() throws Exception {
        String key = client.createIssue("FEDIBBTDEV", "s", "d", "Bug", null, null, null, null, null);
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            client.getIssueDescription(key);
            client.addComment(key, "comment " + i);
        }
        Thread.sleep(500); // the stand-in closes its side once the client closed
        long opened = os.getOpenFileDescriptorCount() - before;
        assertTrue("open descriptors: " + opened, opened < 10);
    }
}
