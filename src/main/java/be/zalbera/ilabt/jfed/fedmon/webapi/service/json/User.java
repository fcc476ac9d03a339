/*
 * Represents a test login account as an immutable JSON-LD object that Jackson can both read and
 * write. Jackson builds it through the annotated constructor, and code builds it through
 * UserBuilder; both routes reach the one full constructor. Because of NON_NULL inclusion, any
 * field left null is left out of the JSON, which is how the minimized copies from
 * UserBuilder.createMinimized come out shorter. An incoming "@context" key is ignored on read.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An account the tests log in with: its authority, username and PEM key and certificate. A user
 * whose self test failed blocks the results of the test instances that use it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
        pathName = "user",
        builderClass = UserBuilder.class,
        uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
        idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class User extends PrimaryIdObject<String> {
    /**
     * Used only by toString, to report a failed conversion to JSON.
     */
    private static final Logger LOG = LoggerFactory.getLogger(User.class);

    /**
     * All four fields may be null, because minimized copies and user references set only some of
     * them.
     */
    private final String username;
    private final String authorityUrn;
    private final String privateKeyAndCertPem;
    private final Boolean selfTestFailed;

    /**
     * The Jackson entry point. It cannot be given the embedding flag, so it takes the flag from
     * JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor().
     */
    @JsonCreator
    User(@JsonProperty("id") String id,
         @JsonProperty("username") String username,
         @JsonProperty("authorityUrn") String authorityUrn,
         @JsonProperty("privateKeyAndCertPem") String privateKeyAndCertPem,
         @JsonProperty("selfTestFailed") Boolean selfTestFailed,
         @JsonProperty("@id") URI uri) {
        this(id, username, authorityUrn, privateKeyAndCertPem, selfTestFailed, uri,
                JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
    }

    /**
     * Package-private, so that only this package (UserBuilder) can choose the embedding flag
     * directly.
     */
    User(String id, String username, String authorityUrn, String privateKeyAndCertPem, Boolean selfTestFailed,
         URI uri, boolean serializeInfo_SerializeAsEmbeddedObject) {
        super(id, uri, serializeInfo_SerializeAsEmbeddedObject);
        this.username = username;
        this.authorityUrn = authorityUrn;
        this.privateKeyAndCertPem = privateKeyAndCertPem;
        this.selfTestFailed = selfTestFailed;
    }

    @JsonProperty
    public String getUsername() {
        return username;
    }

    @JsonProperty
    public String getAuthorityUrn() {
        return authorityUrn;
    }

    @JsonProperty
    public String getPrivateKeyAndCertPem() {
        return privateKeyAndCertPem;
    }

    @JsonProperty
    public Boolean getSelfTestFailed() {
        return selfTestFailed;
    }

    /**
     * Checks the state held by the superclass (id and uri) through super.equals first, then
     * compares the four own fields without failing on nulls.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        User that = (User) o;
        return Objects.equals(username, that.username) &&
                Objects.equals(authorityUrn, that.authorityUrn) &&
                Objects.equals(privateKeyAndCertPem, that.privateKeyAndCertPem) &&
                Objects.equals(selfTestFailed, that.selfTestFailed);
    }

    @Override
    public int hashCode() {
        // Mixes in super.hashCode() so that hashing agrees with equals, which also consults the
        // superclass.
        return Objects.hash(super.hashCode(), username, authorityUrn, privateKeyAndCertPem, selfTestFailed);
    }

    @Override
    public String toString() {
        // Makes a new mapper on every call, so the text follows the same @JsonProperty getters and
        // NON_NULL rule as the API output.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // A failed conversion is logged and described in the returned string instead of being
            // thrown.
            LOG.error("Exception converting User " + getId() + " to JSON", e);
            return "Exception converting User " + getId() + " to JSON: " + e.getMessage();
        }
    }
}
