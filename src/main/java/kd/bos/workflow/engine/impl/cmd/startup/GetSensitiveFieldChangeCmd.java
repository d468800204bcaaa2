/*
 * Rebuilds, for a business record, the list of watched fields whose values changed since a
 * workflow task was dismissed, and reports them as a SensitiveFieldInfo. execute finds dismissed
 * tasks of the given category, either by task id or by the record's primary key. It reads a JSON
 * record of old field values stored as a process variable on the task's execution and passes it to
 * addSensitiveFieldChange. That method fills in current values from dataEntity: header fields
 * directly, entry rows through addEntryValue and extractEntityNewValue. compareValue and
 * buildChangeLog then turn the differing pairs into a multilingual log and a comma-joined list of
 * field names, using the static helpers that append text to every supported language of an
 * ILocaleString.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;

/**
 * Holds the inputs of one lookup; the fields are set once in the constructor and only read
 * afterwards.
 */
public class GetSensitiveFieldChangeCmd implements Command<SensitiveFieldInfo> {

    protected static Log logger = LogFactory.getLog(WfConfigurationUtil.class);

    /**
     * Used only in the error log message.
     */
    private String formId;
    /**
     * Operation key that a plain user task must list among its operations for the primary-key
     * branch to use that task.
     */
    private String opKey;
    /**
     * Current state of the record; supplies the primary key and the new values compared against
     * the stored old ones.
     */
    private DynamicObject dataEntity;
    /**
     * Matched against the task's category column in both queries.
     */
    private String nodeType;
    /**
     * When non-empty, selects the lookup by task id instead of by primary key.
     */
    private Long taskId;

    public GetSensitiveFieldChangeCmd(String formId, String opKey, DynamicObject dataEntity, String nodeType, Long taskId) {
        this.formId = formId;
        this.opKey = opKey;
        this.dataEntity = dataEntity;
        this.nodeType = nodeType;
        this.taskId = taskId;
    }

    @Override
    public SensitiveFieldInfo execute(CommandContext commandContext) {
        // Stays null when no dismissed task carries a stored record; on any exception the catch
        // logs it and whatever was built so far is returned.
        SensitiveFieldInfo sensitiveFieldInfo = null;
        try {
            Object pk = dataEntity.getPkValue();
            List<TaskEntity> tasks = new ArrayList<>();
            if (WfUtils.isNotEmpty(taskId)) {
                tasks = getTaskByTaskIdAndCategory(commandContext);
                for (TaskEntity taskEntity : tasks) {
                    String handleState = taskEntity.getHandleState();
                    // Only dismissed tasks are considered; the first one whose execution holds a
                    // stored record wins and the loop stops.
                    if ("dismissed".equals(handleState)) {
                        // 获取当前节点的流程变量中是否有敏感字段修改记录
                        String variableKey = taskEntity.getBusinessKey() + taskEntity.getTaskDefinitionKey().toLowerCase() + "sensitivefieldinfo";
                        Object variable = taskEntity.getExecution().getVariable(variableKey);
                        if (variable != null) {
                            logger.debug("variable:" + variable);
                            // The variable is expected to be a JSON string; any other type fails
                            // the cast and ends in the catch below.
                            sensitiveFieldInfo = addSensitiveFieldChange((String) variable);
                            addSensitiveFieldParams(pk, sensitiveFieldInfo, taskEntity);
                            break;
                        }
                    }
                }
            } else if (pk != null) {
                // Without a task id, every task of this record and category is a candidate.
                tasks = getTaskByBusinesskeyAndCategory(commandContext, pk);
                if (tasks != null && !tasks.isEmpty()) {
                    for (TaskEntity taskEntity : tasks) {
                        String handleState = taskEntity.getHandleState();
                        if ("dismissed".equals(handleState)) {
                            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
                            UserTask userTask = (UserTask) bpmnModel.getFlowElement(taskEntity.getTaskDefinitionKey());
                            boolean continueFlow = true;
                            // Plain user tasks must list opKey in their comma-separated
                            // operations, e.g. "submit,audit" accepts audit but not save; other
                            // task types skip this check.
                            if (BpmnModelUtil.instanceofUserTaskOnly(userTask.getType())) {
                                continueFlow = userTask != null && userTask.getOperationStr() != null && Arrays.asList(userTask.getOperationStr().split(",")).contains(opKey);
                            }
                            if (continueFlow) {
                                // 获取当前节点的流程变量中是否有敏感字段修改记录
                                String variableKey = taskEntity.getBusinessKey() + taskEntity.getTaskDefinitionKey().toLowerCase() + "sensitivefieldinfo";
                                Object variable = taskEntity.getExecution().getVariable(variableKey);
                                if (variable != null) {
                                    logger.debug("variable:" + variable);
                                    sensitiveFieldInfo = addSensitiveFieldChange((String) variable);
                                    addSensitiveFieldParams(pk, sensitiveFieldInfo, taskEntity);
                                    break;
                                }
                            }
                        }
                    }
                    // 如果有多条记录的话，取第一条.
                }
            }
        } catch (Exception e) {
            logger.error("formId:" + formId + ",operate：" + opKey + ",sensitiveFieldInfo:" + (sensitiveFieldInfo == null ? "null" : sensitiveFieldInfo.toString()) + ",errorInfo:" + e.getMessage() + ",stacktrace:" + WfUtils.getExceptionStacktrace(e));
        }
        return sensitiveFieldInfo;
    }

