/*
 * Lists every collection of the API with its absolute URI, built from the configured base URL. The
 * names are fixed in COLLECTIONS, and nothing checks that a matching resource exists.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;

import com.codahale.metrics.annotation.Timed;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The index of the API: the name and URI of every collection.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class RootResource {
    /**
     * The map keeps this order, so the JSON keys follow it.
     */
    private static final List<String> COLLECTIONS = Arrays.asList(
            "admin", "federation", "frequency", "graph", "guiconfig", "guiconfigset", "log", "organisation",
            "proxy", "resource", "resourceclass", "resourcemapping", "result", "rrd", "server", "serverglimpse",
            "service", "task", "testbed", "testbedcategory", "testbeds.xml", "testdefinition", "testinstance",
            "testinstancestatistics", "user", "userconfigsetmapping");

    private final FedmonWebApiServiceConfiguration configuration;

    public RootResource(FedmonWebApiServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    @GET
    @Timed
    public Map<String, URI> index() {
        // Same slash rule as GraphResource: added only when baseUrl lacks one.
        String base = configuration.getBaseUrl() + (configuration.getBaseUrl().endsWith("/") ? "" : "/");
        Map<String, URI> res = new LinkedHashMap<>();
        // Each call builds a new map from the base URL configured at that moment.
        for (String name : COLLECTIONS)
            res.put(name, URI.create(base + name));
        return res;
    }
}
