/*
 * Gathers, inside the engine's command context, one conversion parameter for a batch of bill
 * tasks. For each task it finds the source entity from the task's bill node in the process model
 * and sets the task's own entity as the target. It gets the source bill ids through sourceBillIds,
 * which GetBillDrawOpParameter reuses for a single task. The bills of all tasks end up in one
 * list, with duplicates dropped in first-seen order.
 */
package kd.bos.workflow.engine.billconv;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * What converting the bills of bill tasks needs: the node's source entity, the task's entity as
 * the target, and the source bills (the process's bill when it is of the source entity, else the
 * source bills recorded for the process's conversions to the target).
 */
public class GetBillConvertOpParameter implements Command<ConvertOpParameter> {
    private final List<Long> taskIds;

    public GetBillConvertOpParameter(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public ConvertOpParameter execute(CommandContext commandContext) {
        ConvertOpParameter parameter = new ConvertOpParameter();
        List<Object> srcBillIds = new ArrayList<>();
        // Tasks are read one at a time in list order, and an unknown id stops the whole command
        // with a task-not-found error.
        for (Long taskId : taskIds) {
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                throw new KDException(WFErrorCode.taskNotFound());
            }
            // Source and target are set again for each task, so the parameter ends up with the
            // entities of the last task in the list.
            String source = sourceEntityNumber(task);
            parameter.setSrcEntityNumber(source);
            parameter.setTgtEntityNumber(task.getEntityNumber());
            for (Object billId : sourceBillIds(commandContext, task, source)) {
                // A linear contains check keeps first-seen order: tasks giving bills [1, 2] and
                // then [2, 3] yield [1, 2, 3].
                if (!srcBillIds.contains(billId)) {
                    srcBillIds.add(billId);
                }
            }
        }
        parameter.setSrcBillIds(srcBillIds);
        return parameter;
    }

    static String sourceEntityNumber(TaskEntity task) {
        FlowElement element = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
                .getFlowElement(task.getTaskDefinitionKey());
        // Null when the task's node is not a bill task, which sourceBillIds treats the same as no
        // conversion.
        return element instanceof BillTask ? ((BillTask) element).getSourceEntityNumber() : null;
    }

    static List<Object> sourceBillIds(CommandContext commandContext, TaskEntity task, String source) {
        List<Object> ids = new ArrayList<>();
        if (source == null || source.equals(task.getEntityNumber())) {
            ids.add(task.getBusinessKey());
            return ids;
        }
        QFilter[] filters = {new QFilter("processinstanceid", "=", task.getProcessInstanceId()),
            new QFilter("srcentitynumber", "=", source)};
        for (ExeConversionEntity record : commandContext.getExeConversionEntityManager().findByQueryFilters(filters)) {
            ids.add(record.getSrcBusinesskey());
        }
        // With no recorded conversion from the source entity in this process, the task's own bill
        // is used, so the returned list is never empty.
        if (ids.isEmpty()) {
            ids.add(task.getBusinessKey());
        }
        return ids;
    }
}
