/*
 * Serves the read-only /proxy endpoints, which list all proxies or return one by id; neither makes
 * an access check. Each proxy from ProxyDao is wrapped in a ProxyBuilder, given URIs by the
 * configured URI tool, and built minimized with FULL_WITH_MINIMAL_LINK_IDS.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ProxyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("/proxy")
@Produces(MediaType.APPLICATION_JSON)
public class ProxyResource {
    @Context UriInfo uriInfo;

    private final ProxyDao proxyDAO;
    private final FedmonWebApiServiceConfiguration configuration;
    
    public ProxyResource(ProxyDao proxyDAO, FedmonWebApiServiceConfiguration configuration) {
        this.proxyDAO=proxyDAO;
        this.configuration=configuration;
    }
    
    @GET
    @Timed
    public List<Proxy> getAll(){
        List<Proxy> resBase=proxyDAO.getAll();

        // Each proxy is handled as in get: URIs are added before the minimized object is built.
        List<Proxy> res=new ArrayList<>();
        for (Proxy proxy: resBase) {
            ProxyBuilder proxyBuilder = new ProxyBuilder(proxy);
            proxyBuilder = addUris(proxyBuilder);
            
            res.add(createMinimized(proxyBuilder));
        }
        
        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public Proxy get(@NotNull @PathParam("id") Integer id){
        // get returns null for an unknown id, which is answered as 404.
        Proxy res=proxyDAO.get(id);
        if(res==null)
            throw new javax.ws.rs.NotFoundException("There is no object with id="+id);
        ProxyBuilder proxyBuilder = new ProxyBuilder(res);
        proxyBuilder = addUris(proxyBuilder);
        return createMinimized(proxyBuilder);
    }

    /**
     * The one minimization used by both endpoints.
     */
    private Proxy createMinimized(ProxyBuilder proxyBuilder) {
        return proxyBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }


    /**
     * Requires a builder that already has an id. It returns the builder given back by
     * setUriRecursive, and callers use that result in place of the one they passed.
     */
    public ProxyBuilder addUris(ProxyBuilder orig) {
        assert(uriInfo!=null);
        assert(orig!=null);
        assert(orig.getId()!=null);
      
        return configuration.getUriTool().setUriRecursive(orig);
    }

}
