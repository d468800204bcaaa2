package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Base of the withdraw operations that take a process back: it collects the activity instances the
 * process stands on now (from the current user activity records) and the automatic ones passed on
 * the way there (their path), then reverses them one by one: their to-dos are taken back and their
 * tasks are queued in {@link #taskIds} for the subclass to delete.
 */
public abstract class AbstractReveserWithdrawOp {
    protected static Log logger = LogFactory.getLog(AbstractReveserWithdrawOp.class);

    protected WithdrawContext withdrawContext;
    /** Tasks to delete, collected while reversing. */
    protected List<Long> taskIds = new ArrayList<>(16);
    /** Yunzhijia activity id mapped to the multi-instance execution above its child execution. */
    protected Map<String, Long> yzjMultiExecutions = new HashMap<>(4);
    protected List<HistoricActivityInstanceEntity> currentActInsts = new ArrayList<>(16);
    protected List<HistoricActivityInstanceEntity> autoActInsts = new ArrayList<>(16);

    public abstract WithdrawResult withdraw(CommandContext commandContext);

    /**
     * Collects the current and automatic activity instances of the user records, then reverses
     * the current ones and after them the automatic ones.
     */
    protected void reverseExecuteMessageAndListeners(CommandContext commandContext,
            List<HiUserActInstEntity> userActInsts, ExecutionEntity procInstance) {
        if (userActInsts == null || userActInsts.isEmpty() || procInstance == null) {
            return;
        }
        List<Long> currentNodeActInstIds = new ArrayList<>(16);
        List<Long> autoActInstIds = new ArrayList<>(16);
        List<HistoricActivityInstanceEntity> allActInsts = new ArrayList<>(16);
        collectCurrentAndAutoActInsts(userActInsts, currentNodeActInstIds, autoActInstIds, allActInsts);
        if (!currentNodeActInstIds.isEmpty() || !autoActInstIds.isEmpty()) {
            List<Long> ids = new ArrayList<>(currentNodeActInstIds);
            ids.addAll(autoActInstIds);
            allActInsts.addAll(commandContext.getHistoricActivityInstanceEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("id", "in", ids)}));
        }
        for (HistoricActivityInstanceEntity actInst : allActInsts) {
            if (currentNodeActInstIds.contains(actInst.getId())) {
                currentActInsts.add(actInst);
            } else {
                autoActInsts.add(actInst);
            }
        }
        Map<Long, ExecutionEntity> executionMap = new HashMap<>(16);
        executionMap.put(procInstance.getId(), procInstance);
        for (ExecutionEntity exe : commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(procInstance.getProcessInstanceId())) {
            executionMap.put(exe.getId(), exe);
        }
        for (HistoricActivityInstanceEntity actInst : currentActInsts) {
            ExecutionEntity exe = executionMap.get(actInst.getExecutionId());
            if ("YunzhijiaTask".equals(actInst.getActivityType()) && exe != null && exe.getParentId() != null) {
                yzjMultiExecutions.put(actInst.getActivityId(), exe.getParentId());
            }
        }
        reverseCurrentActInst(commandContext, executionMap);
        reverseAutoActInst(commandContext, executionMap);
    }

    /**
     * Each user record gives its current activity instance; its path gives the automatic ones.
     * An id is listed once.
     */
    protected void collectCurrentAndAutoActInsts(List<HiUserActInstEntity> userActInsts,
            List<Long> currentNodeActInstIds, List<Long> autoActInstIds,
            List<HistoricActivityInstanceEntity> allActInsts) {
        for (HiUserActInstEntity userInst : userActInsts) {
            collectCurrentActInsts(userInst, currentNodeActInstIds);
            if (userInst.getCurrentActinstId() != null && !currentNodeActInstIds.contains(userInst.getCurrentActinstId())) {
                currentNodeActInstIds.add(userInst.getCurrentActinstId());
            }
            String pathJson = userInst.getPathJson();
            if (WfUtils.isEmpty(pathJson)) {
                continue;
            }
            for (PathJson p : SerializationUtils.fromJsonStringToList(pathJson, PathJson.class)) {
                collectAutoActInsts(p, autoActInstIds);
                if (p.getActInstId() != null && !autoActInstIds.contains(p.getActInstId())
                        && !currentNodeActInstIds.contains(p.getActInstId())) {
                    autoActInstIds.add(p.getActInstId());
                }
            }
        }
    }

    /** Hook called for each user record before its current activity instance is listed. */
    public void collectCurrentActInsts(HiUserActInstEntity userInst, List<Long> actInstIds) {
        logger.debug(String.format("collect current actinst %s of %s", userInst.getCurrentActinstId(), userInst.getCurrentActId()));
    }

    /** Hook called for each path entry before its activity instance is listed. */
    public void collectAutoActInsts(PathJson pathJson, List<Long> autoActInstIds) {
        logger.debug(String.format("collect auto actinst %s of %s", pathJson.getActInstId(), pathJson.getNodeId()));
    }

    public void reverseCurrentActInst(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
        for (HistoricActivityInstanceEntity actInst : currentActInsts) {
            reverseCurrentActInstIter(commandContext, actInst, executionMap);
        }
    }

    /**
     * The current node's task is queued for deletion and its open to-dos are taken back.
     */
    public void reverseCurrentActInstIter(CommandContext commandContext, HistoricActivityInstanceEntity actinst,
            Map<Long, ExecutionEntity> executionMap) {
        Long taskId = actinst.getTaskId();
        if (WfUtils.isNotEmpty(taskId) && !taskIds.contains(taskId)) {
            taskIds.add(taskId);
            List<Long> userIds = new ArrayList<>();
            for (kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity link : commandContext
                    .getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId)) {
                userIds.add(link.getUserId());
            }
            if (!userIds.isEmpty()) {
                commandContext.getMessageService().deleteToDo(taskId, userIds);
            }
        }
    }

    public void reverseAutoActInst(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
        for (HistoricActivityInstanceEntity actInst : autoActInsts) {
            reverseAutoActInstIter(commandContext, actInst, executionMap);
        }
    }

    /**
     * An automatic node passed on the way has no open to-do; it is only logged here.
     */
    public void reverseAutoActInstIter(CommandContext commandContext, HistoricActivityInstanceEntity actinst,
            Map<Long, ExecutionEntity> executionMap) {
        logger.debug(String.format("reverse auto actinst %s-%s", actinst.getActivityId(), actinst.getId()));
    }

    /**
     * Runs the execution listeners of a node again for the given event on the restored execution.
     */
    protected void executeWithdrawExecutionListeners(CommandContext commandContext, ExecutionEntity execution,
            String eventName, String activityId, Long actInstId) {
        if (execution == null) {
            return;
        }
        FlowElement element = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId()).getFlowElement(activityId);
        if (element instanceof FlowNode) {
            logger.debug(String.format("withdraw: %s listeners of %s (%s)", eventName, activityId, actInstId));
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                    .executeExecutionListeners((FlowNode) element, execution, eventName);
        }
    }
}
