/*
 * Immutable JSON-LD value object for one scheduled test: a name, a linked test definition and
 * version, enabled and self-test-immune flags, a linked frequency, a free-form parameter map, and
 * results, graphs and statistics links. Jackson builds it through the annotated constructor, which
 * passes to the full constructor; that one copies the parameters and rewrites any "server",
 * "email" or "user" entry into a minimized id-only object. Later accessors read parameters back
 * with type conversion, optionally falling back to defaults from a TestDefinition. Equality
 * compares the linked definition and frequency by id only.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.util.common.TextUtil;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkDeserializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectLinkSerializer;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Jackson implementation notes:
//  - it is declared with @JsonCreator and parameters annotated with @JsonProperty
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
		pathName = "testinstance",
		builderClass = TestInstanceBuilder.class,
		uriType = JsonLdObjectsMetaData.UriType.ID_BASED,
		idType = JsonLdObjectsMetaData.IdType.PRIMARY
)
public class TestInstance extends PrimaryIdObject<Integer> {

	/**
	 * Used when JSON conversion fails and when a numeric parameter string cannot be parsed.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(TestInstance.class);

	private final String name;
	/**
	 * Stored as a full object, but equals and hashCode look only at its id.
	 */
	private final TestDefinition testDefinition;
	private final String testVersion;

	private final Boolean enabled;
	/**
	 * Like testDefinition, compared only through getFrequencyId in equals and hashCode.
	 */
	private final Frequency frequency;

	/**
	 * Null when no parameters were given; otherwise an unmodifiable copy whose server, email and
	 * user entries have already been normalized by the constructor.
	 */
	private final Map<String, Object> parameters;
	/**
	 * Nullable; isSelfTestImmune reads null as false, while equals still tells null apart from
	 * false.
	 */
	private final Boolean selfTestImmune;

	private final URI resultsUri;
	private final URI graphsUri;

	@JsonCreator
	TestInstance(
			@JsonProperty("id") Integer id,
			@JsonProperty("name") String name,
			@JsonProperty("testDefinition") TestDefinition testDefinition,
			@JsonProperty("testVersion") String testVersion,
			@JsonProperty("enabled") Boolean enabled,
			@JsonProperty("frequency") Frequency frequency,
			@JsonProperty("parameters") Map<String, Object> parameters,
			@JsonProperty("selfTestImmune") Boolean selfTestImmune,
			@JsonProperty("@id") URI uri,
			@JsonProperty("results") URI resultsUri,
			@JsonProperty("graphs") URI graphsUri
	) {
		this(id, name, testDefinition, testVersion, enabled, frequency, parameters, selfTestImmune, uri,
				resultsUri, graphsUri,
				JsonLdObjectsMetaData.mustSerializeAsEmbeddedObjectForJacksonConstructor());
	}

	/**
	 * The unchecked warning comes from casting raw Map parameter values to Map<String, Object>
	 * below.
	 */
	@SuppressWarnings("unchecked")
	TestInstance(
			Integer id,
			String name,
			TestDefinition testDefinition,
			String testVersion,
			Boolean enabled,
			Frequency frequency,
			Map<String, Object> parameters,
			Boolean selfTestImmune,
			URI uri,
			URI resultsUri,
			URI graphsUri,
			boolean serializeInfo_SerializeAsEmbeddedObject
	) {
		// The superclass keeps id and uri, which getStatistics, setStatistics, equals and hashCode
		// read directly.
		super(id, uri, serializeInfo_SerializeAsEmbeddedObject);

		this.name = name;
		this.testDefinition = testDefinition;
		this.testVersion = testVersion;

		this.enabled = enabled;

		this.selfTestImmune = selfTestImmune;

		this.frequency = frequency;

		this.resultsUri = resultsUri;
		this.graphsUri = graphsUri;

		//
		// check and minimize parameters
		//
		if (parameters != null) {
			// Working on a copy leaves the caller's map untouched while entries are replaced, and
			// the stored map does not follow later changes to it.
			final Map<String, Object> usedParameters = new HashMap<>(parameters);

			// A server value may be a Server, an Integer id, a JSON-LD Map or an http URI string;
			// each becomes a minimized id-only Server, and any other type throws
			// IllegalArgumentException.
			if (usedParameters.containsKey("server")) {
				final Object o = usedParameters.get("server");
				if (o instanceof Server) {
					Server serverParam = (Server) o;
					usedParameters.put("server", new ServerBuilder(serverParam).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY) );
				} else if (o instanceof Integer) {
					// A bare id gives a Server with that id and no URI, e.g. {"server": 5} becomes
					// a Server with id 5.
					Integer serverParamId = (Integer) o;
					Server server = new ServerBuilder().setId(serverParamId).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
					usedParameters.put("server", server);
				} else if (o instanceof Map) {
					final Map<String, Object> oMap = (Map<String, Object>) o;
					final Object type = oMap.get("@type");
					final Object serverUri = oMap.get("@id");
					final Object serverId = oMap.get("id");
					// The Map must have @type "Server", an Integer id and an @id that is absent or
					// a String; e.g. {"@type": "Server", "id": "5"} is rejected because the id is
					// a String.
					if (type == null || !type.equals("Server") || !(serverId instanceof Integer) || (serverUri != null && !(serverUri instanceof String))) {
						throw new IllegalArgumentException("parameters[\"server\"] must be a Server, not a Map containing: " + o);
					}
					usedParameters.put("server", new ServerBuilder(oMap).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
				} else if (o instanceof String) {
					String serverParamUri = (String) o;
					// Only strings starting with "http" count as links; uriToId pulls the Integer
					// id from the link and the URI is kept next to it.
					if (serverParamUri.startsWith("http") ) {
						try {
							Integer serverParamId = JsonLdObjectLinkDeserializer.uriToId(serverParamUri, Integer.class, "server");
							Server server = new ServerBuilder().setId(serverParamId).setUri(new URI(serverParamUri)).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
							usedParameters.put("server", server);
						} catch (URISyntaxException e) {
							throw new IllegalArgumentException("parameters[\"server\"] must be a Server, or server URI not the String \"" + serverParamUri + "\"");
						}
					} else {
						throw new IllegalArgumentException("parameters[\"server\"] must be a Server, not a " + o.getClass().getName());
					}
				} else {
					throw new IllegalArgumentException("parameters[\"server\"] must be a Server, not a " + o.getClass().getName());
				}
			}

			// An email value may only be a TestEmailConfig or a Map typed "TestEmailConfig";
			// unlike server and user, it has no id or link form.
			if (usedParameters.containsKey("email")) {
				final Object o = usedParameters.get("email");
				if (o instanceof TestEmailConfig) {
					TestEmailConfig testEmailConfigParam = (TestEmailConfig) o;
					usedParameters.put("email", new TestEmailConfigBuilder(testEmailConfigParam).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY) );
				}
				else if (o instanceof Map) {
					final Map<String, Object> oMap = (Map<String, Object>) o;
					// a TestEmailConfig does not have @id or id, so only the type is checked
					final Object type = oMap.get("@type");
					if (type == null || !type.equals("TestEmailConfig")) {
						throw new IllegalArgumentException("parameters[\"email\"] must be a TestEmailConfig, not a Map containing: " + o);
					}
					// The Map-based builder can throw IOException, which is turned into
					// IllegalArgumentException with the cause and the offending value kept.
					try {
						usedParameters.put("email", new TestEmailConfigBuilder(oMap).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
					} catch (IOException e) {
						throw new IllegalArgumentException("parameters[\"email\"] is not a valid TestEmailConfig: " + o, e);
					}
				} else {
					throw new IllegalArgumentException("parameters[\"testEmailConfig\"] must be a TestEmailConfig, not a " + o.getClass().getName());
				}
			}

			// Mirrors the server handling, except that a user id must be a String and a username,
			// if present, must also be a String.
			if (usedParameters.containsKey("user")) {
				final Object o = usedParameters.get("user");
				if (o instanceof User) {
					User userParam = (User) o;
					usedParameters.put("user", new UserBuilder(userParam).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY) );
				}
				else if (o instanceof Map) {
					final Map<String, Object> oMap = (Map<String, Object>) o;
					final Object type = oMap.get("@type");
					final Object userUri = oMap.get("@id");
					final Object userId = oMap.get("id");
					final Object username = oMap.get("username");
					// E.g. {"@type": "User", "id": "alice"} passes, while adding "username": 3 or
					// giving "id": 7 throws.
					if (type == null || !type.equals("User") || !(userId instanceof String) || (username != null && !(username instanceof String)) || (userUri != null && !(userUri instanceof String)) ) {
						throw new IllegalArgumentException("parameters[\"user\"] must be a User, not a Map containing: " + o);
					}
					usedParameters.put("user", new UserBuilder(oMap).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
				} else if (o instanceof String) {
					String userParamUri = (String) o;
					// Only http strings count as user links; any other String throws rather than
					// being taken as a plain id.
					if (userParamUri.startsWith("http") ) {
						try {
							String userParamId = JsonLdObjectLinkDeserializer.uriToId(userParamUri, String.class, "user");
							User user = new UserBuilder().setId(userParamId).setUri(new URI(userParamUri)).createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
							usedParameters.put("user", user);
						} catch (URISyntaxException e) {
							throw new IllegalArgumentException("parameters[\"user\"] must be a User, or user URI not the String \"" + userParamUri + "\"");
						}
					} else {
						throw new IllegalArgumentException("parameters[\"user\"] must be a User or a URI String, not the String \"" + o + "\"");
					}
				} else {
					throw new IllegalArgumentException("parameters[\"user\"] must be a User, not a " + o.getClass().getName());
				}
			}

			// Wrapped unmodifiable so the typed getters below can rely on the normalized types
			// staying in place.
			this.parameters = Collections.unmodifiableMap(usedParameters);
		} else {
			// Null is kept apart from an empty map: NON_NULL then omits the property, and equals
			// treats null and empty as different.
			this.parameters = null;
		}
	}

	@JsonProperty
	public String getName() {
		return name;
	}

	/**
	 * Convenience accessor kept out of JSON; null when no definition is linked.
	 */
	@JsonIgnore
	public String getTestDefinitionId() {
		return testDefinition == null ? null : testDefinition.getId();
	}

	@JsonIgnore
	public URI getTestDefinitionUri() {
		return testDefinition == null ? null : testDefinition.getUri();
	}

	/**
	 * The custom deserializer reads the definition from its link form, and serialization writes it
	 * as a parent link.
	 */
	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.TestDefinitionDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.ParentLinkSerializer.class)
	public TestDefinition getTestDefinition() {
		return testDefinition;
	}

	@JsonProperty
	public String getTestVersion() {
		return testVersion;
	}

	@JsonProperty
	public Boolean getEnabled() {
		return enabled;
	}

	@JsonProperty
	public Boolean getSelfTestImmune() { return selfTestImmune; }

	@JsonProperty
	@JsonDeserialize(using = FedmonFullObjectLinkDeserializers.FrequencyDeserializer.class)
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedParentLinkSerializer.class)
	Frequency getFrequency() {
		return frequency;
	}
	@JsonIgnore
	public Integer getFrequencyId() {
		return frequency == null ? null : frequency.getId();
	}
	@JsonIgnore
	public URI getFrequencyUri() {
		return frequency == null ? null : frequency.getUri();
	}

	/**
	 * Serialized through the never-embed child link map serializer, so the minimized objects
	 * stored in the map are not written as embedded objects.
	 */
	@JsonProperty
	@JsonSerialize(using = JsonLdObjectLinkSerializer.NeverEmbedChildLinkMapSerializer.class)
	public Map<String, Object> getParameters() {
		return parameters;
	}

	@JsonIgnore
	public Map<String, Object> getParametersExceptServerAndUser() {
		// Always returns a fresh mutable map, empty when there are no parameters, so callers may
		// change it freely.
		final Map<String, Object> res = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
		res.remove("server");
		res.remove("user");
		return res;
	}
	@JsonIgnore
	public String getParametersExceptServerAndUserAsJsonString() {
		// Uses Dropwizard's configured mapper with pretty printing; a failure is logged and
		// rethrown unchecked.
		final ObjectMapper mapper = Jackson.newObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(getParametersExceptServerAndUser() );
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting Result details into JSON", e);
			throw new RuntimeException("Exception converting Result details into JSON");
		}
	}

	@JsonIgnore
	public Server getServerParameter() {
		if (parameters == null)
			return null;
		final Object o = parameters.get("server");
		if (o == null)
			return null;
		// Holds because the constructor replaces every non-null server entry with a Server or
		// throws.
		assert o instanceof Server;
		return (Server) o;
	}
	@JsonIgnore
	public TestEmailConfig getEmailParameter() {
		if (parameters == null)
			return null;
		final Object o = parameters.get("email");
		if (o == null)
			return null;
		// Relies on the constructor having replaced any email entry through
		// TestEmailConfigBuilder.
		assert o instanceof TestEmailConfig;
		return (TestEmailConfig) o;
	}
	@JsonIgnore
	public User getUserParameter() {
		if (parameters == null)
			return null;
		final Object o = parameters.get("user");
		if (o == null)
			return null;
		assert o instanceof User;
		return (User) o;
	}

	/**
	 * Same source as getServerParameter, but returns only the id, e.g. 5 for a server given as
	 * {"server": 5}.
	 */
	@JsonIgnore
	public Integer getServerIdParameter() {
		if (parameters == null)
			return null;
		final Object o = parameters.get("server");
		if (o == null)
			return null;
		assert o instanceof Server;
		return ((Server) o).getId();
	}
	@JsonIgnore
	public String getUserIdParameter() {
		if (parameters == null)
			return null;
		final Object o = parameters.get("user");
		if (o == null)
			return null;
		assert o instanceof User;
		return ((User) o).getId();
	}
	@JsonIgnore
	public String getUsernameParameter() {
		if (parameters == null)
			return null;
		final Object o = parameters.get("user");
		if (o == null)
			return null;
		assert o instanceof User;
		return ((User) o).getUsername();
	}

	/**
	 * Derived from the instance uri, not stored; e.g. .../testinstance/42 becomes
	 * .../testinstancestatistics/42, a uri that does not match the pattern comes back unchanged,
	 * and a null uri gives null.
	 */
	@JsonProperty("statistics")
	public URI getStatistics() {
		if (uri == null)
			return null;
		try {
			return new URI(uri.toASCIIString().replaceFirst("/testinstance/([0-9]*)$", "/testinstancestatistics/$1"));
		} catch (URISyntaxException e) {
			throw new RuntimeException("Unexpected URISyntaxException", e );
		}
	}

	/**
	 * The check is skipped when id or the given value is null; e.g. id 42 with
	 * .../testinstancestatistics/42 passes.
	 */
	@JsonProperty("statistics")
	void setStatistics(URI statistics) {
		// The value is not stored; the setter only checks it, so the serialized statistics link can be read back
		if (id != null && statistics != null && !statistics.toASCIIString().endsWith("" + id)) {
			throw new IllegalArgumentException("statistics must end with id (id=" + id + "). (statistics=\"" + statistics.toASCIIString() + "\"");
		}
	}

	@JsonProperty("results")
	public URI getResultsUri() {
		return resultsUri;
	}

	@JsonProperty("graphs")
	public URI getGraphsUri() {
		return graphsUri;
	}

	@JsonIgnore
	@Nullable
	public Object getParameter(@Nonnull final String name) {
		if (parameters == null) {
			return null;
		}
		return parameters.get(name);
	}

	@JsonIgnore
	@Nullable
	public String getStringParameter(@Nonnull final String name) {
		// Server and user hold objects rather than strings, so they are refused up front; other
		// non-String values throw IllegalStateException further down.
		if (name.equals("server"))
			throw new IllegalArgumentException("server parameter may not be requested with this accessor.");
		if (name.equals("user"))
			throw new IllegalArgumentException("user parameter may not be requested with this accessor.");
		if (parameters == null) {
			return null;
		}
		final Object res = parameters.get(name);
		if (res == null)
			return null;
		if (!(res instanceof String))
			throw new IllegalStateException("Parameter " + name + " is not a String but a " + res.getClass().getName());
		return (String) res;
	}
	@JsonIgnore
	@Nullable
	public Boolean getBooleanParameter(@Nonnull final String name) {
		if (parameters == null) {
			return null;
		}
		final Object raw = parameters.get(name);
		if (raw == null)
			return null;

		// A null from objectToBoolean means the value could not be read as a boolean; the two
		// throws differ only in message, quoting a String value or naming the class otherwise.
		final Boolean res = TextUtil.objectToBoolean(raw);
		if (res == null && raw instanceof String)
			throw new IllegalStateException("Parameter " + name + " is not a Boolean or parsable String but the String \"" + raw + "\"" );
		if (res == null)
			throw new IllegalStateException("Parameter " + name + " is not a Boolean or parsable String but a " + raw.getClass().getName());

		return res;
	}

	@JsonIgnore
	@Nullable
	public Object getParameterOrDefault(@Nonnull final String name, @Nullable final TestDefinition testDefinition) {
		// With no parameters map at all, the default of testDefinition is returned, as in the
		// typed OrDefault variants below.
		if (parameters == null) {
			return testDefinition == null ? null : testDefinition.getParameterDefault(name);
		}
		final Object res = parameters.get(name);
		// The default is used only when the key is absent or mapped to null; a stored value always
		// wins, whatever its type.
		if (testDefinition != null && res == null) {
			return testDefinition.getParameterDefault(name);
		}
		return res;
	}
	@JsonIgnore
	@Nullable
	public String getStringParameterOrDefault(@Nonnull final String name, @Nullable final TestDefinition testDefinition) {
		// The type is checked before any fallback, so a stored non-String value throws even when a
		// definition could supply a default.
		final Object res = (parameters == null ? null : parameters.get(name));
		if (res != null && !(res instanceof String))
			throw new IllegalStateException("Parameter " + name + " is not a String but a " + res.getClass().getName());

		if (testDefinition != null && res == null) {
			return testDefinition.getStringParameterDefault(name);
		}
		return (String)res;
	}
	@JsonIgnore
	@Nullable
	public Boolean getBooleanParameterOrDefault(@Nonnull final String name, @Nullable final TestDefinition testDefinition) {
		Object raw = (parameters == null ? null : parameters.get(name));
		// A default from the definition goes through the same conversion, so a default of "true"
		// as text still yields Boolean.TRUE.
		if (testDefinition != null && raw == null) {
			raw = testDefinition.getParameterDefault(name);
		}
		if (raw == null)
			return null;

		final Boolean res = TextUtil.objectToBoolean(raw);
		if (res == null && raw instanceof String)
			throw new IllegalStateException("Parameter " + name + " is not a Boolean or parsable String but the String \"" + raw + "\"" );
		if (res == null)
			throw new IllegalStateException("Parameter " + name + " is not a Boolean or parsable String but a " + raw.getClass().getName());

		return res;
	}
	@JsonIgnore
	@Nullable
	public Integer getIntegerParameterOrDefault(@Nonnull final String name, @Nullable final TestDefinition testDefinition) {
		Object raw = (parameters == null ? null : parameters.get(name));
		if (testDefinition != null && raw == null) {
			raw = testDefinition.getParameterDefault(name);
		}
		if (raw == null)
			return null;

		// Integer is returned as is, Long is narrowed with intValue (4294967297L becomes 1), and a
		// String is parsed; an unparsable String is logged and gives null instead of throwing.
		if (raw instanceof Integer)
			return (Integer) raw;
		if (raw instanceof Long)
			return ((Long) raw).intValue();
		if (raw instanceof String) {
			try {
				return Integer.parseInt((String) raw);
			} catch (NumberFormatException e) {
				LOG.error("Error parsing integer parameter \"" + name + "\": \"" + raw + "\"", e);
				return null;
			}
		}
		throw new IllegalStateException("Parameter " + name + " is not an Integer or parsable String but a " + raw.getClass().getName());
	}

	@JsonIgnore
	@Nullable
	public Long getLongParameterOrDefault(@Nonnull final String name, @Nullable final TestDefinition testDefinition) {
		Object raw = (parameters == null ? null : parameters.get(name));
		if (testDefinition != null && raw == null) {
			raw = testDefinition.getParameterDefault(name);
		}
		if (raw == null)
			return null;

		// Same scheme as the Integer variant, widening Integer instead; an unparsable String is
		// logged and gives null.
		if (raw instanceof Long)
			return (Long) raw;
		if (raw instanceof Integer)
			return ((Integer) raw).longValue();
		if (raw instanceof String) {
			try {
				return Long.parseLong((String) raw);
			} catch (NumberFormatException e) {
				LOG.error("Error parsing integer parameter \"" + name + "\": \"" + raw + "\"", e);
				return null;
			}
		}
		throw new IllegalStateException("Parameter " + name + " is not an Long or parsable String but a " + raw.getClass().getName());
	}


	/**
	 * Unset counts as not immune.
	 */
	@JsonIgnore
	public boolean isSelfTestImmune() {
		if (selfTestImmune == null)
			return false;
		return selfTestImmune;
	}

	/**
	 * Unset counts as disabled, so isEnabled and isDisabled always return opposite values.
	 */
	@JsonIgnore
	public boolean isEnabled() {
		if (enabled == null)
			return false;
		return enabled;
	}
	@JsonIgnore
	public boolean isDisabled() {
		if (enabled == null)
			return true;
		return !enabled;
	}

	/**
	 * Definition and frequency are compared by id only, so instances holding differently loaded
	 * objects with the same ids are equal; parameters use map equality and so depend on equals of
	 * the minimized Server, User and TestEmailConfig values.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final TestInstance that = (TestInstance) o;

		if (enabled != null ? !enabled.equals(that.enabled) : that.enabled != null)
			return false;
		if (selfTestImmune != null ? !selfTestImmune.equals(that.selfTestImmune) : that.selfTestImmune != null)
			return false;
		if (getFrequencyId() != null ? !getFrequencyId().equals(that.getFrequencyId()) : that.getFrequencyId() != null)
			return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (name != null ? !name.equals(that.name) : that.name != null)
			return false;
		if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null)
			return false;
		if (getTestDefinitionId() != null ? !getTestDefinitionId().equals(that.getTestDefinitionId()) : that.getTestDefinitionId() != null)
			return false;
		if (testVersion != null ? !testVersion.equals(that.testVersion) : that.testVersion != null)
			return false;
		if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
		if (resultsUri != null ? !resultsUri.equals(that.resultsUri) : that.resultsUri != null) return false;
		if (graphsUri != null ? !graphsUri.equals(that.graphsUri) : that.graphsUri != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, including the definition and frequency ids instead of
		// the objects, so equal instances get equal hash codes.
		int result = uri != null ? uri.hashCode() : 0;
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (resultsUri != null ? resultsUri.hashCode() : 0);
		result = 31 * result + (graphsUri != null ? graphsUri.hashCode() : 0);
		result = 31 * result + (getTestDefinitionId() != null ? getTestDefinitionId().hashCode() : 0);
		result = 31 * result + (testVersion != null ? testVersion.hashCode() : 0);
		result = 31 * result + (enabled != null ? enabled.hashCode() : 0);
		result = 31 * result + (selfTestImmune != null ? selfTestImmune.hashCode() : 0);
		result = 31 * result + (getFrequencyId() != null ? getFrequencyId().hashCode() : 0);
		result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// A plain ObjectMapper rather than the Dropwizard one; a serialization failure is logged
		// and returned as text instead of being thrown.
		final ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting TestInstance " + getId() + " to JSON", e);
			return "Exception converting TestInstance " + getId() + " to JSON: " + e.getMessage();
		}
	}
}
