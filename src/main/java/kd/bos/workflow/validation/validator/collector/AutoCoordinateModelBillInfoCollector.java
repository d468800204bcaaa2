/*
 * Checks a node's automatic co-handling settings against the bill entity. The participant list is
 * handed to the participant-model collector through a nested BillInfoCollectorStrategy.doCollect.
 * The co-handling opinion text is checked as expression content when it is non-empty. The object
 * type and info label for the nested collect are passed in params. No operations are checked.
 */
package kd.bos.workflow.validation.validator.collector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class AutoCoordinateModelBillInfoCollector implements AbstractBillInfoCollector<AutoCoordinateModel> {

    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        keyMap.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, AutoCoordinateModel autoCoordinateModel, String entityNumber, String entityId, Map<String, Object> params) {
        // Without an AutoCoordinate there is nothing to check, so both the participants and the
        // opinion are skipped.
        if (autoCoordinateModel == null || autoCoordinateModel.getAutoCoordinate() == null) {
            return;
        }
        // A null params gets a local map; a caller's map is written into and keeps these two
        // entries afterwards.
        if (params == null) {
            params = new HashMap<>(2);
        }
        params.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
        params.put("info",ResManager.loadKDString("自动协办设置 参与人 ", "AutoCoordinateModelBillInfoCollector_1", "bos-wf-engine", new Object[0]));
        //1.收集参与人
        List<ParticipantModelEntityImpl> participant = autoCoordinateModel.getAutoCoordinate().getParticipant();
        // The nested doCollect clears keyMap's info and objType before the participant collector
        // runs, so the label reaches it only through params.
        BillInfoCollectorStrategy.doCollect(BillInfoCollectorConstant.PARTICIPATANTMODEL, participant, errors, keyMap, entityNumber, entityId, params);
        //2.协办意见中的占位符
        AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();
        String suggestion = autoCoordinate.getSuggestion();
        // An empty or null opinion is skipped rather than passed on.
        if (StringUtils.isNotEmpty(suggestion)) {
            ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("自动协办设置 协办意见 ", "AutoCoordinateModelBillInfoCollector_2", "bos-wf-engine", new Object[0]), suggestion);
        }
    }

    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, AutoCoordinateModel autoCoordinateModel, String entityNumber, String entityId, Map<String, Object> params) {
        //没有需要校验的操作属性
    }

}
