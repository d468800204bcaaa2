/*
 * Checks an automatic-task node of a workflow model in two ways. validate writes problems straight
 * into the error list: a missing bill, the service executor's filter dimensions, each service
 * configuration, and the entry and exit message models. collectValidationDatas instead gathers
 * ValidationData references to check later: the bill, a bill mismatch in audit flows, bill
 * operations, scripts and messages. Both methods work on a local copy of keyMapIn, so the objType,
 * infoType and info values they set stay off the caller's map.
 */
package kd.bos.workflow.validation.validator.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 自动节点校验
 */
public class AutoTaskValidator extends BaseElementValidatorImpl {
    /**
     * Used only to record exceptions that the validation methods catch and swallow.
     */
    private static Log logger = LogFactory.getLog(AutoTaskValidator.class);

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // Runs on keyMapIn before the copy is made, so whatever it adds is carried into the local
        // keyMap.
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        // systemError applies to the base-info check and the empty-bill error. If a service
        // executor is set, validateBillFieldFromServiceExecutor later overwrites infoType with
        // "error", and objType too, in this same map. The message checks that follow then inherit
        // those values.
        keyMap.put("infoType", "systemError");
        super.validateBaseInfo(flowElement, errors, keyMap);

        AutoTask autoTask = (AutoTask) flowElement;
        // This label is used only for the empty-bill error below.
        String objType = ResManager.loadKDString("基本信息", "AutoTaskValidator_0", "bos-wf-engine");

        // 表单不能为空
        if (StringUtils.isEmpty(autoTask.getEntityId())) {
            // Adding the error does not stop validation: the later checks still run with the empty
            // entity id.
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            String info = ResManager.loadKDString("单据不能为空", "AutoTaskValidator_1", "bos-wf-engine");
            validationError.setInfo(info);
            validationError.setObjType(objType);
            errors.add(validationError);
        }
        // Any exception from the executor, service or message checks is logged and suppressed.
        // Errors added before the failure stay in the list, and the remaining checks in the block
        // are skipped. The entity number is always passed as an empty string here.
        try {
            // 校验服务执行人
            validateBillFieldFromServiceExecutor(autoTask.getEntityId(), "", errors, keyMap, "", autoTask.getServiceExecutor());
            // 校验服务配置
            validateBillInfoFromService(autoTask.getEntityId(), "", errors, keyMap, "", autoTask.getExtItf());
            // 消息通知
            Map<String, Object> params = new HashMap<>(1);
            // The same params map is passed to both collector calls, so isInMsg must be reset to
            // "false" before the exit messages are collected.
            params.put("isInMsg", "true");
            BillInfoCollectorStrategy.doCollect("MessageSendModel", autoTask.getInMsg(), errors, keyMap, "", autoTask.getEntityId(), params);
            params.put("isInMsg", "false");
            BillInfoCollectorStrategy.doCollect("MessageSendModel", autoTask.getOutMsg(), errors, keyMap, "", autoTask.getEntityId(), params);
        } catch (Exception e) {
            logger.error("自动节点校验失败,", e);
        }

