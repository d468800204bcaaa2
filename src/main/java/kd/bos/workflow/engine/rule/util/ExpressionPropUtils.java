/*
 * Turns a condition expression into an ExpressionProperty. getPropByExpression strips a "${...}"
 * wrapper, then either walks a "model." field path through the bill's entity metadata with
 * getFieldProp, or looks the text up among the process variables and node macros built by
 * getProcMacroProp, falling back to built-in variables. Results found are kept in the
 * ExpressionPropCache held as the command context attribute "propsCache", keyed by entity number
 * and expression.
 */
package kd.bos.workflow.engine.rule.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.workflow.bizflow.graph.util.RelaConditionBuiltInVar;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.rule.condition.constants.ConditionalRuleConstants;
import kd.bos.workflow.engine.rule.expression.property.ExpressionPropCache;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

/**
 * Resolves the expressions of conditions ("model.xxx" bill fields, "proc.xxx" process variables,
 * "&lt;node&gt;.&lt;macro&gt;" node macros and built-in variables) to what they refer to.
 */
public class ExpressionPropUtils {

    /**
     * Prefix of bill field paths; it is cut off before the rest is split on dots into segments.
     */
    private static final String MODEL = "model.";
    /**
     * Prefix of the keys that getProcMacroProp gives process variables, e.g. "proc.amount".
     */
    private static final String PROC = "proc.";
    /**
     * A four-digit year, one- or two-digit month and day, then optionally hour and minute with
     * optional seconds; "2024-5-1 8:30" matches, "2024/05/01" does not.
     */
    private static final Pattern DATE_VALUE = Pattern.compile("^\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{1,2}(:\\d{1,2})?)?$");

    private ExpressionPropUtils() {
    }

    /**
     * The property an expression refers to, or null when it refers to nothing known. A field that
     * the given bill lacks fails with a KDBizException when params hold "validateFlag" true.
     * Resolved properties are kept in the command's "propsCache" when there is one.
     */
    public static ExpressionProperty getPropByExpression(String expression, EntityMetadata metadata, Process process, Map<String, Object> params) {
        // Stripping the wrapper first lets "${model.a}" and "model.a" share one cache key and one
        // branch below.
        String exp = trimExpression(expression);
        if (WfUtils.isEmpty(exp)) {
            return null;
        }
        // An entity number in params wins over the metadata's key; the key is used only when
        // params have none.
        String entityNumber = params == null ? null : (String) params.get("entityNumber");
        if (WfUtils.isEmpty(entityNumber) && metadata != null) {
            entityNumber = metadata.getKey();
        }
        // E.g. "bill_x#model.amount"; with no entity number at all the key begins with "null#"
        // through string concatenation.
        String cacheKey = entityNumber + "#" + exp;
        ExpressionPropCache cache = getCache();
        ExpressionProperty prop = cache == null ? null : cache.get(cacheKey);
        if (prop != null) {
            return prop;
        }
        if (exp.startsWith(MODEL)) {
            // E.g. "model.entry.qty" becomes ["entry", "qty"], walked from the first segment.
            prop = getFieldProp(exp.substring(MODEL.length()).split("\\."), 0, metadata, exp);
            // Only a missing field with metadata given and validateFlag exactly Boolean.TRUE
            // fails. Without metadata the walk yields null and nothing is thrown.
            if (prop == null && metadata != null && params != null && Boolean.TRUE.equals(params.get("validateFlag"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("条件中的字段(%1$s)在单据(%2$s)中不存在。",
                        "ExpressionPropUtils_1", "bos-wf-engine"), exp.substring(MODEL.length()), entityNumber));
            }
        } else {
            Object macros = params == null ? null : params.get("procMacro");
            // A Map passed as "procMacro" is used as is. Otherwise the process's variables and
            // macros are built, or an empty map when process is null, so the lookup below never
            // meets a null map.
            Map<?, ?> macroProps = macros instanceof Map ? (Map<?, ?>) macros : getProcMacroProp(process, null, null);
            Object macro = macroProps.get(exp);
            // An absent entry, or one that is not an ExpressionProperty, falls back to the
            // built-in variables.
            prop = macro instanceof ExpressionProperty ? (ExpressionProperty) macro : RelaConditionBuiltInVar.parseExpressionProperty(exp);
        }
        // Null results are not cached, so an unknown expression is looked up again on each call.
        if (prop != null && cache != null) {
            cache.put(cacheKey, prop);
        }
        return prop;
    }