    private List<TaskEntity> getTaskByBusinesskeyAndCategory(CommandContext commandContext, Object pk) {
        TaskEntityManager taskMgr = commandContext.getProcessEngineConfiguration().getTaskEntityManager();
        // The business key column holds the record's primary key as text.
        QFilter q1 = new QFilter("businessKey", "=", pk.toString());
        QFilter q2 = new QFilter("category", "=", nodeType);
        return taskMgr.findByQueryFilters(new QFilter[]{q1, q2});
    }

    private List<TaskEntity> getTaskByTaskIdAndCategory(CommandContext commandContext) {
        TaskEntityManager taskMgr = commandContext.getProcessEngineConfiguration().getTaskEntityManager();
        QFilter q1 = new QFilter("id", "=", taskId);
        QFilter q2 = new QFilter("category", "=", nodeType);
        return taskMgr.findByQueryFilters(new QFilter[]{q1, q2});
    }

    private void addSensitiveFieldParams(Object pk, SensitiveFieldInfo sensitiveFieldInfo, TaskEntity task) {
        String taskdefinitionkey = task.getTaskDefinitionKey();
        // The changkey parameter is added only when at least one field differed, built from the
        // primary key and the lowercased node key.
        if (sensitiveFieldInfo.getIsSensitiveChange() && taskdefinitionkey != null) {
            Map<String, Object> params = new HashMap<>();
            String changkey = SensitiveFieldUtil.buildSensitiveFieldKey(pk.toString(), taskdefinitionkey.toLowerCase());
            params.put("changkey", changkey);
            sensitiveFieldInfo.setParams(params);
        }
    }

