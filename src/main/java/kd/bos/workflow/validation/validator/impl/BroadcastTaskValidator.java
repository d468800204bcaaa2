/*
 * Collects the message-notification validation data of a broadcast task node. validate is empty,
 * so a broadcast task contributes only through the data gathered here. collectValidationDatas
 * resolves the entry bill number for the node, then passes the enter-node and leave-node message
 * lists to ValidatorUtil with the same objType and a different info label.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class BroadcastTaskValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
        List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        // Working on a copy keeps the objType and info set below out of keyMapIn.
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        BroadcastTask broadCastTask = (BroadcastTask)flowElement;
        String bizEntityNumber =
            ConditionalRuleHelper.getEntryBillNumber(process, broadCastTask.getId(), false);
        List<MessageSendModel> inMsg = broadCastTask.getInMsg();
        keyMap.put("objType",
            ResManager.loadKDString("消息通知", "AutoTaskValidator_7", "bos-wf-engine"));
        keyMap.put("info",
            ResManager.loadKDString("进入节点时消息 ", "AutoTaskValidator_8", "bos-wf-engine"));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas,
            keyMap, bizEntityNumber);

        List<MessageSendModel> outMsg = broadCastTask.getOutMsg();
        // Only info is replaced for the leave-node messages; objType carries over from the
        // enter-node call.
        keyMap.put("info",
            ResManager.loadKDString("离开节点时消息 ", "AutoTaskValidator_9", "bos-wf-engine"));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas,
            keyMap, bizEntityNumber);

    }

}
