package kd.bos.workflow.engine.impl.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.api.constants.WFAuditResultTypeEnum;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;
import kd.bos.workflow.util.WfCommonUtil;

public class TaskHelper {

    private Log log = LogFactory.getLog(getClass());

    /**
     * Creates one compensation job per task and schedules them all as one batch once every job has
     * been inserted. An empty or null task list does nothing; the variables map is changed by this
     * call.
     */
    public void planBatchCompensationTaskJob(List<TaskEntity> tasks, Map<String, Object> variables) {

        if (tasks == null || tasks.isEmpty()) {
            return;
        }

        CommandContext commandContext = Context.getCommandContext();
        JobManager jobManager = commandContext.getJobManager();
        JobEntityManager jobEntityManager = commandContext.getJobEntityManager();
        try (TraceSpan tracer = Tracer.create("WF_JOB",
            (WfTracerHelper.wrapTagValue("planBatchCompensationTaskJob")))) {

            JobEntity job = null;
            List<JobEntity> jobs = new ArrayList<>(0);
            for (TaskEntity task : tasks) {

                // Only fills taskSource when it is absent, so every job in the batch carries the
                // first task's source unless the caller set one.
                if (variables.get("taskSource") == null) {
                    variables.put("taskSource", task.getSource());
                }

                job = jobManager.createCompensationTaskJob(task, variables);// 创建补偿Job
                jobEntityManager.insert(job);// 保存Job对象
                jobs.add(job);
            }

            // 触发异步执行
            commandContext.getJobManager().batchScheduleAsyncJob(jobs);

        }
    }

    /**
     * Matching ignores case. A null or unknown code falls through to the generic "handled" text.
     */
    public static Object getHandledStatusDesc(String code) {
        if (WFAuditResultTypeEnum.approve.getValue().equalsIgnoreCase(code)) {
            return ResManager.loadKDString("已同意", "TaskHelper_11", "bos-wf-engine", new Object[0]);
        } else if (WFAuditResultTypeEnum.reject.getValue().equalsIgnoreCase(code)) {
            return ResManager.loadKDString("已驳回", "TaskHelper_12", "bos-wf-engine", new Object[0]);
        } else if (WFAuditResultTypeEnum.terminate.getValue().equalsIgnoreCase(code)) {
            return ResManager.loadKDString("已终止", "TaskHelper_13", "bos-wf-engine", new Object[0]);
        } else if ("cancel".equalsIgnoreCase(code)) {
            return ResManager.loadKDString("已取消", "TaskHelper_20", "bos-wf-engine", new Object[0]);
        } else {// 其它状态
            return ResManager.loadKDString("已处理", "TaskHelper_14", "bos-wf-engine", new Object[0]);
        }
    }

