/*
 * Validates a node's automatic-circulation settings against the bound bill. The circulation
 * suggestion text is checked for referenced bill fields. The participant list is then handed to
 * the "ParticipatantModel" collector through BillInfoCollectorStrategy, with params carrying the
 * labels for its errors. Only fields are checked; collectOperation is empty.
 */
package kd.bos.workflow.validation.validator.collector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * Description 流程单据信息收集者类 CirculateModel
 */
public class CirculateModelBillInfoCollector implements AbstractBillInfoCollector<CirculateModel> {

    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        keyMap.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine"));
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, CirculateModel circulateModel, String entityNumber, String entityId, Map<String, Object> params) {

        // Without a circulate model or its circulation settings, there is nothing to check.
        if (circulateModel == null || circulateModel.getCirculate() == null) {
            return;
        }

        String suggestion = circulateModel.getCirculate().getSuggestion();
        // The suggestion is scanned only when it contains braces and the text "model"; this looser
        // test than the subject collector's "model." also matches "{modelx}".
        if (StringUtils.isNotEmpty(suggestion) && suggestion.contains("{") && suggestion.contains("}") && suggestion.contains("model")) {
            ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("自动传阅设置 传阅意见 ", "CirculateModelBillInfoCollector_2", "bos-wf-engine"), suggestion);
        }

        // params is created here when the caller passed null, and the new map is used only for
        // this call. objType and info are then overwritten so the participant collector labels its
        // errors as circulation participants.
        if (params == null) {
            params = new HashMap<>(2);
        }
        params.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine"));
        params.put("info", ResManager.loadKDString("自动传阅设置 参与人 ", "CirculateModelBillInfoCollector_1", "bos-wf-engine"));
        List<ParticipantModelEntityImpl> participant = circulateModel.getCirculate().getParticipant();
        BillInfoCollectorStrategy.doCollect("ParticipatantModel", participant, errors, keyMap, entityNumber, entityId, params);
    }

    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, CirculateModel circulateModel, String entityNumber, String entityId, Map<String, Object> params) {

    }
}