    private SensitiveFieldInfo addSensitiveFieldChange(String sensitivefieldrecordStr) {
        if (StringUtils.isBlank(sensitivefieldrecordStr)) {
            return null;
        }
        // Each record is keyed by field and holds at least name (language to text) and oldValue,
        // optionally userFormat; header fields use the bare field key, entry fields use
        // entry/rowPk/field.
        Map<String, Map<String, Object>> sensitivefieldrecords = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(sensitivefieldrecordStr, Map.class);
        // Remembers entry.field pairs already expanded, so each entry column is read from
        // dataEntity only once.
        Set<String> flag = new HashSet<>();
        Map<String, Map<String, Object>> resultSensitivefieldrecords = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> sensitivefieldrecordEntry : sensitivefieldrecords.entrySet()) {
            String key = sensitivefieldrecordEntry.getKey();
            Map<String, Object> oldValue = sensitivefieldrecordEntry.getValue();
            if (WfUtils.isNotEmpty(key)) {
                if (key.contains("/")) {
                    addEntryValue(sensitivefieldrecords, flag, key, oldValue, resultSensitivefieldrecords);
                } else {
                    Object value = dataEntity.get(key);
                    // recordMap is the same map as oldValue, so the next two puts leave its
                    // contents unchanged and the parsed record is updated in place.
                    Map<String, Object> recordMap = sensitivefieldrecords.get(key);
                    recordMap.put("name", recordMap.get("name"));
                    recordMap.put("oldValue", oldValue.get("oldValue"));
                    // 是否是用户界面格式化,false是用户界面格式化，true不是
                    Object userFormat = oldValue.get("userFormat");
                    Object newValue;
                    // Only the string "false" selects formatting through the record's field
                    // metadata; anything else, including absence, uses plain value formatting.
                    if (userFormat != null && "false".equals(userFormat)) {
                        newValue = SensitiveFieldUtil.formatValue(dataEntity, key, value);
                    } else {
                        newValue = SensitiveFieldUtil.formatValue(value);
                    }
                    recordMap.put("newValue", newValue);
                    resultSensitivefieldrecords.put(key, recordMap);
                }
            }
        }

