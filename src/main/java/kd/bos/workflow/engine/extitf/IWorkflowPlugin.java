package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.IBusinessContext;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.CustomizedAuditResult;
import kd.bos.workflow.engine.dynprocess.JointAuditInfo;
import kd.bos.workflow.engine.dynprocess.JointResultInfo;

/**
 * 工作流插件: what a business plug-in may answer to the engine. The executors call these methods by
 * the names in ExtItfConstants; each default gives the engine's own behaviour.
 */
public interface IWorkflowPlugin {

    String DECISION_APPROVE = "approve";

    /**
     * 计算参与人 for an execution: by default the same as for its entity and bill.
     */
    default List<Long> calcUserIds(AgentExecution execution, DynamicObject pme, DynamicObject businessModel) {
        return calcUserIds(pme, execution.getEntityNumber(), businessModel);
    }

    /**
     * 计算参与人 for a loaded bill: by default the same as for its key.
     */
    default List<Long> calcUserIds(DynamicObject pme, String entityNumber, DynamicObject businessModel) {
        return calcUserIds(pme, entityNumber, businessModel == null ? null : String.valueOf(businessModel.getPkValue()));
    }

    /**
     * 计算参与人 for a bill's key: none unless a plug-in names them.
     */
    default List<Long> calcUserIds(DynamicObject pme, String entityNumber, String businessKey) {
        return new ArrayList<>();
    }

    /**
     * 事件通知: nothing to do unless a plug-in reacts.
     */
    default void notify(AgentExecution execution) {
    }

    /**
     * 批量事件通知: each execution is notified in turn.
     */
    default void notifys(List<AgentExecution> executions) {
        for (AgentExecution execution : executions) {
            notify(execution);
        }
    }

    /**
     * 撤回时的事件通知: nothing to do unless a plug-in reacts.
     */
    default void notifyByWithdraw(AgentExecution execution) {
    }

    /**
     * 格式化流转记录: the record is shown as it is.
     */
    default IApprovalRecordItem formatFlowRecord(IApprovalRecordItem item) {
        return item;
    }

    /**
     * 能否撤回: allowed unless a plug-in says no.
     */
    default boolean canWithdraw(IBusinessContext businessContext) {
        return true;
    }

    /**
     * 自定义会审结果: by default the joint audit passes only when every decision so far approves; it
     * is over at the first other decision or when no instance is active any more. The result number
     * is that of the last decision read.
     */
    default CustomizedAuditResult getJointAuditResult(AgentExecution execution, JointResultInfo jointResultInfo) {
        boolean pass = true;
        String resultNumber = null;
        List<JointAuditInfo> auditInfos = jointResultInfo.getAuditInfos();
        if (auditInfos != null) {
            for (JointAuditInfo auditInfo : auditInfos) {
                resultNumber = auditInfo.getResultNumber();
                if (!DECISION_APPROVE.equals(auditInfo.getDecisionType())) {
                    pass = false;
                    break;
                }
            }
        }
        CustomizedAuditResult result = new CustomizedAuditResult();
        result.setPass(pass);
        result.setOver(!pass || jointResultInfo.getNrOfActiveInstances() <= 0);
        result.setResultNumber(resultNumber);
        return result;
    }
}
