/*
 * Checks the plugin listeners set on a process or on an activity against the bill entity.
 * Listeners of implementation type "class" have their implementation checked for bill fields used
 * as plugin parameters. Listeners of type "operation" have the forward and withdraw operations
 * named in their JSON checked against the bill's operations. Before each listener is checked, the
 * shared keyMap's info is rewritten with a prefix built from that listener's event and operation,
 * so every check runs with that listener's context. BillInfoCollectorStrategy.doCollect calls
 * setValidationObjType, then collectField, then collectOperation.
 */
package kd.bos.workflow.validation.validator.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class ActivitiListenerBillInfoCollector implements AbstractBillInfoCollector<List<ActivitiListener>> {

    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        // The default object type is the plugin label with its placeholder filled by an empty
        // string; a non-null objType in params replaces it below.
        keyMap.put("objType", String.format(ResManager.loadKDString("插件%s", "AuditTaskValidator_147", "bos-wf-engine"), ""));
        // Only non-null entries of params are copied, so a caller can override objName, objType
        // and info one at a time while the others keep what keyMap already holds.
        if (params != null) {
            if (params.get("objName") != null) {
                keyMap.put("objName", params.get("objName"));
            }
            if (params.get("objType") != null) {
                keyMap.put("objType", params.get("objType"));
            }
            if (params.get("info") != null) {
                keyMap.put("info", params.get("info"));
            }
        }
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, List<ActivitiListener> activitiListeners, String entityNumber, String entityId, Map<String, Object> params) {
        if (activitiListeners == null || activitiListeners.size() == 0) {
            return;
        }
        boolean isProcessListener = false;
        // Only the String "true" marks process-level listeners; a Boolean true, any other value or
        // null params leaves the flag false.
        if (params != null && params.get("isProcessListener") != null) {
            isProcessListener = "true".equals(params.get("isProcessListener"));
        }
        for (ActivitiListener activitiListener : activitiListeners) {
            if (activitiListener == null) {
                continue;
            }
            // Rewrites keyMap's info for this listener, overwriting the previous listener's
            // prefix, so it has to run before the check below.
            getExtInterfaceValidInfo(keyMap, params, isProcessListener, activitiListener);
            String implementation = activitiListener.getImplementation();
            String type = activitiListener.getImplementationType();
            // Only class-type listeners with a non-empty implementation are checked for plugin
            // parameters; operation-type listeners are handled in collectOperation.
            if ("class".equals(type) && StringUtils.isNotEmpty(implementation)) {
                ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("插件参数", "AuditTaskValidator_148", "bos-wf-engine"), implementation);
            }
        }
        return;
    }

    /**
     * Builds the info prefix from the listener alone; params is not read here.
     */
    private void getExtInterfaceValidInfo(Map<String, Object> keyMap,Map<String, Object> params, boolean isProcessListener, ActivitiListener activitiListener) {
        if (activitiListener == null) {
            return;
        }
        if (isProcessListener) {
            // 流程插件配置，提示信息以"流程插件"开头
            keyMap.put("info", ValidatorUtil.strConcatWithSpaces(ResManager.loadKDString("流程插件", "AuditTaskValidator_149", "bos-wf-engine") , " "
                    , ValidatorUtil.getOperationStr(activitiListener.getEvent(), true), " "));
        } else {
            // 活动配置中的插件配置，按事件确定提示信息的前缀
            String operationStr = ValidatorUtil.getOperationStr(activitiListener.getOperation(), false);
            // For example, an activity listener with event "end" gets the leaving-node prefix
            // followed by its operation text; any event other than "start" or "end" gets the
            // task-handling prefix.
            String preInfo ="";
            if ("start".equals(activitiListener.getEvent())){
                preInfo = ResManager.loadKDString("进入节点时执行", "AuditTaskValidator_150", "bos-wf-engine");
            }else if ("end".equals(activitiListener.getEvent())){
                preInfo = ResManager.loadKDString("离开节点时执行", "AuditTaskValidator_151", "bos-wf-engine");
            }else {
                preInfo = ResManager.loadKDString("任务处理时执行", "AuditTaskValidator_152", "bos-wf-engine");
            }
            keyMap.put("info", ValidatorUtil.strConcatWithSpaces(preInfo, " "
                    , operationStr, " "));
        }
    }

    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, List<ActivitiListener> activitiListeners, String entityNumber, String entityId, Map<String, Object> params) {
        if (activitiListeners == null || activitiListeners.size() == 0) {
            return;
        }
        boolean isProcessListener = false;
        if (params != null && params.get("isProcessListener") != null) {
            isProcessListener = "true".equals(params.get("isProcessListener"));
        }
        for (ActivitiListener activitiListener : activitiListeners) {
            if (activitiListener == null) {
                continue;
            }
            // Same per-listener info rewrite as in collectField, needed again because collectField
            // left keyMap holding the last listener's prefix.
            getExtInterfaceValidInfo(keyMap, params, isProcessListener, activitiListener);
            String implementation = activitiListener.getImplementation();
            String type = activitiListener.getImplementationType();
            if ("operation".equals(type) && StringUtils.isNotEmpty(implementation)) {
                // The implementation is read as a JSON object whose "value" member holds forward,
                // forward_name, withdraw and withdraw_name; text that is not JSON makes fastjson
                // throw, which leaves this loop and is logged by doCollect.
                JSONObject implementationJson = JSONObject.parseObject(implementation);
                if (implementationJson == null) {
                    continue;
                }
                JSONObject value = implementationJson.getJSONObject("value");
                if (value == null) {
                    continue;
                }
                String showInfo = "";
                String forward = value.getString("forward");
                String forwardName = value.getString("forward_name");
                // The display name only fills the message, while the operation key is what gets
                // checked; an absent key or name reaches this point as null.
                showInfo = String.format(ResManager.loadKDString("配置的操作(%s)在流程单据中不存在", "AuditTaskValidator_153", "bos-wf-engine", new Object[0]), forwardName);
                ValidatorUtil.validateBillOperation(entityId, entityNumber, errors, keyMap, showInfo, forward);
                // The withdraw operation is checked independently of the forward one, with its own
                // message.
                String withdraw = value.getString("withdraw");
                String withdrawName = value.getString("withdraw_name");
                showInfo = String.format(ResManager.loadKDString("配置的操作(%s)在流程单据中不存在", "AuditTaskValidator_153", "bos-wf-engine", new Object[0]), withdrawName);
                ValidatorUtil.validateBillOperation(entityId, entityNumber, errors, keyMap, showInfo, withdraw);
            }
        }
    }

}
