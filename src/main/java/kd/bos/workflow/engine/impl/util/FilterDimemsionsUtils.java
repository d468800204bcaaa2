/*
 * Resolves a dimension rule, given as a selection type plus parse info, into a list of dimension
 * values for a business record. Each entry point normalises its input from a map, a JSON string or
 * plain arguments, then dispatches on the type. Constant text is used directly. A business field
 * is read as a field value (ENTI_) or from entry rows (ENTRY_). An expression is evaluated against
 * the business object, taken from the current command context when possible, and results such as
 * single objects, comma-separated strings and collections are flattened. The Long variant converts
 * and deduplicates; the Object variant keeps raw values and duplicates.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.task.CRRDimenTypeConstant;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 解析维度规则
 *
 */
public class FilterDimemsionsUtils {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private FilterDimemsionsUtils() {
    }

    /**
     * 解析选项数据
     *
     * @param params
     * @return List<Long>
     */
    public static List<Long> parseOptionData(Map<String, Object> params) {
        // Each value is cast directly, so a value of another type throws ClassCastException. A
        // missing key yields null, and a null selectType matches no mode and gives an empty list.
        String entityNumber = (String) params.get("entityNumber");
        String businessKey = (String) params.get("businessKey");
        String selectType = (String) params.get("selectType");
        String parseInfo = (String) params.get("parseInfo");
        VariableScope scope = (VariableScope) params.get("scope");
        return parseOptionData(selectType, parseInfo, businessKey, entityNumber, scope);
    }

    /**
     * 解析选项数据
     *
     * @param paramsJson
     * @param businessKey
     * @param entityNumber
     * @return List<Long>
     */
    public static List<Long> parseOptionData(String paramsJson, String businessKey, String entityNumber,
                                             VariableScope execution) {
        // Only "selectType" and "parseInfo" are read from the JSON; businessKey, entityNumber and
        // execution come from the arguments.
        JSONObject parseObject = JSONObject.parseObject(paramsJson);
        String selectType = (String) parseObject.get("selectType");
        String parseInfo = (String) parseObject.get("parseInfo");
        return parseOptionData(selectType, parseInfo, businessKey, entityNumber, execution);
    }

