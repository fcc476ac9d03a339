/*
 * Dropwizard configuration that combines the Fedmon settings with the bug report settings, bound
 * from YAML by Jackson with unknown keys ignored. Address settings arrive as strings. Their
 * setters store the raw value and at once parse it into InternetAddress objects, so a malformed
 * address fails configuration loading rather than a later send. The JsonIgnore getters expose the
 * parsed addresses, and the JSON-LD metadata covers the model packages of both services.
 */
package be.zalbera.ilabt.fedmon.app;

import be.zalbera.ilabt.jfed.bugreport.model.BugReport;
import be.zalbera.ilabt.jfed.bugreport.service.JFedBugReportWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CombinedWebApiConfiguration extends FedmonWebApiServiceConfiguration implements JFedBugReportWebApiConfigurationIface {
    private static final Logger LOG = LoggerFactory.getLogger(CombinedWebApiConfiguration.class);

    /**
     * Raw configuration strings; each address field here has a parsed twin below that only its
     * setter fills in.
     */
    private String rawBugReportFrom;
    private List<String> rawBugReportJiraAddresses;
    private List<String> rawBugReportTos;
    private List<String> rawBugReportPublicTos;
    private String privateOAuthConsumerPemKey;
    private String oAuthConsumerCallbackUrl;
    private String oAuthConsumerKey;
    private String jiraBaseUrl;

    private InternetAddress bugReportFrom;
    private List<InternetAddress> bugReportJiraAddresses;
    private List<InternetAddress> bugReportTos;
    private List<InternetAddress> bugReportPublicTos;
    /**
     * No JsonProperty on these three, so Jackson binds them by their bean names (jiraClientMethod,
     * jiraClientUsername, jiraClientPassword).
     */
    private String jiraClientMethod;
    private String jiraClientUsername;
    private String jiraClientPassword;

    @Override
    protected JsonLdObjectsMetaData createJsonLdObjectsMetaData() {
        // One metadata instance covers the Testbed package and the BugReport package, so JSON-LD
        // handling knows both services' types.
        return JsonLdObjectsMetaData.getInstance(
                Arrays.asList(
                        Testbed.class.getPackage().getName(),
                        BugReport.class.getPackage().getName()
                )
        );
    }

    /**
     * The annotation on the getter renames the whole Jackson property, so the YAML key
     * bugReportFromAddress reaches setRawBugReportFrom.
     */
    @Override
    @JsonProperty("bugReportFromAddress")
    public String getRawBugReportFrom() {
        return rawBugReportFrom;
    }

    @Override
    @JsonProperty("bugReportJiraAddresses")
    public List<String> getRawBugReportJiraAddresses() {
        return rawBugReportJiraAddresses;
    }

    @Override
    @JsonProperty("bugReportToAddresses")
    public List<String> getRawBugReportTos() {
        // Returns an empty list when unset so callers need no null check; note that
        // getBugReportTos stays null if the key never appears, because only the setter fills it.
        return rawBugReportTos == null ? Collections.emptyList() : rawBugReportTos;
    }

    @Override
    @JsonProperty("bugReportPublicToAddresses")
    public List<String> getRawBugReportPublicTos() {
        return rawBugReportPublicTos == null ? Collections.emptyList() : rawBugReportPublicTos;
    }

    @Override
    @JsonProperty("privateOAuthConsumerPemKey")
    public String getPrivateOAuthConsumerPemKey() {
        return privateOAuthConsumerPemKey;
    }

    @Override
    @JsonProperty("oAuthConsumerCallbackUrl")
    public String getOAuthConsumerCallbackUrl() {
        return oAuthConsumerCallbackUrl;
    }

    @Override
    @JsonProperty("oAuthConsumerKey")
    public String getOAuthConsumerKey() {
        return oAuthConsumerKey;
    }

    @Override
    @JsonProperty("jiraBaseUrl")
    public String getJiraBaseUrl() {
        return jiraBaseUrl;
    }

    @Override
    public String getJiraClientMethod() {
        return jiraClientMethod;
    }

    @Override
    public String getJiraClientUsername() {
        return jiraClientUsername;
    }

    @Override
    public String getJiraClientPassword() {
        return jiraClientPassword;
    }

    public void setJiraClientMethod(String jiraClientMethod) {
        this.jiraClientMethod = jiraClientMethod;
    }

    public void setJiraClientUsername(String jiraClientUsername) {
        this.jiraClientUsername = jiraClientUsername;
    }

    public void setJiraClientPassword(String jiraClientPassword) {
        this.jiraClientPassword = jiraClientPassword;
    }

    /**
     * The raw value is stored before parsing, so if parsing throws AddressException the raw field
     * is updated but bugReportFrom keeps its old value. A null input leaves bugReportFrom null.
     */
    public void setRawBugReportFrom(String rawBugReportFrom) throws AddressException {
        this.rawBugReportFrom = rawBugReportFrom;
        this.bugReportFrom = convertInternetAddress(rawBugReportFrom);
    }

    /**
     * Unlike the two setters below, null is not turned into an empty list here, and
     * convertInternetAddressList requires a non-null list. If the key is absent, the setter never
     * runs and both fields stay null.
     */
    public void setRawBugReportJiraAddresses(List<String> rawBugReportJiraAddresses) throws AddressException {
        this.rawBugReportJiraAddresses = rawBugReportJiraAddresses;
        this.bugReportJiraAddresses = convertInternetAddressList(this.rawBugReportJiraAddresses);
    }

    public void setRawBugReportTos(List<String> rawBugReportTos) throws AddressException {
        // Null becomes an empty list, so after this call both the raw and the parsed lists are
        // non-null.
        this.rawBugReportTos = rawBugReportTos == null ? Collections.emptyList() : rawBugReportTos;
        this.bugReportTos = convertInternetAddressList(this.rawBugReportTos);
    }

    public void setRawBugReportPublicTos(List<String> rawBugReportPublicTos) throws AddressException {
        this.rawBugReportPublicTos = rawBugReportPublicTos == null ? Collections.emptyList() : rawBugReportPublicTos;
        this.bugReportPublicTos = convertInternetAddressList(this.rawBugReportPublicTos);
    }

    public void setPrivateOAuthConsumerPemKey(String privateOAuthConsumerPemKey) {
        this.privateOAuthConsumerPemKey = privateOAuthConsumerPemKey;
    }

    /**
     * Needed on the setter: by default Jackson would derive the name oauthConsumerCallbackUrl from
     * the setter, and the YAML key oAuthConsumerCallbackUrl would not bind to it.
     */
    @JsonProperty("oAuthConsumerCallbackUrl")
    public void setOAuthConsumerCallbackUrl(String oAuthConsumerCallbackUrl) {
        this.oAuthConsumerCallbackUrl = oAuthConsumerCallbackUrl;
    }

    @JsonProperty("oAuthConsumerKey")
    public void setOAuthConsumerKey(String oAuthConsumerKey) {
        this.oAuthConsumerKey = oAuthConsumerKey;
    }

    public void setJiraBaseUrl(String jiraBaseUrl) {
        this.jiraBaseUrl = jiraBaseUrl;
    }

    @Override
    @JsonIgnore
    public InternetAddress getBugReportFrom() {
        return bugReportFrom;
    }

    @Override
    @JsonIgnore
    public List<InternetAddress> getBugReportTos() {
        return bugReportTos;
    }

    @Override
    @JsonIgnore
    public List<InternetAddress> getBugReportPublicTos() {
        return bugReportPublicTos;
    }

    @Override
    @JsonIgnore
    public List<InternetAddress> getBugReportJiraAddresses() {
        return bugReportJiraAddresses;
    }

    /**
     * Null passes straight through as null; any other string is parsed by the InternetAddress
     * constructor, which throws AddressException if it cannot parse it.
     */
    private static InternetAddress convertInternetAddress(@Nullable String address) throws AddressException {
        if (address == null)
            return null;
        return new InternetAddress(address);
    }

    /**
     * The output keeps the input's order and size; the first entry that cannot be parsed aborts
     * the whole list and nothing is returned.
     */
    private static List<InternetAddress> convertInternetAddressList(@Nonnull List<String> addresses) throws AddressException {
        final List<InternetAddress> res = new ArrayList<>(addresses.size());
        for (String address : addresses) {
            res.add(new InternetAddress(address));
        }
        return res;
    }
}
