/*
 * Withdraws a workflow task a user has already handled, found by its historic task id. initData
 * loads the historic task, its process instance and the user activity records that follow the
 * task's activity, and puts the task and instance into the shared withdrawContext. getValidate and
 * withdraw both read those fields, so initData must run first; withdraw reads procInst without a
 * null check. withdraw first deletes any sub-process instances from getSubProcInstIds under the
 * "billUnsubmit" scene. It then runs one branch: go back to the previous task when approved,
 * otherwise save the submit node under strong control or delete the whole process instance.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.BackPreTaskWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.DeleteProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.SaveSubmitNodeWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ContinueStateWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.TaskWithdrawValidator;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 根据已办任务进行任务撤回，仅能撤回用户已处理的任务。
 * 
 * 1.通过任务定位查询历史活动节点、用户活动数据
 * 2.校验数据，通过后
 * 	已审批时由{@linkplain BackPreTaskWithdrawOp}操作执行撤回上一任务节点，
 * 	否则保存提交节点或删除流程实例
 *
 */
public class WfWithdrawTaskCmd extends AbstractWithdrawCmd {

    /**
     * Id of the historic task to withdraw and of the acting user; the user id reaches the context
     * only when it is not empty.
     */
    private Long hiTaskId;
    private Long userId;

    /**
     * Set by initData; stays null when no historic task has hiTaskId, and procInst and
     * userActInsts then stay null too.
     */
    private HistoricTaskInstanceEntity hiTask;
    private ExecutionEntity procInst;
    // 已选中的参与者活动历史
    private List<HiUserActInstEntity> userActInsts;
    /**
     * Static, so one value per thread is shared by every instance. It holds the running branch
     * name from just before the branch starts until the finally block, so a nested withdraw on the
     * same thread returns early.
     */
    private static final ThreadLocal<String> WITHDRAW_BRANCH_FLAG = new ThreadLocal<>();

    public WfWithdrawTaskCmd(Long hiTaskId, Long userId) {
        this.hiTaskId = hiTaskId;
        this.userId = userId;
    }

    @Override
    public void initData(CommandContext commandContext) {
        super.initData(commandContext);
        // WithdrawEndListener reads this scene to tag its event as "withdrawByTaskId" and to take
        // the task id and assignee from hiTask.
        withdrawContext.setScene("hiTaskWithdraw");
        if (WfUtils.isNotEmpty(this.userId)) {
            withdrawContext.setUserId(this.userId);
        }
        hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(hiTaskId);
        if (hiTask != null) {
            procInst = commandContext.getExecutionEntityManager().findById(hiTask.getProcessInstanceId());
            // 查询当前任务相关的活动task信息：若存在join，则为join的所有分支task；否则当前task。
            Long procInstId = hiTask.getProcessInstanceId();
            List<HistoricActivityInstanceEntity> hiTaskInsts = new ArrayList<>();
            HistoricActivityInstanceEntity hiTaskInst = commandContext
                    .getHistoricActivityInstanceEntityManager().findActivityByTaskId(hiTaskId);
            // With no join flag only the task's own activity counts. With a join flag, every
            // activity in the process that shares that flag counts, so a joined branch is
            // withdrawn as a whole.
            if (WfUtils.isEmpty(hiTaskInst.getJoinFlag())) {
                hiTaskInsts.add(hiTaskInst);
            } else {
                hiTaskInsts = commandContext
                        .getHistoricActivityInstanceEntityManager().findByProInstIdAndJoinFlag(procInstId,
                                hiTaskInst.getJoinFlag(), 0L);
            }
            // The activity ids are collected so one query fetches the user activities whose last
            // node is any of them.
            List<Long> hiTaskActInstIds = new ArrayList<>(16);
            for (HistoricActivityInstanceEntity i : hiTaskInsts) {
                hiTaskActInstIds.add(i.getId());
            }
            // 查询以这些活动为上一节点的用户活动
            userActInsts = commandContext.getHiUserActInstEntityManager().findByProcAndLastNodeActInstIds(procInstId,
                    hiTaskActInstIds);
            // The context receives the process instance and task only when the task exists; the
            // listener's triggerEvent skips the event while procInst is null.
            withdrawContext.setProcInst(procInst);
            withdrawContext.setHiTask(hiTask);
        }
    }

