/*
 * Checks a start node: it must have no incoming line and at least one outgoing line, and its
 * outgoing lines must be legal. The line checks are tiered, as each runs only when the one before
 * found nothing. It does not call the parent's validate, so the base node checks are not run.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 开始节点校验：不能有入口线，必须有合法的出口线
 */
public class StartEventValidator extends BasicValidator {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>(keyMapIn);
        keyMap.put("infoType", "systemError");
        FlowNode start = (FlowNode) flowElement;
        if (!start.getIncomingFlows().isEmpty()) {
            addError(errors, keyMap, ResManager.loadKDString("开始节点不能有入口线", "StartEventValidator_0", "bos-wf-engine"));
        }
        if (start.getOutgoingFlows().isEmpty()) {
            addError(errors, keyMap, ResManager.loadKDString("必须有出口线", "BaseElementValidatorImpl_13", "bos-wf-engine"));
            // Without outgoing lines the later line checks have nothing to inspect, so the method
            // stops.
            return;
        }
        // Each message from this helper becomes its own fault.
        List<String> sameSeqInfo = ValidatorUtil.getSameSequneceFlowInfo(start);
        for (String info : sameSeqInfo) {
            addError(errors, keyMap, info);
        }
        // The legality check runs only when no same-sequence problems were found, so one kind of
        // line fault is reported at a time.
        if (sameSeqInfo.isEmpty() && ValidatorUtil.hasIllegalSequenceFlowOrNot(start.getFork(), start.getOutgoingFlows())) {
            addError(errors, keyMap, ResManager.loadKDString("出口线设置有误", "BaseElementValidatorImpl_14", "bos-wf-engine"));
        }
    }
}
