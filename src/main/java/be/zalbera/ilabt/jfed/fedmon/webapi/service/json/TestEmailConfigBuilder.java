/*
 * Rebuilds a TestEmailConfig either from an existing one or from its raw JSON map, and keeps only
 * the property map in between. The JSON route first turns the map into a real TestEmailConfig, so
 * both constructors end in the same state, and create() wraps that map in a new config.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.util.Map;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TestEmailConfig.class)
public class TestEmailConfigBuilder {
    /**
     * One mapper is shared by every builder instance. It is used only for the write-then-read
     * round trip in the map constructor.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    private Map<String, Object> properties;

    public TestEmailConfigBuilder(TestEmailConfig orig) {
        // The map is kept exactly as getProperties() returns it. No copy is made here, so create()
        // passes that same reference on.
        this.properties = orig.getProperties();
    }

    /**
     * From the JSON map of a TestEmailConfig (with its "@type"): the map is written as JSON and
     * read back as a TestEmailConfig, so it is checked the same way as a request body.
     */
    public TestEmailConfigBuilder(Map<String, Object> json) throws IOException {
        // A map that does not bind to TestEmailConfig makes readValue throw an IOException before
        // the delegated constructor runs, so no builder is produced.
        this(MAPPER.readValue(MAPPER.writeValueAsBytes(json), TestEmailConfig.class));
    }

    public TestEmailConfig create() {
        return new TestEmailConfig(properties);
    }

    /**
     * A TestEmailConfig has no id to keep instead of its content, so every level keeps all of it
     * (a test instance stores its "email" parameter minimized to MINIMAL_ID_ONLY).
     */
    public TestEmailConfig createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return create();
    }
}