    /**
     * The process variables as "proc.&lt;number&gt;" and the node macros as "&lt;node id&gt;.&lt;macro
     * name&gt;", keyed by expression. Node macros are limited to the given macro type and to the
     * given node when these are not empty.
     */
    public static Map<String, ExpressionProperty> getProcMacroProp(Process process, String macroType, String nodeId) {
        // Insertion order puts variables before node macros; a repeated key replaces the value but
        // keeps its first position.
        Map<String, ExpressionProperty> props = new LinkedHashMap<>();
        if (process == null) {
            return props;
        }
        for (Variable variable : process.getVariables() == null ? new ArrayList<Variable>(0) : process.getVariables()) {
            // Number falls back to name: a variable with an empty number and the name "amount"
            // gets the key "proc.amount". A variable with neither is skipped.
            String number = WfUtils.isEmpty(variable.getNumber()) ? variable.getName() : variable.getNumber();
            if (WfUtils.isNotEmpty(number)) {
                ExpressionProperty prop = newProp(PROC + number, variable.getName(), "variable");
                prop.setFullName(variable.getName());
                props.put(prop.getNumber(), prop);
            }
        }
        for (FlowElement element : process.getFlowElementList()) {
            // When a node id is given, only that element's macros are collected.
            if (WfUtils.isNotEmpty(nodeId) && !nodeId.equals(element.getId())) {
                continue;
            }
            List<Macro> macros = BpmnModelUtil.loadDefaultNodeMacro(element, process.getProcessType(), element.getType());
            for (Macro macro : macros) {
                if (WfUtils.isNotEmpty(macroType) && !macroType.equals(macro.getType())) {
                    continue;
                }
                // The key uses the macro name and the label prefers the description. Element
                // "Task1" named "Approve" with macro "auditor" described as "Auditor" gives the
                // key "Task1.auditor" and the full name "Approve.Auditor".
                String name = WfUtils.isEmpty(macro.getDescription()) ? macro.getName() : macro.getDescription();
                ExpressionProperty prop = newProp(element.getId() + "." + macro.getName(), name, "macro");
                prop.setFullName(element.getName() + "." + name);
                prop.setControlType(macro.getDataType());
                props.put(prop.getNumber(), prop);
            }
        }
        return props;
    }

    /**
     * Whether the value is a date written out, e.g. "2024-05-01" or "2024-05-01 18:00:00",
     * rather than an expression.
     */
    public static boolean isDateFormatExpressionValue(String value) {
        // Null gives false; surrounding blanks are trimmed before matching.
        return value != null && DATE_VALUE.matcher(value.trim()).matches();
    }

    /**
     * Whether an expression's type is a date without a time of day.
     */
    public static boolean isExpressionDateType(String expressionType) {
        return ConditionalRuleConstants.DATATYPE_DATE.equalsIgnoreCase(expressionType);
    }

    /**
     * Walks the field path: an entry leads on to its fields, a base data field ends the path
     * (or leads on into the referenced entity when a field other than id follows).
     */
    private static ExpressionProperty getFieldProp(String[] path, int index, EntityMetadata metadata, String exp) {
        // Null metadata, as when a referenced entity cannot be read, ends the walk with null.
        if (metadata == null || index >= path.length) {
            return null;
        }
        // Every segment is looked up in this one flat key map, so an entry's fields are found
        // among the same metadata's items.
        Map<String, EntityItem<?>> items = new HashMap<>();
        for (EntityItem<?> item : metadata.getItems()) {
            items.put(item.getKey(), item);
        }
        for (int i = index; i < path.length; i++) {
            EntityItem<?> item = items.get(path[i]);
            if (item == null) {
                return null;
            }
            // An entry that is not at the end is passed over; an entry at the end yields an
            // "entryentity" property.
            if (item instanceof EntryEntity && i < path.length - 1) {
                continue;
            }
            // A trailing "id" counts as the end: in "model.customer.id", customer is last, so the
            // base data field itself is returned.
            boolean last = i == path.length - 1 || (i == path.length - 2 && "id".equals(path[i + 1]));
            String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
            if (item instanceof BasedataField) {
                String baseEntityId = ((BasedataField) item).getBaseEntityId();
                String refNumber = MetadataDao.getNumberById(baseEntityId);
                // When no number is found for the base entity id, the id itself stands as the
                // number.
                refNumber = refNumber == null ? baseEntityId : refNumber;
                if (!last) {
                    // E.g. "model.customer.name" reads the customer entity's runtime metadata and
                    // continues at "name" there.
                    String refId = MetadataDao.getIdByNumber(refNumber, MetaCategory.Entity);
                    EntityMetadata refMeta = refId == null ? null : (EntityMetadata) MetadataDao.readRuntimeMeta(refId, MetaCategory.Entity);
                    return getFieldProp(path, i + 1, refMeta, exp);
                }
                ExpressionProperty prop = newProp(exp, name, "field");
                prop.setControlType("F7");
                prop.setEntityNumber(refNumber);
                return prop;
            }
            // A plain field ends the walk even when segments are left, so "model.amount.x"
            // resolves to amount with the number "model.amount.x".
            ExpressionProperty prop = newProp(exp, name, "field");
            prop.setControlType(item instanceof EntryEntity ? "entryentity" : "field");
            return prop;
        }
        return null;
    }

    private static ExpressionProperty newProp(String number, String name, String type) {
        ExpressionProperty prop = new ExpressionProperty();
        prop.setNumber(number);
        prop.setExpression(number);
        prop.setName(name);
        prop.setType(type);
        return prop;
    }

    /**
     * "${model.a}" and "{model.a}" become "model.a".
     */
    private static String trimExpression(String expression) {
        if (expression == null) {
            return null;
        }
        String exp = expression.trim();
        // Only one leading "$" is removed, and braces only when both are present: "$model.a" gives
        // "model.a", while "{model.a" stays as is.
        if (exp.startsWith("$")) {
            exp = exp.substring(1);
        }
        if (exp.startsWith("{") && exp.endsWith("}")) {
            exp = exp.substring(1, exp.length() - 1).trim();
        }
        return exp;
    }

    private static ExpressionPropCache getCache() {
        CommandContext commandContext = Context.getCommandContext();
        Object cache = commandContext == null ? null : commandContext.getAttribute("propsCache");
        return cache instanceof ExpressionPropCache ? (ExpressionPropCache) cache : null;
    }
}
