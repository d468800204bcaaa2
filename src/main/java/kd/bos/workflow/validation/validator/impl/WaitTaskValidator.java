/*
 * Checks a wait node of a workflow model in two passes. validate runs the base element checks and
 * then, for a WaitTask only, passes the node's skip condition, entry and exit messages and
 * execution listeners to BillInfoCollectorStrategy, which adds problems to the caller's error
 * list. collectValidationDatas builds ValidationData entries: one for the node's bill, a warning
 * when an audit flow's bill differs from the node's bill, and entries for the data that the timing
 * condition and the entry and exit messages refer to. Both passes write their labels into a
 * private copy of the caller's key map, so those labels stay out of the caller's map.
 */
package kd.bos.workflow.validation.validator.impl;

import static kd.bos.workflow.validation.validator.util.ValidatorConstants.BPMNMODEL;
import static kd.bos.workflow.validation.validator.util.ValidatorConstants.ENTITYNUMBER;
import static kd.bos.workflow.validation.validator.util.ValidatorConstants.INFO_TYPE_SE;
import static kd.bos.workflow.validation.validator.util.ValidatorConstants.KEY_INFO;
import static kd.bos.workflow.validation.validator.util.ValidatorConstants.KEY_INFOTYPE;
import static kd.bos.workflow.validation.validator.util.ValidatorConstants.KEY_OBJTYPE;
import static kd.bos.workflow.validation.validator.util.ValidatorConstants.RULETYPE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class WaitTaskValidator extends BaseElementValidatorImpl {

    /**
     * Resource group name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_WF_ENGINE = "bos-wf-engine";

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        // This is a shallow copy, so the KEY_INFOTYPE override below stays out of keyMapIn. It is
        // taken after buildObjectInfo, so it includes anything that call put into keyMapIn.
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put(KEY_INFOTYPE, INFO_TYPE_SE);

        // 基本校验
        super.validateBaseInfo(flowElement, errors, keyMap);

        // 校验等待节点其它属性
        if (flowElement instanceof WaitTask) {
            // Both the bill checks and the metadata copy run only for WaitTask elements. For any
            // other element type, validate ends after the base checks.
            billInfoValidate((WaitTask)flowElement, errors, keyMap);
            // 传递元数据缓存
            ValidatorUtil.copyMetadataCache(keyMap, keyMapIn);
        }
    }

    /* 校验单据控制相关属性 */
    protected void billInfoValidate(WaitTask waitTask, List<ValidationError> errors, Map<String, Object> keyMap) {
        String entityNumber = waitTask.getEntityNumber();
        String  entityId = waitTask.getEntityId();
        // 跳过条件
        Map<String, Object> params = new HashMap<>(3);
        // The timing model and its condition must both be non-null. If either is null, the
        // condition collection is skipped.
        if (waitTask.getTimingModel() != null && waitTask.getTimingModel().getCondition() != null) {
            params.put(KEY_OBJTYPE, ResManager.loadKDString("\u8282\u70b9\u63a7\u5236","AuditTaskValidator_10",BOS_WF_ENGINE, new Object[0]));
            // The %s in the loaded text is filled with a single space. The plugin label further
            // down fills its %s with an empty string.
            params.put(KEY_INFO, String.format(ResManager.loadKDString("\u8df3\u8fc7\u6761\u4ef6%s","AuditTaskValidator_145",BOS_WF_ENGINE, new Object[0])," "));       
            BillInfoCollectorStrategy.doCollect("ConditionRule", waitTask.getTimingModel().getCondition(), errors, keyMap, waitTask.getEntityNumber(), waitTask.getEntityId(), params);
        }
        // 进入节点消息
        params.put("isInMsg", "true");
        BillInfoCollectorStrategy.doCollect(MessageSendModel.class.getSimpleName(), waitTask.getInMsg(), errors, keyMap, entityNumber, entityId, params);
        
        // 离开点节点消息
        params.put("isInMsg", "false");
        BillInfoCollectorStrategy.doCollect(MessageSendModel.class.getSimpleName(), waitTask.getOutMsg(), errors, keyMap, entityNumber, entityId, params);
        
        // 节点生命周期插件
        params.put(KEY_INFO, ResManager.loadKDString("\u8fdb\u5165(\u79bb\u5f00)\u8282\u70b9\u65f6\u6267\u884c ","UserTaskValidator_21",BOS_WF_ENGINE, new Object[0]));
        params.put(KEY_OBJTYPE, String.format(ResManager.loadKDString("\u63d2\u4ef6%s","AuditTaskValidator_147",BOS_WF_ENGINE, new Object[0]),""));
        BillInfoCollectorStrategy.doCollect("ActivitiListener", waitTask.getExecutionListeners(), errors, keyMap, entityNumber, entityId, params);
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas,
        Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        // The cast is unchecked: callers must pass a WaitTask, and any other FlowElement throws
        // ClassCastException.
        WaitTask waitTask = (WaitTask)flowElement;
        // 注意这里只能收集到元数据ID，并不能判断发布时是否关联到了最新的业务模型版本
        String entityId = waitTask.getEntityId();
        // The number is resolved from the metadata id, not read from the node. An empty result
        // adds no bill entry, but the mismatch check below still runs.
        String entityNumber = MetadataDao.getEntityNumberById(entityId);
        String objType = ResManager.loadKDString("\u8282\u70b9\u4fe1\u606f", "WaitTaskValidator_0", BOS_WF_ENGINE, new Object[0]);
        if(StringUtils.isNotEmpty(entityNumber)){
            //如果已发布则进行收集
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            // 单据
            String info = String.format(ResManager.loadKDString("\u5355\u636e(%1$s)","WaitTaskValidator_100", BOS_WF_ENGINE, new Object[0]), waitTask.getEntityName());
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType);
            // The bill entry is labelled with the node's entity name and tagged with the shared
            // objType label.
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, validationInfo));
        }
        // These are the process model and the process's own bill number from the key map. Either
        // may be absent, and then no mismatch warning is produced.
        BpmnModel bpmnModel = (BpmnModel)keyMap.get(BPMNMODEL);
        String entraBill = (String)keyMap.get(ENTITYNUMBER);
        // 借用一下ConditionalRuleEntity收集 业务模型单据不匹配的情况
        if (bpmnModel != null && ProcessType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType())
            && WfUtils.isNotEmpty(entraBill) && !entraBill.equals(entityNumber)) {
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            // 单据
            String info = "";
            // The literal string "null" is treated like a missing name and selects message
            // WaitTaskValidator_103 instead of the formatted WaitTaskValidator_102.
            if(StringUtils.isEmpty(waitTask.getEntityName()) || "null".equals(waitTask.getEntityName())){
                info = ResManager.loadKDString("\u5355\u636e\u4e0d\u80fd\u4e3a\u7a7a", "WaitTaskValidator_103", BOS_WF_ENGINE, new Object[0]);
            }else{
                info = String.format(ResManager.loadKDString("\u5355\u636e(%1$s)\u4e0e\u6d41\u7a0b\u5355\u636e\u4e0d\u4e00\u81f4","WaitTaskValidator_102", BOS_WF_ENGINE, new Object[0]), waitTask.getEntityName());
            }
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType);
            // This literal equals ValidatorConstants.INFO_TYPE_W and marks the mismatch as a
            // warning, reported through condition-rule data.
            validationInfo.setInfoType("warning");
            validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
        }
        // Computed once here and reused for the timing condition and both message lists.
        String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, waitTask.getId(), false);
        // 定时设置
        TimingModel timingModel = waitTask.getTimingModel();
        if(null != timingModel && null != timingModel.getCondition()) {
            ConditionalRuleEntity condRule = timingModel.getCondition();
            keyMap.put(KEY_OBJTYPE, ResManager.loadKDString("\u8282\u70b9\u4fe1\u606f", "WaitTaskValidator_0", BOS_WF_ENGINE, new Object[0]));
            keyMap.put(KEY_INFO, ResManager.loadKDString("\u5b9a\u65f6\u8bbe\u7f6e \u6761\u4ef6\u89c4\u5219 ", "WaitTaskValidator_3", BOS_WF_ENGINE, new Object[0]));
            // RULETYPE stays in keyMap afterwards, so when a timing condition exists, the message
            // collections below also see it.
            keyMap.put(RULETYPE, condRule.getType());
            ValidatorUtil.collectValidationDatasFromConditionRules(process, condRule.getEntryentity(), validationDatas, keyMap, bizEntityNumber);
        }
        // 进入消息
        List<MessageSendModel> inMsg = waitTask.getInMsg();
        // The objType is set once for both message lists. Only KEY_INFO changes before the exit
        // messages.
        keyMap.put(KEY_OBJTYPE, ResManager.loadKDString("\u6d88\u606f\u901a\u77e5", "WaitTaskValidator_4", BOS_WF_ENGINE, new Object[0]));
        keyMap.put(KEY_INFO, ResManager.loadKDString("\u8fdb\u5165\u8282\u70b9\u65f6\u6d88\u606f ", "WaitTaskValidator_5", BOS_WF_ENGINE, new Object[0]));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas, keyMap, bizEntityNumber);
        // 离开消息
        List<MessageSendModel> outMsg = waitTask.getOutMsg();
        keyMap.put(KEY_INFO, ResManager.loadKDString("\u79bb\u5f00\u8282\u70b9\u65f6\u6d88\u606f ", "WaitTaskValidator_6", BOS_WF_ENGINE, new Object[0]));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas, keyMap, bizEntityNumber);
    }

}
