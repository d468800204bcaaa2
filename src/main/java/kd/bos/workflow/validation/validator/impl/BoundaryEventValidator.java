/*
 * Checks a boundary event: it must be attached to a node, have no incoming line and have at least
 * one outgoing line. Each of the three checks is independent, so one event can raise up to three
 * system-error faults. The base node checks of the parent class are not run.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationError;

/**
 * 边界事件校验：必须依附于节点，不能有入口线，必须有出口线
 */
public class BoundaryEventValidator extends BasicValidator {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // This step is still needed when validate is overridden, because the parent's validate is
        // not called.
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>(keyMapIn);
        keyMap.put("infoType", "systemError");
        // The cast assumes this validator is only given boundary events. Any other element fails
        // here with a ClassCastException.
        BoundaryEvent boundary = (BoundaryEvent) flowElement;
        if (boundary.getAttachedToRef() == null) {
            addError(errors, keyMap, ResManager.loadKDString("边界事件必须依附于节点", "BoundaryEventValidator_0", "bos-wf-engine"));
        }
        // An incoming line is a fault even when the event is attached.
        if (!boundary.getIncomingFlows().isEmpty()) {
            addError(errors, keyMap, ResManager.loadKDString("边界事件不能有入口线", "BoundaryEventValidator_1", "bos-wf-engine"));
        }
        if (boundary.getOutgoingFlows().isEmpty()) {
            addError(errors, keyMap, ResManager.loadKDString("必须有出口线", "BaseElementValidatorImpl_13", "bos-wf-engine"));
        }
    }
}
