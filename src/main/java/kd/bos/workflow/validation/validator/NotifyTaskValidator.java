/*
 * Validates notification-task nodes and collects the references in their on-entry messages.
 * validate runs the shared flow checks and caps the length of each message's receiver values. It
 * then passes the on-entry messages to BillInfoCollectorStrategy against the task's own entity
 * number and id. collectValidationDatas labels its data as an on-entry message notification and
 * delegates to ValidatorUtil, using the bill that enters the node.
 */
package kd.bos.workflow.validation.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class NotifyTaskValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType", "systemError");
        super.validateBaseInfo(flowElement, errors, keyMap);
        NotifyTask notifyTask = (NotifyTask) flowElement;
        List<MessageSendModel> msgs = notifyTask.getInMsg();
        if (msgs != null && !msgs.isEmpty()) {
            // Setting property to receiver before the loop makes each too-long participant error
            // point at the receiver field.
            keyMap.put("property", "receiver");
            for (MessageSendModel msg : msgs) {
                super.validateParticipantValue(msg.getReceiver(), errors, keyMap);
            }
        }
        Map<String, Object> params = new HashMap<>(3);
        params.put("isInMsg", "true");
        BillInfoCollectorStrategy.doCollect("MessageSendModel", notifyTask.getInMsg(), errors, keyMap, notifyTask.getEntityNumber(), notifyTask.getEntityId(), params);
        // The caller cannot see the local copy, so copyMetadataCache is called with the copy as
        // the first argument and keyMapIn as the second.
        ValidatorUtil.copyMetadataCache(keyMap, keyMapIn);
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        NotifyTask notifyTask = (NotifyTask) flowElement;
        String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, notifyTask.getId(), false);
        List<MessageSendModel> inMsg = notifyTask.getInMsg();
        // The object type and info labels reach the shared collector only through keyMap, because
        // the call below takes no label arguments.
        keyMap.put("objType", ResManager.loadKDString("消息通知", "WaitTaskValidator_4", "bos-wf-engine", new Object[0]));
        keyMap.put("info", ResManager.loadKDString("进入节点时消息 ", "WaitTaskValidator_5", "bos-wf-engine", new Object[0]));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg,
                validationDatas, keyMap, bizEntityNumber);
    }
}
