/*
 * Reports an inclusive gateway whose outgoing sequence flows
 * ValidatorUtil.hasIllegalSequenceFlowOrNot judges invalid for the gateway's fork setting, adding
 * one systemError with the 出口线设置有误 text; it gathers no validation data.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 包容网关的校验器
 */
public class InclusiveGatewayValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        // Other element types are ignored, which also keeps the cast below from failing.
        if (!(flowElement instanceof InclusiveGateway)) {
            return;
        }
        super.buildObjectInfo(flowElement, keyMap);
        InclusiveGateway inclusiveGateway = (InclusiveGateway)flowElement;
        Boolean fork = inclusiveGateway.getFork();
        List<SequenceFlow> outgoingFlows = inclusiveGateway.getOutgoingFlows();
        // 有无效的出口流
        boolean isIllegal = ValidatorUtil.hasIllegalSequenceFlowOrNot(fork, outgoingFlows);
        if (isIllegal) {
            // 验证失败
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            String info =
                ResManager.loadKDString("出口线设置有误", "BaseElementValidatorImpl_14", "bos-wf-engine");
            validationError.setInfo(info);
            // The info type is set on the error itself, whereas CallActivityValidator puts it into
            // keyMap before calling getValidationError.
            validationError.setInfoType("systemError");
            errors.add(validationError);
        }
    }

    /**
     * Empty, so a gateway adds no validation data.
     */
    @Override
    public void collectValidationDatas(
        kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas, Map<String, Object> keyMap) {
    }

}
