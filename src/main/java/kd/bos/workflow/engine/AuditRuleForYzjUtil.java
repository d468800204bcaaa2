package kd.bos.workflow.engine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 会审节点的通过规则: whether the votes of a countersign node pass it under the node's business
 * model, and whether participants who already agreed earlier in the process pass it without voting
 * again (已会签人员无需再次会签).
 */
public class AuditRuleForYzjUtil {

    private static final String AUDITTYPE_APPROVE = "approve";

    /**
     * 按票数比例: the share of approvals among the votes cast must reach the node's pass setting.
     */
    public static boolean isThroughVotePercentage(int approveCount, int completedCount, YunzhijiaTask yzjTask, String auditType) {
        if (completedCount <= 0) {
            return false;
        }
        return WfUtils.isPassForVote(yzjTask.getPasstype(), yzjTask.getPassPercentage(), yzjTask.getPassfraction(),
                approveCount, completedCount);
    }

    /**
     * 按通过比例: an approval passes the node once the approvals among all participants reach the
     * node's pass setting.
     */
    public static boolean isThroughPassPercent(int approveCount, int nrOfInstances, YunzhijiaTask yzjTask, String auditType) {
        if (!AUDITTYPE_APPROVE.equals(auditType) || nrOfInstances <= 0) {
            return false;
        }
        return WfUtils.isPassByPassProportion(yzjTask.getPasstype(), yzjTask.getPassPercentage(), yzjTask.getPassfraction(),
                approveCount, approveCount, nrOfInstances).get("ispass");
    }

    /**
     * Counts the node's participants (all who approved in the process when none are named) who
     * already approved earlier in this process, and tells whether their approvals pass the node.
     */
    public static boolean isAutoAuditForNoNeedCountersign(ExecutionEntity execution, YunzhijiaTask yzjTask, int nrOfInstances,
            CommandContext commandContext, List<Long> userIds) {
        Set<Long> approvers = findApprovers(execution.getProcessInstanceId());
        if (userIds != null) {
            approvers.retainAll(userIds);
        }
        return isAutoAuditForNoNeedCountersign(null, execution, yzjTask, nrOfInstances, commandContext,
                Math.min(approvers.size(), nrOfInstances), false, userIds);
    }

    /**
     * Whether countForAudit earlier approvals out of nrOfInstances participants pass the node under
     * its business model; a custom model always asks its plug-in, so it never passes here.
     */
    public static boolean isAutoAuditForNoNeedCountersign(List<Long> particIds, ExecutionEntity execution, YunzhijiaTask yzjTask,
            int nrOfInstances, CommandContext commandContext, int countForAudit, boolean precomputed, List<Long> userIds) {
        if (countForAudit <= 0 || nrOfInstances <= 0) {
            return false;
        }
        switch (yzjTask.getBusinessModel()) {
            case YunzhijiaTask.PASS_BY_ONE:
                return true;
            case YunzhijiaTask.ONE_VOTE_VETO:
            case YunzhijiaTask.ALL_VOTE:
                return countForAudit >= nrOfInstances;
            case YunzhijiaTask.VOTE_ON_PROPORTION:
                return countForAudit * 100D / nrOfInstances >= yzjTask.getVotePercentage()
                        && isThroughVotePercentage(countForAudit, countForAudit, yzjTask, AUDITTYPE_APPROVE);
            case YunzhijiaTask.VOTE_BY_PASS_PROPORTION:
                return isThroughPassPercent(countForAudit, nrOfInstances, yzjTask, AUDITTYPE_APPROVE);
            default:
                return false;
        }
    }

    private static Set<Long> findApprovers(Long processInstanceId) {
        QFilter[] filters = new QFilter[]{new QFilter("processinstanceid", "=", processInstanceId),
                new QFilter("decisiontype", "=", AUDITTYPE_APPROVE)};
        DynamicObjectCollection comments = QueryServiceHelper.query("kd.bos.workflow.engine.AuditRuleForYzjUtil",
                "wf_hicomment", "userid", filters, null);
        Set<Long> approvers = new HashSet<>(comments.size());
        for (DynamicObject comment : comments) {
            approvers.add(comment.getLong("userid"));
        }
        return approvers;
    }
}
