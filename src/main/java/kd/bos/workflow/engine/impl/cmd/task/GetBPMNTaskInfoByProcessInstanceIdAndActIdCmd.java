package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The task node (user, audit, ... task) of a process model by its id, in the model the process
 * instance runs on; null when the id names no task node.
 */
public class GetBPMNTaskInfoByProcessInstanceIdAndActIdCmd implements Command<Task> {
    private final Long processInstanceId;
    private final Long processDefinitionId;
    private final String activityId;

    public GetBPMNTaskInfoByProcessInstanceIdAndActIdCmd(Long processInstanceId, Long processDefinitionId,
            String activityId) {
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
        this.activityId = activityId;
    }

    @Override
    public Task execute(CommandContext commandContext) {
        FlowElement element = (processDefinitionId == null
                ? ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId)
                : ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId)).getFlowElement(activityId);
        return element instanceof Task ? (Task) element : null;
    }
}
