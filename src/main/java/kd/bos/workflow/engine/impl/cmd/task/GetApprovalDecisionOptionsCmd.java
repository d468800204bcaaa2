/*
 * Loads the open task, throwing when it is missing. It then takes the BPMN model for the task's
 * definition and instance and finds the flow element of the task's node key. Each DecisionOption
 * of a user task is mapped to a WFDecisionOption carrying its number, a localised name, the
 * default flag, the audit type and the nodes one may reject to (item id and name). A node that is
 * not a user task, or has no options, gives an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * The decision options of an open task's node, with their names in the process's languages and,
 * for reject options, the nodes one may reject to.
 */
public class GetApprovalDecisionOptionsCmd implements Command<List<WFDecisionOption>> {
    private final Long taskId;

    public GetApprovalDecisionOptionsCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<WFDecisionOption> execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        FlowElement element = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
                .getFlowElement(task.getTaskDefinitionKey());
        List<WFDecisionOption> result = new ArrayList<>();
        // A null element fails instanceof, so a node key the model lacks also gives the empty
        // list.
        if (!(element instanceof UserTask) || ((UserTask) element).getDecisionOptions() == null) {
            return result;
        }
        for (DecisionOption option : ((UserTask) element).getDecisionOptions()) {
            WFDecisionOption wfOption = new WFDecisionOption();
            wfOption.setNumber(option.getNumber());
            // The name is looked up per node and option through a key built from both ids, with
            // the option's own name passed along.
            String key = BpmnModelUtil.getDecisionNameMultiKey(element.getId(), option.getId());
            ILocaleString name = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(), key, option.getName());
            // Only a LocaleString result is used as it is. A null, or any other ILocaleString, is
            // replaced by a LocaleString built from the option's plain name.
            wfOption.setName(name instanceof LocaleString ? (LocaleString) name : new LocaleString(option.getName()));
            wfOption.setDefaultDecision(option.isDefaultDecision());
            wfOption.setAuditType(option.getAuditType());
            // Always set, even when empty, so each returned option carries a non-null reject list.
            List<WFRejectNodesModel> rejects = new ArrayList<>();
            if (option.getRejectOptions() != null) {
                for (SelectNodesModel node : option.getRejectOptions()) {
                    WFRejectNodesModel reject = new WFRejectNodesModel();
                    reject.setItemId(node.getItemId());
                    reject.setName(node.getName());
                    rejects.add(reject);
                }
            }
            wfOption.setRejectOptions(rejects);
            result.add(wfOption);
        }
        return result;
    }
}
