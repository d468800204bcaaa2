/*
 * Prepares the input for GetNextUseableUserTaskNodeCmd and delegates to it. The caller's variables
 * are copied and the bill is added under billInfo. When no node is given it is looked up in the
 * model by the task's definition key. The given task is used, or else an unsaved task built by
 * startTask. Without a task, the node, the bill and the model must all be present, because
 * startTask reads each of them.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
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
        // Copied so adding billInfo never changes the caller's map.
        Map<String, Object> vars = variables == null ? new HashMap<>() : new HashMap<>(variables);
        if (bill != null) {
            // The bill replaces any value the caller put under billInfo.
            vars.put("billInfo", bill);
        }
        UserTask node = userTask;
        // The node is looked up only when both model and task are given; the element found must be
        // a user task for the cast to hold.
        if (node == null && bpmnModel != null && taskInfo != null) {
            node = (UserTask) bpmnModel.getFlowElement(taskInfo.getTaskDefinitionKey());
        }
        // With no task, startTask builds one; with no node either, it cannot read the node's id.
        TaskInfo task = taskInfo != null ? taskInfo : startTask(commandContext, node);
        return new GetNextUseableUserTaskNodeCmd(node, task, vars).execute(commandContext);
    }

    /**
     * 流程启动时还没有任务：以节点的一个内存任务代之（不保存），它的执行是按单据启动的最新启用定义与单据选取的方案，
     * 单据即条件与参与人读的数据。
     */
    private TaskEntity startTask(CommandContext commandContext, UserTask node) {
        // Entity number comes from the bill's type name and the business key from its primary key,
        // e.g. primary key 100 gives "100".
        String entityNumber = bill.getDataEntityType().getName();
        String businessKey = String.valueOf(bill.getPkValue());
        // The latest enabled definition for the model's main process id, so the task is based on
        // the version a submission would start.
        ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager()
            .findLatestEnableProcessDefinitionByKey(bpmnModel.getMainProcess().getId());
        // The scheme is chosen from the bill, the same way the start of a process picks one when
        // none is given.
        Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, definition.getId(),
            new BusinessModelVariableScope(bill));
        TaskEntity task = commandContext.getTaskEntityManager().create();
        task.setExecution(PreComputatorExecutionEntityImpl.notStarted(definition.getId(), schemeId, node.getId(),
            businessKey, entityNumber, bill));
        task.setTaskDefinitionKey(node.getId());
        task.setCategory(node.getType());
        task.setBusinessKey(businessKey);
        task.setEntityNumber(entityNumber);
        // The starter is the current request's user.
        task.setStarterId(Long.valueOf(RequestContext.get().getUserId()));
        return task;
    }
}
