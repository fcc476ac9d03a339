package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.util.jsonld.UriTool;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Fills the search links of testbeds and test instances: the queries on the result, test
 * instance and graph resources that list what belongs to them.
 */
public class SearchUriGenerator implements UriTool.ExtraUriGenerator {

    @Override
    public void addExtraUris(UriTool uriTool, Object builder) {
        String base = uriTool.getBaseUrl();
        if (builder instanceof TestbedBuilder) {
            TestbedBuilder testbedBuilder = (TestbedBuilder) builder;
            if (testbedBuilder.getId() != null) {
                String id = encode(testbedBuilder.getId());
                // A testbed filter only works on the last results.
                testbedBuilder.setResultsUri(URI.create(base + "result?testbed=" + id + "&last"));
                testbedBuilder.setTestInstancesUri(URI.create(base + "testinstance?testbed=" + id));
            }
        }
        if (builder instanceof TestInstanceBuilder) {
            TestInstanceBuilder testInstanceBuilder = (TestInstanceBuilder) builder;
            if (testInstanceBuilder.getId() != null) {
                Integer id = testInstanceBuilder.getId();
                testInstanceBuilder.setResultsUri(URI.create(base + "result?testinstanceid=" + id));
                testInstanceBuilder.setGraphsUri(URI.create(base + "graph?testinstanceid=" + id));
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
