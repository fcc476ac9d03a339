package be.zalbera.ilabt.jfed.bugreport.jira;

import java.util.Map;

/**
 * One authenticated HTTP call to Jira's REST API. Paths are relative to the Jira base URL. A reply
 * outside 2xx, or one that is not a JSON object, gives a JiraException.
 */
public interface JiraCallClient {
    /** GET with the given query parameters; the JSON object of the reply. */
    Map get(String path, Map<String, String> parameters) throws JiraClient.JiraException;

    /** POST of the content; the JSON object of the reply, or null when the reply has no body. */
    Map post(String path, String contentType, String content) throws JiraClient.JiraException;
}
