/*
 * Checks an end node: it must have at least one incoming line and no outgoing line, and each check
 * adds its own system-error fault. It does not call the parent's validate, so the base node checks
 * are not run for end nodes.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.validation.ValidationError;

/**
 * 结束节点校验：必须有入口线，不能有出口线
 */
public class EndEventValidator extends BasicValidator {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // This step is still needed because the parent's validate is not called.
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>(keyMapIn);
        keyMap.put("infoType", "systemError");
        // The cast assumes a flow node. Any other element fails with a ClassCastException.
        FlowNode end = (FlowNode) flowElement;
        if (end.getIncomingFlows().isEmpty()) {
            addError(errors, keyMap, ResManager.loadKDString("必须有入口线", "BaseElementValidatorImpl_12", "bos-wf-engine"));
        }
        if (!end.getOutgoingFlows().isEmpty()) {
            addError(errors, keyMap, ResManager.loadKDString("结束节点不能有出口线", "EndEventValidator_0", "bos-wf-engine"));
        }
    }
}
