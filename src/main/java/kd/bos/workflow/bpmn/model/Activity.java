package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.engine.impexp.Ignore;

/**
 * A node that does work (a task or a call). Boundary events attached to it are linked by the
 * converter.
 */
public abstract class Activity extends FlowNode {

    private static final long serialVersionUID = 8470962412306498003L;

    @JsonIgnore
    @Ignore
    protected List<BoundaryEvent> boundaryEvents = new ArrayList<BoundaryEvent>();

    @JsonIgnore
    @JSONField(serialize = false)
    public List<BoundaryEvent> getBoundaryEvents() {
        return boundaryEvents;
    }

    public void setBoundaryEvents(List<BoundaryEvent> boundaryEvents) {
        this.boundaryEvents = boundaryEvents;
    }

    public void setValues(Activity otherActivity) {
        super.setValues(otherActivity);
    }
}