        SensitiveFieldInfo sensitiveFieldInfo = new SensitiveFieldInfo();
        sensitiveFieldInfo.setSensitiveChangeMsg(resultSensitivefieldrecords);
        StringBuilder changeFieldNames = new StringBuilder();
        // 获取关键字段修改记录
        ILocaleString sensitiveChangeLog = compareValue(resultSensitivefieldrecords, changeFieldNames);
        // Non-empty only when compareValue found at least one field whose old and new values
        // differ.
        if (WfUtils.isNotEmpty(sensitiveChangeLog)) {
            sensitiveChangeLog = mulitLangAppend(WfUtils.getPromptWordLocaleString(//
                    "关键字段修改详情：", "GetSensitiveFieldChangeCmd_1", "bos-wf-engine"), sensitiveChangeLog);
            // Drops the trailing comma, e.g. "Amount,Supplier," becomes "Amount,Supplier".
            int length = changeFieldNames.length() - 1;
            if (length > 0) {
                changeFieldNames.deleteCharAt(length);
            }
            sensitiveFieldInfo.setChangeFieldNames(changeFieldNames.toString());
            sensitiveFieldInfo.setIsSensitiveChange(true);
        }
        // Set even when empty, so callers always get the log object compareValue built.
        sensitiveFieldInfo.setSensitiveChangeLog(sensitiveChangeLog);
        logger.debug("sensitiveFieldInfo:" + sensitiveFieldInfo.toString());
        return sensitiveFieldInfo;
    }

    private void addEntryValue(Map<String, Map<String, Object>> sensitivefieldrecords, Set<String> flag, String key, Map<String, Object> oldValue, Map<String, Map<String, Object>> resultSensitivefieldrecords) {
        // The key has the form entry/rowPk/field; indexes 0 and 2 are read, so it needs three
        // parts.
        String[] entrykey = key.split("/");
        Object sensitiveNameValue = oldValue.get("name");
        if (!flag.contains(entrykey[0] + "." + entrykey[2])) {
            extractEntityNewValue(sensitivefieldrecords, sensitiveNameValue, entrykey, flag, resultSensitivefieldrecords);
        }
        Map<String, Object> resultSensitivefieldMap = resultSensitivefieldrecords.get(key);
        Map<String, Object> recordMap = sensitivefieldrecords.get(key);
        //新值为空，且不为关联对象新值会被取值成空
        if (resultSensitivefieldMap == null || resultSensitivefieldMap.isEmpty()) {
            if (recordMap == null || recordMap.isEmpty()) {
                recordMap = new HashMap<>();
            }
            recordMap.put("newValue", null);
            resultSensitivefieldrecords.put(key, recordMap);
        }
    }

    /**
     * 比较字段值是否发生变化
     */
    private ILocaleString compareValue(Map<String, Map<String, Object>> sensitivefieldrecords, StringBuilder changeFieldNames) {
        ILocaleString sensitiveChangeLog = new LocaleString();

        Set<String> fieldNames = new HashSet<>();
        // The map is a HashMap, so changed fields appear in the log in no fixed order.
        for (Map.Entry<String, Map<String, Object>> sensitivefieldrecordEntry : sensitivefieldrecords.entrySet()) {
            Map<String, Object> recordMap = sensitivefieldrecordEntry.getValue();
            // 字符串比较
            if (!StringUtils.equals(sensitiveFieldStringFormat(recordMap.get("newValue")), sensitiveFieldStringFormat(recordMap.get("oldValue")))) {
                Map<String, Object> nameMap = (Map<String, Object>) recordMap.get("name");
                ILocaleString name = new LocaleString();
                for (Map.Entry<String, Object> nameEntry : nameMap.entrySet()) {
                    name.setItem(nameEntry.getKey(), WfUtils.isEmptyString(nameEntry.getValue()) ? "" : nameEntry.getValue().toString());
                }

                String localeName = name.getLocaleValue();
                sensitiveChangeLog = buildChangeLog(sensitiveChangeLog, recordMap, name);
                String filedKey = sensitivefieldrecordEntry.getKey();
                // Entry keys collapse to entry.field, so a column changed in several rows is named
                // only once.
                if (filedKey.contains("/")) {
                    String[] strings = filedKey.split("/");
                    filedKey = strings[0] + "." + strings[2];
                }
                if (fieldNames.add(filedKey)) {
                    // Uses the current language's name; the caller strips the final comma.
                    changeFieldNames.append(localeName).append(',');
                }
            }
        }

        return sensitiveChangeLog;
    }

    /**
     * 值格式化，如果是map类型的结构，key键值对需要排序
     */
    private String sensitiveFieldStringFormat(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Map) {
            // Sorting makes key order irrelevant: {b=2, a=1} and {a=1, b=2} both give "{a=1,
            // b=2}".
            Map<?, ?> sortedMap = new TreeMap<>((Map<?, ?>) value);
            return String.valueOf(sortedMap);
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Appends the segment 【name旧值：old；新值：new】； to every language; mulitLangAppendString changes
     * its argument in place, while mulitLangAppend results are reassigned.
     */
    private ILocaleString buildChangeLog(ILocaleString sensitiveChange, Map<String, Object> recordMap, ILocaleString name) {
        mulitLangAppendString(sensitiveChange, "【");
        mulitLangAppendString(sensitiveChange, name, "");
        sensitiveChange = mulitLangAppend(sensitiveChange,//
                WfUtils.getPromptWordLocaleString("旧值：", "GetSensitiveFieldChangeCmd_2", "bos-wf-engine"));

        // String.valueOf turns a null into "null", which addValueLog replaces with the localized
        // empty-value prompt.
        String oldValue = String.valueOf(recordMap.get("oldValue"));
        sensitiveChange = addValueLog(sensitiveChange, oldValue);
        sensitiveChange = mulitLangAppend(sensitiveChange,//
                WfUtils.getPromptWordLocaleString("；新值：", "GetSensitiveFieldChangeCmd_3", "bos-wf-engine"));

        String newValue = String.valueOf(recordMap.get("newValue"));
        sensitiveChange = addValueLog(sensitiveChange, newValue);
        mulitLangAppendString(sensitiveChange, "】；");
        return sensitiveChange;
    }

    private ILocaleString addValueLog(ILocaleString sensitiveChange, String value) {
        // A stored literal string "null" also prints as the empty-value prompt.
        if ("null".equals(value)) {
            sensitiveChange = mulitLangAppend(sensitiveChange,//
                    WfUtils.getPromptWordLocaleString("空值", "GetSensitiveFieldChangeCmd_4", "bos-wf-engine"));
        } else {
            mulitLangAppendString(sensitiveChange, String.valueOf(value));
        }
        return sensitiveChange;
    }


    /**
     * 抽取实体中字段的最新的值。
     */
    private void extractEntityNewValue(Map<String, Map<String, Object>> sensitivefieldrecords, Object sensitiveNameValue, String[] entrykey, Set<String> flag, Map<String, Map<String, Object>> resultSensitivefieldrecords) {
        // Marked before reading, so an empty or missing entry is not read again for other rows of
        // the same column.
        flag.add(entrykey[0] + "." + entrykey[2]);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(entrykey[0]);
        if (WfUtils.isNotEmptyForCollection(dynamicObjectCollection)) {
            // Threshold defaults to 30 rows; with 45 rows the 31st iteration returns, leaving rows
            // 31 to 45 out of the result.
            Integer sensitiveFieldsEntrythreshold = WfConfigurationUtil.getSensitiveFieldsEntrythreshold();
            if (sensitiveFieldsEntrythreshold == null) {
                sensitiveFieldsEntrythreshold = 30;
            }
            Integer num = 0;
            for (DynamicObject dynamic : dynamicObjectCollection) {
                num++;
                if (num > sensitiveFieldsEntrythreshold) {
                    return;
                }
                Object pkValue = dynamic.getPkValue();
                String key = entrykey[2];
                Object value = dynamic.get(key);
                // No stored record means the row was added after recording; the new map has no
                // oldValue, so it compares against "".
                Map<String, Object> recordMap = sensitivefieldrecords.get(String.join("/", entrykey[0], pkValue.toString(), entrykey[2]));
                if (recordMap == null) {
                    recordMap = new HashMap<>();
                }
                // 是否是用户界面格式化,false是用户界面格式化，true不是
                Object userFormat = recordMap.get("userFormat");
                Object newValue;
                if (userFormat != null && "false".equals(userFormat)) {
                    newValue = SensitiveFieldUtil.formatValue(dataEntity, dynamic, key, value);
                } else {
                    newValue = SensitiveFieldUtil.formatValue(value);
                }
                recordMap.put("newValue", newValue);
                // The name from the record that triggered expansion is given to every row of this
                // column.
                recordMap.put("name", sensitiveNameValue);

                // Primary key 0 marks an unsaved row; it is keyed by its sequence instead, e.g.
                // seq_5, after the record lookup has already used 0.
                if (Long.valueOf("0").equals(pkValue)) {
                    pkValue = "seq_" + dynamic.getString("seq");
                }
                resultSensitivefieldrecords.put(String.join("/", entrykey[0], pkValue.toString(), entrykey[2]), recordMap);
            }
        }
    }

    /**
     * Joins the two strings language by language with an empty separator; callers must use the
     * returned object.
     */
    public static ILocaleString mulitLangAppend(ILocaleString lString1, ILocaleString lString2) {
        return WfMultiLangUtils.jointILocaleString(lString1, lString2, "");
    }

    /**
     * For each supported language, sets existing text, then lstr's text, then string, treating
     * missing items as ""; changes lString and returns it.
     */
    public static ILocaleString mulitLangAppendString(ILocaleString lString, ILocaleString lstr, String string) {
        for (Lang lang : WfUtils.getSupportLangs()) {
            String l = lang.toString();
            String itemStr = WfUtils.isEmpty(lString.getItem(l)) ? "" : lString.getItem(l);
            String str = "";
            if (WfUtils.isNotEmpty(lstr)) {
                str = WfUtils.isNotEmpty(lstr.getItem(l)) ? lstr.getItem(l) : "";
            }
            lString.setItem(l, itemStr + str + string);
        }
        return lString;
    }

    /**
     * Appends the same text to every supported language of lString in place.
     */
    public static ILocaleString mulitLangAppendString(ILocaleString lString, String string) {
        for (Lang lang : WfUtils.getSupportLangs()) {
            String l = lang.toString();
            String itemStr = WfUtils.isEmpty(lString.getItem(l)) ? "" : lString.getItem(l);
            lString.setItem(l, itemStr + string);
        }
        return lString;
    }
}
