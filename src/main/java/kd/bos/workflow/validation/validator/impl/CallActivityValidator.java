/*
 * Validates a call-activity node of a workflow process and gathers the bill data its messages
 * refer to. validate runs the inherited base checks, then validateCallActivity for the subprocess
 * reference: an enabled definition must exist, no call loop may form, and the called process must
 * pass its own validation. It then runs billInfoValidate, which checks bill fields, operations,
 * the skip condition, messages and listeners against the node's entity. Each step works on a copy
 * of the caller's key map with its own infoType, so the caller's map never receives an infoType
 * from them. collectValidationDatas separately turns the node's entry and exit messages into
 * validation data for later bill checks.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.IOParameter;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.MultiInstanceStartDimension;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class CallActivityValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        // Problems found by the base checks and the subprocess reference checks are reported as
        // systemError. billInfoValidate makes its own copy of the map and switches to error.
        keyMap.put("infoType", "systemError");
        super.validateBaseInfo(flowElement, errors, keyMap);
        CallActivity callActivity = (CallActivity)flowElement;
        // 子流程引用校验
        this.validateCallActivity(errors, keyMap, callActivity);

        billInfoValidate(callActivity, errors, keyMap);
        // The local map is dropped after this call, so copyMetadataCache is the only step here
        // that passes data from it back to the caller's map.
        ValidatorUtil.copyMetadataCache(keyMap, keyMapIn);
    }

    /**
     * Checks the node's bill references against its entity id and number. One params map is reused
     * for every doCollect call. isInMsg is reset before each message call, and info and objType
     * are reset before the listener call. Apart from that, each call also sees keys left by
     * earlier calls, for example the skip-condition info when a skip condition exists.
     */
    private void billInfoValidate(CallActivity callActivity, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        Map<String, Object> keyMap = new HashMap<>(16);
        if (keyMapIn != null) {
            keyMap.putAll(keyMapIn);
        }
        keyMap.put("infoType", "error");
        Map<String,Object> params = new HashMap<>(3);
        List<IOParameter> inParameters = callActivity.getInParameters();
        if (inParameters != null && !inParameters.isEmpty()) {
            keyMap.put("objType", ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine"));
            for (IOParameter inParameter : inParameters) {
                // Parameters without a value have no expression to check.
                if (inParameter == null || inParameter.getParamValue() == null) {
                    continue;
                }
                String showInfo = String.format(
                        ResManager.loadKDString("入口参数(%s)的值", "AutoTaskValidator_13", "bos-wf-engine"),
                    inParameter.getParamNumber());
                // The value's string form is checked as an expression, and the bill fields it
                // names are validated against the node's entity.
                ValidatorUtil.validateBillFieldFromExpressionContent(callActivity.getEntityId(), callActivity.getEntityNumber()
                        , errors, keyMap, showInfo
                        , inParameter.getParamValue().toString());
            }
        }
        if (StringUtils.isNotEmpty(callActivity.getAddressKey())) {
            keyMap.put("objType", ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine"));
            String showInfo = String.format(ResManager.loadKDString("子流程引用方式 寻址标识配置的操作(%s)在流程单据中不存在", "CallActivityValidator_15", "bos-wf-engine")
                , callActivity.getAddressKey());
            // The address key is checked as the name of an operation on the node's bill.
            ValidatorUtil.validateBillOperation(callActivity.getEntityId(),callActivity.getEntityNumber(), errors, keyMap
                , showInfo, callActivity.getAddressKey());
        }
        ConditionalRuleEntity skipCondition = callActivity.getSkipCondition();
        if (skipCondition != null) {
            params.put("objType",
                ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine"));
            params.put("info",
                String.format(ResManager.loadKDString("跳过条件%s", "AuditTaskValidator_145",
                    "bos-wf-engine"), " "));

            BillInfoCollectorStrategy.doCollect("ConditionRule", skipCondition, errors, keyMap,
                callActivity.getEntityNumber(), callActivity.getEntityId(), params);
        }

        // One MessageSendModel collector handles both lists, and isInMsg tells it whether it is
        // processing the entry or the exit messages.
        params.put("isInMsg","true");
        BillInfoCollectorStrategy.doCollect("MessageSendModel", callActivity.getInMsg(), errors, keyMap,
            callActivity.getEntityNumber(), callActivity.getEntityId(), params);

        params.put("isInMsg","false");
        BillInfoCollectorStrategy.doCollect("MessageSendModel", callActivity.getOutMsg(), errors, keyMap,
            callActivity.getEntityNumber(), callActivity.getEntityId(), params);
        params.put("info",
            ResManager.loadKDString("进入(离开)节点时执行 ", "UserTaskValidator_21", "bos-wf-engine"));
        params.put("objType",
            String.format(ResManager.loadKDString("插件%s", "AuditTaskValidator_147",
                "bos-wf-engine"), ""));
        BillInfoCollectorStrategy.doCollect("ActivitiListener", callActivity.getExecutionListeners(),
            errors, keyMap, callActivity.getEntityNumber(), callActivity.getEntityId(), params);
    }

    /**
     * Checks how the node names its subprocess. In bindByProdefId mode, a missing bound id or no
     * enabled definition for the called number adds one error and stops further checks. Otherwise
     * a loop error, the called process's own validation errors and a multi-instance dimension
     * error can all be added. In processAddress mode only an empty address key is an error, and
     * any other called way is not checked.
     */
    public void validateCallActivity(List<ValidationError> errors, Map<String, Object> keyMap, CallActivity callActivity) {
        // 校验分组信息
        String groupInfo = ResManager.loadKDString("子流程引用方式", "CallActivityValidator_5", "bos-wf-engine");
        // 如果调用的方式是根据流程id
        if ("bindByProdefId".equals(callActivity.getCalledWay())) {
            String info = ResManager.loadKDString("绑定的子流程不存在，或被禁用", "CallActivityValidator_3", "bos-wf-engine");
            Long callProcessId = callActivity.getCallProcessId();
            if (WfUtils.isEmpty(callProcessId)) {
                // 验证失败
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(groupInfo);
                errors.add(validationError);
                return;
            }
            // Only the bound id's emptiness is checked above; from here on the definition is
            // looked up by the called process number.
            Long newCallProcessId = getNewestVersionBmpnModelId(callActivity.getCallProcessNumber());
            if (WfUtils.isEmpty(newCallProcessId)) {
                // 验证失败
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(groupInfo);
                errors.add(validationError);
                return;
            }
            List<String> tempAllprocessIds = new ArrayList<>();
            boolean closeLoop = getCloseLoop(callActivity, tempAllprocessIds);
            if (closeLoop) {
                info = ResManager.loadKDString("子流程存在闭环调用", "CallActivityValidator_1", "bos-wf-engine");
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                // Unlike the other errors here, this one sets no objType of its own and keeps
                // whatever keyMap supplies.
                validationError.setInfo(info);
                errors.add(validationError);
            }
            List<Long> processIds = new ArrayList<>(1);
            processIds.add(newCallProcessId);
            RepositoryService repositoryService =ServiceFactory.getService(WorkflowService.class).getRepositoryService();
            // The called definition is validated as a whole, and its errors are appended as
            // returned.
            List<ValidationError> result = repositoryService.validateProcesses(processIds);
            if (CollectionUtil.isNotEmpty(result)) {
                errors.addAll(result);
            }
            boolean enableMultiInstance = callActivity.isEnableMultiInstance();
            MultiInstanceStartDimension startDimension = callActivity.getMultiInstanceStartDimension();
            // Multi-instance calls need a start dimension; when multi-instance is off, the
            // dimension is not checked.
            if (enableMultiInstance && startDimension == null) {
                String details = ResManager.loadKDString("子流程多实例启动维度不能为空", "CallActivityValidator_13",
                    "bos-wf-engine");
                String objType =
                    ResManager.loadKDString("子流程多实例", "CallActivityValidator_14", "bos-wf-engine");
                // 验证失败
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(details);
                validationError.setObjType(objType);
                errors.add(validationError);
            }
        } else if ("processAddress".equals(callActivity.getCalledWay())) {
            String addressKey = callActivity.getAddressKey();
            if (WfUtils.isEmpty(addressKey)) {
                String info = ResManager.loadKDString("寻址标识不能为空", "CallActivityValidator_4", "bos-wf-engine");
                // 验证失败
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(groupInfo);
                errors.add(validationError);
            }
        }
    }

    /**
     * 递归遍历 是否包含闭环 true 存在闭环；false  不存在闭环
     * @param callActivity 当前检查的调用活动
     * @param tempAllprocessIds 已遍历的流程id
     * @return true 存在闭环；false  不存在闭环
     */
    private boolean getCloseLoop(CallActivity callActivity, List<String> tempAllprocessIds) {
        // Records the id of each parent process it visits and reports a loop when one repeats. Ids
        // are removed again once their branch is done, so the list holds only the current call
        // path. A parent that is not a Process is not recorded.
        FlowElementsContainer parentProcess = callActivity.getParentContainer();
        String addedId = null;
        if (parentProcess instanceof kd.bos.workflow.bpmn.model.Process) {
            String id = ((kd.bos.workflow.bpmn.model.Process)parentProcess).getId();
            if (tempAllprocessIds.contains(id)) {
                return true;
            } else {
                tempAllprocessIds.add(id);
                addedId = id;
            }
        }
        // 如果调用的方式是根据流程id
        if ("bindByProdefId".equals(callActivity.getCalledWay())) {
            // The search follows the enabled definition of the called number, as
            // validateCallActivity does. Example: A calls B and B calls A. The list grows to [A,
            // B], then B's call activity leads to A's call activity, whose parent id A is already
            // listed, so true is returned.
            Long newCallProcessId = getNewestVersionBmpnModelId(callActivity.getCallProcessNumber());
            if (WfUtils.isNotEmpty(newCallProcessId)) {
                // 获取bpmn模型
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcDefId(newCallProcessId);
                // Only the main process's flow element list is scanned for further call
                // activities.
                List<FlowElement> flowElements = bpmnModel.getMainProcess().getFlowElementList();
                for (FlowElement flowElement : flowElements) {
                    if ("CallActivity".equals(flowElement.getType())) {
                        CallActivity childCallActivity = (CallActivity)flowElement;
                        boolean closeLoop = getCloseLoop(childCallActivity, tempAllprocessIds);
                        if (closeLoop) {
                            // On a loop this returns at once without removing ids, which is
                            // harmless because every caller stops and only uses the result.
                            return closeLoop;
                        }
                    }
                }
            }
        }
        // Removing the id after its branch is done lets two sibling calls reach the same process
        // without being taken for a loop.
        if (addedId != null) {
            tempAllprocessIds.remove(addedId);
        }
        return false;
    }

    /**
     * 按流程编号查找启用的流程定义id
     * @param callProcessNumber  流程编号
     * @return 流程id
     */
    private Long getNewestVersionBmpnModelId(String callProcessNumber) {
        QFilter q1 = new QFilter("key", "=", callProcessNumber);
        QFilter q2 = new QFilter("enable", "=", "enable");
        DynamicObjectCollection dynamicObjects = null;
        try {
            dynamicObjects = QueryServiceHelper.query("wf_processdefinition",
                "id", new QFilter[] {q1, q2});
        } catch (Exception e) {
            return null; // 查询异常时视为不存在
        }

        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return null;
        }
        return dynamicObjects.get(0).getLong("id");
    }

    /**
     * Collects validation data from the node's entry and exit messages. Both lists share the
     * message-notification objType and are told apart by their info text. The bill number comes
     * from the process's entry bill for this node, not from the node's own entity fields.
     */
    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
        List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>(16);
        if (keyMapIn != null) {
            keyMap.putAll(keyMapIn);
        }
        CallActivity callActivity = (CallActivity)flowElement;
        String bizEntityNumber =
            ConditionalRuleHelper.getEntryBillNumber(process, callActivity.getId(), false);

        List<MessageSendModel> inMsg = callActivity.getInMsg();
        keyMap.put("objType",
            ResManager.loadKDString("消息通知", "CallActivityValidator_10", "bos-wf-engine"));
        keyMap.put("info",
            ResManager.loadKDString("进入节点时消息 ", "CallActivityValidator_11", "bos-wf-engine"));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas,
            keyMap, bizEntityNumber);

        List<MessageSendModel> outMsg = callActivity.getOutMsg();
        // objType stays as set for the entry messages; only info changes for the exit messages.
        keyMap.put("info",
            ResManager.loadKDString("离开节点时消息 ", "CallActivityValidator_12", "bos-wf-engine"));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas,
            keyMap, bizEntityNumber);
    }

}
