/*
 * Defines built-in condition variables, each holding a localized name and a value of the form
 * fieldVar('<entity>','<field>','<type>'). buildBuiltInTree and parseExpressionProperty publish
 * these values as tree nodes and as ExpressionProperty objects. replaceVars takes a QFilter whose
 * value contains fieldVar text. It extracts the three arguments with parseFieldVars, resolves them
 * through fieldVar against an ExtContext, and writes the result back into the filter. "_cur" reads
 * the context's init-bill data, "_break" reads its current-bill data, and any other entity number
 * is resolved through the context maps plus a database query.
 */
package kd.bos.workflow.bizflow.graph.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MultiLangEnumBridge;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

public enum RelaConditionBuiltInVar {
    /**
     * The five-argument constructor builds the value, so this constant's value is
     * fieldVar('_cur','_entityNumber','String').
     */
    CURRENT_ENTITY_NUMBER("currentEntityNumber", "_cur", "_entityNumber", "String", new MultiLangEnumBridge(
            "查看来自单据的标识",
            "RelaConditionBuiltInVar_currentEntityNumber", "bos-wf-engine")),
    CURRENT_BILL_PKID("currentBillPkId", "_cur", "_id", "Long", new MultiLangEnumBridge(
            "查看来自单据记录的内码(pkId)",
            "RelaConditionBuiltInVar_currentBillPkId", "bos-wf-engine")),
    CURRENT_BILL_ENTRY_ID("currentBillEntryId", "_cur", "_entryId", "Long", new MultiLangEnumBridge(
            "查看来自单据的分录内码(entryId)",
            "RelaConditionBuiltInVar_currentBillEntryId", "bos-wf-engine")),
    BREAK_ENTITY_NUMBER("breakEntityNumber", "_break", "_entityNumber", "String", new MultiLangEnumBridge(
            "断点单据的标识",
            "RelaConditionBuiltInVar_breakEntityNumber", "bos-wf-engine")),
    BREAK_BILL_PKID("breakBillPkId", "_break", "_id", "Long", new MultiLangEnumBridge(
            "断点单据的内码(pkId)",
            "RelaConditionBuiltInVar_breakBillPkId", "bos-wf-engine")),
    BREAK_BILL_ENTRY_ID("breakBillEntryId", "_break", "_entryId", "Long", new MultiLangEnumBridge(
            "断点单据的分录内码(entryId)",
            "RelaConditionBuiltInVar_breakBillEntryId", "bos-wf-engine")),
    /**
     * fieldVar only recognizes "_entityNumber", "_id" and "_entryId" under a prefix, so the field
     * "_other" resolves to null. The switch in parseExpressionProperty has no case for this
     * constant, so its control, compare and value types stay unset.
     */
    BREAK_BILL_OTHER("breakBillOther", "_break", "_other", "Object", new MultiLangEnumBridge(
            "当前单据的其他字段(other)",
            "RelaConditionBuiltInVar_breakBillOther", "bos-wf-engine")),
    ;

    private String code;
    /**
     * Holds the fieldVar expression text. getCodeByValue and parseExpressionProperty match input
     * against it ignoring case.
     */
    private String value;
    private MultiLangEnumBridge name;

    public final static String BuiltVarPrefix_currentEntity = "_cur";
    public final static String BuiltVarPrefix_BreakEntity = "_break";
    public final static String SPECIAL_FIELD_ENTITY_NUMBER = "_entityNumber";
    public final static String SPECIAL_FIELD_ID = "_id";
    public final static String SPECIAL_FIELD_ENTRY_ID = "_entryId";

    public final static String FieldVarFunc = "fieldVar";
    /**
     * The placeholders are filled in order: entity number or prefix, field, then type or entry
     * name.
     */
    public final static String FieldVarFuncFormat = FieldVarFunc + "('%s','%s','%s')";

    private static Log logger = LogFactory.getLog(RelaConditionBuiltInVar.class);

    /**
     * Stores the value exactly as given, unlike the five-argument constructor, which formats it.
     */
    RelaConditionBuiltInVar(String code, String value, MultiLangEnumBridge name) {
        this.code = code;
        this.value = value;
        this.name = name;
    }

    RelaConditionBuiltInVar(String code, String entityNumber, String field, String type, MultiLangEnumBridge name) {
        this.code = code;
        // For example, ("_break", "_id", "Long") yields fieldVar('_break','_id','Long').
        this.value = String.format(FieldVarFuncFormat, entityNumber, field, type);
        this.name = name;
    }

