/*
 * An event hung on an activity, holding a link to that activity and its id, and a flag that starts
 * true. clone goes through setValues, which copies the Event part and then these three fields.
 * copy rewrites the old model key in the stored activity id and then the element's own id.
 */
package kd.bos.workflow.bpmn.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.engine.impexp.Ignore;

/**
 * An event attached to an activity; attachedToRefId names the activity, which the converter
 * links as attachedToRef.
 */
public class BoundaryEvent extends Event {

    private static final long serialVersionUID = 5216327245364436254L;

    /**
     * Left out of JSON and export, so after loading it stays null until set again from
     * attachedToRefId.
     */
    @JsonIgnore
    @Ignore
    protected Activity attachedToRef;
    protected String attachedToRefId;
    /**
     * Defaults to true, so a newly built event has this set unless it is turned off.
     */
    protected boolean cancelActivity = true;

    @JsonIgnore
    @JSONField(serialize = false)
    public Activity getAttachedToRef() {
        return attachedToRef;
    }

    public void setAttachedToRef(Activity attachedToRef) {
        this.attachedToRef = attachedToRef;
    }

    public String getAttachedToRefId() {
        return attachedToRefId;
    }

    public void setAttachedToRefId(String attachedToRefId) {
        this.attachedToRefId = attachedToRefId;
    }

    public boolean isCancelActivity() {
        return cancelActivity;
    }

    public void setCancelActivity(boolean cancelActivity) {
        this.cancelActivity = cancelActivity;
    }

    @Override
    public BoundaryEvent clone() {
        BoundaryEvent clone = new BoundaryEvent();
        // Because this is a BoundaryEvent, the BoundaryEvent overload of setValues is chosen,
        // which also copies the activity id, the activity link and the flag.
        clone.setValues(this);
        return clone;
    }

    /**
     * Also rewrites the old model key in the id of the activity the event hangs on.
     */
    @Override
    public BaseElement copy(DuplicateModel model) {
        String attached = getCopyValueForReplace(attachedToRefId, model.getModelKeyOld(), model.getModelKey());
        // Null or empty results leave the stored activity id unchanged; this check is written out
        // by hand here instead of using WfUtils.
        if (attached != null && !attached.isEmpty()) {
            setAttachedToRefId(attached);
        }
        return super.copy(model);
    }

    /**
     * The Event part is copied first, then the three fields of this class.
     */
    public void setValues(BoundaryEvent otherEvent) {
        super.setValues(otherEvent);
        setAttachedToRefId(otherEvent.getAttachedToRefId());
        // The activity object is shared, not cloned, so the clone points at the same activity as
        // the source.
        setAttachedToRef(otherEvent.getAttachedToRef());
        setCancelActivity(otherEvent.isCancelActivity());
    }
}
