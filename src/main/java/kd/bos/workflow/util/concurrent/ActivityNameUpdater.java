/*
 * Rebuilds the current activity name of a process instance from its wf_task rows and writes it to
 * the instance's wf_hiprocinst record. calculateValue produces the text that insertToDB then
 * stores, and both read the instance id from the inherited execution.
 */
package kd.bos.workflow.util.concurrent;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 更新流程实例的当前节点名称：取流程实例下所有在办任务的名称
 */
public class ActivityNameUpdater extends AbstractConcurrentInfoHandler {

    public ActivityNameUpdater(String cacheKey, ExecutionEntity execution) {
        super(cacheKey, execution);
    }

    @Override
    public String calculateValue(CommandContext commandContext) {
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "name",
            new QFilter[] {new QFilter("processInstanceId", "=", execution.getProcessInstanceId())});
        // A LinkedHashSet drops repeated names but keeps first-seen order: tasks Approve, Approve,
        // Review give "Approve,Review", and no tasks give an empty string.
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject task : tasks) {
            String name = task.getString("name");
            // Null and empty names are skipped, so they leave no stray commas.
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }
        }
        return String.join(",", names);
    }

    @Override
    public void insertToDB(String value, CommandContext commandContext) {
        DynamicObject procInst = BusinessDataServiceHelper.loadSingle(execution.getProcessInstanceId(),
            "wf_hiprocinst", "id,activityName");
        // If the instance record is missing, nothing is written.
        if (procInst == null) {
            return;
        }
        procInst.set("activityName", new LocaleString(value));
        SaveServiceHelper.update(new DynamicObject[] {procInst});
    }
}
