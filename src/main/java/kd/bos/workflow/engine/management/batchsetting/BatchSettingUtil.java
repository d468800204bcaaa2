/*
 * Gathers the static helpers behind batch editing of workflow process properties and dynamic
 * config schemes. It picks a property setter by scheme type, launches the batch job in a realtime
 * job form and reads its result when the form closes. It also arbitrates a data mutex between
 * batch setting and scheme saving, so that neither can run while the other holds its lock. The
 * rest are checks on property values, expressions, conditions and participants, a test for whether
 * a process definition can be deleted, permission and button-caption lookups, and a builder for
 * SQL-style IN lists.
 */
package kd.bos.workflow.engine.management.batchsetting;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.cmd.management.CreateProcessInfoEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * Holds only static state, which the static initializer fills once when the class loads and which
 * is read afterwards.
 */
public class BatchSettingUtil {

    /**
     * Private so the class is used only through its static members.
     */
    private BatchSettingUtil() {
    }

    private static Log log = LogFactory.getLog(BatchSettingUtil.class);
    /**
     * Filled from ConditionalRuleType.getTypes() and read by isConditionProperty to decide whether
     * a map value is a condition.
     */
    private static Set<String> conditionTypes = new HashSet<>(16);
    /**
     * Only the keys "default" and "custom" are registered.
     */
    private static Map<String, IPropertiesBatchSetter> settersMap = new HashMap<>();
    /**
     * Matches brace placeholders and captures the inner name without the surrounding spaces, e.g.
     * "{ proc.amount }" yields group 1 "proc.amount"; only word characters, dots and underscores
     * are allowed inside.
     */
    private static Pattern pattern = Pattern.compile("\\{\\s*([\\w\\._]+?)\\s*\\}");
    static {
        settersMap.put("default", new DefaultSchemePropertiesBatchSetter());
        settersMap.put("custom", new CustomSchemePropertiesBatchSetter());
        conditionTypes.addAll(ConditionalRuleType.getTypes());
    }

