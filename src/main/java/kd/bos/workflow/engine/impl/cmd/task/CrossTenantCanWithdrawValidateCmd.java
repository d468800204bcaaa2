/*
 * Decides whether the process tied to a business key may be withdrawn, returning an empty string
 * when it may and a localized reason when it may not. The checks stop at the first failure, in
 * this order: the process is running or retrying, no process instance exists, any instance is
 * suspended, and, unless withdrawing during auditing, an open user activity has moved past the
 * start signal.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

public class CrossTenantCanWithdrawValidateCmd implements Command<String> {

    private String businessKey;
    /**
     * When true, the approval-progress check is skipped, so a process that has already been
     * approved may still be withdrawn.
     */
    private boolean isWithdrawProcInAuditing;

    public CrossTenantCanWithdrawValidateCmd(String businessKey, boolean isWithdrawProcInAuditing) {
        this.businessKey = businessKey;
        this.isWithdrawProcInAuditing = isWithdrawProcInAuditing;
    }

    @Override
    public String execute(CommandContext commandContext) {

        //验证流程是否运行中或者重试中
        if (RuntimeUtil.isRunning(commandContext, businessKey) || RuntimeUtil.isRetring(commandContext, businessKey)) {
            return ResManager.loadKDString("流程正在流转，或正在重试。", "UpgradeWithdrawTaskCmd2_4", "bos-wf-engine", new Object[0]);
        }

        List<ExecutionEntity> procInsts = commandContext.getExecutionEntityManager()
                .findProcessInstanceByBusinessKey(businessKey);

        if (procInsts == null || procInsts.isEmpty()) {
            return ResManager.loadKDString("未找到运行的流程，此流程已经结束。", "UpgradeWithdrawTaskCmd2_2", "bos-wf-engine", new Object[0]);
        }

        List<Long> procInstIds = new ArrayList<>(procInsts.size());

        for (ExecutionEntity procInst : procInsts) {

            // The first suspended instance ends the validation; ids are gathered only while no
            // instance is suspended.
            if (ManagementConstants.SUSPENDED.getStateCode().equals(procInst.getSuspensionState())) {
                return ResManager.loadKDString("流程已挂起。", "UpgradeWithdrawTaskCmd2_3", "bos-wf-engine", new Object[0]);
            }
            procInstIds.add(procInst.getProcessInstanceId());
        }

        if (!isWithdrawProcInAuditing) {

            QFilter procInstFilter = new QFilter("proInstId", "in", procInstIds);
            // A null end time selects user activities that are still open.
            QFilter endFilter = new QFilter("endTime", "is null", null);
            QFilter[] qFilters = new QFilter[]{procInstFilter, endFilter};
            List<HiUserActInstEntity> userActInsts = commandContext.getHiUserActInstEntityManager().findByQueryFilters(qFilters);

            for (HiUserActInstEntity userActInst : userActInsts) {

                // An open activity whose last user node id contains "StartSignal" has not left the
                // start; any other node means approval has begun, so withdrawal is refused.
                if (!userActInst.getLastUserNodeActId().contains("StartSignal")) {
                    return ResManager.loadKDString("流程已经审批，不能撤回。", "UnsubmitBillDealProcess_1", "bos-wf-engine", new Object[0]);
                }
            }
        }

        return "";
    }
}
