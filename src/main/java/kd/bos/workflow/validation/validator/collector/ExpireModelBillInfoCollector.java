/*
 * Checks the bill fields referenced by a node's task time-limit settings, and only when the expire
 * button is on. The deadline is first validated either as an expression or as a plugin parameter,
 * depending on the expire type. Then each time control's operation config JSON is read.
 * "pluginExpire" validates the plugin string, "sendMessageExpire" validates the message title,
 * body and log body plus the receiver plugin, and "transferExpire" rebuilds a participant from the
 * JSON and hands it to the "ParticipatantModel" collector through BillInfoCollectorStrategy. Any
 * exception thrown while handling one time control is logged, and the loop moves on to the next
 * one.
 */
package kd.bos.workflow.validation.validator.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class ExpireModelBillInfoCollector implements AbstractBillInfoCollector<ExpireModel> {
    /**
     * Shared by both methods. It logs failures instead of rethrowing them, so a bad config never
     * stops validation.
     */
    protected static Log logger = LogFactory.getLog(ExpireModelBillInfoCollector.class);
    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        keyMap.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine"));
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, ExpireModel expireModel, String entityNumber, String entityId, Map<String, Object> params) {
        // A null model or a disabled expire button means there is nothing to check, including the
        // time controls.
        if (expireModel == null || !expireModel.isExpirebtn()) {
            return;
        }
        String expireType = expireModel.getExpireType();
        String expireTime = expireModel.getExpireTime();

        // An expire type other than "expression" or "plugin" skips the deadline check, but the
        // time controls below are still examined.
        if ("expression".equals(expireType)) {
            ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("任务处理时限控制 任务期限", "ExpireModelBillInfoCollector_1", "bos-wf-engine"), expireTime);
        } else if ("plugin".equals(expireType)) {
            ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("任务处理时限控制 任务期限 插件参数", "ExpireModelBillInfoCollector_2", "bos-wf-engine"), expireTime);
        }
        List<TimeControl> timeControls = expireModel.getTimeControls();
        if (timeControls == null || timeControls.isEmpty()) {
            return;
        }
        for (TimeControl timeControl : timeControls) {
            ExpireOperation operation = timeControl.getOperation();
            // Operations with no config are skipped because there is no JSON to read fields from.
            if (operation == null || StringUtils.isEmpty(operation.getConfig())) {
                continue;
            }
            String configStr = operation.getConfig();
            String operationNumber = operation.getOperationNumber();
            // A malformed config, a null operation number in the switch, or a missing msgContent
            // all throw inside this try. Only the current time control is abandoned.
            try {
                JSONObject config = JSONObject.parseObject(configStr);
                if (config == null) {
                    continue;
                }
                // Operation numbers not listed here are ignored.
                switch (operationNumber) {
                    case "pluginExpire":
                        String pluginStr = config.getString("plugin");
                        if (StringUtils.isNotEmpty(pluginStr)) {
                            ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("任务处理时限控制 执行插件 ", "ExpireModelBillInfoCollector_5", "bos-wf-engine"), pluginStr);
                        }
                        break;
                    case "sendMessageExpire":
                        JSONObject msgContent = config.getJSONObject("msgContent");
                        validFromMsgContent(errors, keyMap, expireModel, entityNumber, entityId, msgContent, ResManager.loadKDString("任务处理时限控制 发送预警消息 ", "ExpireModelBillInfoCollector_3", "bos-wf-engine"));

                        String msgReceiverPlugin = config.getString("msgReceiverPlugin");
                        if (StringUtils.isNotEmpty(msgReceiverPlugin)) {
                            ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("任务处理时限控制 发送预警消息 消息接收人插件参数 ", "ExpireModelBillInfoCollector_4", "bos-wf-engine"), msgReceiverPlugin);
                        }
                        break;
                    case "transferExpire":
                        // The config JSON itself is treated as participant data, so its top-level
                        // keys must match the participant entity's property names.
                        ParticipantModelEntity participantFromJson = createParticipantFromJson(config);
                        if (participantFromJson != null) {
                            // The caller's params map is modified, or created if null, to carry
                            // this node label and the transfer info. These values stay in the map
                            // for later iterations and after this method returns.
                            if (params==null){
                                params=new HashMap<>(2);
                            }
                            params.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine"));
                            params.put("info", ResManager.loadKDString("任务处理时限控制 转交 ", "ExpireModelBillInfoCollector_9", "bos-wf-engine"));
                            BillInfoCollectorStrategy.doCollect("ParticipatantModel",Collections.singletonList(participantFromJson), errors, keyMap, entityNumber, entityId, params);
                        }
                        break;
                }
            } catch (Exception e) {
                logger.error("collect billField from ExpireModel error:" + e.getMessage());
            }
        }
    }


    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, ExpireModel expireModel, String entityNumber, String entityId, Map<String, Object> params) {
        // 不采集操作
    }


    /**
     * Validates the three multilingual parts of an alert message: the log body ("desenscontent"),
     * "title" and "content". Each error label is showInfo plus a suffix built with String.format.
     */
    private void validFromMsgContent(List<ValidationError> errors, Map<String, Object> keyMap, ExpireModel expireModel, String entityNumber, String entityId, JSONObject msgContent, String showInfo) {
        Map desenscontent = msgContent.getObject("desenscontent", Map.class);
        ValidatorUtil.validFromMutilangContent(errors, keyMap, entityNumber, entityId, desenscontent, String.format(ResManager.loadKDString("%s消息日志正文 ", "ExpireModelBillInfoCollector_6", "bos-wf-engine"), showInfo));

        Map title = msgContent.getObject("title", Map.class);
        ValidatorUtil.validFromMutilangContent(errors, keyMap, entityNumber, entityId, title, String.format(ResManager.loadKDString("%s标题 ", "ExpireModelBillInfoCollector_7", "bos-wf-engine"), showInfo));

        Map content = msgContent.getObject("content", Map.class);
        ValidatorUtil.validFromMutilangContent(errors, keyMap, entityNumber, entityId, content, String.format(ResManager.loadKDString("%s正文 ", "ExpireModelBillInfoCollector_8", "bos-wf-engine"), showInfo));

    }

    /**
     * Builds a participant by copying every top-level JSON entry onto the new entity's
     * DynamicObject. A key that cannot be set is logged and skipped, so the remaining keys still
     * take effect. The method returns null only for null input or when creating the entity fails.
     */
    private ParticipantModelEntity createParticipantFromJson(JSONObject participantJson) {
        if (participantJson==null){
            return null;
        }
        try {
            ParticipantModelEntity participantModelEntity = new ParticipantModelEntityImpl();
            DynamicObject dynamicObject = participantModelEntity.getDynamicObject();
            for (Map.Entry<String, Object> json : participantJson.entrySet()) {
                try {
                    dynamicObject.set(json.getKey(), json.getValue());
                } catch (Exception e) {
                    logger.error("set value error");
                }
            }
            return participantModelEntity;
        } catch (Exception e) {
            logger.error("create participant from json error",e);
        }
        return null;
    }
}
