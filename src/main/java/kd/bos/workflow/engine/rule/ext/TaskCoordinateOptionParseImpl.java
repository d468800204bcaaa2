/*
 * Returns the opinion of the latest coordinate record logged against the execution's current task,
 * or an empty string. Unlike the circulation parsers, it needs an execution with a current task
 * and never reads a task ID from the parameter. The parameter must still be non-null.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;

/**
 * 获取当前任务的协办意见
 *
 */
public class TaskCoordinateOptionParseImpl implements IExtExpressionParse {

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if(param == null)
            return "";
        if(execution == null)
            return "";

        AgentTask task = execution.getCurrentTask();
        if(null != task){
            Long taskId = task.getId();
            QFilter f1 = new QFilter("taskid","=",taskId);
            QFilter f2 = new QFilter("type","=","coordinate");
            QFilter[] filters = new QFilter[]{f1,f2};
			ORM orm = ORM.create();
			orm.hint().setLoadMultiLang(true);
			// Sorted by id descending, so with several coordinate logs element 0 is the latest one.
			DynamicObjectCollection taskHandleLogs = orm.query("wf_taskhandlelog", "id,opinion", filters, "id desc");
            // With the null check, an absent result set also yields an empty string.
            if(taskHandleLogs != null && taskHandleLogs.size()>0) {
                return  taskHandleLogs.get(0).getLocaleString("opinion");
            }else{
                return "";
            }
        }else{
            return "";
        }
    }

}
