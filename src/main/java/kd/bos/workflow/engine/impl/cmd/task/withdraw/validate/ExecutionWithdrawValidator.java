/*
 * Decides whether a running top-level process instance may be withdrawn by walking its user
 * activity history records and checking whether approval has already happened anywhere: past the
 * start node, on a shared task, on a co-review node, inside a child process started by a call
 * activity, or along a recorded path through a call activity. Each such finding either rejects the
 * withdrawal with a localized message or, when the process definition allows withdrawing during
 * auditing, marks the optional withdraw command to abandon the process and carries on. Unfinished
 * child process instance ids collected on the way are passed to the command at the end.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.AbstractWithdrawCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ExecutionWithdrawValidator implements IWithdrawValidate {

    protected static Log logger = LogFactory.getLog(ExecutionWithdrawValidator.class);

    private ExecutionEntity procInst;
    /**
     * Records checked in list order; each one is run through every check below, and the first
     * failing check ends validation.
     */
    private List<HiUserActInstEntity> userActInsts;
    /**
     * May be null when built with the two-argument constructor; then passing cases are not flagged
     * on any command.
     */
    private AbstractWithdrawCmd withdrawCmd;

    public ExecutionWithdrawValidator(ExecutionEntity procInst, List<HiUserActInstEntity> userActInsts, AbstractWithdrawCmd withdrawCmd) {
        this.procInst = procInst;
        this.userActInsts = userActInsts;
        this.withdrawCmd = withdrawCmd;
    }

    /**
     * Validation-only form: with no command, approved states that the definition allows to
     * withdraw simply pass without setting abandon or approved flags.
     */
    public ExecutionWithdrawValidator(ExecutionEntity procInst, List<HiUserActInstEntity> userActInsts) {
        this.procInst = procInst;
        this.userActInsts = userActInsts;
    }

    @Override
    public WithdrawValidateRet validate(CommandContext commandContext) {
        // Starts as success; every rejection sets the failure and returns at once, so the first
        // failing check decides the message.
        WithdrawValidateRet ret = new WithdrawValidateRet(true, "");
        // A non-empty super execution id means this instance was started by a parent process, so
        // withdrawal must go through the parent.
        if (WfUtils.isNotEmpty(procInst.getSuperExecutionId())) {
            ret.setSuccess(false);
            ret.setErrorInfo(
                ResManager.loadKDString("子流程不支持撤回，请在父流程中撤回。", "ExecutionWithdrawValidator_0", "bos-wf-engine"));
            return ret;
        }
        boolean isApproved = false;
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInst.getId());
        // When true, each "already approved" finding below flags the command to abandon the
        // process instead of rejecting.
        boolean isAbandon = process.getWithdrawProcInAuditing();
        // Collected across all records without duplicates and handed to the command after the
        // loop.
        List<Long> subHiProcInstIds = new ArrayList<>(16);
        // Current activity ids already seen, so the child-process lookup runs once per distinct
        // call activity.
        List<String> activityIds =  new ArrayList<>(16);
        for (HiUserActInstEntity userInst: userActInsts) {
            // A last user node id without "StartSignal" means a user node after the start has been
            // processed; isApproved only becomes true when a command exists, so without one this
            // check is repeated for later records.
            if (!isApproved && !userInst.getLastUserNodeActId().contains("StartSignal")) {
                if (!isAbandon) {
                    ret.setSuccess(false);
                    ret.setErrorInfo(ResManager.loadKDString("流程已经审批过。", "ExecutionWithdrawValidator_1", "bos-wf-engine"));
                    return ret;
                }
                if (withdrawCmd != null) {
                    withdrawCmd.setAbandonProc(true);
                    isApproved = true;
                    withdrawCmd.setApproved(isApproved);
                }
            }
            // The query depends only on the process instance, so it gives the same answer on every
            // record; it matches SSCApprove activities whose executiontype equals a single space.
            if (!WfConfigurationUtil.allowWithdrawSSCTask()) {
                QFilter filter1 = new QFilter("processinstanceid", "=", procInst.getId());
                QFilter filter2 = new QFilter("activitytype", "=", "SSCApprove");
                QFilter filter3 = new QFilter("executiontype", "=", " ");
                boolean hasSSCApprove = commandContext.getHistoricActivityInstanceEntityManager().exist(new QFilter[]{filter1, filter2, filter3});
                if (hasSSCApprove) {
                    ret.setSuccess(false);
                    ret.setErrorInfo(ResManager.loadKDString("共享任务不支持撤回。", "ExecutionWithdrawValidator_4", "bos-wf-engine"));
                    return ret;
                }
            }
            String curActId = userInst.getCurrentActId();
            // For a co-review node, any sibling activity instance of the same source element with
            // an end time counts as an approval.
            if (curActId.contains("YunzhijiaTask")) {
                HistoricActivityInstanceEntity curArcInst = commandContext.getHistoricActivityInstanceEntityManager().findById(userInst.getCurrentActinstId());
                if (curArcInst != null && "YunzhijiaTask".equals(curArcInst.getActivityType())) {
                    List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager().findBySourceId(curArcInst.getProcessInstanceId(), curArcInst.getSourceElementId());
                    for (HistoricActivityInstanceEntity actInst : actInsts) {
                        if (actInst.getEndTime() != null) {
                            if (!isAbandon) {
                                ret.setSuccess(false);
                                ret.setErrorInfo(ResManager.loadKDString("会审节点已经审批过。", "ExecutionWithdrawValidator_5", "bos-wf-engine"));
                                return ret;
                            }
                            if (withdrawCmd != null) {
                                withdrawCmd.setAbandonProc(true);
                                withdrawCmd.setApproved(true);
                            }
                        }
                    }
                }
            }
            // Only the first record with a given call activity id triggers the child-process
            // lookup.
            if (!activityIds.contains(curActId) && curActId.contains("CallActivity")) {
                // 获取子流程的hi_procinst
                List<HistoricProcessInstanceEntity> subHiProcInsts = commandContext.getHistoricProcessInstanceEntityManager()
                    .findChildExecutionsByProcessInstanceId(procInst.getId());
                for (HistoricProcessInstanceEntity hiProcInst : subHiProcInsts) {
                    // Ended child instances are skipped; for example, children A (running), B
                    // (ended) and A again add only A once.
                    if (hiProcInst.getEndTime() == null && !subHiProcInstIds.contains(hiProcInst.getId())) {
                        subHiProcInstIds.add(hiProcInst.getId());
                    }
                }
                if (!subHiProcInstIds.isEmpty()) {
                    // The children count as approved if any of their user activity records has an
                    // end time.
                    QFilter procfilter = new QFilter("proInstId", "in", subHiProcInstIds);
                    QFilter endfilter = new QFilter("endTime", "is not null", null);
                    boolean subProcIsApproved = commandContext.getHiUserActInstEntityManager().exist(new QFilter[]{procfilter, endfilter});
                    if (subProcIsApproved) {
                        if (!isAbandon) {
                            ret.setSuccess(false);
                            ret.setErrorInfo(ResManager.loadKDString("存在子流程且子流程已经审批。", "ExecutionWithdrawValidator_2", "bos-wf-engine"));
                            return ret;
                        }
                        if (withdrawCmd != null) {
                            withdrawCmd.setAbandonProc(true);
                            withdrawCmd.setApproved(true);
                        }
                    }
                    logger.debug("找到子流程：" + WfUtils.listToString(subHiProcInstIds, ","));
                }
            }
            // 判断是否经过子流程，且子流程是否已经审批完成
            activityIds.add(curActId);
            // The path JSON lists the nodes this record passed through; any call activity node on
            // it whose activity instance was not skipped means a child process ran and finished.
            final String json = userInst.getPathJson();
            if (WfUtils.isNotEmpty(json)) {
                final List<PathJson> pathJsons = SerializationUtils.fromJsonStringToList(json, PathJson.class);
                for (PathJson pj : pathJsons) {
                    String nodeId = pj.getNodeId();
                    if (nodeId.contains("CallActivity")) {
                        HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager()
                            .findById(pj.getActInstId());
                        if (!actInst.getExecutionType().equals("skip")) {
                            if (!isAbandon) {
                                ret.setSuccess(false);
                                ret.setErrorInfo(ResManager.loadKDString("经过子流程且子流程已经审批结束。", "ExecutionWithdrawValidator_3", "bos-wf-engine"));
                                return ret;
                            }
                            if (withdrawCmd != null) {
                                withdrawCmd.setAbandonProc(true);
                                withdrawCmd.setApproved(true);
                            }
                        }
                    }
                }
            }
        }
        // Set even when the list is empty, so the command always receives the collected child ids
        // after a successful run.
        if (withdrawCmd != null) {
            withdrawCmd.setSubProcInstIds(subHiProcInstIds);
        }
        // Reached only when no check rejected; the command may still have been flagged to abandon
        // the process.
        return ret;
    }

}
