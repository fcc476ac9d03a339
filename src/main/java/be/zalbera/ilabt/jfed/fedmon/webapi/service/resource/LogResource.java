/*
 * Serves the /log REST endpoints: creating a log record, reading its metadata, updating a few of
 * its fields, and reading or appending its raw content. Metadata goes through LogDao and comes
 * back as a Log rebuilt with LogBuilder, so each answer carries its own URI and a content link,
 * both made by getUri from the configured base URL. Content is stored with a log media type, and
 * the two static converters map it to and from JAX-RS media types. Each write call first checks
 * CREATE_TASK_AND_RESULT access through the configuration; reads do not. A log is created without
 * content, stop time or completion; content is then appended, and stop time or completion is set
 * through PUT.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.LogDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;

import com.codahale.metrics.annotation.Timed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/log")
@Produces(MediaType.APPLICATION_JSON)
public class LogResource {
    private static final Logger LOG = LoggerFactory.getLogger(LogResource.class);
    @Context UriInfo uriInfo;

    private final LogDao logDAO;
    /**
     * Supplies the base URL for getUri and the access checks made before every write.
     */
    private final FedmonWebApiServiceConfiguration configuration;
    
    public LogResource(LogDao logDAO, FedmonWebApiServiceConfiguration configuration) {
        this.logDAO=logDAO;
        this.configuration=configuration;
    }

    /**
     * Builds the absolute URI of the log collection (logId null), of one log, or of its content.
     * The separator is added only when the base URL lacks a trailing slash, so base "x/api" and
     * "x/api/" both give "x/api/log/7" for id 7, and "x/api/log/7/content" with contentUri true.
     * contentUri is ignored when logId is null. A base URL the URI constructor rejects becomes a
     * WebApplicationException, which JAX-RS answers as a server error.
     */
    private URI getUri(Long logId, boolean contentUri) {
        try {
            String slash = configuration.getBaseUrl().endsWith("/") ? "" : "/"; //add a "/" if baseUrl does not end with a "/"
            if (logId == null)
                return new URI(configuration.getBaseUrl() + slash + "log");
            if (contentUri)
                return new URI(configuration.getBaseUrl() + slash + "log/" + logId + "/content");

            return new URI(configuration.getBaseUrl() + slash + "log/" + logId);
        } catch (URISyntaxException e) {
            throw new WebApplicationException("Failed to construct URI. Server misconfiguration? baseUrl=\"" + configuration.getBaseUrl() + "\"", e);
        }
    }


    @GET
    @Path("{id}")
    @Timed
    public Log getLog(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request) throws SQLException {
        // getById returns null for an unknown id, which is answered as 404.
        Log res=logDAO.getById(id);
        if(res==null)
            throw new javax.ws.rs.NotFoundException("There is no object with id="+id);

        // The stored Log is rebuilt so the answer carries its own URI and its content link;
        // updateLog also uses this method to load and to return a log.
        LogBuilder logBuilder=new LogBuilder(res);
        logBuilder.setUri(getUri(id, false));
        logBuilder.setContent(getUri(id, true));

        return logBuilder.create();
    }

    /**
     * Returns the raw content bytes with a Content-Type chosen per log. Outcomes: an unknown id
     * gives 404 with a plain-text message, a missing media type gives 500, a log with no content
     * yet gives 204, otherwise 200 with the bytes.
     */
    @GET
    @Path("{id}/content")
    @Produces (MediaType.WILDCARD) //we cannot use the correct media type since it is dependent on the Log's mediatype, so we use WILDCARD and set the correct media type in the Response
    @Timed
    public Response getContent(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request) throws SQLException {
        LogDao.ContentAndType res=logDAO.getContentById(id);
        if(res==null)
            return Response.status(Response.Status.NOT_FOUND).entity("Log "+id+" does not exist").type(MediaType.TEXT_PLAIN_TYPE).build();

        // A row without a media type cannot be served with any Content-Type. It is treated as
        // invalid data, and the log line records which of the two parts were null to help diagnose
        // it.
        if (res.getMediaType() == null) {
            LOG.error("Got invalid res from logDAO res.getContent() == null -> " + (res.getContent()==null) + " res.getMediaType() == null -> " + (res.getMediaType()==null));
            return Response.serverError().entity("Got invalid res from logDAO").type(MediaType.TEXT_PLAIN_TYPE).build();
        }

        if (res.getContent() == null) {
            //there is no content at the moment
            // return 204 (no body) response
            return Response.noContent().build();
        }

        //stream the raw content bytes
        StreamingOutput stream = new StreamingOutput() {
            // Runs when JAX-RS writes the response, after this method has returned; the captured
            // res supplies the bytes then.
            @Override
            public void write(OutputStream os) throws IOException, WebApplicationException {
                os.write(res.getContent());
            }
        };
        // The Content-Type follows the log's own type; for example, a log stored as JSON is served
        // as application/json.
        return Response.ok(stream, logMediaTypeToJerseyMediaType(res.getMediaType())).build();
    }

    /**
     * Maps each of the five log media types to one JAX-RS constant. Any other value throws a
     * RuntimeException, and a null argument throws NullPointerException from the enum switch. For
     * these five values, jerseyMediaTypeToLogMediaType maps back the other way.
     */
    public static MediaType logMediaTypeToJerseyMediaType(Log.LogMediaType logMediaType) {
        switch(logMediaType) {
            case TEXT:
                return MediaType.TEXT_PLAIN_TYPE;
            case JSON:
                return MediaType.APPLICATION_JSON_TYPE;
            case XML:
                return MediaType.APPLICATION_XML_TYPE;
            case HTML:
                return MediaType.TEXT_HTML_TYPE;
            case BINARY:
                return MediaType.APPLICATION_OCTET_STREAM_TYPE;
            default:
                throw new RuntimeException("Unsupported Log.LogMediaType \"" + logMediaType + "\"");
        }
    }

    /**
     * Compares with equals against the five constants in turn, so only a type that equals one of
     * them maps to it. Anything else, for example image/png, is not rejected: it is logged as a
     * warning and treated as TEXT.
     */
    public static Log.LogMediaType jerseyMediaTypeToLogMediaType(MediaType jerseyMediaType) {
        if (jerseyMediaType.equals(MediaType.TEXT_PLAIN_TYPE))
            return Log.LogMediaType.TEXT;
        if (jerseyMediaType.equals(MediaType.APPLICATION_JSON_TYPE))
            return Log.LogMediaType.JSON;
        if (jerseyMediaType.equals(MediaType.APPLICATION_XML_TYPE))
            return Log.LogMediaType.XML;
        if (jerseyMediaType.equals(MediaType.TEXT_HTML_TYPE))
            return Log.LogMediaType.HTML;
        if (jerseyMediaType.equals(MediaType.APPLICATION_OCTET_STREAM_TYPE))
            return Log.LogMediaType.BINARY;
        //else:
        LOG.warn("Unsupported jersey MediaType \"" + jerseyMediaType + "\". Will treat as plain text instead!");
        return Log.LogMediaType.TEXT;
    }


    /**
     * Creates a new, still open log. The body must carry a name, the live flag and a media type.
     * It must leave the server-owned fields empty: id, uri, content link, size and stop time must
     * be absent, and complete may only be absent or false. Each violation is answered with 400
     * naming the field.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON) // incoming (request) can be only json
    @Produces(MediaType.APPLICATION_JSON) // outgoing (response) can only be json
    @Timed
    public Log createLog(@NotNull Log log, @Context HttpServletRequest request) throws SQLException {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);
        if (log.getComplete()!=null && log.getComplete())
            throw new BadRequestException("Log to create may not be complete");
        if (log.getStopTime()!=null)
            throw new BadRequestException("Log to create may not have a stop time");
        if (log.getMediaType()==null)
            throw new BadRequestException("Log to create must have a media type");
        if (log.getContent()!=null)
            throw new BadRequestException("Log to create may not have content URI filled in");
        if (log.getId()!=null)
            throw new BadRequestException("Log to create may not have ID filled in");
        if (log.getUri()!=null)
            throw new BadRequestException("Log to create may not have URI filled in");
        if (log.getLive()==null)
            throw new BadRequestException("Log to create must specify \"live\"");
        if (log.getName()==null)
            throw new BadRequestException("Log to create must specify \"name\"");
        if (log.getSize()!=null)
        	throw new BadRequestException("Log to create must not have size");

        // A missing start time becomes the current time; a start time given by the caller is kept.
        if (log.getStartTime()==null)
            log = new LogBuilder(log).setStartTime(Clock.nowTimestamp()).create(); //set start time    

        // insert returns the new database id; null is treated as a failed insert and answered with
        // 500 after logging.
        Long logId=logDAO.insert(log);
           
        if(logId==null) {
        	LOG.error("Error creating Log (logDAO.insert returned null ID)");
            throw new InternalServerErrorException("Error creating Log (logDAO.insert returned null ID)");
    	}

        // The answer is built from the request's Log plus the new id, its links and size 0, rather
        // than read back from the database.
        LogBuilder logBuilder=new LogBuilder(log).setId(logId);
        logBuilder.setUri(getUri(logId, false));
        logBuilder.setContent(getUri(logId, true));
        logBuilder.setSize(0L);

        return logBuilder.create();
    }

    /**
     * Applies a partial Log body to an existing log. Fields left null keep their stored value, and
     * fields that are set may not contradict what is already stored.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)// incoming (request) can be only json
    @Timed
    public Response updateLog(@NotNull @PathParam("id") Long id, @NotNull Log userUpdateRequest, @Context HttpServletRequest request) throws SQLException {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);
        // The path names the log; a body id, when given, must be the same.
        if (userUpdateRequest.getId() != null && !userUpdateRequest.getId().equals(id))
            throw new BadRequestException("Path ID (" + id + ") does not match ID of provided Log (" + userUpdateRequest.getId() + ")");
        // getLog also answers 404 for an unknown id, before any check of the body.
        Log origLog = getLog(id, request);
        LogBuilder updatedLog=new LogBuilder(userUpdateRequest);

        //-- check if valid update --
        //
        if (origLog.getComplete() != null && userUpdateRequest.getComplete() != null) {
            if (!userUpdateRequest.getComplete() && origLog.getComplete()) //complete cannot be changed from true to false
                throw new BadRequestException("complete cannot be changed to false");
        }
        if (userUpdateRequest.getComplete() == null)
            updatedLog.setComplete(origLog.getComplete());

        // name, stopTime, taskId, resultId, mediaType, live and startTime all follow one rule: a
        // value already stored may be repeated but not replaced. When the stored value is null,
        // any requested value passes.
        if (origLog.getName() != null && userUpdateRequest.getName() != null) {
            if (!userUpdateRequest.getName().equals(origLog.getName()))
                throw new BadRequestException("name cannot be changed");
        }
        if (origLog.getName() != null && userUpdateRequest.getName() == null) //keep existing name if not specified in userUpdateRequest
            updatedLog.setName(origLog.getName());

        if (origLog.getStopTime() != null && userUpdateRequest.getStopTime() != null) {
            if (!userUpdateRequest.getStopTime().equals(origLog.getStopTime())) //stopTime cannot be changed once set
                throw new BadRequestException("stopTime cannot be changed once set");
        }
        if (origLog.getStopTime() != null && userUpdateRequest.getStopTime() == null) //keep existing stopTime if not specified in userUpdateRequest
            updatedLog.setStopTime(origLog.getStopTime());

        if (origLog.getTaskId() != null && userUpdateRequest.getTaskId() != null) {
            if (!userUpdateRequest.getTaskId().equals(origLog.getTaskId())) //task cannot be changed once set
                throw new BadRequestException("task cannot be changed once set");
        }
        if (origLog.getTaskId() != null && userUpdateRequest.getTaskId() == null) //keep existing taskId if not specified in userUpdateRequest
            updatedLog.setTaskId(origLog.getTaskId());

        if (origLog.getResultId() != null && userUpdateRequest.getResultId() != null) {
            if (!userUpdateRequest.getResultId().equals(origLog.getResultId())) //resultId cannot be changed once set
                throw new BadRequestException("result cannot be changed once set");
        }
        if (origLog.getResultId() != null && userUpdateRequest.getResultId() == null) //keep existing resultId if not specified in userUpdateRequest
            updatedLog.setResultId(origLog.getResultId());

        if (origLog.getMediaType() != null && userUpdateRequest.getMediaType() != null) {
            if (!userUpdateRequest.getMediaType().equals(origLog.getMediaType())) //mediaType cannot be changed once set
               throw new BadRequestException("mediaType cannot be changed");
        }
        if (origLog.getLive() != null && userUpdateRequest.getLive() != null) {
            if (!userUpdateRequest.getLive().equals(origLog.getLive())) //live cannot be changed once set
               throw new BadRequestException("live cannot be changed");
        }
        if (origLog.getStartTime() != null && userUpdateRequest.getStartTime() != null) {
            if (!userUpdateRequest.getStartTime().equals(origLog.getStartTime())) //start time cannot be changed once set
               throw new BadRequestException("startTime cannot be changed");
        }


        // Only stopTime, complete, resultId and taskId from the request reach the database, passed
        // as they came in; the other checked fields are only compared.
        int rowsModified=logDAO.updateFields(id,
                userUpdateRequest.getStopTime(),
                userUpdateRequest.getComplete(),
                userUpdateRequest.getResultId(),
                userUpdateRequest.getTaskId());
        // Any count other than exactly one modified row is answered as 404.
        if (rowsModified!=1)
            throw new javax.ws.rs.NotFoundException("Failed to update log with id="+id + " (modified DB rows="+rowsModified+")");

        // The answer re-reads the log through getLog, so it shows the stored state with its links.
        return Response.ok(getLog(id, request), MediaType.APPLICATION_JSON_TYPE).build();
    }


    @POST
    @Path("{id}/content")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Timed
    public Response appendContent(@NotNull @PathParam("id") Long id, byte[] content, @Context HttpServletRequest httpServletRequest) throws SQLException {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, httpServletRequest);

        // byHttpMediaType maps the raw Content-Type header; null means no log media type matches,
        // and the request is answered with 415.
        Log.LogMediaType mediaType = Log.LogMediaType.byHttpMediaType(httpServletRequest.getContentType());

        if (mediaType==null) {
            LOG.error("appendStringContent call for UNSUPPORTED_MEDIA_TYPE: \""+httpServletRequest.getContentType()+"\"");
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
        }

        assert(mediaType.equals(Log.LogMediaType.BINARY)); //a previous assurance already makes sure this is the case

        InputStream appendedIS = new ByteArrayInputStream(content);

        // The bytes are always stored tagged BINARY; the DAO returns how many rows it changed.
        int rowsChanged = logDAO.appendContent(id, appendedIS, Log.LogMediaType.BINARY.name());
        // Zero changed rows gives 400. With debug logging on, the log is re-read to record whether
        // it exists, its media type and its complete flag, which shows why the append did not
        // apply.
        if (rowsChanged == 0) {
            LOG.error("Could not append binary content to log " + id);
            if (LOG.isDebugEnabled()) {
                Log log = logDAO.getById(id);
                if (log == null)
                    LOG.debug("Log is null");
                else
                    LOG.debug("request.mediaType=" + Log.LogMediaType.BINARY.name() + " log.mediaType=" + log.getMediaType() + " log.complete=" + log.isComplete());
            }
            throw new WebApplicationException("Could not append content to log " + id, Response.Status.BAD_REQUEST);
        }
        return Response.noContent().build(); // return 204
    }

    /**
     * Appends a text body for any content type other than octet-stream. The string is encoded as
     * UTF-8 before storage, and it is stored under the media type that byHttpMediaType derives
     * from the Content-Type header.
     */
    @POST
    @Path("{id}/content")
    @Consumes(MediaType.WILDCARD) // content/mediatype is verified by the code
    @Timed
    public Response appendStringContent(@NotNull @PathParam("id") Long id, String content, @Context HttpServletRequest httpServletRequest) throws SQLException {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, httpServletRequest);

        Log.LogMediaType mediaType = Log.LogMediaType.byHttpMediaType(httpServletRequest.getContentType());

        if (mediaType==null) {
            LOG.error("appendStringContent call for UNSUPPORTED_MEDIA_TYPE: \""+httpServletRequest.getContentType()+"\"");
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
        }

        assert(!mediaType.equals(Log.LogMediaType.BINARY)); //a previous assurance already makes sure this is the case

        InputStream contentIS = new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8")));

        // Unlike appendContent, the stored tag is the name of the request's media type, not
        // BINARY.
        int rowsChanged = logDAO.appendContent(id, contentIS, mediaType.name());
        // Failures are handled as in appendContent: zero changed rows gives 400, with extra detail
        // when debug logging is on.
        if (rowsChanged == 0) {
            LOG.error("Could not append String content to log " + id);
            if (LOG.isDebugEnabled()) {
                Log log = logDAO.getById(id);
                if (log == null)
                    LOG.debug("Log is null");
                else
                    LOG.debug("request.mediaType=" + mediaType.name() + " log.mediaType=" + log.getMediaType() + " log.complete=" + log.isComplete());
            }
            throw new WebApplicationException("Could not append content to log " + id, Response.Status.BAD_REQUEST);
        }
        return Response.noContent().build(); // return 204
    }

}
