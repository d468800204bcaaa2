/*
 * Checks the approval points of a node against the bill entity, but only when the node's audit
 * point model has matching switched on. For every approval point it hands the match condition, and
 * for automatic checks also the business-rule condition, to the ConditionRule collector through a
 * nested BillInfoCollectorStrategy.doCollect. It also checks the display name and instruction as
 * expression content, and for automatic checks the failure message too. A label naming the point
 * type is built first and reused in each message. No operations are checked.
 */
package kd.bos.workflow.validation.validator.collector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class AuditPointModelBillInfoCollector implements AbstractBillInfoCollector<AuditPointModel> {

    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        keyMap.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, AuditPointModel auditPointModel, String entityNumber, String entityId, Map<String, Object> params) {
        // A null model or one with matching switched off is skipped entirely.
        if (auditPointModel == null || !auditPointModel.isAuditPointWhenMatch()) {
            return;
        }
        //1.审批要点
        List<AuditPoint> auditPoints = auditPointModel.getAuditPoints();
        if (auditPoints == null || auditPoints.isEmpty()) {
            return;
        }
        // A missing params gets a local map that only the nested collects see; a caller's map is
        // written into and keeps the last objType and info set below.
        if (params ==null) {
            params = new HashMap<>(3);
        }
        for (AuditPoint auditPoint : auditPoints) {
            String type = auditPoint.getType();
            // An unknown type leaves the label empty, so messages start with the item text alone.
            String typeShowInfo = "";
            switch (type) {
                case BillInfoCollectorConstant.AUTOMATICCHECKS:
                    typeShowInfo = ResManager.loadKDString("审批要点 自动检查项", "AuditPointModelBillInfoCollector_1", "bos-wf-engine");
                    break;
                case BillInfoCollectorConstant.MANUALCHECKS:
                    typeShowInfo = ResManager.loadKDString("审批要点 手动检查项", "AuditPointModelBillInfoCollector_2", "bos-wf-engine");
                    break;
                case BillInfoCollectorConstant.TEXTREMINDER:
                    typeShowInfo = ResManager.loadKDString("审批要点 文字提示", "AuditPointModelBillInfoCollector_3", "bos-wf-engine");
                    break;
                default:
                    typeShowInfo = "";
                    break;
            }
            //2.匹配条件
            ConditionalRuleEntity rule = auditPoint.getRule();
            if (rule != null) {
                // preInfo is taken from keyMap before the nested doCollect, which clears keyMap's
                // info before and after running the ConditionRule collector; the label built here
                // therefore travels in params.
                String preInfo = StringUtils.isBlank(keyMap.get("info")) ? "" : keyMap.get("info").toString() + " ";
                params.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
                // For example, with an empty info and the automatic-check label, the text is that
                // label followed by the condition suffix, with no leading space.
                params.put("info", String.format(ResManager.loadKDString("%1$s%2$s 条件", "AuditPointModelBillInfoCollector_4", "bos-wf-engine", new Object[0]), preInfo, typeShowInfo));
                BillInfoCollectorStrategy.doCollect(BillInfoCollectorConstant.CONDITIONRULE, rule, errors, keyMap, entityNumber, entityId, params);
            }
            //3. 显示名称
            String displayName = auditPoint.getDisplayname();
            // Display name and instruction are checked for every point type, including unknown
            // ones.
            ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, String.format(ResManager.loadKDString("%s 显示名称", "AuditPointModelBillInfoCollector_7", "bos-wf-engine", new Object[0]), typeShowInfo), displayName);
            //4. 详细说明
            String instruction = auditPoint.getInstruction();
            ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, String.format(ResManager.loadKDString("%s 详细说明", "AuditPointModelBillInfoCollector_8", "bos-wf-engine", new Object[0]), typeShowInfo), instruction);
            //5. 自动检查项
            if (BillInfoCollectorConstant.AUTOMATICCHECKS.equals(type)) {
                //5.1. 业务规则条件
                ConditionalRuleEntity bizrule = auditPoint.getBizrule();
                // Reached only for automatic checks; the business rule goes through the same
                // nested ConditionRule collect as the match condition, with its own label.
                if (bizrule != null) {
                    params.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine", new Object[0]));
                    String preInfo = StringUtils.isBlank(keyMap.get("info")) ? "" : keyMap.get("info").toString() + " ";
                    params.put("info", String.format(ResManager.loadKDString("%1$s%2$s 业务规则条件", "AuditPointModelBillInfoCollector_5", "bos-wf-engine", new Object[0]), preInfo, typeShowInfo));
                    BillInfoCollectorStrategy.doCollect(BillInfoCollectorConstant.CONDITIONRULE, bizrule, errors, keyMap, entityNumber, entityId, params);
                }
                //5.2. 未通过时错误信息描述
                String errormessage = auditPoint.getErrormessage();
                // The failure message is checked even when no business rule is set.
                ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, String.format(ResManager.loadKDString("%s 未通过时错误信息描述", "AuditPointModelBillInfoCollector_6", "bos-wf-engine", new Object[0]), typeShowInfo), errormessage);
            }
        }

    }

    /**
     * Approval points name no bill operations, so nothing is collected here.
     */
    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, AuditPointModel auditPointModel, String entityNumber, String entityId, Map<String, Object> params) {
    }

}
