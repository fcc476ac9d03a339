/*
 * Mutable builder for Task. It is filled by chained setters or copied from a Task, then create
 * turns it into a full Task and createMinimized into a reduced one. useImplicitState can be called
 * before create to replace a stored open state with EXPIRED when the deadline has passed, using
 * Clock for the current time. Minimization shrinks the test instance with the parent level and the
 * result with the children level, so nested objects come out less detailed than the task itself.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObjectBuilder;

import java.sql.Timestamp;
import java.util.Date;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = Task.class)
public class TaskBuilder extends PrimaryIdObjectBuilder<Long, Task, TaskBuilder> {
    private TestInstance testInstance;
    private Task.State state;
    private String runInfo;
    private Timestamp start;
    private Timestamp deadline;
    private Timestamp stop;
    private Result result;

    public TaskBuilder() {
    }

    /**
     * Reads Task's package-private getters, so the full test instance and result objects are
     * copied, not just their ids. The timestamp objects are shared with orig.
     */
    public TaskBuilder(Task orig) {
        super(orig);
        this.testInstance = orig.getTestInstance();
        this.state = orig.getState();
        this.runInfo = orig.getRunInfo();
        this.start = orig.getStart();
        this.deadline = orig.getDeadline();
        this.stop = orig.getStop();
        this.result = orig.getResult();
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = TestInstance.class)
    public TaskBuilder setTestInstance(TestInstance testInstance) {
        this.testInstance = testInstance;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = TestInstance.class)
    public TestInstance getTestInstance() {
        return testInstance;
    }

    public TaskBuilder setState(Task.State state) {
        this.state = state;
        return this;
    }

    public TaskBuilder setRunInfo(String runInfo) {
        this.runInfo = runInfo;
        return this;
    }

    public TaskBuilder setStart(Timestamp start) {
        this.start = start;
        return this;
    }

    public TaskBuilder setDeadline(Timestamp deadline) {
        this.deadline = deadline;
        return this;
    }

    /**
     * A Date is stored as a Timestamp of the same instant; null clears the stop time.
     */
    public TaskBuilder setStop(Date stop) {
        // A Timestamp can be passed too, since it is a Date. Only getTime is kept, so any
        // precision below a millisecond is dropped.
        this.stop = stop == null ? null : new Timestamp(stop.getTime());
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceSetter(objectClass = Result.class)
    public TaskBuilder setResult(Result result) {
        this.result = result;
        return this;
    }

    @JsonLdObjectsMetaData.ReferenceGetter(objectClass = Result.class)
    public Result getResult() {
        return result;
    }

    /**
     * Shows the state as it is now: an open task (CREATED, RUNNING or CANCELLING) whose deadline
     * has passed is EXPIRED, even before the expiry job has stored that state. Other states are
     * kept.
     */
    public TaskBuilder useImplicitState() {
        final boolean open = state == Task.State.CREATED || state == Task.State.RUNNING || state == Task.State.CANCELLING;
        // The test is a strict less-than, so a deadline equal to the current time has not yet
        // passed. For example, state RUNNING with a deadline at 1000 ms gives EXPIRED when now is
        // 1001, but stays RUNNING when now is 1000. A null deadline never expires. The state field
        // itself is changed, so call this after setState and setDeadline.
        if (open && deadline != null && deadline.getTime() < Clock.currentTimeMillis())
            state = Task.State.EXPIRED;
        return this;
    }

    @Override
    public Task create() {
        // The embed flag comes from the inherited rule for non-minimized objects.
        return new Task(id, testInstance, state, runInfo, start, deadline, stop, result, uri,
                mustSerializeAsEmbeddedObjectForNonMinimizedCreate());
    }

    /**
     * The id and uri follow includeId; state, run info and times follow includeOtherProperties.
     * The test instance (parent) and the result (child) are kept at the parent and children
     * minimization levels.
     */
    @Override
    public Task createMinimized(JsonLdObjectsMetaData.Minimization minimization) {
        return new Task(
                minimization.includeId() ? id : null,
                minimization.includeParent() ? TestInstanceBuilder.minimize(minimization.getParentMinimization(), testInstance) : null,
                minimization.includeOtherProperties() ? state : null,
                minimization.includeOtherProperties() ? runInfo : null,
                minimization.includeOtherProperties() ? start : null,
                minimization.includeOtherProperties() ? deadline : null,
                minimization.includeOtherProperties() ? stop : null,
                (minimization.includeChildren() && result != null) ? new ResultBuilder(result).createMinimized(minimization.getChildrenMinimization()) : null,
                minimization.includeId() ? uri : null,
                minimization.serializeAsEmbeddedObject());
    }
}
