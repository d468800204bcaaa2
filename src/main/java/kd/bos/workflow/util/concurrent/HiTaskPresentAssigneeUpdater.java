/*
 * Works out the current assignees of a process instance from the participants of its wf_task rows
 * and writes that text onto every wf_hitaskinst row of the instance. calculateValue builds the
 * value that insertToDB stores, and params go to the parent unchanged.
 */
package kd.bos.workflow.util.concurrent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 更新流程实例下历史任务的当前处理人：取所有在办任务的参与人名称
 */
public class HiTaskPresentAssigneeUpdater extends AbstractConcurrentInfoHandler {

    public HiTaskPresentAssigneeUpdater(String cacheKey, ExecutionEntity execution, Map<String, Object> params) {
        super(cacheKey, execution, params);
    }

    @Override
    public String calculateValue(CommandContext commandContext) {
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "id",
            new QFilter[] {new QFilter("processInstanceId", "=", execution.getProcessInstanceId())});
        // Participant ids from all tasks are merged once each in first-seen order, so a user on
        // two tasks is named once.
        Set<Long> userIds = new LinkedHashSet<>();
        for (DynamicObject task : tasks) {
            userIds.addAll(TaskUtils.getParticipantIdsByTaskId(task.getLong("id")));
        }
        return WfUtils.getUsersName(new ArrayList<>(userIds));
    }

    @Override
    public void insertToDB(String value, CommandContext commandContext) {
        DynamicObject[] hiTasks = BusinessDataServiceHelper.load("wf_hitaskinst", "id,presentassignee",
            new QFilter[] {new QFilter("processInstanceId", "=", execution.getProcessInstanceId())});
        // With no history rows, no update is called.
        if (hiTasks == null || hiTasks.length == 0) {
            return;
        }
        for (DynamicObject hiTask : hiTasks) {
            // Every history row of the instance gets the same text, as its own LocaleString, and
            // all rows are saved in one batch.
            hiTask.set("presentassignee", new LocaleString(value));
        }
        SaveServiceHelper.update(hiTasks);
    }
}
