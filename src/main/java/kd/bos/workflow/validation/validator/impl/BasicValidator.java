/*
 * Base validator for nodes. validate runs the shared base checks of BaseElementValidatorImpl on
 * flow nodes. collectValidationDatas gathers the scripts named by the element's execution
 * listeners, so that the data validators can look them up once the whole model is read. Both
 * methods first hand the caller's map to buildObjectInfo and then add their own keys to a copy.
 * Subclasses report faults through addError with such a copy.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * The checks every node needs: its entry and exit lines, and the scripts of its plugins.
 */
public class BasicValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        // Copying keeps the key set on the next line out of the caller's map.
        Map<String, Object> keyMap = new HashMap<>(keyMapIn);
        keyMap.put("infoType", "systemError");
        // Elements that are not FlowNode instances get only buildObjectInfo here and no base
        // checks.
        if (flowElement instanceof FlowNode) {
            super.validateBaseInfo(flowElement, errors, keyMap);
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>(keyMapIn);
        keyMap.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine"));
        keyMap.put("info", ResManager.loadKDString("节点插件 ", "BasicValidator_0", "bos-wf-engine"));
        // The entity number is read from the key map. It is null when the map carries no
        // entityNumber key.
        ValidatorUtil.collectValidationDatasFromActivitiListener(flowElement.getExecutionListeners(), validationDatas,
                (String) keyMap.get("entityNumber"), keyMap);
    }

    /**
     * Adds a fault with the given message, told as keyMap says (element, object, info type).
     */
    protected void addError(List<ValidationError> errors, Map<String, Object> keyMap, String info) {
        // The fault takes its element, object and info type from keyMap, and only its message is
        // set here.
        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
        validationError.setInfo(info);
        errors.add(validationError);
    }
}
