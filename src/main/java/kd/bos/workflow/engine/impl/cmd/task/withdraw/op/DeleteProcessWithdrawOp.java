/*
 * Withdraws a whole running process instance by deleting it and then restoring history. The
 * instance is loaded and stored on the shared withdraw context first, because the later steps read
 * it. Messages and listeners for the given user activity instances are then reversed, and a
 * "deleteCurrent" event is dispatched. After that, the runtime and history data of the instance
 * are deleted and "recoverHistory" is dispatched. Reversal of each activity is extended so that
 * any activity tied to a task first gets a "withdraw" operation log. Cache entries for the
 * business key are cleared right away and again when the command context closes.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/**
 * 删除流程并恢复历史数据操作
 */
public class DeleteProcessWithdrawOp extends AbstractReveserWithdrawOp {
    protected static Log logger = LogFactory.getLog(DeleteProcessWithdrawOp.class);

    /**
     * Identifies the instance whose runtime rows, user activity rows, activity history, messages,
     * comments and variable history are all deleted.
     */
    private Long procInstId;
    /**
     * Used to delete event logs and to clear executing-job cache entries for this business.
     */
    private String businesskey;
    /**
     * The user activity instances whose messages and listeners are reversed; they are also passed
     * with the "deleteCurrent" event.
     */
    private List<HiUserActInstEntity> userActInsts;

    public DeleteProcessWithdrawOp(Long procInstId, String businesskey,
        List<HiUserActInstEntity> userActInsts,WithdrawContext withdrawContext) {
        this.procInstId = procInstId;
        this.businesskey = businesskey;
        this.userActInsts = userActInsts;
        // withdrawContext is an inherited field, and withdraw uses it at once, so it must be set
        // here.
        this.withdrawContext = withdrawContext;
    }

    @Override
    public WithdrawResult withdraw(CommandContext commandContext) {
        // The instance is read before deleteProcess runs, so its entity number and super execution
        // are still available when they are needed later.
        ExecutionEntity procInstance = commandContext.getExecutionEntityManager().findById(procInstId);
        withdrawContext.setProcInst(procInstance);
        withdrawContext.setWithdrawType("deleteProcess");

        // Reversal and "deleteCurrent" run while the runtime data still exists; taskIds is an
        // inherited field handed to the dispatcher.
        reverseExecuteMessageAndListeners(commandContext, userActInsts, procInstance);
        withdrawContext.getDispatcher().dispatch("deleteCurrent", withdrawContext, userActInsts, taskIds);

        deleteProcess(commandContext, procInstance);
        withdrawContext.getDispatcher().dispatch("recoverHistory", withdrawContext);
        // No WithdrawResult is built; callers receive null.
        return null;
    }

    @Override
    public void reverseCurrentActInstIter(CommandContext commandContext, HistoricActivityInstanceEntity actinst,
        Map<Long, ExecutionEntity> executionMap) {
        Long taskId = actinst.getTaskId();
        // Only activity instances bound to a task get an operation log.
        if (WfUtils.isNotEmpty(taskId)) {
            OperationLogEntity operationLog = new OperationLogEntityImpl();
            Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
            operationLog.setTaskId(taskId);
            operationLog.setCreateDate(date);
            operationLog.setType("withdraw");
            // The owner defaults to the request user, whose id is parsed from a string, so a
            // non-numeric id throws NumberFormatException.
            Long userId = Long.parseLong(RequestContext.get().getUserId());

            // A user id set on the withdraw context overrides the request user.
            if (WfUtils.isNotEmpty(withdrawContext.getUserId())) {
                userId = withdrawContext.getUserId();
            }
            operationLog.setOwnerId(userId);
            operationLog.setOwner(WfUtils.findUserName(userId));
            WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
        }
        // The inherited reversal runs for every activity instance, whether or not it has a task.
        super.reverseCurrentActInstIter(commandContext, actinst, executionMap);
    }

    private void deleteProcess(CommandContext commandContext, ExecutionEntity procInstance) {
        commandContext.getExecutionEntityManager().deleteProcessInstance(procInstId, "process instance withdraw", false);
        commandContext.getHiUserActInstEntityManager().deleteByProinstId(procInstId);
        commandContext.getHistoricActivityInstanceEntityManager()
            .deleteHistoricActivityInstancesByProcessInstanceId(procInstId);
        commandContext.getMessageService().deleteProcessIntacne(procInstId);
        commandContext.getCommentEntityManager().deleteCommentsByProcessInstanceId(procInstId);
        boolean recordUnDealTask = MessageSystemParamterUtils.recordUnDealTask();
        String scene = withdrawContext.getScene();
        // Historic tasks are kept only when recordUnDealTask is on and the scene is one of the
        // three listed. For example, with the flag on and scene "billUnsubmit" they stay; with the
        // flag off, or with any other scene, they are deleted.
        if (!recordUnDealTask || (!"billUnsubmit".equals(scene) && !"hiTaskWithdraw".equals(scene) && !"executionWithdraw".equals(scene))) {
            commandContext.getHistoricTaskInstanceEntityManager().deleteHistoricTaskInstancesByProcessInstanceId(procInstId);
        }
        commandContext.getHistoricVariableInstanceEntityManager()
            .deleteHistoricVariableInstanceByProcessInstanceId(procInstId);

        // 删除流程的事件日志
        commandContext.getEventLogEntryEntityManager().deleteLogsByBusinessKey(businesskey);
        // Final copies, because the close listener below captures them.
        final String pk = businesskey;
        final String entityNumber = procInstance.getEntityNumber();
        WfCacheHelper.removeExecutingJobOfCurrentBusiness(pk, entityNumber);
        logger.debug("删除流程数据，并删除缓存。");
        // 更新父流程的状态
        ExecutionEntity parentExec = procInstance.getSuperExecution();
        // If the parent execution is a BizFlow (case-insensitive match) whose own parent is a bill
        // execution, that bill execution is given abort type 2 and saved.
        if (parentExec != null && ModelType.BizFlow.name().equalsIgnoreCase(parentExec.getProcessType())) {
            ExecutionEntity billExec = parentExec.getParent();
            if (billExec != null && billExec.isBillExecution()) {
                billExec.setAbortType(2);
                commandContext.getExecutionEntityManager().update(billExec);
            }
        }

        // A second cache removal is deferred until the command context closes, after the deletions
        // above have been carried out.
        commandContext
            .addCloseListener(new DefaultCommandContextCloseListener(DeleteProcessWithdrawOp.class.getName()) {
                @Override
                public void closed(CommandContext commandContext) {
                    super.closed(commandContext);
                    WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(pk, entityNumber);
                }
            });
    }

}
