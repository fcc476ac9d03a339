/*
 * Declares the bug report settings: a sender and three recipient lists, each available as
 * configured strings and as InternetAddress values. It also declares how the Jira client is set
 * up. A client method of basic uses a username and password, and oauth uses an RSA private key in
 * PEM form, a consumer key and a callback URL, all against one Jira base URL.
 */
package be.zalbera.ilabt.jfed.bugreport.service;

import java.util.List;

import javax.mail.internet.InternetAddress;

/**
 * The bug report settings: mail addresses, and how to reach Jira.
 */
public interface JFedBugReportWebApiConfigurationIface {
    String getRawBugReportFrom();

    List<String> getRawBugReportJiraAddresses();

    List<String> getRawBugReportTos();

    List<String> getRawBugReportPublicTos();

    /** PEM text of the RSA private key that signs the OAuth calls to Jira. */
    String getPrivateOAuthConsumerPemKey();

    /** The URL Jira sends the browser back to after the authorization: this API's /bugreport/oauth/callback. */
    String getOAuthConsumerCallbackUrl();

    String getOAuthConsumerKey();

    /** scheme://host[:port] of Jira, without a path. */
    String getJiraBaseUrl();

    /** "basic" or "oauth" (any case); anything else, or no value, leaves Jira off. */
    String getJiraClientMethod();

    String getJiraClientUsername();

    String getJiraClientPassword();

    InternetAddress getBugReportFrom();

    List<InternetAddress> getBugReportTos();

    List<InternetAddress> getBugReportPublicTos();

    List<InternetAddress> getBugReportJiraAddresses();
}
