/*
 * Completes one or more workflow approval tasks as a single engine command and reports the
 * outcome. The compensation constructor leads to a path that completes tasks one by one, records
 * comments, fires one batched completion event and revotes composite tasks, returning null on
 * success. Every other constructor leads to the batch path, which returns a JSON string of counts
 * and messages. That path blocks a duplicate in-flight request and drops tasks the user may not
 * see or whose process is being withdrawn. It then fills default audit variables, screens each
 * task for handwritten signature, task category, validation and fork rejection, and hands the
 * survivors to the task helper in one call. The shared variables map is changed in place
 * throughout and also feeds decision and signature resolution in getAuditParameters, so values put
 * early steer later steps.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskCompleteEventParams;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.util.WfCommonUtil;

// 批量处理审批任务
public class BatchCompleteTask implements Command<String> {
    /**
     * Key in variables read by isNeedDealWithCompositeTask; it has the same text as the literal
     * used there.
     */
    public static final String DEALWITHCOMPOSITETASK = "dealWithCompositeTask";
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Ids to complete; stays null when the command is built from a TaskEntity, in which case task
     * is used instead.
     */
    private Long[] taskids;
    private ILocaleString opinion;
    /**
     * Selects the compensation branch of execute; only the compensation constructor can set it.
     */
    private boolean compensation = false;
    /**
     * Shared audit variables; execute and getAuditParameters write defaults and decisions into
     * this map in place, so the map the caller passed in is changed as well.
     */
    private Map<String, Object> variables;
    /**
     * When true, each audit task must pass taskHelper.isValidate before it is counted as handled.
     */
    private boolean verify = false;
    /**
     * May stay null until getUserId fills it from the request context.
     */
    private Long userId;
    private TaskEntity task;
    /**
     * Null lets execute decide: asynchronous completion when more than one task is found.
     */
    private Boolean asyncTodo = null;
    /**
     * Same pattern as the literal used to build group keys in filterConflictingTasks.
     */
    private static final String LITERALPOINT = "%s.%s";
    /**
     * Filled by parseEventParams during the compensation loop and sent as one completion event
     * after it.
     */
    private List<TaskCompleteEventParams> taskCompleteEventParams = new ArrayList();
    /**
     * Same text as the control key read in judgeForkTaskCanReject and getAllForkTaskCanRejectKeys.
     */
    private static final String JOINNODEREJECTKEY = "lfn";

    /**
     * Each comma-separated segment goes through Long.valueOf, so a blank or non-numeric segment,
     * for example the middle one in "1,,2", throws NumberFormatException; an empty string leaves
     * taskids null.
     */
    public BatchCompleteTask(String taskIds, ILocaleString opinion, boolean verify, Map<String, Object> variables) {
        if (WfUtils.isNotEmpty(taskIds)) {
            String[] arrs = taskIds.split(",");
            this.taskids = new Long[arrs.length];
            int i = 0;

            for (String val : arrs) {
                this.taskids[i] = Long.valueOf(val);
                ++i;
            }
        }

        // userId is taken from variables only when that entry is non-blank, and the value must
        // already be a Long for the cast to succeed.
        if (variables != null && StringUtils.isNotBlank(variables.get("userId"))) {
            this.userId = (Long) variables.get("userId");
        }

        this.opinion = opinion;
        this.verify = verify;
        this.variables = variables;
    }

    // 补偿自动审批同意
    public BatchCompleteTask(Long[] taskids, Long userId, boolean compensation, Map<String, Object> variables) {
        this.taskids = taskids;
        this.compensation = compensation;
        this.variables = variables;
        this.userId = userId;
    }

    // 处理单个任务
    public BatchCompleteTask(Long taskId, Map<String, Object> variables) {
        // Wraps the single id in an array so it follows the same batch path as several ids.
        this.taskids = new Long[]{taskId};
        this.variables = variables;
    }

    // 根据任务实例处理
    public BatchCompleteTask(TaskEntity task, Long userId, Map<String,Object> variables, Boolean asyncTodo, boolean verify) {
        // The entity is supplied directly, so execute skips the id lookup and balance stays 0;
        // asyncTodo can force synchronous or asynchronous completion.
        this.task = task;
        this.variables = variables;
        this.userId = userId;
        this.asyncTodo = asyncTodo;
        this.verify = verify;
    }

    /**
     * The batch path answers with JSON holding success, failedCount, successCount, result,
     * message, successIds, failList and opType; success is true only when failedCount is 0.
     */
    @Override
    public String execute(CommandContext commandContext) {
        JSONObject jsonObject = new JSONObject();
        JSONArray successIds = new JSONArray();
        int failedCount = 0;
        int successCount = 0;
        // Number of requested ids that findByTaskIds did not return; it is added to failedCount at
        // the end.
        int balance = 0;
        // failList gets one message per failed task, while result joins the same messages into one
        // string.
        ArrayList<String> failList = new ArrayList();
        StringBuilder result = new StringBuilder();
        StringBuilder message = new StringBuilder();
        String resultFinal = "";
        String messageFinal = "";
        List<TaskEntity> tasks = null;
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        // Compensation path: each found task is completed on its own through CompleteTask rather
        // than through quickBatchCompleteTask.
        if (this.compensation) {
            tasks = commandContext.getTaskEntityManager().findByTaskIds(this.taskids, false);
            // If none of the ids is found, the first id is reported back as already handled.
            if (tasks != null && tasks.size() != 0) {
                Map<String, Object> varaibles = null;
                Long taskId = null;
                Long procinstanceId = null;
                // Called once before the loop; it also writes false back into variables, so the
                // map later handed to planCompensationTaskJob carries false.
                boolean dealWithCompositeTask = this.isNeedDealWithCompositeTask();
                // auditType is read straight from the caller's variables and is not defaulted on
                // this path.
                String auditType = (String) this.variables.get("auditType");
                List<Long> allTaskIds = new ArrayList(tasks.size());
                // Reassigned for each non-reject task, so after the loop it holds the composite
                // tasks of the last such task.
                List<TaskEntity> compositeTaskEntities = null;

                for (TaskEntity task : tasks) {
                    taskId = task.getId();
                    procinstanceId = task.getProcessInstanceId();
                    if (dealWithCompositeTask) {
                        if (!"reject".equalsIgnoreCase(auditType) && !"forceReject".equalsIgnoreCase(auditType)) {
                            // 补偿复合节点并生成作业
                            compositeTaskEntities = this.planBatchCompensationForCompositeTask(commandContext, taskId, procinstanceId, taskHelper);
                        }

                        // 记录需要重新计票的复合任务
                        if (this.isRevoteCompositeTask(task, auditType, identityLinkEntityManager)) {
                            allTaskIds.add(taskId);
                        }
                    }

                    // When variables already carry auditNumber, getAuditParameters returns
                    // this.variables itself, so the puts below also change the shared map;
                    // otherwise it returns a fresh map.
                    varaibles = this.getAuditParameters(task);
                    varaibles.put("taskCompensation", true);
                    varaibles.put("terminal", this.variables.get("terminal"));
                    // 记录审批意见及附件
                    if (this.variables.isEmpty() || this.variables.get("nocomment") == null) {
                        Comment comment = taskHelper.addComment(taskId, procinstanceId, this.userId, (String) null, varaibles);
                        taskHelper.addHiAttachment(comment, varaibles);
                    }
                    // 更新任务处理日志
                    if (this.variables.get("terminal") != null) {
                        taskHelper.updateTaskHandleLogForTasks(commandContext, task.getId(), this.variables.get("terminal"), this.getUserId());
                    }

                    // 构造任务完成事件参数
                    this.parseEventParams(task, this.variables);
                    // The transient flag exists only for the duration of CompleteTask and is
                    // removed right after, so it does not stay on the entity.
                    task.setTransientVariable("syncTaskComplete", true);
                    taskHelper.CompleteTask(task, this.getUserId(), varaibles, true);
                    task.removeTransientVariable("syncTaskComplete");
                }

                // 触发任务完成事件
                if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                    // One event covers the whole batch; its auditMessage comes from the parameters
                    // built for the last task in the loop.
                    Map<String, Object> eventMap = new HashMap();
                    Object auditMsg = null;
                    if (varaibles != null) {
                        auditMsg = varaibles.get("auditMessage");
                    }
                    eventMap.put("auditMessage", auditMsg);
                    eventMap.put("taskCompleteEventParams", this.taskCompleteEventParams);
                    new EventTriggerCmd(TaskEventTypeEnum.COMPLATE_TASK_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
                            .execute(commandContext);
                }

                // allTaskIds holds every task when auditType is a reject, and otherwise each task
                // that another user's identity link names as composite task.
                if (dealWithCompositeTask && WfUtils.isNotEmptyForCollection(allTaskIds)) {
                    // 对复合任务重新计票
                    (new RevoteCompositeTaskIdCmd(allTaskIds, compositeTaskEntities)).execute(commandContext);
                }

                // Success on the compensation path is signalled by null rather than by JSON.
                return null;
            }

            return String.format(ResManager.loadKDString("任务“%s”已处理。", "BatchCompleteTask_6", "bos-wf-engine", new Object[0]), this.taskids[0]);
        } else if (null == this.taskids && this.task == null) {
            return null;
        } else {
            // Dedup key: the entity id, or the ids joined with commas in the given order, for
            // example "11,12".
            String key = this.task != null ? this.task.getId().toString() : WfUtils.listToString(Arrays.asList(this.taskids), ",");
            // A request with the same key already in progress makes this call return null; the
            // finally block below releases the key again.
            if (TaskUtils.handledRequest("BatchCompleteTask", key)) {
                this.logger.debug("return cause of handledRequest cache");
                return null;
            } else {
                try {
                    if (this.task != null) {
                        tasks = new ArrayList();
                        tasks.add(this.task);
                    } else {
                        // Missing tasks shrink resultSize; for example 5 ids with 3 found give
                        // balance 2.
                        tasks = commandContext.getTaskEntityManager().findByTaskIds(this.taskids, true);
                        int resultSize = tasks == null ? 0 : tasks.size();
                        balance = this.taskids.length - resultSize;
                    }

                    if (WfUtils.isNotEmptyForCollection(tasks)) {
                        int processFailedCount;
                        String checkRightTips;
                        // A single task is checked with checkExtRightForSingle, and any returned
                        // tip ends the call at once with failedCount 1.
                        if (1 == tasks.size()) {
                            TaskEntity taskC = tasks.get(0);
                            checkRightTips = TaskUtils.checkExtRightForSingle(taskC.getEntityNumber(), taskC.getBusinessKey(), this.getUserId());
                            if (WfUtils.isNotEmpty(checkRightTips)) {
                                jsonObject.put("success", Boolean.FALSE);
                                jsonObject.put("failedCount", 1);
                                jsonObject.put("successCount", 0);
                                jsonObject.put("result", checkRightTips);
                                jsonObject.put("message", checkRightTips);
                                jsonObject.put("successIds", successIds);
                                failList.add(checkRightTips);
                                jsonObject.put("failList", failList);
                                jsonObject.put("opType", this.variables == null ? null : this.variables.get("batchOpType"));
                                return jsonObject.toJSONString();
                            }
                        } else {
                            // 校验实体的权限
                            processFailedCount = this.executeCheckingRightForBatch(tasks, failList, result);
                            // executeCheckingRightForBatch removes refused tasks from tasks in
                            // place and returns how many it removed.
                            failedCount += processFailedCount;
                        }

                        // 返回值已包含传入的失败数
                        processFailedCount = this.executeCheckWithdrawCacheForBatch(failedCount, tasks, failList, result);
                        failedCount = processFailedCount;
                        // Size 0 with exactly one failure can only come from a list that started
                        // with one task, so that task's message is returned before any audit
                        // variables are filled.
                        if (tasks.size() == 0 && failedCount == 1) {
                            jsonObject.put("success", Boolean.FALSE);
                            jsonObject.put("failedCount", 1);
                            jsonObject.put("successCount", 0);
                            jsonObject.put("result", result);
                            jsonObject.put("message", result);
                            jsonObject.put("successIds", successIds);
                            jsonObject.put("failList", failList);
                            jsonObject.put("opType", this.variables == null ? null : this.variables.get("batchOpType"));
                            return jsonObject.toJSONString();
                        }
                    }

                    // From here on variables is non-null, which the later steps rely on.
                    if (this.variables == null) {
                        this.variables = new HashMap(16);
                    }

                    // auditTime is the engine clock's current time in epoch milliseconds.
                    this.variables.put("auditTime", commandContext.getProcessEngineConfiguration().getClock().getCurrentTime().getTime());
                    if (WfUtils.isNotEmpty(this.opinion)) {
                        this.variables.put("auditMessage", this.opinion);
                    }

                    // A missing auditType defaults to approve, and a missing terminal defaults to
                    // the client of the current request.
                    if (this.variables.get("auditType") == null) {
                        this.variables.put("auditType", "approve");
                    }

                    if (this.variables.get("terminal") == null) {
                        this.variables.put("terminal", RequestContext.get().getClient());
                    }

                    // For rejects, both go-back flags default to the string "false" rather than a
                    // Boolean.
                    if ("reject".equalsIgnoreCase((String) this.variables.get("auditType")) || "forceReject".equalsIgnoreCase((String) this.variables.get("auditType"))) {
                        if (this.variables.get("allowRejectAndGoBack") == null) {
                            this.variables.put("allowRejectAndGoBack", "false");
                        }

                        if (this.variables.get("rejectBackToNode") == null) {
                            this.variables.put("rejectBackToNode", "false");
                        }
                    }

                    // auditUserId is set only when a user id is known at this point; the fallback
                    // in getUserId is not copied here.
                    if (WfUtils.isNotEmpty(this.userId)) {
                        this.variables.put("auditUserId", this.userId);
                    }

                    // 未指定时，多于一个任务则异步处理
                    boolean async = true;
                    // For example three tasks and no asyncTodo give async true, while one task
                    // gives false.
                    if (this.asyncTodo != null) {
                        async = this.asyncTodo;
                    } else {
                        async = tasks.size() > 1;
                    }

                    // The map cannot be empty here because auditTime was just put into it.
                    if (!this.variables.isEmpty()) {
                        // Any batchOpType other than approve is treated as reject and overrides
                        // auditType to reject.
                        if (this.variables.get("batchOpType") != null) {
                            if ("approve".equalsIgnoreCase((String) this.variables.get("batchOpType"))) {
                                this.variables.put("handleWay", "batchagree");
                                this.variables.put("auditName", ResManager.loadKDString("同意", "BatchCompleteTask_11", "bos-wf-engine", new Object[0]));
                            } else {
                                this.variables.put("handleWay", "batchreject");
                                this.variables.put("auditType", "reject");
                                this.variables.put("auditName", ResManager.loadKDString("驳回", "BatchCompleteTask_12", "bos-wf-engine", new Object[0]));
                            }
                        } else if ("api".equals(this.variables.get("terminal"))) {
                            String auditType = (String) this.variables.get("auditType");
                            if ("approve".equalsIgnoreCase(auditType)) {
                                this.variables.put("handleWay", "agreeapi");
                            } else if ("reject".equalsIgnoreCase(auditType)) {
                                this.variables.put("handleWay", "rejectapi");
                            } else if ("terminate".equalsIgnoreCase(auditType)) {
                                this.variables.put("handleWay", "terminateapi");
                            }
                        }
                    }

                    List<TaskEntity> ts = new ArrayList();
                    StringBuilder sb = new StringBuilder();
                    // checkMap keeps only the first handled task of each process instance, and
                    // needQueryTaskIds gathers each handled task whose process instance occurs
                    // more than once. For example tasks A and B of process 5 add A and B, and a
                    // later C of process 5 adds A and C; these ids feed filterConflictingTasks.
                    Map<Long, Set<Long>> checkMap = new HashMap();
                    Set<Long> needQueryTaskIds = new HashSet();
                    if (WfUtils.isNotEmptyForCollection(tasks)) {
                        // Filled only for rejects, with keys of fork-join variables that already
                        // exist.
                        Map<String, Boolean> judgeForkTaskCanRejectKeys = new HashMap(tasks.size());
                        if ("reject".equalsIgnoreCase((String) this.variables.get("auditType")) || "forceReject".equalsIgnoreCase((String) this.variables.get("auditType"))) {
                            judgeForkTaskCanRejectKeys = this.getAllForkTaskCanRejectKeys(tasks);
                        }

                        for (TaskEntity task : tasks) {
                            // 拦截需手写签名的任务
                            boolean isForceSign = this.checkIsForceSign(task, failList, result);
                            if (isForceSign) {
                                ++failedCount;
                            } else {
                                try {
                                    // Only audit-category tasks are eligible; any other task fails
                                    // with a message and is not completed.
                                    boolean isAuditTask = BpmnModelUtil.instanceofAuditTask(task.getCategory());
                                    if (isAuditTask) {
                                        boolean handle = true;
                                        if (this.verify) {
                                            // A task that fails isValidate is skipped silently: it
                                            // counts neither as success nor as failure.
                                            handle = taskHelper.isValidate(task, this.variables);
                                        }

                                        if (handle) {
                                            // Throwing here sends the task into the catch below,
                                            // where it is recorded as a failure with this message.
                                            if (("reject".equalsIgnoreCase((String) this.variables.get("auditType")) || "forceReject".equalsIgnoreCase((String) this.variables.get("auditType"))) && this.judgeForkTaskCanReject(task, judgeForkTaskCanRejectKeys)) {
                                                this.logger.debug(String.format("other nodes within the current branch have been rejected, so the current node can't be rejected. taskId:%s,userId:%s", task.getId(), this.userId));
                                                throw new WFException(WFErrorCode.completedTaskError(), ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回。", "ApprovalPagePluginNew_22", "bos-wf-formplugin", new Object[0]));
                                            }

                                            Long procInstId = task.getProcessInstanceId();
                                            Set<Long> checkIds = checkMap.get(procInstId);
                                            if (checkIds == null) {
                                                checkIds = new HashSet();
                                                checkMap.put(procInstId, checkIds);
                                                checkIds.add(task.getId());
                                            } else {
                                                needQueryTaskIds.addAll(checkIds);
                                                needQueryTaskIds.add(task.getId());
                                            }

                                            // Displayed tasks are hidden before completion;
                                            // filterConflictingTasks sets display back to true for
                                            // tasks it pulls out.
                                            if (task.isDisplay()) {
                                                task.setDisplay(false);
                                                commandContext.getTaskEntityManager().update(task);
                                            }

                                            // approvalResult is stored on the task as a local
                                            // transient variable holding the final auditType.
                                            task.setTransientVariableLocal("approvalResult", this.variables.get("auditType"));
                                            ++successCount;
                                            ts.add(task);
                                            sb.append(task.getId()).append(",");
                                            // successIds may still shrink later in
                                            // filterConflictingTasks.
                                            successIds.add(task.getId());
                                        }
                                    } else {
                                        String format = String.format(ResManager.loadKDString("单据实体：%1$s，单据编码：%2$s，为非审批类任务，无法批量处理。", "BatchCompleteTask_7", "bos-wf-engine", new Object[0]), task.getEntityName().getLocaleValue(), task.getBillNo());
                                        failList.add(format);
                                        result.append(format);
                                        ++failedCount;
                                    }

                                    task.setTransientVariable("updateQuantitySummaryDone", Boolean.TRUE);
                                } catch (Exception e) {
                                    // An exception costs only this task; the loop goes on with the
                                    // next one.
                                    this.logger.error(e);
                                    ++failedCount;
                                    String LITERAL = ResManager.loadKDString("%1$s：原因：%2$s", "BatchCompleteTask_13", "bos-wf-engine", new Object[0]);
                                    String format;
                                    // Business exceptions and WFBizException show their own
                                    // message, WFObjectNotFoundException is reported as already
                                    // handled, and anything else is reported as a system error
                                    // with its message.
                                    if (!(e instanceof WFBizOperationException) && !(e instanceof KDBizException)) {
                                        if (e instanceof WFBizException) {
                                            format = String.format(LITERAL, task.getBillNo(), e.getMessage());
                                            failList.add(format);
                                            result.append(format).append(";");
                                        } else if (e instanceof WFObjectNotFoundException) {
                                            format = String.format(LITERAL, task.getBillNo(), ResManager.loadKDString("任务已处理，无法再次提交。", "BatchCompleteTask_2", "bos-wf-engine", new Object[0]));
                                            failList.add(format);
                                            result.append(format).append(";");
                                        } else {
                                            format = String.format(ResManager.loadKDString("系统异常。单据编码“%1$s”，异常原因：%2$s。", "BatchCompleteTask_3", "bos-wf-engine", new Object[0]), task.getBillNo(), e.getMessage());
                                            failList.add(format);
                                            result.append(format).append(";");
                                        }
                                    } else {
                                        format = String.format(LITERAL, task.getBillNo(), e.getMessage());
                                        failList.add(format);
                                        result.append(format).append(";");
                                    }
                                }
                            }
                        }
                    }

                    // Exceptions in this block are only logged; the counts and messages gathered
                    // above are returned unchanged.
                    try {
                        Object needFilter = WfConfigurationUtil.getConfigCenterVal("workflow.filter.conflictingTasks");
                        // 过滤冲突任务
                        if ("true".equals(needFilter) && "reject".equals(this.variables.get("batchOpType"))) {
                            int filterCount = this.filterConflictingTasks(commandContext, ts, needQueryTaskIds, result, successIds);
                            failedCount += filterCount;
                            successCount -= filterCount;
                        }

                        // ts now holds only the tasks that passed every check.
                        taskHelper.quickBatchCompleteTask(ts, this.getUserId(), async);
                        // 批量处理任务后删除未处理的协助任务
                        taskHelper.deleteUndealCoordinateTask(commandContext, ts);
                        // These flags are put before logging and compensation planning, which both
                        // receive the map.
                        this.variables.put("updateQuantitySummaryDone", Boolean.TRUE);
                        this.variables.put("savedLogMark", "true");
                        taskHelper.addOperationLogForTasks(commandContext, ts, this.variables, this.userId);
                        // 补偿作业
                        taskHelper.planBatchCompensationTaskJob(ts, this.variables);
                        taskHelper.gatherAsyncCompensationData(ts);
                    } catch (Exception e) {
                        this.logger.error(String.format("批量处理任务失败，原因：%s", WfUtils.getExceptionStacktrace(e)));
                    }

                    this.logger.debug("sb val is:" + sb);
                    // sb lists every handled id, including ones later removed as conflicting.
                    if (WfUtils.isNotEmptyString(sb)) {
                        String taskIds = sb.toString();
                        // The trailing comma is removed, so "11,12," becomes "11,12".
                        taskIds = taskIds.length() != 0 ? taskIds.substring(0, taskIds.length() - 1) : "";
                        WfUtils.addOpLog("wf_task", "submit", new MultiLangEnumBridge("提交审批任务", "BatchCompleteTask_4", "bos-wf-engine"), new MultiLangEnumBridge("taskIds：%s", "BatchCompleteTask_15", "bos-wf-engine"), new Object[]{taskIds});
                    }
                } catch (Exception e) {
                    this.logger.error(WfUtils.getExceptionStacktrace(e));
                } finally {
                    // Releasing the key in finally lets the same ids be submitted again, even
                    // after an error.
                    TaskUtils.removeHandledRequest("BatchCompleteTask", key);
                }

                // Each missing id counts as one failure, but only one shared message is appended.
                if (balance > 0) {
                    failedCount += balance;
                    result = result.append(ResManager.loadKDString("任务不存在，可能已被处理。", "BatchCompleteTask_8", "bos-wf-engine", new Object[0])).append(";");
                }

                if (0 != result.length()) {
                    // Drops a single trailing semicolon; the rights and withdraw messages are
                    // appended without one.
                    if (';' == result.charAt(result.length() - 1)) {
                        resultFinal = result.substring(0, result.toString().length() - 1);
                    } else {
                        resultFinal = result.toString();
                    }
                }

                if (0 != message.length()) {
                    messageFinal = message.substring(0, message.toString().length() - 1);
                }

                // When no task was found, or none remained after the early checks, the response
                // reports exactly one failure and the not-found message, replacing the counts
                // above.
                if (WfUtils.isEmptyForCollection(tasks)) {
                    failedCount = 1;
                    messageFinal = ResManager.loadKDString("任务不存在，可能已被处理。", "BatchCompleteTask_8", "bos-wf-engine", new Object[0]);
                }

                jsonObject.put("success", failedCount == 0);
                jsonObject.put("failedCount", failedCount);
                jsonObject.put("successCount", successCount);
                jsonObject.put("result", resultFinal);
                jsonObject.put("message", messageFinal);
                jsonObject.put("successIds", successIds);
                jsonObject.put("failList", failList);
                // opType echoes the caller's batchOpType.
                jsonObject.put("opType", this.variables.get("batchOpType"));
                return jsonObject.toJSONString();
            }
        }
    }

    /**
     * Groups business keys by entity number and passes them with the user id to the
     * executeCheckingRight plugin. Each key the plugin sends back counts as refused: the matching
     * task gets a message and is removed from tasks in place. Returns the number removed, and 0
     * for a null or empty reply; for example keys {bill:[1,2]} with reply {bill:[2]} remove the
     * task with key 2 and return 1.
     */
    private int executeCheckingRightForBatch(List<TaskEntity> tasks, ArrayList<String> failList, StringBuilder result) {
        Map<String, List<Object>> entityInfos = new HashMap();

        for (TaskEntity entity : tasks) {
            // Null entries are skipped and stay in the list.
            if (null != entity) {
                String entityNumber = entity.getEntityNumber();
                List<Object> businessKeys = entityInfos.get(entityNumber);
                if (null == businessKeys) {
                    businessKeys = new ArrayList();
                    entityInfos.put(entityNumber, businessKeys);
                }

                businessKeys.add(entity.getBusinessKey());
            }
        }

        Map<String, List<Object>> entityInfosC = TaskUtils.executeApprovalEngineSubPlugin("executeCheckingRight", entityInfos, this.getUserId());
        if (null != entityInfosC && !entityInfosC.isEmpty()) {
            int failedCount = 0;
            Iterator<TaskEntity> ite = tasks.iterator();

            while (ite.hasNext()) {
                TaskEntity entity = ite.next();
                if (null == entity) {
                    continue;
                }

                String entityNumber = entity.getEntityNumber();
                if (!entityInfosC.containsKey(entityNumber)) {
                    continue;
                }

                List<Object> businessKeys = entityInfosC.get(entityNumber);
                if (!businessKeys.contains(entity.getBusinessKey())) {
                    continue;
                }

                String format = String.format(ResManager.loadKDString("单据实体：%1$s，单据编码：%2$s，您没有涉密权限，无法查看数据。", "BatchCompleteTask_17", "bos-wf-engine", new Object[0]), entity.getEntityName().getLocaleValue(), entity.getBillNo());
                failList.add(format);
                result.append(format);
                ++failedCount;
                ite.remove();
            }
            return failedCount;
        } else {
            return 0;
        }
    }

    /**
     * Removes each task whose process instance has a withdraw marker in the current-execution
     * cache. The incoming failedCount is the starting value, so the return is a running total; for
     * example 2 in plus one withdrawn task gives 3.
     */
    private int executeCheckWithdrawCacheForBatch(int failedCount, List<TaskEntity> tasks, ArrayList<String> failList, StringBuilder result) {
        int retCount = failedCount;
        Iterator<TaskEntity> ite = tasks.iterator();

        while (ite.hasNext()) {
            TaskEntity entity = ite.next();
            if (null != entity) {
                // The marker key is "withdrawMarkKey/" followed by the process instance id.
                String markId = String.format("withdrawMarkKey/%s", entity.getProcessInstanceId());
                String[] cacheValue = WfCacheHelper.getCurrentExecuteBySceneAndKey(markId);
                this.logger.debug("check withdraw cache, markId:" + markId + ",cacheValue:" + cacheValue);
                if (cacheValue != null && cacheValue.length > 0) {
                    String format = String.format(ResManager.loadKDString("单据编码：%s，正在撤回，请稍后重试。", "BatchCompleteTask_18", "bos-wf-engine", new Object[0]), entity.getBillNo());
                    failList.add(format);
                    result.append(format);
                    ++retCount;
                    ite.remove();
                }
            }
        }

        return retCount;
    }

    /**
     * A non-empty dealWithCompositeTask value is parsed with Boolean.parseBoolean, so anything but
     * "true" (any case) gives false, and an absent value gives true. A true result is written back
     * as false, so later readers of the same map see false.
     */
    private boolean isNeedDealWithCompositeTask() {
        boolean dealWithCompositeTask = true;
        if (WfUtils.isNotEmptyForMap(this.variables)) {
            Object dealWithCompositeTaskObj = this.variables.get("dealWithCompositeTask");
            if (WfUtils.isNotEmptyString(dealWithCompositeTaskObj)) {
                dealWithCompositeTask = Boolean.parseBoolean(dealWithCompositeTaskObj.toString());
            }
        }

        if (dealWithCompositeTask) {
            this.variables.put("dealWithCompositeTask", false);
        }

        return dealWithCompositeTask;
    }

    /**
     * For reject and forceReject this returns true without a query. Otherwise it is true only if
     * an identity link in the task's process instance has compositetaskid equal to the task id and
     * belongs to a user other than the current request user.
     */
    private boolean isRevoteCompositeTask(TaskEntity task, String auditType, IdentityLinkEntityManager identityLinkEntityManager) {
        boolean dealWithCompositeTask = false;
        if (!"reject".equalsIgnoreCase(auditType) && !"forceReject".equalsIgnoreCase(auditType)) {
            QFilter filter0 = new QFilter("processInstanceId", "=", task.getProcessInstanceId());
            QFilter filter1 = new QFilter("userId", "!=", RequestContext.get().getCurrUserId());
            QFilter filter2 = new QFilter("compositetaskid", "is not null", (Object) null);
            QFilter filter3 = new QFilter("compositetaskid", "=", task.getId());
            QFilter[] filters = new QFilter[]{filter0, filter1, filter2, filter3};
            return identityLinkEntityManager.exist(filters);
        } else {
            return !dealWithCompositeTask;
        }
    }

    /**
     * The acting user is the given userId, or the request user when userId is null or 0, or 0 if
     * the request has none. Loads the composite tasks tied to the task for that user, hides any
     * that are displayed and plans a compensation job for each with the shared variables. Returns
     * that list, which may be null or empty.
     */
    private List<TaskEntity> planBatchCompensationForCompositeTask(CommandContext commandContext, Long taskId, Long procinstanceId,
            TaskHelper taskHelper) {
        Long tmpUser = this.userId;
        if (this.userId == null || this.userId == 0L) {
            String currentUserId = RequestContext.get().getUserId();
            tmpUser = currentUserId == null ? 0L : Long.parseLong(currentUserId);
        }

        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        List<TaskEntity> compositeTaskEntities = taskEntityManager.findCompositeTasksByTaskId(taskId, procinstanceId, tmpUser);
        if (WfUtils.isNotEmptyForCollection(compositeTaskEntities)) {
            for (TaskEntity task : compositeTaskEntities) {
                if (task.isDisplay()) {
                    task.setDisplay(false);
                    commandContext.getTaskEntityManager().update(task);
                }

                taskHelper.planCompensationTaskJob(task, this.variables);
            }
        }

        return compositeTaskEntities;
    }

    /**
     * Builds the audit parameters for one task from its BPMN audit node. With batchOpType set, the
     * node's batch approve or reject settings can supply auditNumber and reject routing, and
     * auditType becomes batchOpType. If auditNumber is then known, the matching decision's
     * localized name and signature go into this.variables, which is returned; otherwise a new map
     * is built from the node's default approve decision.
     */
    public Map<String, Object> getAuditParameters(TaskInfo info) {
        Long processDefinitionId = info.getProcessDefinitionId();
        Long processInstanceId = info.getProcessInstanceId();
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
        // The cast needs the task's definition key to name an AuditTask element.
        AuditTask element = (AuditTask) bpmnModel.getFlowElement(info.getTaskDefinitionKey());
        if (this.variables != null && this.variables.get("batchOpType") != null) {
            String batchOpType = (String) this.variables.get("batchOpType");
            boolean hasAuditNumber = this.variables.get("auditNumber") != null;
            // Node settings apply only when the caller gave no auditNumber; a reject also sets
            // dynType to dynReject and nextNodeId to the node's batch reject target.
            if ("approve".equals(batchOpType) && !hasAuditNumber && null != element.getBatchApprove() && element.getBatchApprove().isBatchApprove()) {
                this.variables.put("auditNumber", element.getBatchApprove().getBatchApproveDec());
            }

            if ("reject".equals(batchOpType) && !hasAuditNumber && null != element.getBatchReject() && element.getBatchReject().isBatchReject()) {
                this.variables.put("auditNumber", element.getBatchReject().getBatchRejectDec());
                this.variables.put("dynType", "dynReject");
                this.variables.put("nextNodeId", element.getBatchReject().getBatchRejectNode());
            }

            this.variables.put("auditType", batchOpType);
        }

        String activityId = element.getId();
        List<DecisionOption> decisionOptions = element.getDecisionOptions();
        if (this.variables != null && this.variables.get("auditNumber") != null) {
            Object decisionNumber = this.variables.get("auditNumber");
            DecisionOption decision = null;

            // Decision numbers are compared case-insensitively and the first match wins; with no
            // match the map is returned without a resolved auditName.
            for (DecisionOption decisionOption : decisionOptions) {
                if (decisionNumber != null && decisionOption.getNumber().equalsIgnoreCase(decisionNumber.toString())) {
                    decision = decisionOption;
                    break;
                }
            }

            if (decision != null) {
                Object decisionName = this.variables.get("auditName");
                String decisionNameMultiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, decision.getId());
                ILocaleString decisionNameMulti = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, decisionNameMultiKey, decision.getName());
                ILocaleString decisionNameLocale = null;
                // An auditName Map becomes a LocaleString, and if it holds at most one language,
                // each supported language left empty is filled from the model's localized decision
                // name.
                if (decisionName instanceof Map) {
                    decisionNameLocale = LocaleString.fromMap((Map) decisionName);
                    if (decisionNameLocale != null && decisionNameLocale.size() <= 1) {
                        for (Lang lang : WfUtils.getSupportLangs()) {
                            String lan = lang.toString();
                            if (WfUtils.isEmpty(decisionNameLocale.get(lan))) {
                                decisionNameLocale.setItem(lan, decisionNameMulti.get(lan));
                            }
                        }
                    }
                } else if (decisionName instanceof String) {
                    String multiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, (String) this.variables.get("auditNumber"));
                    decisionNameLocale = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, decisionName.toString());
                } else {
                    decisionNameLocale = decisionNameMulti;
                }

                this.variables.put("auditName", decisionNameLocale);
                handleApiAndBatchSignature(info, this.variables, this.getUserId());

                // A decision flagged for rejecting to the parent process overrides dynType.
                if (decision.isRejectToParentProcessScene()) {
                    this.variables.put("dynType", "abortByRejectToParentProcess");
                }
            }

            return this.variables;
        } else {
            // Picks the first approve-type decision, replaced by the first approve decision marked
            // default. For example options [A approve, B reject, C approve default] give C, and
            // without C they give A; with no approve option the returned map is empty.
            DecisionOption ret = null;

            for (DecisionOption option : decisionOptions) {
                if ("approve".equals(option.getAuditType())) {
                    if (ret == null) {
                        ret = option;
                    }

                    if (option.isDefaultDecision()) {
                        ret = option;
                        break;
                    }
                }
            }

            Map<String, Object> mapParams = new HashMap();
            if (ret != null) {
                mapParams.put("auditNumber", ret.getNumber());
                String multiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, ret.getId());
                ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, ret.getName());
                mapParams.put("auditName", decisionName);
                mapParams.put("auditType", ret.getAuditType());
                // The remaining entries are copied only when variables exist.
                if (null != this.variables) {
                    Object message = this.variables.get("auditMessage");
                    ILocaleString value = null;
                    if (message instanceof Map) {
                        value = LocaleString.fromMap((Map) message);
                    } else {
                        value = WfUtils.getMultiLangValue(message != null ? message.toString() : "");
                    }

                    // An empty message falls back to the localized agree prompt.
                    if (WfUtils.isEmpty(value)) {
                        ILocaleString auditMessage = WfUtils.getPromptWordLocaleString("同意", "BatchCompleteTask_5", "bos-wf-engine");
                        mapParams.put("auditMessage", auditMessage);
                    } else {
                        mapParams.put("auditMessage", value);
                    }

                    mapParams.put("terminal", this.variables.get("terminal"));
                    if (this.variables.get("savedLogMark") != null) {
                        mapParams.put("savedLogMark", this.variables.get("savedLogMark"));
                    }

                    mapParams.put("signature", this.variables.get("signature"));
                    handleApiAndBatchSignature(info, mapParams, this.getUserId());
                }
            }

            return mapParams;
        }
    }

    /**
     * Adds a default signature only when none is present and the call comes from the api terminal
     * or carries batchOpType; SignatureUtils decides whether a default is allowed and supplies it.
     * userId is a primitive long, and callers pass getUserId(), which fills the field first.
     */
    private static void handleApiAndBatchSignature(TaskInfo taskInfo, Map<String, Object> variables, long userId) {
        Object signatureObj = variables.get("signature");
        if (WfUtils.isNotEmptyString(signatureObj)) {
            return;
        }

        Object terminal = variables.get("terminal");
        Object batchOpType = variables.get("batchOpType");
        if (!Objects.equals("api", terminal)) {
            if (WfUtils.isNullObject(batchOpType)) {
                return;
            }
        }

        String signature = SignatureUtils.getDefaultSignatureIfAllow(taskInfo, userId);
        if (WfUtils.isNotEmptyString(signature)) {
            variables.put("signature", signature);
        }
    }

    /**
     * Fills userId from the request context on first need and keeps it in the field, so later
     * calls reuse the same id.
     */
    private Long getUserId() {
        if (WfUtils.isEmpty(this.userId)) {
            this.userId = Long.valueOf(RequestContext.get().getUserId());
        }

        return this.userId;
    }

    /**
     * Takes out of ts the tasks that share a fork branch within one process. Historic activities
     * of needQueryTaskIds are grouped per process by the part of forkPath from its last "$"; a
     * forkPath that is "#M", empty or without "$" is ignored. A task of a process already seen
     * joins every group kept for that process. Every task in a group of more than one conflicts:
     * it is removed from ts and successIds, shown again and named in resultStr. Returns how many
     * tasks were removed.
     */
    private Integer filterConflictingTasks(CommandContext commandContext, List<TaskEntity> ts, Set<Long> needQueryTaskIds, StringBuilder resultStr, JSONArray successIds) {
        int ret = 0;
        if (needQueryTaskIds != null && !needQueryTaskIds.isEmpty() && ts != null && !ts.isEmpty()) {
            QFilter filter = new QFilter("taskId", "in", needQueryTaskIds);
            List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[]{filter}, "processInstanceId,taskId,forkPath,activityName", "");
            Map<String, Set<Long>> rt = new HashMap();
            Map<String, List<String>> keyCols = new HashMap();
            Map<Long, String> taskNames = new HashMap(0);

            for (HistoricActivityInstanceEntity actInst : actInsts) {
                String forkPath = actInst.getForkPath();
                Long taskId = actInst.getTaskId();
                ILocaleString lActName = actInst.getActivityName();
                String actName = null == lActName ? "" : actInst.getActivityName().getLocaleValue();
                taskNames.put(taskId, actName);
                String procInstId = String.valueOf(actInst.getProcessInstanceId());
                if (!"#M".equals(forkPath) && !WfUtils.isEmpty(forkPath) && forkPath.contains("$")) {
                    String markKey = forkPath.substring(forkPath.lastIndexOf("$"));
                    List<String> fps = keyCols.get(procInstId);
                    if (fps == null) {
                        fps = new ArrayList();
                        keyCols.put(procInstId, fps);
                        fps.add(markKey);
                        Set<Long> taskCols = new HashSet();
                        // For example process 7 with forkPath "a$b" opens group "7.$b" = {t1}; a
                        // later t2 with "c$d" joins "7.$b", giving {t1, t2}, so both conflict.
                        rt.put(String.format("%s.%s", procInstId, markKey), taskCols);
                        taskCols.add(taskId);
                        continue;
                    }

                    Iterator<String> iter = fps.iterator();
                    while (iter.hasNext()) {
                        String s = iter.next();
                        String longForkPathMark = String.format("%s.%s", procInstId, s);
                        Set<Long> taskCols = rt.get(longForkPathMark);
                        taskCols.add(taskId);
                        // When a kept segment contains the new one, the group for the new segment
                        // is merged in and the result is stored under the bare segment, without
                        // the process prefix.
                        if (s.contains(markKey)) {
                            String currLongForkPathMark = String.format("%s.%s", procInstId, markKey);
                            Set<Long> originalTaskCols = rt.get(currLongForkPathMark);
                            if (originalTaskCols != null) {
                                taskCols.addAll(originalTaskCols);
                            }

                            iter.remove();
                            rt.remove(longForkPathMark);
                            rt.put(markKey, taskCols);
                        }
                    }
                }
            }

            if (!rt.values().isEmpty()) {
                Set<Long> canNotRejectTasks = new HashSet();

                for (Set<Long> taskIds : rt.values()) {
                    if (taskIds.size() > 1) {
                        canNotRejectTasks.addAll(taskIds);
                    }
                }

                // Walking backwards keeps the indexes of unvisited elements valid while removing.
                for (int i = ts.size(); i > 0; --i) {
                    TaskEntity t = ts.get(i - 1);
                    if (canNotRejectTasks.contains(t.getId())) {
                        ts.remove(t);
                        // Display goes back to true, undoing the hiding done in execute.
                        t.setDisplay(true);
                        commandContext.getTaskEntityManager().update(t);
                        successIds.remove(t.getId());
                        ++ret;
                    }
                }

                StringBuilder idStr = new StringBuilder();
                // Names come from activity names, so the message lists node names, not ids.
                for (Long id : canNotRejectTasks) {
                    idStr.append(",").append(taskNames.get(id));
                }

                if (idStr.length() > 0) {
                    resultStr.append(String.format("[%s][%s]", idStr.toString().substring(1), ResManager.loadKDString("任务之间存在冲突，不能批量驳回。", "BatchCompleteTask_10", "bos-wf-engine", new Object[0]))).append(";");
                }
            }

            return ret;
        } else {
            return ret;
        }
    }

    /**
     * Records id, business key, entity number, bill number and the map's auditNumber for the
     * single completion event fired after the compensation loop.
     */
    private void parseEventParams(TaskEntity task, Map<String, Object> variables) {
        TaskCompleteEventParams taskCompleteEventParam = new TaskCompleteEventParams();
        taskCompleteEventParam.setTaskId(task.getId());
        taskCompleteEventParam.setBusinessKey(task.getBusinessKey());
        taskCompleteEventParam.setEntityNumber(task.getEntityNumber());
        taskCompleteEventParam.setAuditNumber((String) variables.get("auditNumber"));
        taskCompleteEventParam.setBillNum(task.getBillNo());
        this.taskCompleteEventParams.add(taskCompleteEventParam);
    }

    /**
     * Returns true when the task's fork-join key is already marked, either because such a variable
     * exists or because an earlier task of this batch claimed it; otherwise it claims the key and
     * returns false. The key is the process instance id followed by the control's lfn value. For
     * example two reject tasks of process 5 with lfn "x" share key "5x", so the first passes and
     * the second is blocked; a task without control or lfn is never blocked.
     */
    private Boolean judgeForkTaskCanReject(TaskEntity task, Map<String, Boolean> judgeForkTaskCanRejectKeys) {
        if (!WfUtils.isEmpty(task.getProcessInstanceId()) && !WfUtils.isEmpty(task.getTaskDefinitionKey()) && !WfUtils.isEmptyString(task.getControl())) {
            Map<String, Object> control = SerializationUtils.fromJsonString(task.getControl(), Map.class);
            if (WfUtils.isNotEmptyForMap(control) && StringUtils.isNotBlank(control.get("lfn"))) {
                String judgeForkTaskCanRejectKey = task.getProcessInstanceId() + (String) control.get("lfn");
                if (Boolean.TRUE.equals(judgeForkTaskCanRejectKeys.get(judgeForkTaskCanRejectKey))) {
                    return Boolean.TRUE;
                } else {
                    judgeForkTaskCanRejectKeys.put(judgeForkTaskCanRejectKey, Boolean.TRUE);
                    return Boolean.FALSE;
                }
            } else {
                return Boolean.FALSE;
            }
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Collects the lfn values and process instance ids of tasks whose control JSON has one,
     * queries the matching variable instances in one call and marks each existing pair as true.
     * Returns an empty map when no task has an lfn value.
     */
    private Map<String, Boolean> getAllForkTaskCanRejectKeys(List<TaskEntity> tasks) {
        Map<String, Boolean> judgeForkTaskCanRejectMap = new HashMap(tasks.size());
        List<String> variableNames = new ArrayList(tasks.size());
        List<Long> procInstIds = new ArrayList(tasks.size());
        tasks.forEach((task) -> {
            if (!WfUtils.isEmpty(task.getProcessInstanceId()) && !WfUtils.isEmpty(task.getTaskDefinitionKey()) && !WfUtils.isEmpty(task.getControl())) {
                Map<String, Object> control = SerializationUtils.fromJsonString(task.getControl(), Map.class);
                if (WfUtils.isNotEmptyForMap(control) && WfUtils.isNotEmptyString(control.get("lfn"))) {
                    variableNames.add((String) control.get("lfn"));
                    procInstIds.add(task.getProcessInstanceId());
                }

            }
        });
        if (variableNames.isEmpty()) {
            return judgeForkTaskCanRejectMap;
        } else {
            List<VariableInstanceEntity> variables = Context.getCommandContext().getVariableInstanceEntityManager().findVariableInstancesByProcessInstanceIdsAndnames(procInstIds, variableNames);

            for (VariableInstanceEntity variable : variables) {
                // Same key format as in judgeForkTaskCanReject: process instance id directly
                // followed by the variable name.
                String key = variable.getProcessInstanceId() + variable.getName_2();
                judgeForkTaskCanRejectMap.put(key, Boolean.TRUE);
            }

            return judgeForkTaskCanRejectMap;
        }
    }

    /**
     * 拦截需要手写签名的任务，此类任务不可批量审批
     */
    private boolean checkIsForceSign(TaskEntity task, ArrayList<String> failList, StringBuilder result) {
        Object terminal = this.variables.get("terminal");
        Object batchOpType = variables.get("batchOpType");
        // 仅对非API调用的批量操作生效
        if (!Objects.equals("api", terminal) && !WfUtils.isNullObject(batchOpType)) {
            // The fS flag in the task's control JSON marks a required handwritten signature; such
            // a task fails with a message and stays out of the batch.
            String control = task.getControl();
            Map<String, Object> valueFromMapJson = WfCommonUtil.getValueFromMapJson(control);
            boolean forceSignature = WfCommonUtil.getBooleanValueFromJson(valueFromMapJson, "fS");
            if (!forceSignature) {
                return Boolean.FALSE;
            }
            String info = ResManager.loadKDString("编号为{0}的{1}，需完成手写签名，请在审批处理页面审批。", "BatchCompleteTask_14", "bos-wf-engine",
                    new Object[]{task.getBillNo(), task.getEntityName().getLocaleValue()});
            failList.add(info);
            result.append(info);
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
}
