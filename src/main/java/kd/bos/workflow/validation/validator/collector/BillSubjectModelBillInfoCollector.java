/*
 * Validates a node's task-subject settings against the bound bill. For each subject model, any
 * conditional rule is handed to the "ConditionRule" collector through BillInfoCollectorStrategy.
 * The custom subject text is then checked for referenced bill fields, either as an expression or
 * as plugin parameters, depending on the model's type. There are no operation checks for subjects.
 */
package kd.bos.workflow.validation.validator.collector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * Description : 任务主题配置单据相关信息收集者
 */
public class BillSubjectModelBillInfoCollector implements AbstractBillInfoCollector<List<BillSubjectModel>> {
    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        keyMap.put("objType", ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine"));
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, List<BillSubjectModel> subjectModels, String entityNumber, String entityId, Map<String, Object> params) {

        // A null or empty list means nothing to validate.
        if (subjectModels == null || subjectModels.size() == 0) {
            return;
        }

        for (BillSubjectModel subjectModel : subjectModels) {
            ConditionalRuleEntity rule = subjectModel.getRule();
            if (rule != null) {
                // params is created only when a rule exists. The same map is then overwritten with
                // objType and info for each rule, so the delegated collector labels its errors
                // with the current rule's text.
                if (params == null) {
                    params = new HashMap<>(3);
                }
                params.put("objType", ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine"));
                // A rule without show text gets an empty label, giving the message "任务主题 条件规则() ".
                String ruleShowText = rule.getShowtext() == null ? "" : rule.getShowtext().getLocaleValue();
                params.put("info", String.format(ResManager.loadKDString("任务主题 条件规则(%s) ", "BillSubjectModelBillInfoCollector_1", "bos-wf-engine"), ruleShowText));
                BillInfoCollectorStrategy.doCollect("ConditionRule", rule, errors, keyMap, entityNumber, entityId, params);
            }

            String customSubject = subjectModel.getCustomSubject();
            String type = subjectModel.getType();
            if ("expression".equals(type)) {
                // An expression is scanned only if it contains "{", "}" and "model.":
                // "{model.billno}" is checked, while plain text such as "Approve" is skipped.
                // Plugin-type text is checked without such a filter, and other types are not
                // checked.
                if (customSubject != null && customSubject.contains("{") && customSubject.contains("}") && customSubject.contains("model.")) {
                    ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("任务主题 内容表达式", "BillSubjectModelBillInfoCollector_2", "bos-wf-engine"), customSubject);
                }
            } else if ("plugin".equals(type)) {
                ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("任务主题 内容插件参数", "BillSubjectModelBillInfoCollector_3", "bos-wf-engine"), customSubject);
            }
        }
    }

    /**
     * Task subjects reference no bill operations, so this method adds no errors.
     */
    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, List<BillSubjectModel> subjectModels, String bizEntityNumber, String entityId, Map<String, Object> params) {

    }
}
