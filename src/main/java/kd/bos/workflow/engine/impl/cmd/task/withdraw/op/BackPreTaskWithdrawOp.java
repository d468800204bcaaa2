/*
 * Withdraws a completed step so the process instance goes back to the user task that produced it.
 * Everything created after that task is deleted: tasks, historic activity instances, dynamic
 * resources, user-activity records and executions. Join arrival counters and fork reject keys are
 * rolled back, and the historic task is restored with its execution, activity instance, to-do
 * messages and variables. The collect and reverse hooks overridden below fill the shared id lists
 * and join maps held in fields. The delete and repair steps read those lists afterwards, so an
 * instance is only meaningful for the single withdraw it was built for.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * State for one withdraw. The collection fields only grow during the run and nothing in this class
 * clears them.
 */
public class BackPreTaskWithdrawOp extends AbstractReveserWithdrawOp {

    /**
     * Maps a join flag to how many arrivals at that join are being withdrawn. Each qualifying user
     * or automatic path adds one. For example, two withdrawn paths into the same join give 2, and
     * backJoinVarsAndActinst subtracts that from the join's arrived count.
     */
    protected Map<String, Integer> nodesDeleteNoOfArrived = new HashMap<>(16);
    /**
     * Maps a join flag to the execution that first entered that join. putIfAbsent keeps the first
     * value seen. backAutoJoinNodeUserActInst uses these ids to find user-activity records still
     * waiting at the join.
     */
    protected Map<String, Long> firstExeIds = new HashMap<>(16);
    /**
     * Ids of historic activity instances to delete. Later queries also exclude these ids so that
     * deleted rows are not reopened or counted as still using an execution.
     */
    protected List<Long> allActInstIds = new ArrayList<>(16);
    /**
     * Source element ids of the reversed activity instances. Deletion and dynamic-resource
     * matching treat them as activity instance ids.
     */
    protected List<Long> allFlowActInstIds = new ArrayList<>(16);
    /**
     * Ids of the user-activity records being withdrawn. deleteData deletes them, and the join
     * repair query excludes them.
     */
    protected List<Long> allHiuserInstIds = new ArrayList<>(16);
    /**
     * Executions that may be deleted. deleteExecutions keeps any of them that a surviving activity
     * instance still references.
     */
    protected List<Long> allUsedExecutionIds = new ArrayList<>(16);
    /**
     * Current node ids of the withdrawn user-activity records.
     */
    protected Set<String> curActivityIds = new HashSet<>(16);
    /**
     * Node ids of the automatic path entries that were visited, kept in the order they were
     * collected.
     */
    protected Set<String> autoActivityIds = new LinkedHashSet<>(16);
    /**
     * Marker looked for inside the last user node id. When it is present, recoverVars writes
     * "start" instead of a node id.
     */
    protected static final String STARTSIGNAL = "StartSignal";

    private Long procInstId;
    private HistoricTaskInstanceEntity hiTask;
    private List<HiUserActInstEntity> userActInsts;
    private ExecutionEntity procInstance;

    /**
     * Only stores its arguments. The process instance entity is loaded later in withdraw, so
     * procInstance stays null until then, and every hook that reads it must run inside withdraw.
     */
    public BackPreTaskWithdrawOp(Long procInstId, HistoricTaskInstanceEntity hiTask, List<HiUserActInstEntity> userActInsts, WithdrawContext withdrawContext) {
        this.procInstId = procInstId;
        this.hiTask = hiTask;
        this.userActInsts = userActInsts;
        this.withdrawContext = withdrawContext;
    }

    @Override
    public WithdrawResult withdraw(CommandContext commandContext) {
        // Loaded first because the collect hooks and the join helpers all read procInstance.
        procInstance = commandContext.getExecutionEntityManager().findById(procInstId);
        withdrawContext.setProcInst(procInstance);
        withdrawContext.setHiTask(hiTask);
        // The type tag travels with the context to the handlers dispatched below.
        withdrawContext.setWithdrawType("backPreNode");
        // The inherited reversal takes the user-activity records being withdrawn. The hooks
        // overridden in this class fill the id lists and join maps during that pass, and
        // "deleteCurrent" then receives taskIds and allActInstIds.
        reverseExecuteMessageAndListeners(commandContext, userActInsts, procInstance);
        //删除当前活动实例和task
        withdrawContext.getDispatcher().dispatch("deleteCurrent", withdrawContext, userActInsts, taskIds, allActInstIds);
        //恢复历史的任务、活动实例、变量
        recoverProcHiTask(commandContext, procInstance, hiTask, procInstId);
        // Dispatched after recoverProcHiTask, so handlers see the task, execution and variables
        // already restored. The method then returns null, so callers get no result object.
        withdrawContext.getDispatcher().dispatch("recoverHistory", withdrawContext);
        return null;
    }