        // All other changes went into the local copy, so only the metadata cache is carried back
        // to the caller's map.
        ValidatorUtil.copyMetadataCache(keyMap, keyMapIn);
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas,
                                       Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);

        AutoTask autoTask = (AutoTask) flowElement;
        String entityId = autoTask.getEntityId();
        // If the id resolves to no number, no bill validation data is added. In an audit flow
        // whose process bill is set, the mismatch check below then always warns, because
        // entraBill.equals(null) is false.
        String entityNumber = MetadataDao.getEntityNumberById(entityId);
        String objType = ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine");
        if (StringUtils.isNotEmpty(entityNumber)) {
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            String info = String.format(ResManager.loadKDString("单据(%s)", "AutoTaskValidator_3", "bos-wf-engine"), autoTask.getEntityName());
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType);
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, validationInfo));
        }
        // 是否与流程单一致
        String entraBill = (String) keyMap.get("entityNumber");
        BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
        // Compares the process's own bill number, held in keyMap under entityNumber, with this
        // node's bill. It applies only to audit flows, and a mismatch is reported as a warning
        // rather than an error.
        if (bpmnModel != null && ProcessType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType()) &&
                WfUtils.isNotEmpty(entraBill) && !entraBill.equals(entityNumber)) {
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            String info = String.format(ResManager.loadKDString("单据(%s)与流程单据不一致", "AutoTaskValidator_26", "bos-wf-engine"), autoTask.getEntityName());
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType);
            validationInfo.setInfoType("warning");
            validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
        }
        List<String> extItfs = autoTask.getExtItf();
        if (extItfs != null && extItfs.size() > 0) {
            for (String extItf : extItfs) {
                // An entry that is empty or not a JSON object string is skipped.
                if (StringUtils.isEmpty(extItf)) {
                    continue;
                }
                // Plain strings or arrays parse to other types and fail the instanceof check
                // below.
                Object parsedExtItf = JSONObject.parse(extItf);
                if (!(parsedExtItf instanceof JSONObject)) {
                    continue;
                }
                JSONObject extItfObject = (JSONObject) parsedExtItf;
                String type = extItfObject.getString("type");
                // Operation entries are collected only when the element type is BillTask. For
                // example, forward "submit" with a blank withdraw yields one billoperation entry.
                // If both are set, two entries are added, each labelled with its own *_name value.
                if ("BillTask".equals(keyMap.get("elementType")) && "operation".equals(type)) {
                    JSONObject value = extItfObject.getJSONObject("value");
                    if (value == null) {
                        continue;
                    }
                    String operation = value.getString("forward");
                    String reOperation = value.getString("withdraw");
                    if (StringUtils.isNotBlank(operation)) {
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        String info = String.format(ResManager.loadKDString("服务信息 操作 %s", "AutoTaskValidator_27", "bos-wf-engine"), value.getString("forward_name"));
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType);
                        validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", entityNumber, operation, validationInfo));
                    }
                    if (StringUtils.isNotBlank(reOperation)) {
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        String info = String.format(ResManager.loadKDString("服务信息 操作 %s", "AutoTaskValidator_27", "bos-wf-engine"), value.getString("withdraw_name"));
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType);
                        validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", entityNumber, reOperation, validationInfo));
                    }
                }
                // Script entries are collected for any element type. The value's number field
                // serves as the script class name, and a blank name adds nothing.
                if ("script".equals(type)) {
                    JSONObject value = extItfObject.getJSONObject("value");
                    String classname = value.getString("number");
                    if (StringUtils.isNotBlank(classname)) {
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        String info = String.format(ResManager.loadKDString("服务信息 脚本(%s)", "AutoTaskValidator_28", "bos-wf-engine"), classname);
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType);
                        validationDatas.add(ValidatorUtil.getValidationDataByKSScript("ks", classname, validationInfo));
                    }
                }
            }
        }

        List<MessageSendModel> inMsg = autoTask.getInMsg();
        // 消息通知
        keyMap.put("objType", ResManager.loadKDString("消息通知", "AutoTaskValidator_7", "bos-wf-engine"));
        // objType stays the same for both lists, while info is switched between the entry and exit
        // labels before each call.
        keyMap.put("info", ResManager.loadKDString("进入节点时消息 ", "AutoTaskValidator_8", "bos-wf-engine"));
        // Resolved once for this node id and shared by the entry and exit message checks.
        String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, autoTask.getId(), false);
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas, keyMap, bizEntityNumber);
        List<MessageSendModel> outMsg = autoTask.getOutMsg();
        keyMap.put("info", ResManager.loadKDString("离开节点时消息 ", "AutoTaskValidator_9", "bos-wf-engine"));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas, keyMap, bizEntityNumber);

    }

    /**
     * 校验服务执行人
     */
    private void validateBillFieldFromServiceExecutor(String entityId, String entityNumber, List<ValidationError> errors, Map<String, Object> keyMap,
                                                      String showInfo, String serviceExecutor) {
        // An empty executor returns before keyMap is touched, so the caller keeps its systemError
        // infoType.
        if (StringUtils.isEmpty(serviceExecutor)) {
            return;
        }
        try {
            // Writes into the map it receives with no copy. In validate that is the local keyMap,
            // so these values persist for the message collection that follows.
            keyMap.put("objType", ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine"));
            keyMap.put("infoType", "error");
            ValidatorUtil.validateForFilterDimensions(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("服务执行人", "AutoTaskValidator_10", "bos-wf-engine"), serviceExecutor);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 校验服务配置
     */
    private void validateBillInfoFromService(String entityId, String entityNumber, List<ValidationError> errors, Map<String, Object> keyMapIn,
                                             String showInfo, List<String> serviceConfigs) {
        // A null or empty list returns at once with nothing checked.
        if (serviceConfigs == null || serviceConfigs.size() == 0) {
            return;
        }
        // Unlike the executor check, this method copies the map, so its objType and infoType
        // changes do not reach the caller's keyMap. A null keyMapIn gives an empty map.
        Map<String, Object> keyMap = new HashMap<>(16);
        if (keyMapIn != null) {
            keyMap.putAll(keyMapIn);
        }
        keyMap.put("objType", ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine"));
        keyMap.put("infoType", "error");

        for (String serviceConfig : serviceConfigs) {
            // Entries rejected by ExternalInterfaceUtil are skipped before any JSON parsing.
            if (!ExternalInterfaceUtil.isValidValue(serviceConfig)) {
                continue;
            }
            JSONObject serviceConfigJson = JSONObject.parseObject(serviceConfig);
            if (serviceConfigJson == null) {
                continue;
            }
            String type = serviceConfigJson.getString("type");
            // 插件
            ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("服务配置 插件参数", "AutoTaskValidator_11", "bos-wf-engine"), serviceConfig);
            // Both the forward and the withdraw operations are validated, each with its own
            // message. The showInfo parameter is overwritten for each one, so its incoming value
            // is never used.
            if ("operation".equals(type)) {
                // 操作
                JSONObject value = serviceConfigJson.getJSONObject("value");
                if (value == null) {
                    continue;
                }
                String forward = value.getString("forward");
                String forwardName = value.getString("forward_name");
                showInfo = String.format(ResManager.loadKDString("服务配置 操作配置的操作(%s)在流程单据中不存在", "AutoTaskValidator_12", "bos-wf-engine"), forwardName);
                ValidatorUtil.validateBillOperation(entityId, entityNumber, errors, keyMap, showInfo, forward);
                String withdraw = value.getString("withdraw");
                String withdrawName = value.getString("withdraw_name");
                showInfo = String.format(ResManager.loadKDString("服务配置 操作配置的操作(%s)在流程单据中不存在", "AutoTaskValidator_12", "bos-wf-engine"), withdrawName);
                ValidatorUtil.validateBillOperation(entityId, entityNumber, errors, keyMap, showInfo, withdraw);
            }

        }
    }


}
