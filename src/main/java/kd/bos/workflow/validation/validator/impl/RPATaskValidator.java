/*
 * Checks an RPA node. validate runs the parent's node checks and then requires both a bill and an
 * RPA process. collectValidationDatas adds, on top of the parent's listener scripts, one bill
 * datum so that the data stage can confirm the bill exists.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * RPA节点校验：入口线与出口线，单据与RPA流程必须设置；单据交由数据校验确认存在
 */
public class RPATaskValidator extends BasicValidator {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // The parent's faults are added before the two checks below.
        super.validate(flowElement, errors, keyMapIn);
        // The caller's map is copied again because the parent's copy is not visible here.
        Map<String, Object> keyMap = new HashMap<>(keyMapIn);
        keyMap.put("infoType", "systemError");
        keyMap.put("objType", ResManager.loadKDString("基本信息", "AutoTaskValidator_0", "bos-wf-engine"));
        RPATask rpaTask = (RPATask) flowElement;
        // Emptiness is judged on the entity id, while the data collected below uses the entity
        // number.
        if (StringUtils.isEmpty(rpaTask.getEntityId())) {
            addError(errors, keyMap, ResManager.loadKDString("单据不能为空", "AutoTaskValidator_1", "bos-wf-engine"));
        }
        if (StringUtils.isEmpty(rpaTask.getRpaProcId())) {
            addError(errors, keyMap, ResManager.loadKDString("RPA流程不能为空", "RPATaskValidator_0", "bos-wf-engine"));
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
        super.collectValidationDatas(process, flowElement, validationDatas, keyMapIn);
        RPATask rpaTask = (RPATask) flowElement;
        // No bill datum is added without a number, so an empty bill is reported only by validate.
        if (StringUtils.isNotEmpty(rpaTask.getEntityNumber())) {
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMapIn);
            validationInfo.setInfo(String.format(ResManager.loadKDString("单据(%s)", "AutoTaskValidator_3", "bos-wf-engine"), rpaTask.getEntityName()));
            validationInfo.setObjType(ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine"));
            // The message names the bill by its display name, while the lookup uses its number.
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", rpaTask.getEntityNumber(), validationInfo));
        }
    }
}
