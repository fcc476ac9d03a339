package be.zalbera.ilabt.jfed.bugreport.jira;

import be.zalbera.ilabt.jfed.standin.StandInJira;

import java.util.Arrays;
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

/** JiraClient's calls, with basic auth, against the Jira stand-in. */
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
    public void issuesAreCreatedFoundCommentedAndLinked() throws Exception {
        String trace = "java.lang.NullPointerException: x\n\tat be.x.Y.run(Y.java:12) [main]";
        String first = client.createIssue("FEDIBBTDEV", trace, "first", "Bug", Collections.singletonList("uncaught_exception"),
                Collections.singletonList("jFed experimenter GUI"), "", null, null);

        assertEquals(Collections.singletonList(first),
                client.getIssueKeysMatchingSummarySearch("FEDIBBTDEV", Collections.singletonList(trace), true));
        assertEquals(Collections.emptyList(),
                client.getIssueKeysMatchingSummarySearch("FEDIBBTDEV", Arrays.asList(trace, "other words"), true));

        client.addComment(first, "Another bugreport had the same error: https://webapi.example/bugreport/7");
        assertEquals(Collections.singletonList(first),
                client.getIssueKeysMatchingSummarySearch("FEDIBBTDEV", Collections.singletonList("bugreport/7"), true));

        String second = client.createIssue("FEDIBBTDEV", "FB #8 (alice): Slow", "second description", "Task",
                Collections.singletonList("fedmon_feedback"), Collections.emptyList(), "", null, Collections.singletonList(first));
        Map fields = (Map) jira.getIssue(second).get("fields");
        assertEquals("Task", ((Map) fields.get("issuetype")).get("name"));
        assertEquals(first, ((Map) ((Map) ((List) fields.get("issuelinks")).get(0)).get("outwardIssue")).get("key"));
        assertEquals("second description", client.getIssueDescription(second));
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
    public void serviceDeskCustomersAndRequests() throws Exception {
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
    }
}
