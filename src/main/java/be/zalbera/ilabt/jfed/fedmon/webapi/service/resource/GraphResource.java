/*
 * Serves graphs at /graph: JSON metadata for searching, reading and upserting graphs, plus a PNG
 * image stored for each graph. Reads go to the graph DAO. Each returned graph is copied into a
 * GraphBuilder, given a self URI and an image URI built by getUri from the configured base URL,
 * passed through the configured URI tool, and minimized with full fields and minimal link IDs. The
 * two PUT endpoints run the CREATE_TASK_AND_RESULT access check and treat zero changed rows from
 * the DAO as a server error.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GraphDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GraphBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/graph")
@Produces(MediaType.APPLICATION_JSON)
public class GraphResource {

    private static final Logger LOG = LoggerFactory.getLogger(GraphResource.class);
	
	@Context UriInfo uriInfo;
	
	private final GraphDao graphDAO;

	private final FedmonWebApiServiceConfiguration configuration;
	
	public GraphResource(GraphDao graphDAO, FedmonWebApiServiceConfiguration configuration) {
        this.graphDAO = graphDAO;
		this.configuration = configuration;
	}

	/**
	 * Builds URIs from the configured base URL and adds a slash only when the base lacks one. With
	 * baseUrl "x/api" and graph ID "g-1" it gives "x/api/graph/g-1", or "x/api/graph/g-1/image"
	 * when imageUri is true, and a null ID gives "x/api/graph". A syntax error is wrapped in a
	 * WebApplicationException that names the base URL.
	 */
	private URI getUri(String graphId, boolean imageUri) {
		try {
			String slash = (configuration.getBaseUrl().endsWith("/") ? "" : "/");
			if (graphId==null) {
				return new URI(configuration.getBaseUrl()+slash+"graph");
			} else if (imageUri) {
				return new URI(configuration.getBaseUrl()+slash+"graph/"+graphId+"/image");
			} else {
				return new URI(configuration.getBaseUrl()+slash+"graph/"+graphId);
			}
		} catch (URISyntaxException e) {
			throw new WebApplicationException("Failed to construct URI. Server misconfiguration? baseUrl=\""+configuration.getBaseUrl()+"\"", e);
		}
	}
	
    @GET
    @Timed
    public List<Graph> search(@Nonnull @QueryParam("testinstanceid") Integer testInstanceId) throws SQLException {
    	// The assertion runs only when JVM assertions are enabled. The ID goes straight to the
    	// DAO, whose list sets the result size, and every graph gets the same URI and minimization
    	// treatment as in getGraph.
    	assert(testInstanceId!=null);
    	List<Graph> resBase = graphDAO.getByTestInstanceId(testInstanceId);
        List<Graph> res = new ArrayList<>(resBase.size());
        for (Graph r : resBase) {
			GraphBuilder graphBuilder = new GraphBuilder(r);
			graphBuilder.setUri(getUri(r.getId(), false));
			graphBuilder.setImageUri(getUri(r.getId(), true));
			graphBuilder = configuration.getUriTool().setUriRecursive(graphBuilder);
			res.add(graphBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS));
		}
    	return res;
    }
    
    
    @GET
    @Path("{id}")
    @Timed
    public Graph getGraph(@NotNull @PathParam("id") String id) throws SQLException {
        // An unknown ID gives 404; the URIs are built from the path ID, which is the same ID the
        // DAO looked up.
        Graph res = graphDAO.getById(id);
        if (res==null)
            throw new NotFoundException("There is no object with id=" + id);
		GraphBuilder graphBuilder = new GraphBuilder(res);
		graphBuilder.setUri(getUri(id, false));
		graphBuilder.setImageUri(getUri(id, true));
		graphBuilder = configuration.getUriTool().setUriRecursive(graphBuilder);
		return graphBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }

	@GET
	@Path("{id}/image")
    @Produces("image/png")
    @Timed
    public Response getContent(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) throws SQLException {
		// There are three outcomes: no stored data gives 404 with a plain-text message, an empty
		// array gives 204 No Content, and any other array is streamed back as image/png.
		final byte[] res = graphDAO.getImageDataById(id);
		if (res==null) {
			return Response.status(Response.Status.NOT_FOUND).entity("Graph " + id + " does not exist")
					.type(MediaType.TEXT_PLAIN_TYPE).build();
		}
		if (res.length==0) {
			return Response.noContent().build();
		}

		// The stream writes the whole array in one call when JAX-RS writes the response body,
		// which happens after this method has returned.
		StreamingOutput stream = new StreamingOutput() {
			@Override
			public void write(OutputStream os) throws IOException, WebApplicationException {
				os.write(res);
			}
		};

		return Response.ok(stream, new MediaType("image", "png")).build();
	}

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Timed
	public Graph upsertGraph(@NotNull @PathParam("id") String id, @NotNull Graph graph, @Context HttpServletRequest request) throws SQLException {
		configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

		// The ID must be non-blank, contain "-" and be the path ID. The definition ID and
		// periodString must be non-blank; each failure gives 400 before the DAO is touched.
		if (graph.getId()==null || graph.getId().trim().isEmpty())
			throw new BadRequestException("Graph requires an ID");
		if (!graph.getId().contains("-"))
			throw new BadRequestException("Graph ID \""+graph.getId()+"\" is invalid");
		if (!graph.getId().equals(id))
			throw new BadRequestException("Path ID (" + id + ") does not match ID of provided Graph (" + graph.getId() + ")");
		if (graph.getGraphDefinitionId()==null || graph.getGraphDefinitionId().trim().isEmpty())
			throw new BadRequestException("Graph requires a graphDefinitionId");
		if (graph.getPeriodString()==null || graph.getPeriodString().trim().isEmpty())
			throw new BadRequestException("Graph requires a periodString");

		// Zero changed rows counts as a failure; it is logged and answered with 500.
		int changedRows = graphDAO.upsertFields(graph);
		if (changedRows==0) {
			LOG.error("Error upserting Graph (graphDAO.upsertFields returned 0)");
			throw new InternalServerErrorException("Error upserting Graph (graphDAO.upsertFields returned 0)");
		}

		// The reply is built from the submitted graph rather than re-read from the database, so it
		// shows the fields as they were sent.
		GraphBuilder graphBuilder = new GraphBuilder(graph);
		graphBuilder.setUri(getUri(graph.getId(), false));
		graphBuilder.setImageUri(getUri(graph.getId(), true));
		graphBuilder = configuration.getUriTool().setUriRecursive(graphBuilder);
		return graphBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
	}

	@PUT
	@Path("{id}/image")
    @Consumes("image/png")
    @Timed
    public Response setContent(@NotNull @PathParam("id") String id, byte[] imageData, @Context HttpServletRequest httpServletRequest) throws SQLException {
		configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, httpServletRequest);

		// The raw request body is handed to the DAO as a stream. Zero updated rows gives 500, and
		// success gives 204 No Content.
		InputStream imageDataIS = new ByteArrayInputStream(imageData);
		int rowsChanged = graphDAO.updateImageData(id, imageDataIS);
		if (rowsChanged==0) {
			LOG.error("Could not set image data for graph "+id);
			throw new WebApplicationException("Could not set image data for graph "+id, Response.Status.INTERNAL_SERVER_ERROR);
		}

		return Response.noContent().build();
	}
}
