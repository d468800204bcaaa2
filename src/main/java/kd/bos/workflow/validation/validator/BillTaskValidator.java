/*
 * Validates bill-task nodes, and collects the references they make, on top of the user-task checks
 * it inherits. validate runs the inherited participant and flow checks, then requires a target
 * bill, a source bill and a PC processing page. When an embedded call activity is enabled,
 * validate hands it to CallActivityValidator. collectValidationDatas records each non-empty bill
 * reference, then runs the inherited collectors for participants, time control, messages, plugins,
 * skip rules, circulation and the call activity. Both entry points first write the node's context
 * into the caller's map and then work on a private copy.
 */
package kd.bos.workflow.validation.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BillTaskCallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.impl.CallActivityValidator;
import kd.bos.workflow.validation.validator.impl.UserTaskValidator;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class BillTaskValidator extends UserTaskValidator {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>(16);
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType", "systemError");
        super.validateCalculateParticipant(flowElement, errors, keyMap);
        super.validateBaseInfo(flowElement, errors, keyMap);
        BillTask billTask = (BillTask) flowElement;
        // The three required-field errors below carry the basic-info object type. Each sets its
        // level back to error, overriding the systemError it inherits from the copy.
        String objType2 = WFMultiLangConstants.getBasicInfo();
        // Each missing field adds its own error, so a task with none of the three set gets three
        // errors.
        if (WfUtils.isEmpty(billTask.getEntityNumber())) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            //目标单据不能为空
            String info = ResManager.loadKDString("目标单据不能为空", "BillTaskValidator_1", "bos-wf-engine", new Object[0]);
            validationError.setInfo(info);
            validationError.setObjType(objType2);
            validationError.setInfoType("error");
            errors.add(validationError);
        }
        if (WfUtils.isEmpty(billTask.getSourceEntityNumber())) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            //来源单据不能为空
            String info =  ResManager.loadKDString("来源单据不能为空", "BillTaskValidator_2", "bos-wf-engine", new Object[0]);
            validationError.setInfo(info);
            validationError.setObjType(objType2);
            validationError.setInfoType("error");
            errors.add(validationError);
        }
        if (WfUtils.isEmpty(billTask.getProcessingPage())) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            //PC端审批处理页面不能为空
            String info = ResManager.loadKDString("PC端审批处理页面不能为空", "BillTaskValidator_5", "bos-wf-engine", new Object[0]);
            validationError.setInfo(info);
            validationError.setObjType(objType2);
            validationError.setInfoType("error");
            errors.add(validationError);
        }
        BillTaskCallActivity billTaskCallActivity = billTask.getBillTaskCallActivity();
        // The call-activity check runs only when a call activity is present and enabled. A present
        // but disabled one is reported as a warning during collection instead.
        if (billTaskCallActivity != null && billTaskCallActivity.isEnableCallActivity()) {
            new CallActivityValidator().validateCallActivity(errors, keyMap, billTaskCallActivity);
        }
    }

    /**
     * @param validationDatas 引用变化数据集合
     * @param keyMapIn        keyMapIn
     */
    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
        //获取节点的名称及节点Key
        super.buildObjectInfo(flowElement, keyMapIn);
        // Unlike in validate, this copy keeps the infoType error that buildObjectInfo wrote.
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        BillTask billTask = (BillTask) flowElement;
        //基本信息：entity
        String objType1 = WFMultiLangConstants.getBasicInfo();
        String entityNumber = billTask.getEntityNumber();
        // Empty references are skipped, so only the fields that are set are recorded as bill
        // references.
        if (WfUtils.isNotEmpty(entityNumber)) {
            //目标单据
            String info = ResManager.loadKDString("目标单据 ", "BillTaskValidator_6", "bos-wf-engine", new Object[0]);
            collectBillData(validationDatas, keyMap, objType1, entityNumber, info);
        }
        String sourceEntityNumber = billTask.getSourceEntityNumber();
        if (WfUtils.isNotEmpty(sourceEntityNumber)) {
            //来源单据
            String info = ResManager.loadKDString("来源单据 ", "BillTaskValidator_7", "bos-wf-engine", new Object[0]);
            collectBillData(validationDatas, keyMap, objType1, sourceEntityNumber, info);
        }
        String processingPage = billTask.getProcessingPage();
        if (WfUtils.isNotEmpty(processingPage)) {
            //PC端审批处理页面
            String info = ResManager.loadKDString("PC端审批处理页面 ", "BillTaskValidator_8", "bos-wf-engine", new Object[0]);
            collectBillData(validationDatas, keyMap, objType1, processingPage, info);
        }
        //进入该节点的单据
        String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, billTask.getId(), false);

        // 参与人
        collectParticipatantInfo(process, validationDatas, keyMap, billTask, bizEntityNumber);

        //时间控制
        collectTimeControl(process, validationDatas, keyMap, billTask, bizEntityNumber);

        //消息通知
        collectMsgInfo(process, validationDatas, keyMap, billTask, bizEntityNumber);

        //插件信息
        collectPluginInfo(validationDatas, keyMap, billTask);

        //跳过规则
        collectSkipRuleInfo(process, validationDatas, keyMap, billTask, bizEntityNumber);

        //知会
        collectCirculateInfo(process, validationDatas, keyMap, billTask, bizEntityNumber);

        //呼叫活动
        collectBillTaskCallActivity(process, validationDatas, keyMap, billTask, bizEntityNumber);
    }

    //呼叫活动
    private void collectBillTaskCallActivity(kd.bos.workflow.bpmn.model.Process process, List<ValidationData> validationDatas, Map<String, Object> keyMap, BillTask billTask, String bizEntityNumber) {
        // Adds a warning under the sub-process configuration object type only when a call activity
        // exists and is disabled. Its info text is left empty, and the data is keyed by the task's
        // target bill number and name.
        BillTaskCallActivity billTaskCallActivity = billTask.getBillTaskCallActivity();
        if (billTaskCallActivity != null && !billTaskCallActivity.isEnableCallActivity()) {
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            validationInfo.setInfoType("warning");
            validationInfo.setObjType(ResManager.loadKDString("子流程配置", "BillTaskValidator_9", "bos-wf-engine",new Object[0]));
            validationInfo.setInfo("");
            validationDatas.add(ValidatorUtil.getValidationBillCallActivity("billCallActivity", billTask.getEntityNumber(), billTask.getEntityName(), validationInfo));
        }
    }

    /**
     * Appends a dollar sign to the summary before recording it under the billsummary kind. For
     * example, a summary abc is stored as abc$.
     */
    private void collectBillSummaryData(List<ValidationData> validationDatas, Map<String, Object> keyMap, String objType1, String billSummary, String info) {
        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
        validationInfo.setInfo(info);
        validationInfo.setObjType(objType1);
        String formatBillSummary = String.format("%s%s", billSummary, "$");
        validationDatas.add(ValidatorUtil.getValidationDataByBillSummary("billsummary", formatBillSummary, validationInfo));
    }

    /**
     * Records one reference of kind bill for billNumber. info and objType label where in the node
     * the reference was found.
     */
    private void collectBillData(List<ValidationData> validationDatas, Map<String, Object> keyMap, String objType1, String billNumber, String info) {
        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
        validationInfo.setInfo(info);
        validationInfo.setObjType(objType1);
        validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", billNumber, validationInfo));
    }

}
