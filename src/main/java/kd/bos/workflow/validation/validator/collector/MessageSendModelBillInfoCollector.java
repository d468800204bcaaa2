/*
 * Checks the bill fields referenced by a list of node message notifications, either on entering or
 * on leaving a node. For each model it sets the object type label on both keyMap and params from
 * the "isInMsg" flag, and turns the send event code into a readable label. It then delegates the
 * condition rule to the "ConditionRule" collector, validates the parsed JSON of the body, subject
 * and log body as multilingual content, and delegates the receivers to the "ParticipatantModel"
 * collector. The params map is created if null and is rewritten for each model, because the
 * delegated collectors read objType and info from it.
 */
package kd.bos.workflow.validation.validator.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 消息通知（进入节点时消息和离开节点时消息）
 */
public class MessageSendModelBillInfoCollector implements AbstractBillInfoCollector<List<MessageSendModel>> {
    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        keyMap.put("objType", ResManager.loadKDString("消息通知", "AutoTaskValidator_7", "bos-wf-engine"));
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, List<MessageSendModel> messageSendModels, String entityNumber, String entityId, Map<String, Object> params) {
        if (messageSendModels == null || messageSendModels.size() == 0) {
            return;
        }

        // A fresh map is made so the objType and info entries below have somewhere to go. The
        // caller's own map, when given, is modified in place.
        if (params==null){
            params=new HashMap<>(2);
        }
        for (MessageSendModel messageSendModel : messageSendModels) {
            String info = "";
            // Only the exact string "true" selects the entering label. Anything else, including a
            // missing flag, means leaving.
            if (params!=null&&"true".equals(params.get("isInMsg"))) {
                keyMap.put("objType", ResManager.loadKDString("进入节点时消息", "MessageSendModelBillInfoCollector_8", "bos-wf-engine"));
                params.put("objType", ResManager.loadKDString("进入节点时消息", "MessageSendModelBillInfoCollector_8", "bos-wf-engine"));
            } else {
                keyMap.put("objType", ResManager.loadKDString("离开节点时消息", "MessageSendModelBillInfoCollector_9", "bos-wf-engine"));
                params.put("objType", ResManager.loadKDString("离开节点时消息", "MessageSendModelBillInfoCollector_9", "bos-wf-engine"));
            }

            // 发送时机
            String sendevt = messageSendModel.getSendevt();
            String sendevtStr = messageSendModel.getSendevt();
            // Known event codes become readable labels. Any other code keeps its raw value as the
            // label, for example "timeout" stays "timeout". Codes are case-sensitive: "reject" and
            // "Reject" give different labels.
            switch (sendevt) {
                case "start":
                    sendevtStr = ResManager.loadKDString("正常进入时","WFMultiLangConstants_5","bos-wf-engine");
                    break;
                case "reject":
                    sendevtStr = ResManager.loadKDString("驳回时","WFMultiLangConstants_6","bos-wf-engine");
                    break;
                case "end":
                    sendevtStr = ResManager.loadKDString("正常离开时", "MessageSendModelBillInfoCollector_1", "bos-wf-engine");
                    break;
                case "Consent":
                    sendevtStr = ResManager.loadKDString("同意时", "MessageSendModelBillInfoCollector_2", "bos-wf-engine");
                    break;
                case "taskReceived":
                    sendevtStr = ResManager.loadKDString("收到待办时","WFMultiLangConstants_93","bos-wf-engine");
                    break;
                case "RejectToEdit":
                    sendevtStr = ResManager.loadKDString("驳回至提交节点", "MessageSendModelBillInfoCollector_3", "bos-wf-engine");
                    break;
                case "Reject":
                    sendevtStr = ResManager.loadKDString("驳回至已选节点", "MessageSendModelBillInfoCollector_4", "bos-wf-engine");
                    break;
                default:
                    break;
            }

            sendevtStr = ValidatorUtil.strConcatWithSpaces(sendevtStr, " ");

            // 条件规则
            ConditionalRuleEntity rule = messageSendModel.getRule();
            if (rule != null) {
                // Any info already in keyMap is used as a prefix, separated by a space, so the
                // delegated errors keep the outer context.
                String preInfo=StringUtils.isNotBlank(keyMap.get("info"))?keyMap.get("info") + " ":"";
                // objType and info in params are the keys
                // ConditionRuleBillInfoCollector.setValidationObjType copies into keyMap,
                // overriding its default label.
                params.put("info", ValidatorUtil.strConcatWithSpaces(preInfo, sendevtStr, " ", ResManager.loadKDString("条件", "OutMsgSemanticizer_1", "bos-wf-engine")));
                BillInfoCollectorStrategy.doCollect("ConditionRule", rule, errors, keyMap, entityNumber, entityId, params);
            }

            // 消息内容-消息内容-正文
            String content = messageSendModel.getContent();
            // Each JSON string is parsed into a map before validation. The localized label takes
            // sendevtStr as the extra argument for its %s placeholder, so errors name the send
            // event.
            Map contentMap = JSONObject.parseObject(content, Map.class);
            ValidatorUtil.validFromMutilangContent(errors, keyMap,  entityNumber, entityId, contentMap, ResManager.loadKDString("%s消息内容 正文", "MessageSendModelBillInfoCollector_5", "bos-wf-engine",sendevtStr));

            // 消息内容-消息内容-标题
            String notifySubject = messageSendModel.getNotifysubject();
            Map notifySubjectMap = JSONObject.parseObject(notifySubject, Map.class);
            ValidatorUtil.validFromMutilangContent(errors, keyMap, entityNumber, entityId, notifySubjectMap, ResManager.loadKDString("%s消息内容 标题", "MessageSendModelBillInfoCollector_6", "bos-wf-engine",sendevtStr));

            // 消息内容-消息日志正文
            String desensContent = messageSendModel.getDesensContent();
            Map desensContentMap = JSONObject.parseObject(desensContent, Map.class);
            ValidatorUtil.validFromMutilangContent(errors, keyMap, entityNumber, entityId, desensContentMap, ResManager.loadKDString("%s消息内容 消息日志正文", "MessageSendModelBillInfoCollector_7", "bos-wf-engine",sendevtStr));

            // 消息通知>接收人
            List<ParticipantModelEntityImpl> receiver = messageSendModel.getReceiver();

            // The info entry is rebuilt here because the condition rule step above already
            // overwrote it with a condition label.
            if (receiver!=null&&receiver.size()>0) {
                String preInfo=StringUtils.isNotBlank(keyMap.get("info"))?keyMap.get("info") + " ":"";
                params.put("info", ValidatorUtil.strConcatWithSpaces(preInfo," ", sendevtStr," ", ResManager.loadKDString("消息接收人", "OutMsgSemanticizer_5", "bos-wf-engine")," "));
                BillInfoCollectorStrategy.doCollect("ParticipatantModel", receiver, errors, keyMap, entityNumber, entityId, params);
            }
        }
    }

    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, List<MessageSendModel> messageSendModels, String entityNumber, String entityId, Map<String, Object> params) {
        // 不采集操作
    }

}