    /**
     * Rewrites the filter in place. A null filter, a null value, or a value whose text lacks
     * "fieldVar" leaves the filter untouched.
     */
    public static void replaceVars(QFilter qFilter, RelaExtInnerHelper.ExtContext extCtx) {
        if (qFilter == null || qFilter.getValue() == null) {
            return;
        }
        // The value is turned into text whatever its type, so only its string form is searched for
        // the fieldVar call.
        String sValue = String.valueOf(qFilter.getValue());
        if (!sValue.contains(FieldVarFunc)) {
            return;
        }
        // If the text contains "fieldVar" but does not match the expected three-argument pattern,
        // this is null, and the filter's value becomes null.
        Object oValue = convertAndCall(sValue, extCtx);
        // A Set means several rows or entry ids resolved. An "=" comparison is switched to "in" so
        // the filter can compare against the collection; other operators are kept.
        if (oValue instanceof Set && "=".equalsIgnoreCase(qFilter.getCP())) {
            qFilter.__setCP("in");
        }
        qFilter.__setValue(oValue);
        // The substituted value is a plain literal, so the private expressValue flag is cleared by
        // reflection. If this fails, the error is logged and the new value stays in place.
        if (qFilter.isExpressValue()) {
            try {
                Field expressValue = QFilter.class.getDeclaredField("expressValue");
                expressValue.setAccessible(true);
                expressValue.set(qFilter, false);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Pattern.LITERAL matches the target as plain text. The replacement still goes through
     * Matcher.replaceAll, where '$' and '\' are interpreted.
     */
    private static String literalReplaceAll(String value, String target, String replacement) {
        Pattern pattern = Pattern.compile(target,
                Pattern.LITERAL);
        Matcher matcher = pattern.matcher(value);
        return matcher.replaceAll(replacement);
    }

    /**
     * The root's id is BuiltInGroup_ID, and it gets one child per constant in declaration order.
     * Each child's id is the constant's fieldVar value and its text is the localized name.
     */
    public static TreeNode buildBuiltInTree() {
        TreeNode rootNode = new TreeNode(null, BuiltInGroup_ID,  getBuiltInGroupName());
        for (RelaConditionBuiltInVar value : values()) {
            TreeNode childNode = new TreeNode(rootNode.getId(), value.getValue(), value.getName().loadKDString());
            rootNode.addChild(childNode);
        }
        return rootNode;
    }

    public static ExpressionProperty parseExpressionProperty(String value) {
        // This lookup only decides the early null return; the loop below repeats the same
        // case-insensitive match to build the result.
        RelaConditionBuiltInVar var = Arrays.stream(values()).filter(i -> i.getValue().equalsIgnoreCase(value)).findFirst().orElse(null);
        if (var == null) {
            return null;
        }
        // Number and expression both carry the fieldVar text, and the type is "function".
        for (RelaConditionBuiltInVar relaConditionBuiltInVar : values()) {
            if (relaConditionBuiltInVar.getValue().equalsIgnoreCase(value)) {
                ExpressionProperty prop = new ExpressionProperty();
                prop.setNumber(relaConditionBuiltInVar.getValue());
                prop.setExpression(relaConditionBuiltInVar.getValue());
                prop.setName(relaConditionBuiltInVar.getName().loadKDString());
                prop.setFullName(relaConditionBuiltInVar.getName().loadKDString());
                prop.setType("function");
                // Entity-number variables become text/String and id variables become number;
                // BREAK_BILL_OTHER matches no case.
                switch (relaConditionBuiltInVar) {
                    case CURRENT_ENTITY_NUMBER:
                    case BREAK_ENTITY_NUMBER:
                        prop.setControlType("text");
                        prop.setComparetype("String");
                        prop.setValuetype("String");
                        break;
                    case CURRENT_BILL_PKID:
                    case CURRENT_BILL_ENTRY_ID:
                    case BREAK_BILL_PKID:
                    case BREAK_BILL_ENTRY_ID:
                        prop.setControlType("number");
                        prop.setComparetype("number");
                        prop.setValuetype("number");
                        break;
                }
                return prop;
            }
        }
        return null;
    }

    /**
     * Returns the code, such as "currentBillPkId", of the first constant whose value matches
     * ignoring case, or null.
     */
    public static String getCodeByValue(String value) {
        for (RelaConditionBuiltInVar relaConditionBuiltInVar : values()) {
            if (relaConditionBuiltInVar.getValue().equalsIgnoreCase(value)) {
                return relaConditionBuiltInVar.getCode();
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * Blank input gives an immutable empty list. Otherwise only the first fieldVar occurrence is
     * read, so the list has either zero or three items. The first two arguments need at least one
     * non-quote character and the third may be empty: "fieldVar('_cur','_id','')" yields ["_cur",
     * "_id", ""].
     */
    public static List<String> parseFieldVars(String fieldVarStr) {
        if (StringUtils.isBlank(fieldVarStr)) {
            return Collections.emptyList();
        }
        String regex = "fieldVar\\('([^']+)','([^']+)','([^']*)'\\)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fieldVarStr);
        List<String> vars = new ArrayList<>(3);
        if (matcher.find()) {
            String param1 = matcher.group(1);
            String param2 = matcher.group(2);
            String param3 = matcher.group(3);
            vars.add(param1);
            vars.add(param2);
            vars.add(param3);
        }
        return vars;
    }

    /**
     * Returns the field argument, or the input unchanged when it does not parse into three
     * arguments.
     */
    public static String parseField(String fieldVarStr) {
        List<String> vars = parseFieldVars(fieldVarStr);
        if (vars.size() == 3) {
            return vars.get(1);
        }
        return fieldVarStr;
    }

    /**
     * Returns null when the text does not parse into exactly three arguments.
     */
    private static Object convertAndCall(String fieldVarStr, RelaExtInnerHelper.ExtContext extCtx) {
        List<String> vars = parseFieldVars(fieldVarStr);
        if (vars.size() == 3) {
            return RelaConditionBuiltInVar.fieldVar(vars.get(0), vars.get(1), vars.get(2), extCtx);
        }
        return null;
    }

    /**
     * For "_cur" and "_break", a field other than the three special ones falls through to the
     * final null.
     */
    public static Object fieldVar(String entityNumber, String field, String type, RelaExtInnerHelper.ExtContext extCtx) {
        if (BuiltVarPrefix_currentEntity.equalsIgnoreCase(entityNumber)) {
            if ((SPECIAL_FIELD_ENTITY_NUMBER.equalsIgnoreCase(field))) {
                return extCtx.getInitBillEntityNumber();
            }
            if ((SPECIAL_FIELD_ID.equalsIgnoreCase(field))) {
                return extCtx.getInitBillPkId();
            }
            if ((SPECIAL_FIELD_ENTRY_ID.equalsIgnoreCase(field))) {
                return extCtx.getInitBillEntryId();
            }
        } else if (BuiltVarPrefix_BreakEntity.equalsIgnoreCase(entityNumber)) {
            if ((SPECIAL_FIELD_ENTITY_NUMBER.equalsIgnoreCase(field))) {
                return extCtx.getCurrentBillEntityNumber();
            }
            if ((SPECIAL_FIELD_ID.equalsIgnoreCase(field))) {
                return extCtx.getCurrentBillPkId();
            }
            if ((SPECIAL_FIELD_ENTRY_ID.equalsIgnoreCase(field))) {
                return extCtx.getCurrentBillEntryId();
            }
        } else {
            // Any other entity number must have a primary key in the context map; otherwise the
            // error is logged and null is returned.
            if (!extCtx.getEntityNumber2pkidMap().containsKey(entityNumber)) {
                logger.error("find pkid by enityNumber error:" + entityNumber);
                return null;
            }
            Long pkid = extCtx.getEntityNumber2pkidMap().get(entityNumber);
            Set<Long> entryIds = extCtx.getEntityNumber2entryIdMap().get(entityNumber);
            // A missing entry-id set is replaced by an empty one, so the checks below need no null
            // test.
            if (entryIds == null) {
                entryIds = new HashSet<>(1);
            }
            // The primary key is excluded from the entry ids that are considered.
            entryIds.remove(pkid);
            QFilter pkFilter = new QFilter("id", "=", pkid);
            // When an entry name and entry ids exist, asking for "<type>.id" is answered directly
            // from the ids. For example, type "entryentity", field "entryentity.id" and ids {5, 7}
            // return the set {5, 7}, while a single id is returned as a Long. For any other field,
            // the query is narrowed by the entry ids.
            if (StringUtils.isNotBlank(type) && !entryIds.isEmpty()) {
                if ((type + ".id").equalsIgnoreCase(field)) {
                    if (entryIds.size() == 1) {
                        return entryIds.iterator().next();
                    }
                    return entryIds;
                }
                QFilter entryIdFilter = entryIds.size() == 1 ? new QFilter(type + ".id", "=", entryIds.iterator().next()) : new QFilter(type + ".id", "in", entryIds);
                pkFilter.and(entryIdFilter);
            } else if ("id".equalsIgnoreCase(field)) {
                return pkid;
            }
            // Loads only the requested field, filtered by primary key and, when present, entry
            // ids; an empty result is logged and gives null.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber, field, new QFilter[]{pkFilter});
            if (dynamicObjects == null || dynamicObjects.isEmpty()) {
                logger.error(String.format("load data empty:entityNumber-%s,field-%s,filter-%s", entityNumber, field, pkFilter));
                return null;
            }
            // One row yields a scalar. Several rows yield a set in which equal values collapse,
            // and replaceVars then turns "=" into "in".
            if (dynamicObjects.size() == 1) {
                return dynamicObjects.get(0).get(field);
            } else {
                Set<Object> res = new HashSet<>(dynamicObjects.size());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    res.add(dynamicObject.get(field));
                }
                return res;
            }
        }
        return null;
    }

    /**
     * Uses the same format as the constants, with entry filling the type slot that fieldVar treats
     * as the entry name.
     */
    public static String buildBreakBillFieldVar(String entityNumber, String field, String entry) {
        return String.format(FieldVarFuncFormat, entityNumber, field, entry);
    }

    /**
     * The group id equals the resource key used to load the group's localized name.
     */
    public final static String BuiltInGroup_ID = "RelaConditionBuiltInVar_BuiltInGroupName";
    public static String getBuiltInGroupName() {
        return ResManager.loadKDString(
                "内置变量",
                "RelaConditionBuiltInVar_BuiltInGroupName", "bos-wf-engine");
    }
}