    /**
     * Returns null for any scheme type other than "default" or "custom".
     */
    public static IPropertiesBatchSetter getPropertiesBatchSetter(String schemeType) {
        return settersMap.get(schemeType);
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b"; duplicates collapse into
     * one entry, and empty input gives an empty set.
     */
    public static Set<String> getStencilTypesFormString(String typesStr){
        if (WfUtils.isEmpty(typesStr)) {
            return new HashSet<>();
        }
        String[] types = typesStr.split(",");
        Set<String> stencilTypes = new HashSet<>(types.length);
        for (String type : types) {
            stencilTypes.add(type);
        }
        return stencilTypes;
    }

    /**
     * The new resource reuses the scheme entity's JSON resource id, and the command runs inside
     * the caller's command context.
     */
    public static void createProcessInfo(CommandContext commandContext, DynamicConfigSchemeEntity entity, String data) {
        ResourceEntity resource = commandContext.getResourceEntityManager().create();
        resource.setId(entity.getJsonResourceId());
        resource.setData(data);
        new CreateProcessInfoEntityCmd(resource, entity).execute(commandContext);
    }

    /**
     * The job runs as the current user, whose id must parse as a long. It gets a fresh random UUID
     * on each dispatch.
     */
    public static void dispatchJobFormInfo(IFormView view, AbstractFormPlugin plugin, BatchSettingJobInfo info) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("wf");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(info.getName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(info.getTaskClassname());
        jobInfo.setRunByLang(RequestContext.get().getLang());
        jobInfo.setParams(info.getParams());
        // The "taskcloseback" action key sends the job form's close event back to the plugin,
        // which is expected to call batchSettingTaskCloseCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(info.getCaption());
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        // The form may be moved to the background, but the user cannot stop the job.
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName(info.getClickClassName());
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * Returns true only when the returned task info shows the task has ended and its result data
     * has success equal to Boolean.TRUE; every other path returns false.
     */
    public static boolean batchSettingTaskCloseCallBack(IFormView view, ClosedCallBackEvent e) {
        // Runs before the return data is inspected, so the batch-setting lock is freed whether the
        // job succeeded, failed or returned nothing.
        releaseBatchSettingMutexLock("batch_setting_properties");
        Object returnData = e.getReturnData();

        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>)returnData;
            String taskInfoStr = (String)data.get("taskinfo");
            if (WfUtils.isEmpty(taskInfoStr)) {
                log.debug("taskinfo is empty!");
                return false;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // A task that has not ended falls through to the final return false and shows no
            // message.
            if (taskInfo.isTaskEnd()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> result = (Map<String, Object>)SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                // Boolean.TRUE.equals means a missing flag or the string "true" counts as failure.
                if (Boolean.TRUE.equals(result.get("success"))) {
                    return true;
                } else {
                    String errormsg = (String)result.get("errormsg");
                    view.showErrorNotification(String.format(ResManager.loadKDString("操作失败，原因：“%s”。", "BatchSettingUtil_1", "bos-wf-engine"), errormsg));
                    return false;
                }
            }
        } else {
            log.debug("returnData is null!");
        }
        return false;

    }

    /**
     * Two lock ids compete within one mutex group: "save_dynamic_scheme" for saving a scheme and
     * any other id for batch setting. A save is refused while "batch_setting_properties" is held;
     * a batch setting is refused while either that lock or the save lock is held. When no mutex
     * group is configured, success is reported without taking any lock.
     */
    public static MutexResult requireBatchSettingMutexLock(String dataObjId) {
        MutexResult result = new MutexResult();
        final String entityId = "wf_processinfo";
        final String opKey = "batchsetting";
        final String mutexGroupId = MutexHelper.getMutexGroupId(entityId, opKey);
        if (WfUtils.isEmpty(mutexGroupId)) {
            result.setSuccess(true);
            return result;
        }
        final String userId = RequestContext.get().getUserId();
        // Closing the mutex can throw IOException, which is wrapped in a KDException with the code
        // MUTEX_REQUIRE_ERROR.
        try (final DataMutex dataMutex = DataMutex.create()) {
            // 保存配置方案时，检查是否有批量设置的锁占用
            // 有批量设置的锁，则保存会失败
            if ("save_dynamic_scheme".equals(dataObjId)) {
                Map<String, String> batchSetLock = dataMutex.getLockInfo("batch_setting_properties", mutexGroupId, entityId);
                if (batchSetLock != null) {
                    log.debug(String.format("当前已有批量设置的锁，%s 申请保存配置方案的锁失败。 ", userId));
                    setFailedMutexResult(result, batchSetLock);
                    return result;
                }
                boolean isSaveLocked = dataMutex.require(dataObjId, mutexGroupId, entityId, opKey, true);
                result.setSuccess(isSaveLocked);
                if (!isSaveLocked) {
                    // A refused require records the holder taken from the mutex's own lock info,
                    // not from the earlier lookups.
                    setFailedMutexResult(result, dataMutex.getLockInfo());
                }
                return result;
            }

            // 批量设置时，检查是否有其他人在批量设置以及在保存方案
            // 有批量设置的锁，则批量设置会失败
            Map<String, String> batchSetLock = dataMutex.getLockInfo("batch_setting_properties", mutexGroupId, entityId);
            if (batchSetLock != null) {
                log.debug(String.format("当前已有批量设置的锁，%s 申请批量设置的锁失败。 ", userId));
                setFailedMutexResult(result, batchSetLock);
                return result;
            }
            // 有保存配置方案的锁，则批量设置会失败
            Map<String, String> schemeModifyLock = dataMutex.getLockInfo("save_dynamic_scheme", mutexGroupId, entityId);
            // Requires the lock only when no scheme save is in progress.
            if (schemeModifyLock == null) {
                boolean isSuccess = dataMutex.require(dataObjId, mutexGroupId, entityId, opKey, true);
                result.setSuccess(isSuccess);
                if (!isSuccess) {
                    setFailedMutexResult(result, dataMutex.getLockInfo());
                }
            } else {
                log.debug(String.format("当前已有配置方案保存的锁，%s 申请批量设置的锁失败。 ", userId));
                setFailedMutexResult(result, schemeModifyLock);
                return result;
            }
        } catch (IOException e) {
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("申请互斥锁出错，原因：%s。",
                            "BatchSettingUtil_2", "bos-wf-engine"), e.getMessage()));
            throw new KDException(e, ec);
        }
        return result;
    }

    /**
     * Always marks failure; the holder's user id is set only when lock info has a non-empty
     * "userid", which must be numeric.
     */
    private static void setFailedMutexResult(MutexResult result, Map<String, String> lockInfo) {
        result.setSuccess(false);
        if (lockInfo == null) return;
        String userIdStr = lockInfo.get("userid");
        if (WfUtils.isNotEmpty(userIdStr)) {
            result.setUserId(Long.parseLong(userIdStr));
        }
    }

    public static void releaseBatchSettingMutexLock(String dataObjId) {
        // Uses the same entity and operation key as requireBatchSettingMutexLock, so it releases
        // the lock taken there for the same dataObjId.
        MutexHelper.release("wf_processinfo", "batchsetting", dataObjId);
    }

    /**
     * The tip names the user from result.getUserName().
     */
    public static void showRequireFailedTip(IFormView view, MutexResult result) {
        view.showMessage(String.format(ResManager.loadKDString("“%s”正在进行流程属性批量设置或方案设置，请稍后再试或联系管理员。",
                "BatchSettingUtil_3", "bos-wf-engine"), result.getUserName()));
    }

    @SuppressWarnings("unchecked")
    public static Object getPropertyValue(Map<String,Object> cellProperties, BatchSettingProperty batchSettingProperty) {
        String group = batchSettingProperty.getGroup();
        String property = batchSettingProperty.getProperty();
        String path = property;
        if (WfUtils.isNotEmpty(group)) {
            path = String.format("%s.%s", group, property);
        }
        return BpmnModelUtil.getProperty(cellProperties, path);
    }

    /**
     * Exact, case-sensitive comparison.
     */
    public static boolean isStandardDecisionOption(String number) {
        return "Consent".equals(number) || "Reject".equals(number);
    }

    /**
     * Returns true at the first placeholder whose name starts with none of the given prefixes.
     * With prefixes ["proc."], "{proc.x}+{bill.y}" gives true because of "bill.y"; an expression
     * with no placeholders gives false.
     */
    public static boolean isExpressionHasNotCommonExpression(String expression, List<String> expressions) {
        if (WfUtils.isEmpty(expression)) {
            return false;
        }
        Matcher matcher = pattern.matcher(expression);
        while (matcher.find()) {
            String number = matcher.group(1);
            boolean matched = isExpressionMatched(number, expressions);
            if (!matched) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the rows under "entryentity" and returns true at the first row whose "paramnumber"
     * matches no prefix. A null paramnumber counts as unmatched.
     */
    public static boolean isConditionHasNotCommonExpression(Map<String, Object> condition, List<String> expressions) {
        if (condition == null) {
            return false;
        }

        List<Map<String, Object>> items = (List<Map<String, Object>>)condition.get("entryentity");
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (Map<String, Object> item : items) {
            String paramnumber = (String)item.get("paramnumber");
            boolean matched = isExpressionMatched(paramnumber, expressions);
            if (!matched) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix match: a null number never matches, and an empty prefix list matches nothing.
     */
    private static boolean isExpressionMatched(String number, List<String> expressions) {
        for (String expression : expressions) {
            if (number != null && number.startsWith(expression)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only "relation" participants with a reference are checked. References starting with "ENTI_"
     * or "ENTRY_" count as common.
     */
    public static boolean isParticipantReferNotCommonExpression(String type, String referencePerson) {
        if (!"relation".equals(type) || WfUtils.isEmpty(referencePerson)) {
            return false;
        }
        if (referencePerson.startsWith("ENTI_") || referencePerson.startsWith("ENTRY_")) {
            return false;
        }
        // Removes every "PROC_" occurrence, so "PROC_initiator" becomes "initiator" and returns
        // false, while "PROC_manager" becomes "manager" and returns true.
        String expression = referencePerson.replace("PROC_", "");

        return !"initiator".equals(expression) && !"lastAssignee".equals(expression);
    }

    /**
     * True only for a map whose "type" entry is a String found in conditionTypes.
     */
    public static boolean isConditionProperty(Object value) {
        if (!(value instanceof Map)) {
            return false;
        }
        Map<String, Object> map = (Map<String, Object>)value;
        Object type = map.get("type");
        if (type instanceof String) {
            return conditionTypes.contains(type.toString());
        }
        return false;
    }

    /**
     * Deletable only when the definition is not the newest version, its enable value equals state
     * (when state is non-null), and it has no executions.
     */
    public static boolean isProcessInfoCanBeDeleted(CommandContext commandContext, Long procDefId, String state) {
        String field = String.format("%s,%s", "versionstate", "enable");
        // Loads only the versionstate and enable fields that the checks below read.
        ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                .findById(procDefId, field);
        if ("newest".equals(processDefinition.getVersionState())) {
            log.debug(String.format("%s is the newest.", procDefId));
            return false;
        } else if (state != null && !state.equals(processDefinition.getEnable())) {
            log.debug(String.format("%s state is %s, expected: %s", procDefId, processDefinition.getEnable(), state));
            return false;
        }
        // Checked last, so the count query runs only after the cheaper field checks pass.
        long count = commandContext.getExecutionEntityManager().countExecutionsByProcDefId(procDefId);
        if (count > 0) {
            log.debug(String.format("%s has running executions.", procDefId));
            return false;
        }
        return true;
    }

    public static boolean hasAdvancedSettingPermission() {
        // The permission is checked for the current user against the wf_processinfo entity.
        return PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac",
            "wf_processinfo", "1CWJCD1V3PLN");
    }

    public static String getGeneralBatchSetBtnName() {
        return ResManager.loadKDString("批量修改", "BatchSettingUtil_4", "bos-wf-engine");
    }
    /**
     * Uses the same text and resource key as getGeneralBatchSetBtnName, so both forms give the
     * same caption.
     */
    public static MultiLangEnumBridge getGeneralBatchSetBtnBridgeName() {
      return new MultiLangEnumBridge("批量修改", "BatchSettingUtil_4", "bos-wf-engine");
    }

    public static String getAdvancedBatchSetBtnName() {
        return ResManager.loadKDString("属性批量设置", "BatchSettingUtil_5", "bos-wf-engine");
    }
    /**
     * Pairs with getAdvancedBatchSetBtnName through the same resource key.
     */
    public static MultiLangEnumBridge getAdvancedBatchSetBtnBridgeName() {
      return new MultiLangEnumBridge("属性批量设置", "BatchSettingUtil_5", "bos-wf-engine");
    }

    /**
     * Builds a parenthesized, comma-separated list, e.g. [1, 2, 3] gives "(1,2,3)" and an empty
     * collection gives "()".
     */
    public static String getInCondition(Collection<Long> values) {
        int index = 0;
        int size = values.size();
        StringBuilder sb = new StringBuilder("(");
        for (Long value : values) {
            sb.append(value);
            // Comparing the index with size - 1 keeps a trailing comma off the last element.
            if(index < size - 1) {
                sb.append(',');
            }
            index++;
        }
        sb.append(')');
        return sb.toString();
    }
}