    /**
     * Runs the inherited collection first and then checks whether the record's current activity
     * instance was collected. If it was not, and the record sits on a join that still has a
     * first-entered execution, one withdrawn arrival is counted. Example: a missing entry becomes
     * 1 and the next hit makes it 2. Every record is then listed for deletion and its current node
     * is noted.
     */
    @Override
    public void collectCurrentActInsts(HiUserActInstEntity userInst, List<Long> actInstIds) {
        super.collectCurrentActInsts(userInst, actInstIds);
        Long currentActInstId = userInst.getCurrentActinstId();
        String joinFlag = userInst.getJoinFlag();
        // An empty join flag means the record is not waiting at a join, so no counter is touched.
        if (WfUtils.isNotEmpty(joinFlag) && !actInstIds.contains(currentActInstId)) {
            Long firstExeId = ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, procInstance);
            if (firstExeId != null) {
                //没有可回退的用户节点，聚合节点至少会减少一个
                int deleteNoOfArrivedCount = nodesDeleteNoOfArrived.get(joinFlag) == null ? 1 : (nodesDeleteNoOfArrived.get(joinFlag) + 1);
                nodesDeleteNoOfArrived.put(joinFlag, deleteNoOfArrivedCount);
            }
        }
        allHiuserInstIds.add(userInst.getId());
        curActivityIds.add(userInst.getCurrentActId());
    }

    /**
     * Same join counting as for current nodes, but for automatic path entries. In addition, the
     * join's first-entered execution is remembered and the path entry's activity instance is
     * queued for deletion instead of being restored. Every entry's node id is recorded whether or
     * not it is a join.
     */
    @Override
    public void collectAutoActInsts(PathJson pathJson, List<Long> autoActInstIds) {
        super.collectAutoActInsts(pathJson, autoActInstIds);
        String joinFlag = pathJson.getJoinFlag();
        if (WfUtils.isNotEmpty(joinFlag) && !autoActInstIds.contains(pathJson.getActInstId())) {
            Long firstExeId = ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, procInstance);
            if (firstExeId != null) {
                //没有可回退的用户节点，聚合节点至少会减少一个
                int deleteNoOfArrivedCount = nodesDeleteNoOfArrived.get(joinFlag) == null ? 1 : (nodesDeleteNoOfArrived.get(joinFlag) + 1);
                nodesDeleteNoOfArrived.put(joinFlag, deleteNoOfArrivedCount);
                //第一次进入聚合网关的execution记录下来
                firstExeIds.putIfAbsent(joinFlag, ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, procInstance));
                //撤回的这次到达：汇聚节点的活动实例随之删除，不再恢复
                allActInstIds.add(pathJson.getActInstId());
            }
        }
        autoActivityIds.add(pathJson.getNodeId());
    }

    /**
     * After the inherited per-instance reversal, the instance's ids are queued. For the
     * multi-instance activity type checked here, the parent execution is looked up through
     * yzjMultiExecutions by activity id. If that parent is still a multi-instance root, its task
     * is queued for deletion once, and it is turned back into a plain active execution without the
     * loop counters. The child execution behind this activity instance is deleted in either case.
     */
    @Override
    public void reverseCurrentActInstIter(CommandContext commandContext, HistoricActivityInstanceEntity actinst, Map<Long, ExecutionEntity> executionMap) {
        super.reverseCurrentActInstIter(commandContext, actinst, executionMap);
        collectedUsedIds(commandContext, actinst, executionMap);
        //多实例的执行实例也得删除
        if ("YunzhijiaTask".equals(actinst.getActivityType())) {
            Long parentExeId = yzjMultiExecutions.get(actinst.getActivityId());
            ExecutionEntity multiExe = executionMap.get(parentExeId);
            if (multiExe.isMultiInstanceRoot()) {
                //添加任务id，后面删除任务
                if (!taskIds.contains(multiExe.getCurrentTaskId())) {
                    taskIds.add(multiExe.getCurrentTaskId());
                }
                // Clearing the root flag and the four counter variables leaves an ordinary
                // execution that carries nothing from the previous multi-instance round.
                multiExe.setMultiInstanceRoot(false);
                multiExe.setActive(true);
                multiExe.removeVariable("loopCounter");
                multiExe.removeVariable("nrOfCompletedInstances");
                multiExe.removeVariable("nrOfInstances");
                multiExe.removeVariable("nrOfActiveInstances");
                commandContext.getExecutionEntityManager().update(multiExe);
                logger.debug(String.format("恢复执行multi实例%s为执行实例，并删除子实例%s, 并删除会审变量", multiExe, actinst.getExecutionId()));
            }
            commandContext.getExecutionEntityManager().delete(actinst.getExecutionId());
        }
    }

    /**
     * Automatic activities are queued like current ones. Any task one of them created is added to
     * taskIds so deleteTask removes it too.
     */
    @Override
    public void reverseAutoActInstIter(CommandContext commandContext, HistoricActivityInstanceEntity actinst, Map<Long, ExecutionEntity> executionMap) {
        super.reverseAutoActInstIter(commandContext, actinst, executionMap);
        collectedUsedIds(commandContext, actinst, executionMap);
        // 自动节点可能会有需要删除的任务
        Long taskId = actinst.getTaskId();
        if (WfUtils.isNotEmpty(taskId)) {
            taskIds.add(taskId);
        }
    }

    /**
     * Queues the activity instance id, its source element id and its execution. For the
     * multi-instance type, the parent execution from yzjMultiExecutions is also queued so
     * deleteExecutions can remove it once nothing else uses it.
     */
    private void collectedUsedIds(CommandContext commandContext, HistoricActivityInstanceEntity actinst, Map<Long, ExecutionEntity> executionMap) {
        allActInstIds.add(actinst.getId());
        allFlowActInstIds.add(actinst.getSourceElementId());
        allUsedExecutionIds.add(actinst.getExecutionId());
        //多实例的执行实例也得删除
        if ("YunzhijiaTask".equals(actinst.getActivityType())) {
            Long parentExeId = yzjMultiExecutions.get(actinst.getActivityId());
            allUsedExecutionIds.add(parentExeId);
        }
    }

    /**
     * deleteData reads the lists that the per-instance hooks fill, so it runs after the inherited
     * reversal step.
     */
    @Override
    public void reverseCurrentActInst(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
        super.reverseCurrentActInst(commandContext, executionMap);
        deleteData(commandContext, executionMap);
    }

    /**
     * Deletes in a fixed order. Tasks go first, using executionMap to clear their boundary-event
     * child executions. Then come dynamic resources and activity instances, then user-activity
     * records, then executions no longer referenced. The last step repairs join counters and
     * reopens join activity instances.
     */
    private void deleteData(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
        deleteTask(commandContext, executionMap);
        deleteDynResourceAndActInst(commandContext);
        HiUserActInstEntityManager hiUserActInstMgr = commandContext.getHiUserActInstEntityManager();
        for (Long id : allHiuserInstIds) {
            hiUserActInstMgr.delete(id);
        }
        logger.debug("删除hiuser:" + WfUtils.listToString(allHiuserInstIds, "，"));
        deleteExecutions(commandContext, executionMap);
        backJoinVarsAndActinst(commandContext, executionMap);
    }

    /**
     * The Process is resolved from the first task only, so every queued task is expected to share
     * its definition and instance. Each task's execution first has its boundary child executions
     * cleaned. Then each task is deleted along with its comments and task-scoped historic
     * variables.
     */
    private void deleteTask(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
        if (!taskIds.isEmpty()) {
            List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByTaskIds(taskIds);
            if (!tasks.isEmpty()) {
                Process process = ProcessDefinitionUtil.getProcess(tasks.get(0).getProcessDefinitionId(), tasks.get(0).getProcessInstanceId());
                for (TaskEntity task : tasks) {
                    cleanupExecutions(process.getFlowElement(task.getTaskDefinitionKey()), executionMap.get(task.getExecutionId()), commandContext);
                }
            }
            TaskHelper taskHelper = commandContext.getTaskHelper();
            CommentEntityManager commentMgr = commandContext.getCommentEntityManager();
            HistoricIdentityLinkEntityManager historicIdentityLinkMgr = commandContext.getHistoricIdentityLinkEntityManager();
            HistoricVariableInstanceEntityManager historicVariableMgr = commandContext.getHistoricVariableInstanceEntityManager();
            logger.debug("delete task 、hitask 、identityLink、comment、variable、" + WfUtils.listToString(taskIds, ","));
            // Read once for the loop. When the setting is off, deleteTask is told to remove the
            // finished-task data and the historic identity links are removed as well. When it is
            // on, both are kept.
            boolean recordUnDealTask = MessageSystemParamterUtils.recordUnDealTask();
            for (Long taskId : taskIds) {
                // 是否会删除已办任务
                taskHelper.deleteTask(taskId, "task withdraw", !recordUnDealTask);
                // 如果不保留未办消息，就需要删除hi_identitylink
                if (!recordUnDealTask) {
                    historicIdentityLinkMgr.deleteHistoricIdentityLinksByTaskId(taskId);
                }
                commentMgr.deleteCommentsByTaskId(taskId);
                historicVariableMgr.deleteHistoricVariableInstancesByTaskId(taskId);
            }
        }
    }

    /**
     * Looks up the dynamic resources of the process instance only if something is queued. A
     * resource whose activity instance id is in either list is deleted together with its dynamic
     * sequence flow. Then every id in both lists is deleted as a historic activity instance.
     */
    private void deleteDynResourceAndActInst(CommandContext commandContext) {
        HistoricActivityInstanceEntityManager activityInstanceMgr = commandContext.getHistoricActivityInstanceEntityManager();
        if (!allActInstIds.isEmpty() || !allFlowActInstIds.isEmpty()) {
            DynamicResourceEntityManager dynamicResourceEntityManager
                    = commandContext.getDynamicResourceEntityManager();
            List<DynamicResourceEntity> dynamicResources
                    = dynamicResourceEntityManager.findByProcessInstanceId(procInstance.getProcessInstanceId());
            DynamicProcessDefinitionHelper dynProcessHelper = commandContext.getProcessEngineConfiguration().getDynamicProcessDefinitionHelper();
            if (dynamicResources != null && !dynamicResources.isEmpty()) {
                for (DynamicResourceEntity d : dynamicResources) {
                    if (allActInstIds.contains(d.getActivityInstanceId()) || allFlowActInstIds.contains(d.getActivityInstanceId())) {
                        logger.debug("delete dynResource " + d + "-" + d.getActivityInstanceId());
                        dynamicResourceEntityManager.delete(d);
                        dynProcessHelper.deleteSequenceFlow(d.getProcessDefineId(), d.getProcessInstanceId(), d, "task withdraw");
                    }
                }
            }
        }
        for (Long id : allFlowActInstIds) {
            activityInstanceMgr.delete(id);
        }
        logger.debug("删除活动实例：" + WfUtils.listToString(allFlowActInstIds, ","));
        if (!allActInstIds.isEmpty()) {
            for (Long id : allActInstIds) {
                activityInstanceMgr.delete(id);
            }
            logger.debug("删除活动实例：" + WfUtils.listToString(allActInstIds, ","));
        }
    }

    /**
     * Finds historic activity instances in this process instance that still use a candidate
     * execution but are not being deleted. Those executions survive. Example: candidates {E1, E2}
     * with one remaining instance on E2 means only E1 is deleted. Candidates missing from
     * executionMap are skipped.
     */
    private void deleteExecutions(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
        QFilter exeQfilter = new QFilter("executionId", "in", allUsedExecutionIds);
        QFilter proQfilter = new QFilter("processInstanceId", "=", procInstance.getProcessInstanceId());
        Set<Long> usedActInstIds = new HashSet<>(allActInstIds);
        usedActInstIds.addAll(allFlowActInstIds);
        QFilter idQfilter = new QFilter("id", "not in", usedActInstIds);
        List<HistoricActivityInstanceEntity> hasUsedExeIdActInsts = commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(
                new QFilter[]{proQfilter, idQfilter, exeQfilter});
        Set<Long> usedExecutionIds = new HashSet<>(16);
        for (HistoricActivityInstanceEntity i : hasUsedExeIdActInsts) {
            usedExecutionIds.add(i.getExecutionId());
        }
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        for (Long exeId : allUsedExecutionIds) {
            if (!usedExecutionIds.contains(exeId)) {
                ExecutionEntity exe = executionMap.get(exeId);
                if (exe != null) {
                    executionMgr.deleteExecutionAndRelatedData(exe, "task withdraw", true);
                }
            }
        }
    }

    /**
     * Acts only on an Activity with boundary events. Child executions of the given execution are
     * deleted unless they sit on a boundary event whose first event definition is a cancel event.
     * Children with no current flow element are deleted too. Any other element leaves the
     * executions untouched.
     */
    protected void cleanupExecutions(FlowElement currentFlowElement, ExecutionEntity execution, CommandContext commandContext) {

        if (currentFlowElement instanceof Activity) {
            Activity activity = (Activity) currentFlowElement;
            if (CollectionUtil.isNotEmpty(activity.getBoundaryEvents())) {
                List<String> notToDeleteEvents = new ArrayList<>();
                for (BoundaryEvent event : activity.getBoundaryEvents()) {
                    if (CollectionUtil.isNotEmpty(event.getEventDefinitions())
                            && event.getEventDefinitions().get(0) instanceof CancelEventDefinition) {
                        notToDeleteEvents.add(event.getId());
                    }
                }
                logger.debug("收集的events：" + WfUtils.listToString(notToDeleteEvents, ""));
                // 取出所有该执行实例下的子执行实例，判断当前节点是否是boundary中其中一个，不是删除该执行实例
                Collection<ExecutionEntity> childExecutions =
                        commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(execution.getId());
                for (ExecutionEntity childExecution : childExecutions) {
                    if (childExecution.getCurrentFlowElement() == null
                            || !notToDeleteEvents.contains(childExecution.getCurrentFlowElement().getId())) {
                        logger.debug(String.format("delete Execution %s", childExecution));
                        commandContext.getExecutionEntityManager()
                                .deleteExecutionAndRelatedData(childExecution, null, false);
                    }
                }
            }
        }
    }

    /**
     * For each affected join, the withdrawn arrivals are subtracted from the stored arrived count.
     * Example: 3 arrived with 1 withdrawn stores 2, while 1 arrived with 1 withdrawn gives 0, so
     * the counter and first-entered execution are removed instead. Finished join activity
     * instances that are not being deleted are then reopened and bound to an execution.
     */
    private void backJoinVarsAndActinst(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
        HistoricActivityInstanceEntityManager activityInstanceMgr = commandContext.getHistoricActivityInstanceEntityManager();
        if (nodesDeleteNoOfArrived.isEmpty()) {
            return;
        }
        logger.debug(WfUtils.mapToString(nodesDeleteNoOfArrived));
        for (Map.Entry<String, Integer> entry : nodesDeleteNoOfArrived.entrySet()) {
            String joinFlag = entry.getKey();
            int noOfArrived = ForkJoinUtils.getNoOfArrived(joinFlag, procInstance);
            noOfArrived = noOfArrived - entry.getValue();
            // A result below 1 means no path is left waiting at this join in the current round, so
            // its bookkeeping is dropped rather than stored as zero or negative.
            if (noOfArrived < 1) {
                ForkJoinUtils.removeNoOfArrived(joinFlag, procInstance);
                ForkJoinUtils.removeFirstEnterJoinExecution(joinFlag, procInstance);
                logger.debug(String.format("删除汇聚数目：" + joinFlag));
            } else {
                ForkJoinUtils.setNoOfArrived(joinFlag, procInstance, noOfArrived);
                logger.debug(String.format("恢复汇聚数目：" + joinFlag + noOfArrived));
            }
        }

        QFilter procFilter = new QFilter("processInstanceId", "=", procInstId);
        QFilter flagFilter = new QFilter("joinFlag", "in", nodesDeleteNoOfArrived.keySet());
        QFilter idsFilter = new QFilter("id", "not in", allActInstIds);
        // Only ended instances need reopening. Open ones are already waiting at the join.
        QFilter endFilter = new QFilter("endTime", "is not null", null);
        List<HistoricActivityInstanceEntity> actInstNeedSetEndTimeNull = activityInstanceMgr.findByQueryFilters(
                new QFilter[]{procFilter, idsFilter, flagFilter, endFilter});
        //需要设置未完成的汇聚节点
        for (HistoricActivityInstanceEntity actInst : actInstNeedSetEndTimeNull) {
            actInst.setTaskId(null);
            actInst.setEndTime(null);
            actInst.setDurationInMillis(0L);
            actInst.setTargetElementId(0L);
            actInst.setAssigneeId(0L);
            // The execution may have been ended when the join fired. In that case an inactive
            // child execution is created and the activity instance is pointed at it before the
            // execution is linked back.
            ExecutionEntity execution = rebuildJoinedExecution(commandContext, executionMap.get(actInst.getExecutionId()), actInst);
            execution.setCurrentActInstId(actInst.getId());
            execution.setActivityId(actInst.getActivityId());
            execution.setActivityName(actInst.getActivityName());
            commandContext.getExecutionEntityManager().update(execution);
            activityInstanceMgr.update(actInst);
        }
        logger.debug("恢复汇聚节点活动实例：" + WfUtils.listToString(actInstNeedSetEndTimeNull, ","));
    }

    @Override
    protected void collectCurrentAndAutoActInsts(List<HiUserActInstEntity> userActInsts,
            List<Long> currentNodeActInstIds, List<Long> autoActInstIds,
            List<HistoricActivityInstanceEntity> allActInsts) {
        // Adds nothing to the inherited collection. It only forwards the same arguments.
        super.collectCurrentAndAutoActInsts(userActInsts, currentNodeActInstIds, autoActInstIds, allActInsts);
    }

    /**
     * Does not call the inherited reversal for automatic instances. Its only work is to move
     * user-activity records waiting at a withdrawn join back onto that join.
     */
    @Override
    public void reverseAutoActInst(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
        backAutoJoinNodeUserActInst(commandContext);
    }

    /**
     * 修改汇聚节点未完成的hiuser
     *
     * @param commandContext
     */
    private void backAutoJoinNodeUserActInst(CommandContext commandContext) {
        // Finds open user-activity records of this process whose current execution is one of the
        // recorded first-entered join executions, leaving out the records being deleted. Each path
        // is scanned for the first entry whose join flag was recorded. The record is moved to that
        // entry and the path is cut just after it. Example: path [A, J(flag f), B] with f recorded
        // makes J current and leaves [A, J].
        if (firstExeIds.isEmpty()) {
            return;
        }
        QFilter currentExeFilter = new QFilter("currentExecutionId", "in", firstExeIds.values());
        QFilter proInstFilter = new QFilter("proInstId", "=", procInstance.getProcessInstanceId());
        QFilter endTimeFilter = new QFilter("endTime", "is null", null);
        QFilter notIdFilter = new QFilter("id", "not in", allHiuserInstIds);
        HiUserActInstEntityManager userActInstMgr = commandContext.getHiUserActInstEntityManager();
        List<HiUserActInstEntity> needUpdCurExeIds = userActInstMgr.findByQueryFilters(
                new QFilter[]{proInstFilter, currentExeFilter, endTimeFilter, notIdFilter});
        logger.debug("恢复patchJson：" + WfUtils.listToString(needUpdCurExeIds, ","));
        for (HiUserActInstEntity userInst : needUpdCurExeIds) {
            String pjStr = userInst.getPathJson();
            // Records without a path have nothing to rewind.
            if (!WfUtils.isNotEmpty(pjStr)) {
                continue;
            }
            List<PathJson> pathJsons = SerializationUtils.fromJsonStringToList(pjStr, PathJson.class);
            int index = 0;
            boolean needSubPj = false;
            for (PathJson p : pathJsons) {
                // Counted before the checks, so index is the 1-based position of the match and
                // subList(0, index) keeps the matched entry.
                index++;
                if (!WfUtils.isNotEmpty(p.getJoinFlag()) || !firstExeIds.containsKey(p.getJoinFlag())) {
                    continue;
                }
                userInst.setCurrentActId(p.getNodeId());
                userInst.setCurrentActinstId(p.getActInstId());
                userInst.setCurrentExecutionId(p.getExecutionId());
                needSubPj = true;
                break;
            }
            if (needSubPj) {
                String pjson = "";
                if (index >= 1) {
                    pjson = SerializationUtils.toJsonString(pathJsons.subList(0, index));
                }
                userInst.setPathJson(pjson);
                userActInstMgr.update(userInst);
            }
        }
        logger.debug("恢复patchJson：" + WfUtils.listToString(needUpdCurExeIds, ","));
    }

    /**
     * 恢复当前任务、execution
     *
     * @param commandContext
     * @param procInstance
     * @param hiTask
     */
    private void recoverProcHiTask(CommandContext commandContext, ExecutionEntity procInstance,
            HistoricTaskInstanceEntity hiTask, Long procInstId) {
        // A null historic task means nothing is restored. Reject keys are handled first, while the
        // instance still holds the withdrawn state. Next come the activity instance, whose id the
        // execution needs, and the execution, which the task needs. End listeners, the task, the
        // user-activity records and finally the variables follow.
        if (hiTask == null) {
            return;
        }
        withdrawContext.getOperationLog()
                .append(ResManager.loadKDString("恢复任务：", "BackPreTaskWithdrawOp_0", "bos-wf-engine"))
                .append(hiTask.getName());
        String historicTaskActId = hiTask.getTaskDefinitionKey();
        Long recoverExeId = hiTask.getExecutionId();
        Long hiTaskId = hiTask.getId();
        logger.debug(String.format("恢复任务%s-%s-%s", historicTaskActId, hiTaskId, recoverExeId));
        //修改rejectKey和ForkParentVar
        dealRejectKeyAndNoOfShould(commandContext);
        Long proInstId = hiTask.getProcessInstanceId();
        //恢复当前活动实例
        HistoricActivityInstanceEntity hiTaskActInst = recoverHistoricActinst(commandContext, hiTask, proInstId);
        //恢复当前执行实例
        ExecutionEntity recoverExe = recoverExecution(commandContext, hiTask, proInstId, hiTaskActInst);
        // Replaced because recoverExecution may have created a new child execution when the
        // original one had ended.
        recoverExeId = recoverExe.getId();
        Long hiTaskActInstId = hiTaskActInst.getId();
        // 执行节点的结束执行监听器
        executeWithdrawExecutionListeners(commandContext, recoverExe, "end", historicTaskActId, hiTaskActInstId);
        //恢复当前任务
        recoverTask(commandContext, hiTask, recoverExeId, hiTaskId, recoverExe);
        //恢复UserActInst记录
        List<HiUserActInstEntity> recoverUserActInsts = recoverUserActInsts(commandContext, procInstId, hiTaskActInst);
        //恢复流程变量
        if (!recoverUserActInsts.isEmpty()) {
            // The first reopened record's last user node decides the value written to the
            // last-node variable. When no record was reopened, variables are left as they are.
            recoverVars(commandContext, procInstance, hiTaskActInst, recoverExe, hiTaskId,
                    recoverUserActInsts.get(0).getLastUserNodeActId());
        }
    }

    /**
     * 重置驳回(退回)节点
     * 减少合并数目
     */
    private void dealRejectKeyAndNoOfShould(CommandContext commandContext) {
        // 构建用户节点间的连线
        Node lastNode = linedNode();
        // A graph of the withdrawn paths is walked from the previous user node, taking at most 29
        // nodes. Each node is classified against the fork/join models: several successors mark a
        // fork, and a single successor is compared by fork structure. The operations found per
        // fork are collected here and applied by opForkVar. When a model is missing for either
        // node of a single link, the method returns without touching any fork variable.
        Process process = ProcessDefinitionUtil.getProcess(
                procInstance.getProcessDefinitionId(), procInstance.getProcessInstanceId());
        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
        Map<String, List<String>> forkNodeDealInfo = new HashMap<>();
        Map<String, Integer> throughCycle = new HashMap<>();
        LinkedList<Node> line = new LinkedList<>();
        Set<Node> usedNodes = new HashSet<>();
        line.add(lastNode);
        usedNodes.add(lastNode);
        int i = 0;
        while (!line.isEmpty()) {
            // The counter starts at 0 and is pre-incremented, so at most 29 nodes are popped. Past
            // that the walk stops with a warning, but opForkVar still runs on what was collected.
            if (++i < 30) {
                Node node = line.pop();
                List<Node> nextNodes = node.getNextNodes();
                if (nextNodes.isEmpty()) {
                    continue;
                }
                boolean addNextNode = false;
                for (Node n : nextNodes) {
                    // A successor is queued only the first time it is seen. addNextNode records
                    // whether this step reached a new node, which decides below whether a join
                    // crossing is counted.
                    if (usedNodes.add(n)) {
                        addNextNode = true;
                        line.add(n);
                    }
                }
                // A node with more than one successor is a fork. It is recorded for a join reject
                // key reset, and each pass through it is counted in throughCycle.
                if (nextNodes.size() > 1) {
                    //分支节点，记录经过的次数
                    addForkDealInfo(forkNodeDealInfo, node.getId(), "resetJoinRejectKeyOrRemoveforkVar");
                    String forkId = node.getId();
                    Integer cycle = throughCycle.get(forkId);
                    if (cycle == null) {
                        throughCycle.put(forkId, 1);
                    } else {
                        cycle += 1;
                        throughCycle.put(forkId, cycle);
                    }
                } else {
                    //遍历单线路径
                    Node nextNode = nextNodes.get(0);
                    NodeForkJoinModel model = models.get(node.getId());
                    NodeForkJoinModel nextModel = models.get(nextNode.getId());
                    if (model != null && nextModel != null) {
                        String struct = model.getForkStructure();
                        String nextStruct = nextModel.getForkStructure();
                        // Equal structure strings mean the path stays at the same nesting level.
                        // If the node is a join, its paired fork's join reject key must be
                        // removed.
                        if (struct.equals(nextStruct)) {
                            if (model.isJoinNode()) {
                                addForkDealInfo(forkNodeDealInfo, model.getPairForkNodeId(), "removeJoinRejectKey");
                            }
                        } else if (struct.contains(nextStruct)) {
                            if (!model.getLatestJoinNode().equals(nextNode.getId())) {
                                addForkDealInfo(forkNodeDealInfo, model.getLatestForkNode(), "removeRejectKey");
                                if (model.isJoinNode()) {
                                    addForkDealInfo(forkNodeDealInfo, model.getPairForkNodeId(), "removeJoinRejectKey");
                                }
                            } else if (addNextNode) {
                                //穿越聚合网关
                                String forkId = model.getLatestForkNode();
                                Integer cycle = throughCycle.get(forkId);
                                if (cycle == null) {
                                    throughCycle.put(forkId, 1);
                                } else {
                                    cycle += 1;
                                    throughCycle.put(forkId, cycle);
                                }
                            }
                        } else {
                            // Any other structure means the path enters a deeper branch, so this
                            // node's reject key is reset.
                            addForkDealInfo(forkNodeDealInfo, node.getId(), "resetRejectKey");
                        }
                    } else {
                        // 缺少分支合并模型时不处理合并变量
                        return;
                    }
                }
            } else {
                logger.warn("这里不正常，自动节点超过20个！");
                break;
            }
        }
        // 处理合并变量
        opForkVar(commandContext, process, forkNodeDealInfo, throughCycle, models);

    }

    /**
     * 添加分支节点处理信息
     *
     * @param forkNodeDealInfo
     * @param forkId
     * @param dealInfo
     */
    private void addForkDealInfo(Map<String, List<String>> forkNodeDealInfo, String forkId, String dealInfo) {
        // Appends the operation to the fork's list, creating the list on first use. Insertion
        // order matters because opForkVar replays each list from last to first.
        List<String> infos = forkNodeDealInfo.get(forkId);
        if (infos == null) {
            infos = new ArrayList<>();
            forkNodeDealInfo.put(forkId, infos);
        }
        infos.add(dealInfo);
    }

    /**
     * 处理分支节点及其相关的
     *
     * @param commandContext
     * @param process
     * @param forkNodeDealInfo
     * @param throughCycle
     * @param models
     */
    private void opForkVar(CommandContext commandContext, Process process,
            Map<String, List<String>> forkNodeDealInfo, Map<String, Integer> throughCycle,
            Map<String, NodeForkJoinModel> models) {
        // Handles each fork separately. A fork whose pass type after an inner reject is "all" only
        // loses its should-survive counter. Otherwise the operations are replayed from last to
        // first into a count: remove is -1, reset is +1, and a successful join key removal or
        // restore forces 2. The count and the halved crossing total then decide between removing
        // the key, restoring the current cycle, or rolling back to an earlier cycle.
        for (Map.Entry<String, List<String>> entry : forkNodeDealInfo.entrySet()) {
            String forkId = entry.getKey();
            FlowNode forkNode = (FlowNode) process.getFlowElement(forkId);
            if ("all".equals(forkNode.getPassTypeAfterInnerReject())) {
                deleteForkNoofShould(forkId, process);
                continue;
            }
            List<String> ops = entry.getValue();
            int count = 0;
            for (int i = ops.size() - 1; i > -1; i--) {
                String op = ops.get(i);
                switch (op) {
                    case "removeRejectKey":
                        count--;
                        break;
                    case "resetRejectKey":
                        count++;
                        break;
                    case "removeJoinRejectKey":
                        int curCycle = ForkJoinUtils.getEnterForkCycle(forkId, procInstance);
                        String joinRejectKey = ForkJoinUtils.getJoinNodeRejectKey(forkId, curCycle, procInstance);
                        if (WfUtils.isNotEmpty(joinRejectKey) && joinRejectKey.startsWith("JOIN_")) {
                            // Setting count to 2 overrides anything accumulated so far, so a
                            // removed join key always leads to a reset below.
                            ForkJoinUtils.removeJoinNodeRejectKey(forkId, curCycle, procInstance, true);
                            count = 2;
                        }
                        break;
                    case "resetJoinRejectKeyOrRemoveforkVar":
                        // When no join key can be restored from history, the fork's should-survive
                        // counter is removed instead.
                        if (recoverRejectKey(forkId, commandContext, true)) {
                            count = 2;
                        } else {
                            deleteForkNoofShould(forkId, process);
                        }
                        break;
                    default:
                        break;
                }
            }
            int cycle = ForkJoinUtils.getEnterForkCycle(forkId, procInstance);
            // A negative count means the withdrawn path reached the fork from its join, so the
            // current cycle's reject key is dropped.
            if (count < 0) {
                // 这里说明有从合并到达分支，这里要删除rejectkey
                ForkJoinUtils.removeJoinNodeRejectKey(forkId, ForkJoinUtils.getEnterForkCycle(forkId, procInstance), procInstance, true);
            } else {
                Integer tmpCycle = throughCycle.get(forkId);
                if (tmpCycle != null) {
                    // Integer halving. Example: 4 crossings give 2, and a fork entered in cycle 3
                    // then rolls back to cycle 1 below. With 2 crossings and cycle 1, the first
                    // branch applies instead.
                    tmpCycle = tmpCycle / 2;
                } else {
                    tmpCycle = -1;
                }
                if (cycle <= tmpCycle || cycle == 1) {
                    if (count != 0) {
                        recoverRejectKey(forkId, commandContext, false);
                    }
                } else {
                    //这里需要恢复到指定的轮回
                    int beforeCycle = cycle - tmpCycle;
                    QFilter procFilter = new QFilter("processInstanceId", "=", procInstance.getProcessInstanceId());
                    String key = String.format("%s_%s_%s", ForkJoinUtils.getNumber(forkId, procInstance), beforeCycle,
                            "forkRejectKey");
                    QFilter keyFilter = new QFilter("name", "=", key);
                    HistoricVariableInstanceEntityManager historicVariableManager = commandContext.getHistoricVariableInstanceEntityManager();
                    List<HistoricVariableInstanceEntity> vars = historicVariableManager.findByQueryFilters(
                            new QFilter[]{procFilter, keyFilter}, historicVariableManager.getSelectFields(), "createdate desc");
                    if (vars == null || vars.isEmpty() || WfUtils.isEmptyString(vars.get(0).getValue())) {
                        // The continue belongs to the outer loop, so a fork with no stored key for
                        // the earlier cycle is left unchanged.
                        continue;
                    }
                    String beforeRejectKey = (String) vars.get(0).getValue();
                    String rejectKey = ForkJoinUtils.getJoinNodeRejectKey(forkId, cycle, procInstance);
                    // The && binds before ||. The rollback happens when count is positive, or when
                    // count is zero and the current cycle still has a reject key.
                    if (count == 0 && WfUtils.isNotEmpty(rejectKey) || count > 0) {
                        ForkJoinUtils.removeJoinNodeRejectKey(forkId, cycle, procInstance, true);
                        ForkJoinUtils.setJoinNodeRejectKey(forkId, beforeCycle, procInstance, beforeRejectKey);
                        ForkJoinUtils.setEnterForkCycle(forkId, procInstance, beforeCycle);
                        // 这里要处理合并数目
                        if (models.get(forkId) != null) {
                            // The join flag is built as "<fork>$<cycle>$<paired join>". Example:
                            // fork F1, cycle 2, join J1 gives "F1$2$J1". When more than one path
                            // should survive, the arrived count is set to one less than that.
                            String joinFlag = forkId + "$" + beforeCycle + "$" + models.get(forkId).getPairJoinNodeId();
                            int noOfShouldSurvive = ForkJoinUtils.getNoOfShouldSurvive(joinFlag, procInstance);
                            if (noOfShouldSurvive > 1) {
                                ForkJoinUtils.setNoOfArrived(joinFlag, procInstance, noOfShouldSurvive - 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 构建用户节点间的连线
     *
     * @return
     */
    private Node linedNode() {
        // Builds the graph from the withdrawn user-activity records. Each record contributes its
        // previous user node, then its path entries, then its current node, linked in that order.
        // Entries carrying a join flag are keyed by the flag and others by activity instance id,
        // so every path arriving at the same join shares one node. The start node of the last
        // record processed is returned.
        LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
        Node lastNode = null;
        for (HiUserActInstEntity userAct : userActInsts) {
            String lastNodeId = userAct.getLastUserNodeActId();
            Long lastActInstId = userAct.getLastNodeActinstId();
            // Previous user nodes are keyed by activity instance id, so records that came from the
            // same previous instance share one start node.
            lastNode = nodes.get(String.valueOf(lastActInstId));
            if (lastNode == null) {
                lastNode = new Node(lastNodeId);
                nodes.put(String.valueOf(lastActInstId), lastNode);
            }
            Node preNode = lastNode;
            String pathJsonStr = userAct.getPathJson();
            if (WfUtils.isNotEmpty(pathJsonStr)) {
                List<PathJson> pathJsons = SerializationUtils.fromJsonStringToList(pathJsonStr, PathJson.class);
                for (PathJson pathJson : pathJsons) {
                    String nodeId = pathJson.getNodeId();
                    String key = WfUtils.isNotEmpty(pathJson.getJoinFlag()) ? pathJson.getJoinFlag() :
                            String.valueOf(pathJson.getActInstId());
                    Node node = nodes.get(key);
                    if (node == null) {
                        node = new Node(nodeId);
                        nodes.put(key, node);
                    }
                    preNode.addNextNode(node);
                    preNode = node;
                }
            }
            String curNodeId = userAct.getCurrentActId();
            String key = WfUtils.isNotEmpty(userAct.getJoinFlag()) ? userAct.getJoinFlag() :
                    String.valueOf(userAct.getCurrentActinstId());
            Node curNode = nodes.get(key);
            if (curNode == null) {
                curNode = new Node(curNodeId);
                nodes.put(key, curNode);
            }
            preNode.addNextNode(curNode);
        }
        return lastNode;
    }

    /**
     * Reads the newest historic value of "<number>_<cycle>_forkRejectKey" for the fork's current
     * cycle. A non-empty value is written back as that cycle's join reject key, unless isJoin is
     * set and the value does not start with "JOIN_". Returns true only when a key was restored.
     */
    public boolean recoverRejectKey(String forkId, CommandContext commandContext, boolean isJoin) {
        int cycle = ForkJoinUtils.getEnterForkCycle(forkId, procInstance);
        // 从历史变量中取当前轮回的rejectKey
        QFilter procFilter = new QFilter("processInstanceId", "=", procInstance.getProcessInstanceId());
        String key = String.format("%s_%s_%s", ForkJoinUtils.getNumber(forkId, procInstance), cycle,
                "forkRejectKey");
        QFilter keyFilter = new QFilter("name", "=", key);
        HistoricVariableInstanceEntityManager historicVariableManager = commandContext.getHistoricVariableInstanceEntityManager();
        List<HistoricVariableInstanceEntity> var = historicVariableManager.findByQueryFilters(
                new QFilter[]{procFilter, keyFilter}, historicVariableManager.getSelectFields(), "createdate desc");
        if (!var.isEmpty() && WfUtils.isNotEmptyString(var.get(0).getValue())) {
            String rejectKey = (String) var.get(0).getValue();
            if (!isJoin || rejectKey.startsWith("JOIN_")) {
                ForkJoinUtils.setJoinNodeRejectKey(forkId, cycle, procInstance, rejectKey);
                logger.debug(forkId + "JoinNodeRejectKey" + "已恢复：" + rejectKey);
                return true;
            }
        }
        return false;
    }

    /**
     * 删除掉Fork节点的到达数目
     *
     * @param pathNodeId
     * @param process
     */
    private void deleteForkNoofShould(String pathNodeId, Process process) {
        // Removes the should-survive counter for the fork's current cycle. The join flag is built
        // from the fork id, the cycle and the paired join node id.
        int cycle = ForkJoinUtils.getEnterForkCycle(pathNodeId, procInstance);
        String joinFlag = pathNodeId + "$" + cycle + "$" + process.getForkJoinModels().get(pathNodeId).getPairJoinNodeId();
        logger.debug("删除到达数量" + joinFlag);
        ForkJoinUtils.removeNoOfShouldSurvive(joinFlag, procInstance);
    }

    /**
     * 恢复UserActInst记录
     *
     * @param commandContext
     * @param procInstId
     * @param hiTaskActInst
     * @return
     */
    private List<HiUserActInstEntity> recoverUserActInsts(CommandContext commandContext,
            Long procInstId, HistoricActivityInstanceEntity hiTaskActInst) {
        // Matches records by the restored activity instance id. When that instance sits on a join,
        // records are matched by its join flag instead, so every path that reached the join is
        // reopened. Reopening only clears the end time. The order of the returned list decides
        // whose last user node recoverVars uses.
        Long hiTaskActInstId = hiTaskActInst.getId();
        QFilter userProcF = new QFilter("proInstId", "=", procInstId);
        QFilter curActInstF = new QFilter("currentActInstId", "=", hiTaskActInstId);
        if (WfUtils.isNotEmpty(hiTaskActInst.getJoinFlag())) {
            curActInstF = new QFilter("joinFlag", "=", hiTaskActInst.getJoinFlag());
        }
        HiUserActInstEntityManager hiUserActInstMgr = commandContext.getHiUserActInstEntityManager();
        List<HiUserActInstEntity> recoverUserActInsts
                = hiUserActInstMgr.findByQueryFilters(new QFilter[]{userProcF, curActInstF});
        for (HiUserActInstEntity i : recoverUserActInsts) {
            i.setEndTime(null);
            hiUserActInstMgr.update(i);
        }
        logger.debug("恢复hiuser%s" + WfUtils.listToString(recoverUserActInsts, ","));
        return recoverUserActInsts;
    }

    /**
     * 恢复任务、恢复处理人、创建待办消息、执行监听、删除处理意见。
     *
     * @param commandContext
     * @param hiTask
     * @param recoverExeId
     * @param recoverExe
     * @param hiTaskId
     */
    private void recoverTask(CommandContext commandContext,
            HistoricTaskInstanceEntity hiTask, Long recoverExeId, Long hiTaskId, ExecutionEntity recoverExe) {
        // Puts the historic task back into a pending, manually handled state before the runtime
        // task is rebuilt from it. Visibility follows the user task's hide flag.
        logger.debug("恢复任务 :" + hiTask);
        hiTask.setEndTime(null);
        hiTask.setDurationInMillis(0L);
        hiTask.setRealDurationInMillis(0L);
        hiTask.setHandleState("willApproval");
        hiTask.setExecutionType("byHand");
        if (recoverExe != null && recoverExe.getCurrentFlowElement() != null
                && recoverExe.getCurrentFlowElement() instanceof UserTask) {
            hiTask.setDisplay(!((UserTask) recoverExe.getCurrentFlowElement()).isHideTaskInCenter());
        }
        // The recovered task is attached to the execution here, after recoverExecution left the
        // reference empty. The restore event and the withdraw listeners that follow rely on this
        // link.
        TaskEntity task = commandContext.getTaskEntityManager().recoverTask(hiTask);
        if (recoverExe != null) {
            recoverExe.setCurrentTask(task);
        }
        dispatchTaskWithdrawRestoreListener(task);
        commandContext.getTaskEntityManager().changeTaskAssignee(task, null, null);

        FlowElement flowElement = null;
        if (task.getExecution() != null) {
            flowElement = task.getExecution().getCurrentFlowElement();
        } else {
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(hiTask.getProcessDefinitionId(), hiTask.getProcessInstanceId());
            flowElement = bpmnModel.getFlowElement(hiTask.getTaskDefinitionKey());
        }
        // A user task that allows to-dos gets its handled message replaced by a new to-do.
        // Otherwise any to-do for the task's identity-link users is deleted.
        if (flowElement instanceof UserTask) {
            //待办处理
            UserTask userTask = (UserTask) flowElement;
            boolean isAllowSendToDo = userTask.isAllowSendTodo();
            if (isAllowSendToDo) {
                // 允许创建待办的节点在撤回后，恢复待办
                commandContext.getMessageService().deleteDealToDoAndCreateToDo(hiTaskId);
            } else {
                List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
                if (identityLinks != null) {
                    List<Long> userIds = new ArrayList<>(identityLinks.size());
                    for (IdentityLinkEntity entity : identityLinks) {
                        userIds.add(entity.getUserId());
                    }
                    // 删除待办
                    commandContext.getMessageService().deleteToDo(hiTaskId, userIds);
                }
            }
        }
        executeWithdrawTaskListeners(recoverExeId);
        commandContext.getCommentEntityManager().deleteCommentsByTaskId(hiTaskId);
        // Saved last so that the reset end time, durations, state and execution id are all written
        // together.
        commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
        logger.debug("恢复任务、恢复处理人、创建待办消息、执行监听、删除处理意见。");
    }

    /**
     * 恢复Execution
     *
     * @param commandContext
     * @param hiTask
     * @param proInstId
     * @param hiTaskActInst
     * @return
     */
    private ExecutionEntity recoverExecution(CommandContext commandContext,
            HistoricTaskInstanceEntity hiTask, Long proInstId,
            HistoricActivityInstanceEntity hiTaskActInst) {
        // Points the historic task at the restored activity instance. The historic task's
        // execution is reused, or rebuilt as an inactive child when it has ended, and hiTask takes
        // the rebuilt id. The execution is then reset onto the task's flow element as active. The
        // cast assumes the task definition key resolves to an Activity. Its boundary events are
        // armed again, and the priority variable is dropped.
        String historicTaskActId = hiTask.getTaskDefinitionKey();
        Long recoverExeId = hiTask.getExecutionId();
        Long hiTaskId = hiTask.getId();
        Long hiTaskActInstId = hiTaskActInst.getId();

        ((HistoricTaskInstanceEntityImpl) hiTask).setCurrentActInst(hiTaskActInstId);
        ExecutionEntity recoverExe = rebuildJoinedExecution(commandContext,
                commandContext.getExecutionEntityManager().findById(recoverExeId), hiTaskActInst);
        hiTask.setExecutionId(recoverExe.getId());
        recoverExe.setCurrentActInstId(hiTaskActInstId);
        recoverExe.setCurrentTaskId(hiTaskId);
        // Left empty here and filled in by recoverTask once the runtime task exists.
        recoverExe.setCurrentTask(null);
        recoverExe.setActivityId(historicTaskActId);
        recoverExe.setActive(true);
        Process process = ProcessDefinitionUtil.getProcess(hiTask.getProcessDefinitionId(), proInstId);
        FlowElement flowElement = process.getFlowElement(historicTaskActId);
        recoverExe.setCurrentFlowElement(flowElement);
        List<BoundaryEvent> boundaryEvents = ((Activity) flowElement).getBoundaryEvents();
        if (CollectionUtil.isNotEmpty(boundaryEvents)) {
            executeBoundaryEvents(boundaryEvents, recoverExe, commandContext);
        }
        // 清除优先级变量
        recoverExe.removeVariable("priority");
        logger.debug("恢复当前execution。");
        return recoverExe;
    }

    /**
     * 汇聚节点放行时，后到达的执行实例已结束（TakeOutgoingSequenceFlowsOperation.removeJoinedExecutions）：
     * 撤回要恢复它所在的活动实例时，在流程实例下另建一个（同后到达时一样不活动），活动实例记下新的执行实例
     */
    private ExecutionEntity rebuildJoinedExecution(CommandContext commandContext, ExecutionEntity execution,
            HistoricActivityInstanceEntity actInst) {
        // An existing execution is returned unchanged and the activity instance is not modified.
        if (execution == null) {
            execution = commandContext.getExecutionEntityManager().createChildExecution(procInstance);
            execution.setActive(false);
            actInst.setExecutionId(execution.getId());
        }
        return execution;
    }

    /**
     * 恢复当前活动实例记录
     *
     * @param commandContext
     * @param hiTask
     * @param proInstId
     * @return
     */
    private HistoricActivityInstanceEntity recoverHistoricActinst(CommandContext commandContext,
            HistoricTaskInstanceEntity hiTask, Long proInstId) {
        // Every activity instance of this process tied to the task is reopened. The one returned
        // is the instance on the task's execution, or the first row when none matches.
        QFilter procFilter = new QFilter("processInstanceId", "=", proInstId);
        QFilter taskFilter = new QFilter("taskId", "=", hiTask.getId());
        HistoricActivityInstanceEntityManager historicActivityManager
                = commandContext.getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> hiActInsts
                = historicActivityManager.findByQueryFilters(new QFilter[]{procFilter, taskFilter});
        HistoricActivityInstanceEntity hiTaskActInst = hiActInsts.get(0);
        for (HistoricActivityInstanceEntity actInst : hiActInsts) {
            if (actInst.getExecutionId().equals(hiTask.getExecutionId())) {
                hiTaskActInst = actInst;
            }
            actInst.setTargetElementId(null);
            actInst.setEndTime(null);
            actInst.setDurationInMillis(0L);
            actInst.setRealDurationInMillis(0L);
            historicActivityManager.update(actInst);
        }
        logger.debug("恢复当前活动实例" + WfUtils.listToString(hiActInsts, ","));
        return hiTaskActInst;
    }

    /**
     * 恢复变量
     *
     * @param commandContext
     * @param procInstance
     * @param hiTaskActInst
     * @param recoverExe
     * @param hiTaskId
     * @param lastUserNodeActId
     */
    private void recoverVars(CommandContext commandContext, ExecutionEntity procInstance,
            HistoricActivityInstanceEntity hiTaskActInst, ExecutionEntity recoverExe, Long hiTaskId,
            String lastUserNodeActId) {
        // Deletes the task-scoped historic variables. "lastUserDealNode" on the recovered
        // execution, both runtime and historic, is then set to the restored node id, or to "start"
        // when the previous user node carries the start marker. The execution id comes from the
        // activity instance, which rebuildJoinedExecution updates when it creates a new execution.
        Long procInstId = procInstance.getProcessInstanceId();
        Long recoverExeId = hiTaskActInst.getExecutionId();
        String historicTaskActId = hiTaskActInst.getActivityId();
        HistoricVariableInstanceEntityManager historicVarManager
                = commandContext.getHistoricVariableInstanceEntityManager();
        historicVarManager.deleteHistoricVariableInstancesByTaskId(hiTaskId);
        QFilter varExecutionFilter = new QFilter("executionId", "=", recoverExeId);
        QFilter varProcFilter = new QFilter("processInstanceId", "=", procInstId);
        QFilter varNameFilter = new QFilter("name", "=", "lastUserDealNode");
        QFilter[] filters = new QFilter[]{varProcFilter, varExecutionFilter, varNameFilter};
        List<VariableInstanceEntity> vars = commandContext.getVariableInstanceEntityManager()
                .findByQueryFilters(filters);
        String value = historicTaskActId;
        if (lastUserNodeActId.contains(STARTSIGNAL)) {
            // 如果撤回到提交人，则提交人、 上一步处理用户节点和当前所在节点重合，所以设为start
            value = "start";
        }
        for (VariableInstanceEntity var : vars) {
            var.setTextValue(value);
            commandContext.getVariableInstanceEntityManager().update(var);
        }
        List<HistoricVariableInstanceEntity> hiVars = historicVarManager
                .findByQueryFilters(filters);
        for (HistoricVariableInstanceEntity var : hiVars) {
            var.setTextValue(value);
            historicVarManager.update(var);
        }

        // 回退到驳回后的节点，应该把历史驳回给拉回的变量设置为true
        TaskEntity currentTask = recoverExe.getCurrentTask();
        // Applies only when the restored task was dismissed. If its newest historic
        // "rejectBackToNode" on this execution is "true", both reject flags are set to "true"
        // across the whole process instance, with no execution filter.
        if (currentTask != null
                && "dismissed".equals(currentTask.getHandleState())) {
            varNameFilter = new QFilter("name", "=",
                    "rejectBackToNode");
            QFilter[] filtersForRejectBack = new QFilter[] { varProcFilter, varExecutionFilter, varNameFilter };
            List<HistoricVariableInstanceEntity> rejectBackHiVar = historicVarManager
                    .findByQueryFilters(filtersForRejectBack, null, " createdate desc ");
            // 修改最后一次的变量值为true
            if (WfUtils.isNotEmptyForCollection(rejectBackHiVar)) {
                HistoricVariableInstanceEntity lastRejectBackVar = rejectBackHiVar.get(0);
                if ("true".equals(lastRejectBackVar.getTextValue())) {
                    varNameFilter = new QFilter("name", "in",
                            new String[] { "rejectBackToNode",
                                    "allowRejectAndGoBack" });
                    QFilter[] twoFilters = new QFilter[] { varProcFilter, varNameFilter };
                    List<VariableInstanceEntity> twoVar = commandContext.getVariableInstanceEntityManager()
                            .findByQueryFilters(twoFilters);
                    if (WfUtils.isNotEmptyForCollection(twoVar)) {
                        for (VariableInstanceEntity var : twoVar) {
                            var.setTextValue("true");
                            commandContext.getVariableInstanceEntityManager().update(var);
                        }
                    }
                }
            }
        }
        logger.debug("恢复变量" + value);
    }

    /**
     * 任务撤回，和任务恢复事件
     *
     * @param task
     */
    private void dispatchTaskWithdrawRestoreListener(TaskEntity task) {
        // Fires the restore event only when event dispatching is enabled. Otherwise this step does
        // nothing.
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(
                    ActivitiEventType.TASKWITHDRAW_RESTORE, task));
        }
    }

    /**
     * 任务撤回的监听器
     *
     * @param executionId
     */
    private void executeWithdrawTaskListeners(Long executionId) {
        // Uses the thread's command context and reloads the execution by id. The withdraw
        // listeners run with "complete" on the execution's current task, which recoverTask has
        // just set.
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                .executeWithdrawTaskListeners(execution.getCurrentTask(), "complete");
    }

    /**
     * 补偿事件除外，执行所有边界事件listeners
     *
     * @param boundaryEvents
     * @param execution
     * @param commandContext
     */
    private void executeBoundaryEvents(Collection<BoundaryEvent> boundaryEvents,
            ExecutionEntity execution, CommandContext commandContext) {

        // Events without definitions, or whose first definition is a compensate event, are
        // skipped. Every other boundary event gets a non-scope child execution placed on the
        // event, and the event's behavior runs on it to arm it again.
        for (BoundaryEvent boundaryEvent : boundaryEvents) {
            if (!CollectionUtil.isEmpty(boundaryEvent.getEventDefinitions())
                    && !(boundaryEvent.getEventDefinitions().get(0) instanceof CompensateEventDefinition)) {

                // A child execution of the current execution is created to represent event scope
                ExecutionEntity childExecutionEntity =
                        commandContext.getExecutionEntityManager().createChildExecution(execution);
                childExecutionEntity.setParentId(execution.getId());
                childExecutionEntity.setCurrentFlowElement(boundaryEvent);
                childExecutionEntity.setScope(false);

                ActivityBehavior boundaryEventBehavior = (ActivityBehavior) boundaryEvent.getBehavior();
                logger.debug(String.format("Executing boundary event activityBehavior %s with execution %s",
                        boundaryEventBehavior.getClass(),
                        childExecutionEntity.getId()));
                boundaryEventBehavior.execute(childExecutionEntity);
            }
        }
    }
}