    @Override
    public WithdrawResult withdraw(CommandContext commandContext) {
        // 先撤销需要递归撤回的子流程
        List<Long> subProcInstIds = getSubProcInstIds();
        if (!subProcInstIds.isEmpty()) {
            List<ExecutionEntity> subProcInsts = commandContext.getExecutionEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("id", "in", subProcInstIds)});
            // 批量查找N个子流程用户活动，映射：procInstId-List<hiUserActInsts>
            Map<Long, List<HiUserActInstEntity>> subProcHiUserActInsts = new HashMap<>(16);
            List<HiUserActInstEntity> allSubHiUserActInsts = commandContext.getHiUserActInstEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("proInstId", "in", subProcInstIds)});
            // Groups the records by sub-process id in one pass. For example, records A(p1), B(p2),
            // C(p1) give {p1: [A, C], p2: [B]}. A sub-process with no records gets null from the
            // map lookup.
            for (HiUserActInstEntity userActInst : allSubHiUserActInsts) {
                Long subProInstId = userActInst.getProinstId();
                List<HiUserActInstEntity> subUserActInsts = subProcHiUserActInsts.get(subProInstId);
                if (subUserActInsts == null) {
                    subUserActInsts = new ArrayList<>(16);
                    subProcHiUserActInsts.put(subProInstId, subUserActInsts);
                }
                subUserActInsts.add(userActInst);
            }
            withdrawContext.setScene("billUnsubmit");
            for (ExecutionEntity subProcInst : subProcInsts) {
                Long subProcInstId = subProcInst.getId();
                // 撤销子流程实例
                new DeleteProcessWithdrawOp(subProcInstId, subProcInst.getBusinessKey(),
                        subProcHiUserActInsts.get(subProcInstId), withdrawContext).withdraw(commandContext);
            }
            withdrawContext.setScene("hiTaskWithdraw");
        }

        Long procInstId = procInst.getId();
        // 防止同一线程内重复执行撤回分支
        String existingBranch = WITHDRAW_BRANCH_FLAG.get();
        // A branch already running on this thread means this is a re-entrant call, so it returns
        // without touching the process.
        if (existingBranch != null) {
            logger.warn("Withdraw branch already executed in current thread, skipping. procInstId={}, hiTaskId={}, existingBranch={}",
                new Object[] {procInstId, hiTaskId, existingBranch});
            return null;
        }

        // The flag is set before the try so the finally block always clears it, even when a branch
        // throws.
        String currentBranch = this.isApproved() ? "APPROVED_BRANCH" : "UNAPPROVED_BRANCH";
        WITHDRAW_BRANCH_FLAG.set(currentBranch);
        try {
            if (this.isApproved()) {
                // 已处理节点任务撤回
                logger.debug("Executing withdraw APPROVED_BRANCH, procInstId={}, hiTaskId={}", procInstId, hiTaskId);
                new BackPreTaskWithdrawOp(procInstId, hiTask, userActInsts, withdrawContext).withdraw(commandContext);
            } else {
                logger.debug("Executing withdraw UNAPPROVED_BRANCH, procInstId={}, hiTaskId={}", procInstId, hiTaskId);
                // With strong control the instance is kept and rolled back to its submit node;
                // without it the whole instance is deleted.
                if (WfConfigurationUtil.isSupportStrongControl()) {
                    new SaveSubmitNodeWithdrawOp(procInstId, userActInsts, withdrawContext).withdraw(commandContext);
                } else {
                    logger.warn("Preparing to delete process instance, procInstId={}, isApproved={}", procInstId,
                        this.isApproved());
                    // Deleting the instance is refused once more than one real task has finished,
                    // because handled work would be lost with it.
                    if (hasHandledTask(commandContext, procInstId)) {
                        // 不支持在撤销已办任务时，撤销流程实例。
                        String message = ResManager.loadKDString("不支持在撤销已办任务时，撤销流程实例。",
                            "WithdrawTaskCmd_32", "bos-wf-engine");
                        throw new KDException(WFErrorCode.canNotWithdraw(), message);
                    }
                    // 删除流程实例
                    new DeleteProcessWithdrawOp(procInstId, procInst.getBusinessKey(), userActInsts, withdrawContext)
                        .withdraw(commandContext);
                }
            }
        } finally {
            // Clearing the flag matters on pooled threads: a leftover value would make every later
            // withdraw on that thread skip its branch.
            WITHDRAW_BRANCH_FLAG.remove();
        }
        // Returns null on every path, including the re-entrant skip.
        return null;
    }

    @Override
    public List<IWithdrawValidate> getValidate(CommandContext commandContext) {
        // The continue-state check comes first, then the task check. The task check gets this
        // command so it can read its state.
        List<IWithdrawValidate> validates = new ArrayList<>();
        // 流程状态继续
        validates.add(new ContinueStateWithdrawValidator(procInst));
        // 已办任务撤回
        validates.add(new TaskWithdrawValidator(hiTask, procInst, userActInsts, this));
        return validates;
    }

    /**
     * 校验流程实例中是否存在多个已完成的非自动、非跳过任务。
     * 
     * @param commandContext
     * @param procInstId
     * @return
     */
    private boolean hasHandledTask(CommandContext commandContext, Long procInstId) {
        QFilter qFilter = new QFilter("processinstanceid", "=", procInstId);
        List<HistoricTaskInstanceEntity> tasks =
            commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[] {qFilter});
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        // Only finished tasks are counted, and auto or skipped ones are ignored. For example, an
        // auto task done, user task 1 done and user task 2 open gives a count of 1 and false. Two
        // finished user tasks give true as soon as the second one is seen.
        int completedCount = 0;
        for (HistoricTaskInstanceEntity item : tasks) {
            // 排除自动节点,跳过的节点任务。
            if ("byAuto".equals(item.getExecutionType())
                    || "skip".equals(item.getExecutionType())) {
                continue;
            }

            // 非自动节点任务
            if (item.getEndTime() != null) {
                // 已结束
                completedCount++;
                if (completedCount > 1) {
                    // 存在多个已办数据
                    return true;
                }
            }
        }
        return false;
    }
}
