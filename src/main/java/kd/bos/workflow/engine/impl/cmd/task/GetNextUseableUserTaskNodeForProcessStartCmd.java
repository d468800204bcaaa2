package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The nodes (with their users) a process goes to from its first user node when the bill is
 * submitted: the prediction of the next nodes, with the bill being submitted as the data the
 * conditions read.
 */
public class GetNextUseableUserTaskNodeForProcessStartCmd implements Command<List<Map<String, Object>>> {
    private final UserTask userTask;
    private final Map<String, Object> variables;
    private final DynamicObject bill;
    private final BpmnModel bpmnModel;
    private final TaskInfo taskInfo;

    public GetNextUseableUserTaskNodeForProcessStartCmd(UserTask userTask, Map<String, Object> variables,
            DynamicObject bill, BpmnModel bpmnModel, TaskInfo taskInfo) {
        this.userTask = userTask;
        this.variables = variables;
        this.bill = bill;
        this.bpmnModel = bpmnModel;
        this.taskInfo = taskInfo;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        Map<String, Object> vars = variables == null ? new HashMap<>() : new HashMap<>(variables);
        if (bill != null) {
            vars.put("billInfo", bill);
        }
        UserTask node = userTask;
        if (node == null && bpmnModel != null && taskInfo != null) {
            node = (UserTask) bpmnModel.getFlowElement(taskInfo.getTaskDefinitionKey());
        }
        return new GetNextUseableUserTaskNodeCmd(node, taskInfo, vars).execute(commandContext);
    }
}
