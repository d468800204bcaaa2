/*
 * Decides whether any execution under the root process instance of the given execution has a super
 * execution, that is, a called sub-process. Returns true when no such execution exists, and also
 * when the execution itself is not found. The business key is only logged.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class IsSubprocessFinished implements Command<Boolean> {
    private Log logger = LogFactory.getLog(this.getClass());
    String businessKey;
    Long executionId;
	
	public IsSubprocessFinished(String businessKey, Long executionId) {
	    this.businessKey = businessKey;
	    this.executionId = executionId;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
	    logger.debug(String.format("businessKey is %s", this.businessKey));
	    ExecutionEntity one = commandContext.getExecutionEntityManager().findById(this.executionId);
	    if (one != null) {
	        List<Long> childs = new ArrayList<>();
	        // Loads every execution sharing the root process instance, so sub-processes at any
	        // depth are seen.
	        List<ExecutionEntity> ret = commandContext.getExecutionEntityManager().findExecutionsByRootProcessInstanceId(one.getRootProcessInstanceId());
	        if (WfUtils.isNotEmptyForCollection(ret)) {
	            for (ExecutionEntity entity : ret) {
	                if (WfUtils.isNotEmpty(entity.getSuperExecutionId())) {
	                    childs.add(entity.getId());
	                }
	            }
	        }
            // Any execution with a super execution id counts as an unfinished child; an empty
            // result also means finished.
            return childs.isEmpty();
        } 
		return true;
	}

}