    /**
     * 解析选项数据
     *
     * @param option
     * @param parseInfo
     * @param businessKey
     * @param entityNumber
     * @return List<Long>
     */
    public static List<Long> parseOptionData(String option, String parseInfo, String businessKey, String entityNumber,
                                             VariableScope execution) {
        // The option is compared with the CRRDimenTypeConstant values; any other option, null
        // included, returns an empty list.
        List<Long> dimensionIds = new ArrayList<>();
        try {
            if (CRRDimenTypeConstant.CONSTANT.getValue().equals(option)) {
                // Constant mode parses parseInfo as a single Long. Non-numeric text throws
                // NumberFormatException, which the catch passes on unchanged.
                dimensionIds.add(Long.valueOf(parseInfo));
            } else if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(option)) {
                dimensionIds = extractBusinessField(parseInfo, businessKey, entityNumber);
            } else if (CRRDimenTypeConstant.EXPRESSION.getValue().equals(option)) {
                dimensionIds = extractExpressField(parseInfo, businessKey, entityNumber, execution);
            }
        } catch (Exception e) {
            throw e;
        }
        // Copying through a LinkedHashSet drops duplicates while keeping first-seen order, so [5,
        // 3, 5] becomes [5, 3]. The copy is also a fresh mutable list, even when
        // extractBusinessField returned Collections.emptyList().
        return new ArrayList<>(new LinkedHashSet(dimensionIds));
    }

    /**
     * 获取表达式的值
     *
     * @param expressInfo
     * @return List<Long>
     */
    public static List<Long> extractExpressField(String expressInfo, String businessKey,
                                                 String entityNumber, VariableScope execution) {
        List<Long> dimensionIds = new ArrayList<>();
        DynamicObject dynObj = null;
        // When fromContext reports that the command context already holds the parsed object for
        // this entity and key, that object is reused instead of loading the record again.
        CommandContext commandContext = Context.getCommandContext();
        boolean hasFomrContext = ExpressionCalculatorUtil.fromContext(entityNumber, businessKey, commandContext);
        if (hasFomrContext) {
            dynObj = commandContext.getParsedBusinessObject();
        } else {
            dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
        }
        // Without a business object no expression is evaluated, and the list stays empty.
        if (dynObj != null) {
            // The raw expression is wrapped as a placeholder before evaluation against the object
            // and variable scope; for example, "a.b" becomes "${a.b}".
            String expression = "${" + expressInfo + "}";
            Object subjectObj = ExpressionCalculatorUtil.parseValue(dynObj, execution, expression, null);
            // Result shapes are tested in order and the first match returns. A null result, or a
            // type with no branch such as another numeric class, yields an empty list.
            if (subjectObj instanceof Long) {
                dimensionIds.add((Long) subjectObj);
                return dimensionIds;
            }
            if (subjectObj instanceof Integer) {
                // An Integer is widened by reparsing its text, so 7 becomes 7L.
                dimensionIds.add(Long.parseLong(String.valueOf(subjectObj)));
                return dimensionIds;
            }
            if (subjectObj instanceof DynamicObject) {
                // The primary key is cast to Long, so a key of any other type throws
                // ClassCastException.
                dimensionIds.add((Long) ((DynamicObject) subjectObj).getPkValue());
                return dimensionIds;
            }

            // 字符串值按逗号拆分
            if (subjectObj instanceof String) {
                String subjectStr = subjectObj.toString();
                if (WfUtils.isNotEmpty(subjectStr)) {
                    // For example, "12,ab,34" gives [12, 34], since "ab" fails isNumeric. A value
                    // made only of commas, such as ",,", splits into zero pieces because
                    // String.split drops trailing empty strings.
                    String[] subjectArr = subjectStr.split(",");
                    if (subjectArr == null || subjectArr.length == 0) {
                        return dimensionIds;
                    }
                    // 非数字项不收集
                    for (String subject : subjectArr) {
                        if (!StringUtils.isNumeric(subject)) {
                            continue;
                        }
                        dimensionIds.add(Long.valueOf(subject));
                    }
                }
                return dimensionIds;
            }

            if (subjectObj instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection coll = (MulBasedataDynamicObjectCollection) subjectObj;
                // Each row holds its referenced record under "fbasedataid". Rows whose reference
                // is null are skipped; the rest contribute that record's primary key as a Long.
                for (DynamicObject v : coll) {
                    DynamicObject basedata = v.getDynamicObject("fbasedataid");
                    if (basedata != null) {
                        dimensionIds.add((Long) basedata.getPkValue());
                    }
                }
            } else if (subjectObj instanceof Collection) {
                // Elements are handled one at a time. A DynamicObject gives its key, a string is
                // split as above, a Long is added and a nested multi-basedata collection is
                // unwrapped. Any other element, Integers included, is ignored.
                for (Object v : (Collection<?>) subjectObj) {
                    if (v instanceof DynamicObject) {
                        dimensionIds.add((Long) ((DynamicObject) v).getPkValue());
                        continue;
                    }

                    // 字符串值按逗号拆分
                    if (v instanceof String) {
                        String subjectStr = v.toString();
                        if (WfUtils.isNotEmpty(subjectStr)) {
                            String[] subjectArr = subjectStr.split(",");
                            if (subjectArr == null || subjectArr.length == 0) {
                                continue;
                            }
                            // 非数字项不收集
                            for (String subject : subjectArr) {
                                if (!StringUtils.isNumeric(subject)) {
                                    continue;
                                }
                                dimensionIds.add(Long.valueOf(subject));
                            }
                        }
                        continue;
                    }
                    if (v instanceof Long) {
                        dimensionIds.add((Long) v);
                        continue;
                    }

                    if (v instanceof MulBasedataDynamicObjectCollection) {
                        MulBasedataDynamicObjectCollection mulColl = (MulBasedataDynamicObjectCollection) v;
                        for (DynamicObject tmp : mulColl) {
                            DynamicObject basedata = tmp.getDynamicObject("fbasedataid");
                            if (basedata != null) {
                                dimensionIds.add((Long) basedata.getPkValue());
                            }
                        }
                    }

                }
            }
        }
        // The list may contain duplicates; the public parseOptionData removes them.
        return dimensionIds;
    }

    /**
     * 获取业务对象中的值
     *
     * @param businessField
     * @param businessKey
     * @param entityNumber
     * @return List<Long>
     */
    private static List<Long> extractBusinessField(String businessField, String businessKey, String entityNumber) {
        if (StringUtils.isBlank(businessField)) {
            // Blank input returns an immutable empty list.
            return Collections.emptyList();
        }
        List<Long> businessFields = new ArrayList<>(3);
        // "ENTI_" is tested before "ENTRY_", and a field containing neither returns an empty list.
        if (businessField.contains("ENTI_")) {
            Object fieldValue = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, businessField);
            if (fieldValue != null) {
                // A Long is kept only when WfUtils.isNotEmpty accepts it. A List is added as-is,
                // its elements assumed to be Long. Any other value type is dropped.
                if (fieldValue instanceof Long) {
                    Long value = (Long) fieldValue;
                    if (WfUtils.isNotEmpty(value)) {
                        businessFields.add(value);
                    }
                } else if (fieldValue instanceof List) {
                    businessFields.addAll((List<Long>) fieldValue);
                }
            }
        } else if (businessField.contains("ENTRY_")) {
            String newBusinessField = ExpressionCalculatorUtil.removeFieldPrefix(businessField);
            // The prefix-stripped field name followed by " id " is passed as the selection. Each
            // returned row's "id" is cast to Long and added, nulls included.
            DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber,
                    newBusinessField + " id ", businessKey);
            if (collection != null && collection.size() > 0) {
                for (DynamicObject fieldValue : collection) {
                    Long value = (Long) fieldValue.get("id");
                    businessFields.add(value);
                }
            }
        }
        return businessFields;
    }


    /**
     * 解析选项数据
     *
     * @param paramsJson
     * @param businessKey
     * @param entityNumber
     * @return List<Object>
     */
    public static List<Object> parseOptionObjectData(String paramsJson, String businessKey, String entityNumber,
                                                     VariableScope execution) {
        // Reads the same JSON keys as parseOptionData, but the values keep their original types.
        JSONObject parseObject = JSONObject.parseObject(paramsJson);
        String selectType = (String) parseObject.get("selectType");
        String parseInfo = (String) parseObject.get("parseInfo");
        return parseOptionObjectData(selectType, parseInfo, businessKey, entityNumber, execution);
    }

    /**
     * 解析选项数据
     */
    private static List<Object> parseOptionObjectData(String option, String parseInfo, String businessKey, String entityNumber,
                                                      VariableScope execution) {
        // Unlike the Long variant, constant text is added as the raw string without parsing, and
        // duplicates are not removed.
        List<Object> dimensionIds = new ArrayList<>(1);
        try {
            if (CRRDimenTypeConstant.CONSTANT.getValue().equals(option)) {
                dimensionIds.add(parseInfo);
            } else if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(option)) {
                dimensionIds = extractObjectBusinessField(parseInfo, businessKey, entityNumber);
            } else if (CRRDimenTypeConstant.EXPRESSION.getValue().equals(option)) {
                dimensionIds = extractObjectExpressField(parseInfo, businessKey, entityNumber, execution);
            }
        } catch (Exception e) {
            throw e;
        }
        return dimensionIds;
    }

    /**
     * 获取表达式的值
     *
     * @param expressInfo
     * @return List<Object>
     */
    private static List<Object> extractObjectExpressField(String expressInfo, String businessKey, String entityNumber,
                                                          VariableScope execution) {
        List<Object> dimensionIds = new ArrayList<>();
        DynamicObject dynObj = null;
        CommandContext commandContext = Context.getCommandContext();
        boolean hasFomrContext = ExpressionCalculatorUtil.fromContext(entityNumber, businessKey, commandContext);
        if (hasFomrContext) {
            dynObj = commandContext.getParsedBusinessObject();
        } else {
            dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
        }
        if (dynObj != null) {
            String expression = "${" + expressInfo + "}";
            // Loading and wrapping match extractExpressField, but key values and numeric strings
            // stay unconverted. There is no Long or Integer branch, so a result of either type
            // yields an empty list.
            Object subjectObj = ExpressionCalculatorUtil.parseValue(dynObj, execution, expression, null);
            if (subjectObj instanceof DynamicObject) {
                dimensionIds.add(((DynamicObject) subjectObj).getPkValue());
                return dimensionIds;
            }

            // 字符串值按逗号拆分
            if (subjectObj instanceof String) {
                String subjectStr = subjectObj.toString();
                if (WfUtils.isNotEmpty(subjectStr)) {
                    String[] subjectArr = subjectStr.split(",");
                    if (subjectArr == null || subjectArr.length == 0) {
                        return dimensionIds;
                    }
                    // 非数字项不收集
                    for (String subject : subjectArr) {
                        if (!StringUtils.isNumeric(subject)) {
                            continue;
                        }
                        // Numeric pieces are added as strings, so "12,ab" gives ["12"].
                        dimensionIds.add(subject);
                    }
                }
                return dimensionIds;
            }

            if (subjectObj instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection coll = (MulBasedataDynamicObjectCollection) subjectObj;
                for (DynamicObject v : coll) {
                    DynamicObject basedata = v.getDynamicObject("fbasedataid");
                    if (basedata != null) {
                        dimensionIds.add(basedata.getPkValue());
                    }
                }
            } else if (subjectObj instanceof Collection) {
                // Element handling matches extractExpressField, except that Long elements are
                // ignored along with other non-matching types.
                for (Object v : (Collection<?>) subjectObj) {
                    if (v instanceof DynamicObject) {
                        dimensionIds.add(((DynamicObject) v).getPkValue());
                        continue;
                    }

                    // 字符串值按逗号拆分
                    if (v instanceof String) {
                        String subjectStr = v.toString();
                        if (WfUtils.isNotEmpty(subjectStr)) {
                            String[] subjectArr = subjectStr.split(",");
                            if (subjectArr == null || subjectArr.length == 0) {
                                continue;
                            }
                            // 非数字项不收集
                            for (String subject : subjectArr) {
                                if (!StringUtils.isNumeric(subject)) {
                                    continue;
                                }
                                dimensionIds.add(subject);
                            }
                        }
                        continue;
                    }

                    if (v instanceof MulBasedataDynamicObjectCollection) {
                        MulBasedataDynamicObjectCollection mulColl = (MulBasedataDynamicObjectCollection) v;
                        for (DynamicObject dObject : mulColl) {
                            DynamicObject basedata = dObject.getDynamicObject("fbasedataid");
                            if (basedata != null) {
                                dimensionIds.add(basedata.getPkValue());
                            }
                        }
                    }
                }
            }
        }
        return dimensionIds;
    }

    /**
     * 获取业务对象中的值
     *
     * @param businessField
     * @param businessKey
     * @param entityNumber
     * @return List<Object>
     */
    private static List<Object> extractObjectBusinessField(String businessField, String businessKey,
                                                           String entityNumber) {
        if (StringUtils.isBlank(businessField)) {
            return Collections.emptyList();
        }
        List<Object> businessFields = new ArrayList<>(3);
        if (businessField.contains("ENTI_")) {
            Object fieldValue = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, businessField);
            // Any non-null value is accepted: a List is flattened into the result, and anything
            // else is added as one element, with no emptiness check.
            if (fieldValue != null) {
                if (fieldValue instanceof List) {
                    businessFields.addAll((List) fieldValue);
                } else {
                    businessFields.add(fieldValue);
                }
            }
        } else if (businessField.contains("ENTRY_")) {
            String newBusinessField = ExpressionCalculatorUtil.removeFieldPrefix(businessField);
            DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber,
                    newBusinessField + " id ", businessKey);
            if (collection != null && collection.size() > 0) {
                for (DynamicObject fieldValue : collection) {
                    // Row ids are added with whatever type the query returns, nulls included.
                    businessFields.add(fieldValue.get("id"));
                }
            }
        }
        return businessFields;
    }

}
