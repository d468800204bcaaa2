/*
 * Checks an automatic micro-service node. After the automatic-node checks of the parent class, it
 * requires the node's service list to be non-empty and every entry to pass
 * ExternalInterfaceUtil.isValidValue. It adds at most one fault of its own, for an empty list or
 * for the first bad entry.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 自动微服务节点校验：自动节点的校验之外，服务配置必须设置且格式正确
 */
public class AutoMicroServiceTaskValidator extends AutoTaskValidator {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // Any faults from the parent checks land in errors before this method's own fault.
        super.validate(flowElement, errors, keyMapIn);
        List<String> extItfs = ((AutoTask) flowElement).getExtItf();
        String info = null;
        if (extItfs == null || extItfs.isEmpty()) {
            info = ResManager.loadKDString("服务配置不能为空", "AutoMicroServiceTaskValidator_0", "bos-wf-engine");
        } else {
            // The loop stops at the first invalid entry. With entries a, b and c where b and c are
            // bad, only b is named in the message.
            for (String extItf : extItfs) {
                if (!ExternalInterfaceUtil.isValidValue(extItf)) {
                    info = String.format(ResManager.loadKDString("服务配置(%s)格式有误", "AutoMicroServiceTaskValidator_1", "bos-wf-engine"), extItf);
                    break;
                }
            }
        }
        if (info != null) {
            // The single fault is built from the caller's key map, then marked as a system error
            // under the basic-info object type.
            ValidationError validationError = ValidatorUtil.getValidationError(keyMapIn);
            validationError.setInfo(info);
            validationError.setObjType(ResManager.loadKDString("基本信息", "AutoTaskValidator_0", "bos-wf-engine"));
            validationError.setInfoType("systemError");
            errors.add(validationError);
        }
    }
}
