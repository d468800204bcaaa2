/*
 * Validates a user-task node that works on a bill. It checks that the task's entity number is set
 * and matches the process entity number held in the key map. It then runs bill-info checks over
 * the task's enter/leave message settings and its execution and task listeners. validate works on
 * a copy of the incoming key map, marked with infoType systemError. Only the metadata cache is
 * copied back to the caller's map at the end. collectValidationDatas gathers nothing for this node
 * type.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 *  影像上传节点校验器(适合于有单据的节点)
 *
 */
public class SSCImageUploadValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // buildObjectInfo writes into the caller's map before the copy is made, so the copy starts
        // with whatever it adds.
        super.buildObjectInfo(flowElement, keyMapIn);

        // A private copy keeps infoType and anything the collectors add out of the caller's map;
        // only the metadata cache goes back, at the end of the method.
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType", "systemError");

        // 基本校验
        super.validateBaseInfo(flowElement, errors, keyMap);
        // 具体校验
        UserTask task = (UserTask) flowElement;
        // objType：基本信息
        String category = ResManager.loadKDString("基本信息", "AuditTaskValidator_2",
                "bos-wf-engine");
        String entityNumber = task.getEntityNumber();
        // An empty entity number gets only the "bill cannot be empty" error; the else branch keeps
        // an empty value from also being compared with the process bill.
        if (WfUtils.isEmpty(entityNumber)) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            String info = ResManager.loadKDString("单据不能为空", "AuditTaskValidator_3",
                    "bos-wf-engine");
            validationError.setInfo(info);
            validationError.setObjType(category);
            errors.add(validationError);
        } else if (!(entityNumber.equals((String) keyMap.get("entityNumber")))) {
            // The message is filled with the task's entity name, while the comparison above uses
            // the entity number.
            String info = String.format(
                    ResManager.loadKDString("单据(%s)与流程单据不一致",
                            "SSCImageUploadValidator_1", "bos-wf-engine"),
                    task.getEntityName());
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            validationError.setInfo(info);
            validationError.setObjType(category);
            errors.add(validationError);
        }
        // The bill-info checks still run when the entity number is empty or does not match; they
        // receive the same error list.
        billInfoValidate(task, errors, keyMap);
        ValidatorUtil.copyMetadataCache(keyMap, keyMapIn);
    }

    /**
     * <pre>
     * 	    单据信息的校验，校验消息推送、监听器（插件的单据信息校验）
     * </pre>
     */
    protected void billInfoValidate(UserTask auditTask, List<ValidationError> errors, Map<String, Object> keyMap) {
        // One params map is reused across all four collector calls. isInMsg is switched from true
        // to false between the enter and leave messages, and it stays false while the listeners
        // are collected.
        String entityNumber = auditTask.getEntityNumber();
        // 业务实体ID
        String entityId = auditTask.getEntityId();
        // 用于存储临时信息
        Map<String, Object> params = new HashMap<>(3);

        // 进入消息
        params.put("isInMsg", "true");
        // 进入节点时消息推送
        BillInfoCollectorStrategy.doCollect("MessageSendModel", auditTask.getInMsg(), errors, keyMap, entityNumber,
                entityId, params);
        // 离开消息
        params.put("isInMsg", "false");
        // 离开节点时消息推送
        BillInfoCollectorStrategy.doCollect("MessageSendModel", auditTask.getOutMsg(), errors, keyMap, entityNumber,
                entityId, params);

        // 监听器-事件-进入(离开)节点时执行
        params.put("info",
                ResManager.loadKDString("进入(离开)节点时执行 ", "UserTaskValidator_21", "bos-wf-engine"));
        // The plugin label is formatted with an empty string, so its placeholder is filled with
        // nothing.
        params.put("objType",
                String.format(ResManager.loadKDString("插件%s", "AuditTaskValidator_147",
                        "bos-wf-engine"), ""));
        BillInfoCollectorStrategy.doCollect("ActivitiListener", auditTask.getExecutionListeners(), errors, keyMap,
                entityNumber, entityId, params);

        // 监听器-事件-任务处理时执行
        params.put("info",
                ResManager.loadKDString("任务处理时执行 ", "UserTaskValidator_22", "bos-wf-engine"));
        params.put("objType",
                String.format(ResManager.loadKDString("插件%s", "AuditTaskValidator_147",
                        "bos-wf-engine"), ""));
        BillInfoCollectorStrategy.doCollect("ActivitiListener", auditTask.getTaskListeners(), errors, keyMap, entityNumber,
                entityId, params);
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
                                       List<ValidationData> validationDatas, Map<String, Object> keyMap) {
    }

}
