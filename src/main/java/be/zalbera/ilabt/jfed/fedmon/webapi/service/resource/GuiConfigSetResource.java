/*
 * REST resource for GUI configuration sets in which every endpoint first calls
 * configuration.assureAccessAllowed with ADMIN before touching the DAOs. Reads go through
 * GuiConfigSetDao, and each result is rebuilt with GuiConfigSetBuilder so setUris can add
 * authenticated HTTPS URIs before create(). The list endpoint can narrow results to the set ids
 * that UserConfigSetMappingDao maps to a user URN, and it answers with either JSON or an HTML page
 * depending on the Accept header. Writes return the stored object by calling get again after the
 * DAO changes it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GuiConfigSetDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserConfigSetMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSetBuilder;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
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

/**
 * GUI configuration sets Resource (Rest API)
 */
@Path("/guiconfigset")
@Produces(MediaType.APPLICATION_JSON)
public class GuiConfigSetResource {

    private static final Logger LOG = LoggerFactory.getLogger(GuiConfigSetResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Reads, updates, inserts and deletes the sets themselves, keyed by string id.
     */
    private final GuiConfigSetDao guiConfigSetDao;
    /**
     * Used only by all() to look up which set ids belong to a user URN.
     */
    private final UserConfigSetMappingDao userConfigSetMappingDao;
    /**
     * Supplies both the admin access check and the URI tool used by setUris.
     */
    private final FedmonWebApiServiceConfiguration configuration;

    public GuiConfigSetResource(GuiConfigSetDao guiConfigSetDao,
                                UserConfigSetMappingDao userConfigSetMappingDao,
                                FedmonWebApiServiceConfiguration configuration) {
        this.guiConfigSetDao = guiConfigSetDao;
        this.userConfigSetMappingDao = userConfigSetMappingDao;
        this.configuration = configuration;
    }

    /**
     * Shared by all requests; all() uses it to serialize the filtered list straight into the
     * response stream.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }

    /**
     * Without userUrn every set is listed; with it, only the ids mapped to that user, using the
     * URN's encoded top-level authority and resource name as the lookup key.
     */
    @GET
    @Produces(MediaType.WILDCARD)
    @Timed
    public Response all(@Nullable @QueryParam("userUrn") final String userUrn, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // A null value means no filtering, which is different from an empty set, where nothing
        // matches and the result is empty.
        final Set<String> limitToIds; //only set when userUrn param was set
        if (userUrn != null) {
            GeniUrn parsedUserUrn = GeniUrn.parse(userUrn);
            // An unparseable URN gives 400 before any DAO call is made.
            if (parsedUserUrn == null)
                throw new BadRequestException("Invalid URN in query: '" + userUrn + "'");
            limitToIds = new TreeSet<>(userConfigSetMappingDao.getGuiConfigSetIdFromUserUrn(parsedUserUrn.getEncodedTopLevelAuthority(), parsedUserUrn.getEncodedResourceName()));
        }  else {
            limitToIds = null;
        }

        final List<GuiConfigSet> resBase = guiConfigSetDao.findAll();
        if (resBase == null) {
            // A null list from the DAO is passed back as a null Response rather than an empty
            // list.
            return null;
        }
        // Sized to the unfiltered count, which is an upper bound on the number of entries kept.
        final List<GuiConfigSet> res = new ArrayList<>(resBase.size());
        for (GuiConfigSet base : resBase) {
            // For example, if the user maps to {"abc"} and the DAO returns abc and xyz, only abc
            // is kept.
            if (limitToIds != null && !limitToIds.contains(base.getId()))
                continue;
            // Sets are never returned as loaded; each one is copied into a builder so URIs can be
            // filled in on the copy.
            GuiConfigSetBuilder guiConfigSetBuilder = new GuiConfigSetBuilder(base);
            setUris(guiConfigSetBuilder);
            res.add(guiConfigSetBuilder.create());
        }

        boolean acceptJson = false;
        String acceptHeader = request.getHeader("Accept");
        // JSON is chosen only when the whole header equals application/json, ignoring case. A
        // header such as "application/json, text/html" or a missing header produces the HTML page.
        if (acceptHeader != null) {
            acceptJson = acceptHeader.equalsIgnoreCase("application/json");
        }
        if (acceptJson) {
            // Serialization runs when the container writes the body, after this method has
            // returned; the final list res is captured for that.
            StreamingOutput stream = new StreamingOutput() {
                @Override
                public void write(OutputStream os) throws IOException, WebApplicationException {
                    MAPPER.writer().writeValue(os, res);
                }
            };
            return Response.ok(stream, MediaType.APPLICATION_JSON).build();
        } else {
            // Ids and descriptions are escaped before they go into the markup because they come
            // from stored data; an id is used both as link text and inside the quoted href.
            String flagHtml = "<dl class=\"dl-horizontal\">\n";
            for (GuiConfigSet guiConfigSet : res) {
                flagHtml += "  <dt><a href=\"https://webapi.example:9443/guiconfigset/" + escapeHtml(guiConfigSet.getId()) + "\" target=\"_blank\">" + escapeHtml(guiConfigSet.getId()) + "</a></dt>\n";
                if (guiConfigSet.getDescription() != null)
                    flagHtml += "  <dd>" + escapeHtml(guiConfigSet.getDescription()) + "</dd>\n";
                else
                    flagHtml += "  <dd><small>(no description)</small></dd>\n";
            }
            flagHtml += "</dl>\n";

            // A complete HTML 4.01 page with the definition list inserted into the body, sent as
            // text/html.
            String htmlRes =
                    "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \n" +
                    "\"http://www.w3.org/TR/html4/loose.dtd\">\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                    "<link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/4.0.0-alpha.6/css/bootstrap.min.css\">\n" +
                    "<title>All Gui Config Flags</title>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "<h1>All Gui Config Flags</h1>\n" +
                    flagHtml + "\n" +
                    "</body>\n" +
                    "</html>";
            return Response.ok(htmlRes, MediaType.TEXT_HTML).build();
        }
    }

    /**
     * Gives 404 for an unknown id; otherwise the stored set is returned with URIs filled in.
     */
    @GET
    @Path("{id}")
    @Timed
    public GuiConfigSet get(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        final GuiConfigSet res = guiConfigSetDao.findById(id);
        if (res == null) throw new NotFoundException("There is no object with id=" + id);
        GuiConfigSetBuilder guiConfigSetBuilder = new GuiConfigSetBuilder(res);
        setUris(guiConfigSetBuilder);
        return guiConfigSetBuilder.create();
    }

    /**
     * The DAO's row count decides the outcome: 0 gives 404, 1 succeeds with no body, and any other
     * count is logged and answered with 500.
     */
    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        final int deletedCount = guiConfigSetDao.delete(id);
        if (deletedCount == 0)
            throw new NotFoundException("Did not find GuiConfigSet with id '" + id + "'");
        else if (deletedCount != 1) {
            LOG.error("SQL delete query returned " + deletedCount + " instead of 0 or 1");
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The body's id must be non-null and equal to the path id, or the request gets 400. The
     * response is a fresh read through get, which gives 404 if the id does not exist after the
     * update.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public GuiConfigSet update(@NotNull @PathParam("id") String id, @NotNull GuiConfigSet guiConfigSet, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        if (guiConfigSet.getId() != null && guiConfigSet.getId().equals(id)) {
            guiConfigSetDao.update(guiConfigSet);
            return this.get(id, request);
        } else {
            throw new WebApplicationException("ID of provided GuiConfigSet differs with ID in request URL path", Response.Status.BAD_REQUEST);
        }
    }

    /**
     * The id must be supplied by the client; after validation the DAO must return exactly that id,
     * and otherwise a RuntimeException is thrown before any read.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public GuiConfigSet insert(@NotNull GuiConfigSet guiConfigSet, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // A blank id such as "   " is rejected here, before the length and character checks run.
        if (guiConfigSet.getId() == null || guiConfigSet.getId().trim().isEmpty()) {
            throw new WebApplicationException("ID is required for new GuiConfigSet", Response.Status.BAD_REQUEST);
        }
        // Counts raw characters, so "ab" fails, while "ab " passes here and is then stopped by the
        // character check.
        if (guiConfigSet.getId().length() < 3) //limit ID length.
            throw new WebApplicationException("ID \"" + guiConfigSet.getId() + "\" for new GuiConfigSet is too short (min 3 chars)", Response.Status.BAD_REQUEST);
        // Since the first group may match nothing, the pattern accepts any string of letters,
        // digits, underscore and hyphen, so "9x_" and "my-set" pass and "a.b" or "a b" fail.
        if (!guiConfigSet.getId().matches("[a-zA-Z]*[a-zA-Z0-9_-]*")) //limit chars as these will need to be in HTML attributes
            throw new WebApplicationException("ID \"" + guiConfigSet.getId() + "\" for new GuiConfigSet contains forbidden characters", Response.Status.BAD_REQUEST);
        final String newId = guiConfigSetDao.insert(guiConfigSet);
        if (newId == null) {
            throw new RuntimeException("Exception inserting GuiConfigSet");
        }
        if (!newId.equals(guiConfigSet.getId())) {
            throw new RuntimeException("Requested ID \"" + guiConfigSet.getId() + "\" was not assigned to new GuiConfigSet, \"" + newId + "\" was assigned instead!");
        }
        // Reading back with get gives the same URI-filled form as the other endpoints.
        return get(newId, request);
    }

    /**
     * A null input becomes "". These five characters are enough for element text and for single-
     * or double-quoted attributes. For example, a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Fills URIs on the builder and all nested objects using the AUTHENTICATED_HTTPS URI type. It
     * returns the same builder, and callers must still call create() to get the finished set.
     */
    private GuiConfigSetBuilder setUris(GuiConfigSetBuilder builder) {
        configuration.getUriTool(AbstractWebApiConfigurationIface.UriType.AUTHENTICATED_HTTPS).setUriRecursive(builder);
        return builder;
    }
}
