/*
 * Reports whether a process instance, optionally narrowed to one activity, has a suspended
 * execution. It queries executions filtered on instance id, on activity id when given, and on the
 * suspended state code, then returns the first match's suspension state or null.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class GetProcessInstanceSuspensionStateCmd implements Command<String>,Serializable {
	
	private static final long serialVersionUID = -8804367670139687919L;	
	
    private Long procInstId;

    private String activityId;


    public GetProcessInstanceSuspensionStateCmd(Long procInstId,String activityId) {
        this.procInstId = procInstId;
        this.activityId = activityId;
    }


    @Override
    public String execute(CommandContext commandContext) {
    	List<QFilter> qFilterList = new ArrayList<QFilter>(3);
    	qFilterList.add(new QFilter("processInstanceId", "=", procInstId));
    	
    	// An empty or null activityId drops the activity filter, so any execution of the instance
    	// counts.
    	if(WfUtils.isNotEmpty(activityId))
    		qFilterList.add(new QFilter("activityId", "=", activityId));
    	
    	qFilterList.add(new QFilter("suspensionState", "=", ManagementConstants.SUSPENDED.getStateCode()));
        QFilter[] filters = qFilterList.toArray(new QFilter[0]);
        List<ExecutionEntity> entities = commandContext
                .getExecutionEntityManager().findByQueryFilters(filters, "suspensionState", null);
        // Null means no suspended execution matched; otherwise the value is the suspended state
        // code, since the filter admits nothing else.
        if(entities == null || entities.isEmpty()){
        	return null;
        }
        return entities.get(0).getSuspensionState();
    }

}