    /**
     * Checks task state first and throws if the task cannot be submitted. It then runs the
     * validate operations resolved for the audit type. An external interface decides the result
     * itself. Internal operations either all pass, giving true, or the first failure throws.
     */
    public boolean isValidate(TaskEntity task, Map<String, Object> variable) {

        String auditType = (String)variable.get("auditType");
        validateTaskStatus(task.getBillNo(), task.getSuspensionState(), String.valueOf(task.isActive()));
        String validateOp = TaskBehaviorUtil.getValidateOpByAuditTypeForTask(task.getValidateOperation(), auditType,
            task.getCategory());
        if (WfUtils.isNotEmpty(validateOp)) {
            if (ExternalInterfaceUtil.isValidValue(validateOp)) {
                DynamicObject billInfo =
                    BusinessDataServiceHelper.loadSingle(task.getBusinessKey(), task.getEntityNumber());
                return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
            } else {
                OperateOption tmp = OperateOption.create();
                // Null-valued variables are skipped rather than passed on as the string "null".
                for (Map.Entry<String, Object> entry : variable.entrySet()) {
                    String key = entry.getKey();
                    Object obj = entry.getValue();
                    if (obj != null) {
                        tmp.setVariableValue(key, obj.toString());
                    }
                }

                // These keys are set after the copy loop, so they override any same-named caller
                // variables.
                tmp.setVariableValue("entitynumber", task.getEntityNumber());
                tmp.setVariableValue("businesskey", task.getBusinessKey());
                tmp.setVariableValue("taskid", task.getId().toString());
                // 忽略重复操作校验
                tmp.setVariableValue("ignoreIdempotent", String.valueOf(true));
                BusinessLogicServiceHelper.fillDefaultOperateOptions(tmp);

                try {
                    // A control string that fails to parse is only logged. Validation then runs
                    // without the onlyvalidate option.
                    String controlStr = task.getControl();
                    if (WfUtils.isNotEmpty(controlStr)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> controlMap = SerializationUtils.fromJsonString(controlStr, Map.class);
                        if (controlMap != null && controlMap.containsKey("onlyValidate")) {
                            // The flag is read as onlyValidate but passed on under the lowercase
                            // key onlyvalidate.
                            tmp.setVariableValue("onlyvalidate", String.valueOf(controlMap.get("onlyValidate")));
                        }
                    }
                } catch (Exception e) {
                    log.warn("parse task control for onlyValidate failed", e);
                }

                // validateOp is a comma-separated list, e.g. "save, submit,," runs save then
                // submit. Blank entries are skipped, and the list stops at the first failing
                // operation.
                String[] operations = validateOp.split(",");
                for (String op : operations) {
                    String trimOp = op.trim();
                    if (!WfUtils.isEmpty(trimOp)) {
                        OperationResult ret = WfCommonUtil.executeOperate(trimOp, task.getEntityNumber(),
                            new Object[] {task.getBusinessKey()}, tmp);
                        if (!ret.isSuccess()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(ret.getMessage());
                            List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                            String errorCode = null;
                            if (errs != null && !errs.isEmpty()) {
                                for (IOperateInfo info : errs) {
                                    if (info == null) {
                                        continue;
                                    }
                                    // The error code comes from the first OperateErrorInfo that
                                    // has one. Messages from every non-null info are still
                                    // appended.
                                    if ((info instanceof OperateErrorInfo) && WfUtils.isEmpty(errorCode)) {
                                        errorCode = ((OperateErrorInfo)info).getErrorCode();
                                    }
                                    sb.append(info.getTitle()).append(":").append(info.getMessage());
                                }
                            }
                            KDBizException e = new KDBizException(
                                WFErrorCode.businessBizOperationValidateError(errorCode), new Object[] {sb.toString()});
                            WFBizOperationException bizErr = new WFBizOperationException(e,
                                WFErrorCode.businessBizOperationError(), sb.toString());
                            bizErr.setOperationResult(ret);
                            throw bizErr;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 验证任务状态
     * 
     * @param billNo
     * @param suspensionstate
     * @param active
     */
    public static void validateTaskStatus(String billNo, String suspensionstate, String active) {
        // Comparison ignores case. A null suspension state is treated as not active and is
        // rejected.
        if (!ManagementConstants.ACTIVE.getStateCode().equalsIgnoreCase(suspensionstate)) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("任务“%s”为挂起状态，不能提交，请稍后再试或联系管理员。", "TaskHelper_17", "bos-wf-engine", new Object[0]),
                    billNo));
        }

        // Only the exact string "false", in any case, rejects the task; a null active value
        // passes.
        if ("false".equalsIgnoreCase(active)) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("任务“%s”为冻结状态，不能提交，请稍后再试或联系管理员。", "TaskHelper_18", "bos-wf-engine", new Object[0]),
                    billNo));
        }
    }

