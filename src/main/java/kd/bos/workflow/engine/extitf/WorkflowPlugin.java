/*
 * Gives plugin authors a base class for workflow callbacks and business events, published in the
 * SDK and exposed to KingScript under the name WorkflowPlugin. Each method either returns a
 * neutral default or delegates to the interface's default method. A subclass therefore overrides
 * only the callbacks it needs, keeping the exact names because executors call them by name.
 */
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.IBusinessContext;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.CustomizedAuditResult;
import kd.bos.workflow.engine.dynprocess.JointResultInfo;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@KSObject(name = "WorkflowPlugin")
public class WorkflowPlugin implements IWorkflowPlugin, IEventServicePlugin {

    /**
     * A null result here differs from the empty list returned by filterParticipant.
     */
    public List<Long> calcUserIds(AgentExecution execution) {
        return null;
    }

    /**
     * Returns a new empty list whatever userIds holds, so the default result drops every given id.
     */
    public List<Long> filterParticipant(AgentExecution execution, List<Long> userIds) {
        return new ArrayList<>();
    }

    /**
     * Defaults to false, reporting no true condition.
     */
    public boolean hasTrueCondition(AgentExecution execution) {
        return false;
    }

    /**
     * These overrides only forward to the IWorkflowPlugin defaults, keeping the interface's
     * behaviour.
     */
    @Override
    public void notify(AgentExecution execution) {
        IWorkflowPlugin.super.notify(execution);
    }

    @Override
    public void notifys(List<AgentExecution> executions) {
        IWorkflowPlugin.super.notifys(executions);
    }

    @Override
    public void notifyByWithdraw(AgentExecution execution) {
        IWorkflowPlugin.super.notifyByWithdraw(execution);
    }

    @Override
    public IApprovalRecordItem formatFlowRecord(IApprovalRecordItem item) {
        return IWorkflowPlugin.super.formatFlowRecord(item);
    }

    public String parseBillSubject(AgentExecution execution, String lang) {
        return "";
    }

    public Long getExpireTime(AgentExecution execution) {
        return null;
    }

    /**
     * Defaults to true, so data passes validation unless a subclass says otherwise.
     */
    public boolean validate(DynamicObject billInfo, Map<String, Object> params) {
        return true;
    }

    public String[] getPushStatusInfo(String entityNumber, String businessKey) {
        return null;
    }

    public Map<Object, Boolean> getBillPermissions(long userId, String entityNumber, List<Object> businessKeys) {
        return null;
    }

    @Override
    public Object handleEvent(KDBizEvent event) {
        return IEventServicePlugin.super.handleEvent(event);
    }

    @Override
    public boolean canWithdraw(IBusinessContext businessContext) {
        return IWorkflowPlugin.super.canWithdraw(businessContext);
    }

    public IApprovalRecordItem formatFlowRecords(IApprovalRecordItem item) {
        return null;
    }

    /**
     * Does nothing by default.
     */
    public void afterHandleTask(AgentTask task, String evtName, Map<String, Object> executeParam) {

    }

    @Override
    public CustomizedAuditResult getJointAuditResult(AgentExecution execution, JointResultInfo jointResultInfo) {
        return IWorkflowPlugin.super.getJointAuditResult(execution, jointResultInfo);
    }
}
