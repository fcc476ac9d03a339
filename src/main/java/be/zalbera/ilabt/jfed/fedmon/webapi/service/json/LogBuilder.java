/*
 * Builds Log objects field by field with chainable setters, starting empty or from an existing
 * Log. The id and uri fields come from PrimaryIdObjectBuilder. create passes every field through,
 * while createMinimized drops fields according to a Minimization, and each picks the embedding
 * flag that the Log constructor needs.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.net.URI;
import java.sql.Timestamp;

/**
 * JsonLdObjectBuilderInfo ties this builder to Log, matching the builderClass named on Log.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Log.class)
public class LogBuilder extends PrimaryIdObjectBuilder<Long, Log, LogBuilder> {
    private String name;
    private Log.LogMediaType mediaType;
    private Boolean live;
    private Boolean complete;
    private Timestamp startTime;
    private Timestamp stopTime;
    private Long size;
    private URI content;
    private Long taskId;
    private Long resultId;

    public LogBuilder() {
    }

    public LogBuilder(Log orig) {
        // The base builder takes its share of orig first. The rest is copied getter by getter, so
        // timestamps and other objects are shared with orig, not duplicated.
        super(orig);
        this.name = orig.getName();
        this.mediaType = orig.getMediaType();
        this.live = orig.getLive();
        this.complete = orig.getComplete();
        this.startTime = orig.getStartTime();
        this.stopTime = orig.getStopTime();
        this.size = orig.getSize();
        this.content = orig.getContent();
        this.taskId = orig.getTaskId();
        this.resultId = orig.getResultId();
    }

    public LogBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public LogBuilder setMediaType(Log.LogMediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public LogBuilder setLive(Boolean live) {
        this.live = live;
        return this;
    }

    public LogBuilder setComplete(Boolean complete) {
        this.complete = complete;
        return this;
    }

    public LogBuilder setStartTime(Timestamp startTime) {
        this.startTime = startTime;
        return this;
    }

    public LogBuilder setStopTime(Timestamp stopTime) {
        this.stopTime = stopTime;
        return this;
    }

    public LogBuilder setSize(Long size) {
        this.size = size;
        return this;
    }

    public LogBuilder setContent(URI content) {
        this.content = content;
        return this;
    }

    public LogBuilder setTaskId(Long taskId) {
        this.taskId = taskId;
        return this;
    }

    public LogBuilder setResultId(Long resultId) {
        this.resultId = resultId;
        return this;
    }

    @Override
    public Log create() {
        // The embedding flag comes from the base class's rule for non-minimized objects, unlike
        // createMinimized, which takes it from the minimization.
        return new Log(id, name, mediaType, live, complete, startTime, stopTime, size, content, taskId, resultId, uri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The id and uri follow includeId, the name includeExtraIds, the rest includeOtherProperties.
     */
    @Override
    public Log createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        // For example, a minimization with includeId and includeExtraIds but without
        // includeOtherProperties gives a Log holding only id, uri and name, and all other fields
        // are left out of the JSON.
        final boolean other = minimization.includeOtherProperties();
        return new Log(
                minimization.includeId() ? id : null,
                minimization.includeExtraIds() ? name : null,
                other ? mediaType : null,
                other ? live : null,
                other ? complete : null,
                other ? startTime : null,
                other ? stopTime : null,
                other ? size : null,
                other ? content : null,
                other ? taskId : null,
                other ? resultId : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }
}
