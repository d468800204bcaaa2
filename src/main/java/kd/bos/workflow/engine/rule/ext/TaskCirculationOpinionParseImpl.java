/*
 * Returns the opinion of the newest circulation record logged for a task, or an empty string when
 * there is none. The task ID comes from the execution's current task. Without one, it comes from a
 * parameter that is a wf_hitaskinst or wf_task entity. wf_taskhandlelog is then queried for that
 * task's circulation entries, newest first by createdate.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;

/**
 * 获取任务最近一条传阅记录的意见
 */
public class TaskCirculationOpinionParseImpl implements IExtExpressionParse {

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        // A null parameter ends the call even when the execution has a current task.
        if(param == null) {
            return "";
        }

        Long taskId = null;
        if(null != execution){
            AgentTask task = execution.getCurrentTask();
            if(null != task){
                taskId = task.getId();
            }
        }
        if(taskId == null && param instanceof DynamicObject){
            DynamicObject hitaskInst = (DynamicObject) param;
            if("wf_hitaskinst".equalsIgnoreCase(hitaskInst.getDataEntityType().getName()) ||
                    "wf_task".equalsIgnoreCase(hitaskInst.getDataEntityType().getName()) ){
                taskId = hitaskInst.getLong("id");
            }
        }

        if(taskId != null){
            QFilter[] filters = new QFilter[]{	new QFilter("taskid","=",taskId) , 	new QFilter("type","=","circulation") };
			ORM orm = ORM.create();
			// Loads the opinion with its language variants, so getLocaleString below returns them
			// all.
			orm.hint().setLoadMultiLang(true);
			DynamicObjectCollection taskHandleLogs = orm.query("wf_taskhandlelog", "id,opinion", filters, "createdate desc");

            if(taskHandleLogs.size()>0) {
                return taskHandleLogs.get(0).getLocaleString("opinion") ;
            }else{
                return "";
            }
        }else{
            return "";
        }
        
    }

}
