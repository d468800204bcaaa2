/*
 * Checks the bill fields referenced by a workflow conditional rule. The rule's plugin string is
 * checked first. Then each condition entry is checked in two ways: its parameter number is wrapped
 * in braces and validated as an expression, and, for entries whose value type is "fieldVal", the
 * "value" member of the value JSON is validated the same way. setValidationObjType fills the error
 * key map with an object type label, and any objName, objType and info passed in params override
 * it. Operations are not collected.
 */
package kd.bos.workflow.validation.validator.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 条件规则
 */
public class ConditionRuleBillInfoCollector implements AbstractBillInfoCollector<ConditionalRuleEntity> {

    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        // The default label is written first so that an objType in params can replace it.
        keyMap.put("objType", ResManager.loadKDString("条件规则 ", "SequenceflowValidator_3", "bos-wf-engine"));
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
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, ConditionalRuleEntity conditionalRule, String entityNumber, String entityId, Map<String, Object> params) {
        if (conditionalRule==null){
            return;
        }
        // The plugin string is validated before any condition entry, so its errors come first in
        // the list.
        String pluginStr = conditionalRule.getPlugin();
        ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap, ResManager.loadKDString("插件参数%s", "ConditionRuleBillInfoCollector_1", "bos-wf-engine"," "), pluginStr);

        // 条件参数列表
        List<ConditionalEntity> conditionalEntities = conditionalRule.getEntryentity();

        if (conditionalEntities != null) {
            for (ConditionalEntity conditionalEntity : conditionalEntities) {
                String paramNumber = conditionalEntity.getParamnumber();

                // For start conditions and dynamic-scheme conditions the parameter number holds
                // more than a field key, so the first run of word characters and dots after
                // "value=" is cut out. For example, "type=f,value=org.name" becomes "org.name".
                // When the pattern does not match, the full string is kept.
                if (params != null && ("true".equals(params.get("isStartCondition")) || "true".equals(params.get("isDynSchemeCondition")))) {
                    // 来自开始的条件规则，取后缀，转表达式
                    final Pattern pattern = Pattern.compile("value=([\\w\\.]+)");
                    Matcher matcher = pattern.matcher(paramNumber);
                    if (matcher.find()) {
                        paramNumber = matcher.group(1);
                    }
                }
                // The key is wrapped as "{key}" so the expression validator reads it as a single
                // field reference.
                if (StringUtils.isNotEmpty(paramNumber)) {
                    ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, ValidatorUtil.strConcatWithSpaces(""), "{" + paramNumber + "}");
                }

                // 条件配置-取值类型为取值时，参数值
                String valueType = conditionalEntity.getValuetype();
                // 参数值（json）
                String value = conditionalEntity.getValue();
                // Only "fieldVal" entries are checked here. Their value is JSON, for example
                // {"value":"billno"}, which is validated as "{billno}".
                if ("fieldVal".equals(valueType) && StringUtils.isNotEmpty(value)) {
                    Map valueMap = JSONObject.parseObject(value, Map.class);
                    // An entry whose JSON has no "value" member skips only the value check,
                    // because the parameter number was already checked above.
                    if (valueMap == null || valueMap.get("value") == null) {
                        continue;
                    }

                    // 表达式体
                    String exp = valueMap.get("value").toString();

                    ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, ValidatorUtil.strConcatWithSpaces(""), "{" + exp + "}");
                }
            }
        }
    }

    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, ConditionalRuleEntity conditionalRule, String entityNumber, String entityId, Map<String, Object> params) {
        // ignore
    }
}
