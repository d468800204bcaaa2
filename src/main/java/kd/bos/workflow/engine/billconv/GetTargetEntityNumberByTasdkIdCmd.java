package kd.bos.workflow.engine.billconv;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The target object of a task (custom or process task): its entity number ("entityNumber") and
 * primary key ("pkId"). For a bill made by conversion in the task's process it is the made bill;
 * otherwise the task's own bill. Empty when there is no such task.
 */
public class GetTargetEntityNumberByTasdkIdCmd implements Command<Map<String, Object>> {
    private final Long taskId;

    public GetTargetEntityNumberByTasdkIdCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> result = new HashMap<>(2);
        TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        }
        if (task == null) {
            return result;
        }
        result.put("entityNumber", task.getEntityNumber());
        result.put("pkId", task.getBusinessKey());
        if (task.getProcessInstanceId() != null) {
            QFilter[] filters = {new QFilter("processinstanceid", "=", task.getProcessInstanceId()),
                new QFilter("activityid", "=", task.getTaskDefinitionKey())};
            for (ExeConversionEntity record : commandContext.getExeConversionEntityManager().findByQueryFilters(filters,
                    null, "createdate desc")) {
                result.put("entityNumber", record.getTagEntityNumber());
                result.put("pkId", record.getTagBusinesskey());
                break;
            }
        }
        return result;
    }
}
