/*
 * Assembles User objects: empty, copied from an existing User, or from a map that holds a user
 * reference. The builder keeps id and uri in inherited fields and the other four values in its own
 * fields. create() passes every value on, while createMinimized keeps only the groups that the
 * Minimization allows.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.util.Map;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = User.class)
public class UserBuilder extends PrimaryIdObjectBuilder<String, User, UserBuilder> {
    private String username;
    private String authorityUrn;
    private String privateKeyAndCertPem;
    private Boolean selfTestFailed;

    public UserBuilder() {
    }

    /**
     * Copies all four own fields, and super(orig) copies id and uri, so create() on the result
     * gives a User equal to orig.
     */
    public UserBuilder(User orig) {
        super(orig);
        this.username = orig.getUsername();
        this.authorityUrn = orig.getAuthorityUrn();
        this.privateKeyAndCertPem = orig.getPrivateKeyAndCertPem();
        this.selfTestFailed = orig.getSelfTestFailed();
    }

    /**
     * From a user reference read as a JSON map: "id" (String), and optionally "@id" and "username"
     * (Strings). Other keys are not read. The caller (TestInstance) has checked the types.
     */
    public UserBuilder(Map<String, Object> json) {
        // A value of the wrong type throws ClassCastException here, and authorityUrn, key and self
        // test flag stay null.
        this.id = (String) json.get("id");
        final String uriString = (String) json.get("@id");
        // A missing "@id" leaves uri null. An "@id" that is not valid URI syntax makes URI.create
        // throw IllegalArgumentException.
        this.uri = uriString == null ? null : URI.create(uriString);
        this.username = (String) json.get("username");
    }

    public UserBuilder setUsername(String username) {
        this.username = username;
        return this;
    }

    public UserBuilder setAuthorityUrn(String authorityUrn) {
        this.authorityUrn = authorityUrn;
        return this;
    }

    public UserBuilder setPrivateKeyAndCertPem(String privateKeyAndCertPem) {
        this.privateKeyAndCertPem = privateKeyAndCertPem;
        return this;
    }

    public UserBuilder setSelfTestFailed(Boolean selfTestFailed) {
        this.selfTestFailed = selfTestFailed;
        return this;
    }

    @Override
    public User create() {
        // The embedding flag comes from the inherited helper, not from a Minimization.
        return new User(id, username, authorityUrn, privateKeyAndCertPem, selfTestFailed, uri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The username goes with the id (includeId): a test instance keeps its user as a
     * MINIMAL_ID_ONLY reference and still needs the username (TestInstance.getUsernameParameter).
     * The authority follows includeExtraIds, key and self test flag includeOtherProperties.
     */
    @Override
    public User createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // Each field passes through or becomes null according to its flag, and User's NON_NULL
        // rule then drops the null ones from the JSON.
        return new User(
                minimization.includeId() ? id : null,
                minimization.includeId() ? username : null,
                minimization.includeExtraIds() ? authorityUrn : null,
                minimization.includeOtherProperties() ? privateKeyAndCertPem : null,
                minimization.includeOtherProperties() ? selfTestFailed : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }
}