    /**
     * 分叉汇聚节点内复合任务与保留任务互斥
     * 
     * @param execution
     * @param userTask
     * @param userIds
     * @param identityLinkMap
     */
    public void calcCompositeTask(DelegateExecution execution, UserTask userTask, List<Long> userIds,
        Map<String, IdentityLinkEntity> identityLinkMap) {
        CommandContext commandContext = Context.getCommandContext();
        Long proInstId = execution.getProcessInstanceId();
        Map<String, NodeForkJoinModel> models =
            ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), proInstId).getForkJoinModels();
        NodeForkJoinModel model = models.get(userTask.getId());
        if (model == null || WfUtils.isEmpty(model.getLatestForkNode())) {
            // 当前节点不在分叉汇聚内
            return;
        }
        String forkNodeId = model.getLatestForkNode();
        Map<String, Map<String, Object>> userSameInfo = commandContext.getTaskEntityManager()
            .findTasksByProInstIdAndUserId(proInstId, "(" + WfUtils.listToString(userIds, ",") + ")");
        // No open tasks for these users in the instance means there is nothing to merge.
        if (userSameInfo.isEmpty()) {
            return;
        }
        IdentityLinkEntityManager ilkManager = commandContext.getIdentityLinkEntityManager();
        HistoricIdentityLinkEntityManager hilkManager = commandContext.getHistoricIdentityLinkEntityManager();
        for (Map.Entry<String, Map<String, Object>> entry : userSameInfo.entrySet()) {
            String userString = entry.getKey();
            Map<String, Object> tmp = entry.getValue();
            String actId = (String)tmp.get("actId");
            if (WfUtils.isEmpty(actId)) {
                continue;
            }
            NodeForkJoinModel tmpModel = models.get(actId);
            boolean flag = true;
            // The walk is capped at 50 steps, so a cyclic or very deep fork chain cannot loop
            // forever.
            int i = 0;
            // 沿分叉链向上查找同一分叉节点，最多查找50层
            while (tmpModel != null && WfUtils.isNotEmpty(tmpModel.getLatestForkNode()) && flag
                && i < 50) {
                i++;
                if (forkNodeId.equals(tmpModel.getLatestForkNode())) {
                    flag = false;
                } else {
                    tmpModel = models.get(tmpModel.getNodeId());
                }
            }
            // flag false means the existing task shares the current node's fork.
            if (!flag) {
                IdentityLinkEntity ile = identityLinkMap.get(userString);
                if (ile != null) {
                    Boolean isDisplay = ile.isDisplay();
                    Long compositeTaskId = (Long)tmp.get("taskId");
                    if (!WfUtils.isEmpty(compositeTaskId)) {
                        ile.setCompositeTaskId(compositeTaskId);
                        isDisplay = Boolean.FALSE;
                    }
                    // The history link is kept in step with the runtime link, so history queries
                    // see the same composite and display state.
                    ile.setDisplay(isDisplay);
                    ilkManager.update(ile);
                    HistoricIdentityLinkEntity hile = hilkManager.findById(ile.getId());
                    if (hile != null) {
                        hile.setCompositeTaskId(ile.getCompositeTaskId());
                        hile.setDisplay(isDisplay);
                        hilkManager.update(hile);
                    }
                }
            }
        }

    }

    /**
     * 重新计算复合任务ID
     * 
     * @param execution
     * @param jump
     */
    public void voteNewCompiTask(DelegateExecution execution, boolean jump) {
        Long parentTaskId = null;
        CommandContext commandContext = Context.getCommandContext();
        HistoricIdentityLinkEntityManager hilkManager = commandContext.getHistoricIdentityLinkEntityManager();
        HistoricTaskInstanceEntityManager hiTaskMgr = commandContext.getHistoricTaskInstanceEntityManager();
        if (jump) {
            parentTaskId = execution.getCurrentTask().getId();
        } else {
            parentTaskId = ((TaskEntity)execution.getCurrentTask()).getParentTaskId();
        }
        if (WfUtils.isNotEmpty(parentTaskId)) {

            QFilter parentTaskIdFilter = new QFilter("parentTaskId", "=", parentTaskId);
            // Only child tasks that have not ended are affected.
            QFilter endtimeFilter = new QFilter("endTime", "is null", null);
            List<HistoricTaskInstanceEntity> hiChildTasks =
                hiTaskMgr.findByQueryFilters(new QFilter[] {parentTaskIdFilter, endtimeFilter});

            List<Long> passiveDeleteTaskIds = new ArrayList<>(hiChildTasks.size());
            Set<String> pdts = new HashSet<>(hiChildTasks.size());// 缓存中需要存放字符串类型

            for (HistoricTaskInstanceEntity ht : hiChildTasks) {
                pdts.add(String.valueOf(ht.getId()));
                passiveDeleteTaskIds.add(ht.getId());
            }
            if (!passiveDeleteTaskIds.isEmpty()) {
                String proInstIdStr = String.valueOf(execution.getProcessInstanceId());
                String[] cachedDeletedTaskIds = pdts.toArray(new String[0]);
                // The ids are cached before the links are read, so the filter below sees them as
                // deleted.
                setDeletedCache(execution.getProcessInstanceId(), cachedDeletedTaskIds);

                // getId returns a Long, so this removes the current task by value, not by index.
                passiveDeleteTaskIds.remove(execution.getCurrentTask().getId());
                QFilter filter = new QFilter("compositetaskid", "in", passiveDeleteTaskIds);
                List<IdentityLinkEntity> identLinks =
                    commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] {filter});
                List<IdentityLinkEntity> surviveLinks = new ArrayList<>();

                // The cache may also hold ids added earlier in the same command context, so the
                // filter covers those too.
                if (WfCacheHelper.getDeletedTaskIds(proInstIdStr) != null) {
                    List<String> deleteTasks = Arrays.asList(WfCacheHelper.getDeletedTaskIds(proInstIdStr));
                    // 筛出未删除的任务
                    for (IdentityLinkEntity i : identLinks) {
                        if (!deleteTasks.contains(String.valueOf(i.getTaskId()))) {
                            surviveLinks.add(i);
                        }
                    }
                } else {
                    surviveLinks = identLinks;
                }

                Map<String, Long> newCompiTaskIds = new HashMap<>();

                // When several links with a parent task share one old composite id, the last one
                // seen wins.
                for (IdentityLinkEntity i : surviveLinks) {
                    if (WfUtils.isNotEmpty(i.getParenttaskid())) {

                        newCompiTaskIds.put(String.valueOf(i.getCompositeTaskId()), i.getTaskId());

                    }
                }

                // A group with no parent-task link takes its first surviving link as the new
                // composite. The holder gets composite id 0 and is shown; the rest point to it and
                // are hidden.
                for (IdentityLinkEntity i : surviveLinks) {

                    String oldCompiTaskId = String.valueOf(i.getCompositeTaskId());
                    Long newCompiTaskId = newCompiTaskIds.get(oldCompiTaskId);
                    // 已经指向被删任务对象，现在需要予以重新指向
                    if (WfUtils.isEmpty(newCompiTaskId)) {
                        // 使用第一个幸存的identity作为新的复合任务
                        newCompiTaskId = i.getTaskId();
                        newCompiTaskIds.put(oldCompiTaskId, newCompiTaskId);
                    }

                    Boolean isDisplay = i.isDisplay();
                    if (i.getTaskId().equals(newCompiTaskId)) {
                        i.setCompositeTaskId(0L);
                        isDisplay = Boolean.TRUE;
                    } else {
                        i.setCompositeTaskId(newCompiTaskId);
                        isDisplay = Boolean.FALSE;
                    }
                    i.setDisplay(isDisplay);
                    commandContext.getIdentityLinkEntityManager().update(i);
                    HistoricIdentityLinkEntity hile = hilkManager.findById(i.getId());
                    if (hile != null) {
                        hile.setCompositeTaskId(i.getCompositeTaskId());
                        hile.setDisplay(isDisplay);
                        hilkManager.update(hile);
                    }
                }
            }
        }
    }

    /**
     * 缓存被删任务ID，命令上下文关闭后移除
     * 
     * @param procinstanceId
     * @param taskIds
     */
    public static void setDeletedCache(Long procinstanceId, String[] taskIds) {
        String proInstIdStr = String.valueOf(procinstanceId);
        WfCacheHelper.addDeletedTaskIds(proInstIdStr, taskIds);

        // 添加监听器,在事务提交或回滚后删除
        CommandContext ctx = Context.getCommandContext();
        ctx.addCloseListener(new DefaultCommandContextCloseListener("updateDeleteTaskId") {
            @Override
            public void closed(CommandContext commandContext) {
                WfCacheHelper.removeDeletedTaskIds(proInstIdStr, taskIds);
            }

            @Override
            public void closeFailure(CommandContext commandContext) {
                WfCacheHelper.removeDeletedTaskIds(proInstIdStr, taskIds);
            }
        });
    }

    /**
     * 判断是否是复合任务
     */
    public static boolean isComposeTask(Long taskId) {
        boolean isComposeTask = false;
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fcreatedate createdate,a.fprocinstid procinstid from t_wf_execution a ");
        sb.append("inner join t_wf_task b on a.FID = b.Fprocinstid ");
        // fisscope='1' selects the process-instance scope execution, so at most the instance row
        // is expected.
        sb.append("where a.fisscope='1' and b.fid= ?");
        // 查询任务所在流程实例的创建时间和实例ID,如果查不到,则取当前时间
        Map<String, Object> dt =
            DB.query(DBRoute.workflow, sb.toString(), new Object[] {taskId}, new ResultSetHandler<Map<String, Object>>() {
                @Override
                public Map<String, Object> handle(ResultSet rs) throws SQLException {
                    Map<String, Object> resultMap = new HashMap<String, Object>(2);
                    if (rs.next()) {
                        resultMap.put("createdate", rs.getDate("createdate"));
                        resultMap.put("procinstid", rs.getLong("procinstid"));
                        return resultMap;
                    } else {
                        // When no instance row is found, only links created from now on would
                        // match, so the check is expected to return false.
                        resultMap.put("createdate", TimeServiceHelper.now());
                        resultMap.put("procinstid", null);
                        return resultMap;
                    }
                }
            });
        QFilter filter = new QFilter("compositetaskid", "=", taskId);
        QFilter filter2 = null;
        if (null != dt.get("procinstid")) {
            filter2 = new QFilter("processInstanceId", "=", dt.get("procinstid"));
        }
        QFilter df = new QFilter("createDate", ">=", dt.get("createdate"));
        boolean exists = QueryServiceHelper.exists(EntityNumberConstant.getHiIdentityLinkEntityNumber(),
            new QFilter[] {filter2, filter, df});
        if (exists) {
            isComposeTask = true;
        }
        return isComposeTask;
    }

    /**
     * 判断任务是否是复合任务附属方任务 true是, false 不是
     * 
     * @param taskId 任务ID
     */
    public static boolean isComposedTask(Long taskId) {
        boolean isComposedTask = false;
        if (WfUtils.isEmpty(taskId)) {
            return isComposedTask;
        }
        QFilter taskIdFilter = new QFilter("taskId", "=", taskId);
        QFilter compositeTaskIdFilter = new QFilter("compositetaskid", "!=", 0);
        boolean exists = QueryServiceHelper.exists(EntityNumberConstant.getHiIdentityLinkEntityNumber(),
            new QFilter[] {taskIdFilter, compositeTaskIdFilter});

        if (exists) {
            isComposedTask = true;
        }
        return isComposedTask;
    }

    /**
     * 复合任务重新推选复合任务ID，附属方任务清空其复合任务ID
     */
    public static void dealWithCompositeTask(Long taskId) {
        if (TaskHelper.isComposeTask(taskId)) {
            List<Long> compositeTaskIds = new ArrayList<>();
            compositeTaskIds.add(taskId);
            Context.getCommandContext().getProcessEngineConfiguration().getTaskService()
                .revoteCompositeTaskId(compositeTaskIds);
        } else if (TaskHelper.isComposedTask(taskId)) {
            // 清空
            clearIdentityCompositeTaskId(taskId);
        }
    }

}
