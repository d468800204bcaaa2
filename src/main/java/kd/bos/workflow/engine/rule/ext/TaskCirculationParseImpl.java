/*
 * Returns the sender of the newest circulation record for a task as a localized name, or an empty
 * string. The task ID is taken from the execution's current task or, failing that, from a
 * wf_hitaskinst or wf_task entity passed as the parameter. The newest wf_taskhandlelog circulation
 * entry by createdate then supplies the owner.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;

/**
 * 获取任务最近一条传阅记录的发送人
 *
 */
public class TaskCirculationParseImpl implements IExtExpressionParse {

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if(param == null)
            return "";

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
			ORM orm = ORM.create();
			orm.hint().setLoadMultiLang(true);
			QFilter[] filters = new QFilter[]{ new QFilter("taskid", "=", taskId),  new QFilter("type", "=", "circulation") };
			// Both the stored owner name and ownerid are fetched, so a blank name can be filled in
			// from the ID.
			DynamicObjectCollection taskHandleLogs = orm.query("wf_taskhandlelog", "id,ownerid,owner", filters, "createdate desc");
			ILocaleString owner;
            if(taskHandleLogs.size()>0) {
                owner = taskHandleLogs.get(0).getLocaleString("owner") ;
                if(WfUtils.isEmpty(owner)) {
                    Long ownerId = taskHandleLogs.get(0).getLong("ownerid");
                    // An owner ID of 0 marks a record not sent by any user and is shown as the
                    // localized "sent by system" text. Any other ID is looked up with
                    // WfUtils.findUserName.
                    if( ownerId == 0L ){
                        owner =  ResManager.getLocaleString("系统发送","TaskCirculationParseImpl_0","bos-wf-engine") ;
                    }else{
                        owner = WfUtils.findUserName(ownerId) ;
                    }
                }
                return owner;
            }else{
                return "";
            }
        }else{
            return "";
        }
        
    }

}
