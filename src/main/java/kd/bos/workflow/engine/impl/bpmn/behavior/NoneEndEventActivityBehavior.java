/*
 * Runs when a process reaches a plain end event. It records the process result in process-instance
 * variables, plans the move over the outgoing sequence flows, and writes a detail log entry for
 * the activity. setProcessResult first sets "subProcessResult" to "approve", then scans the
 * instance's comments. The first comment with a usable decision type replaces that result and also
 * supplies "subProcessAuditNumber".
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * Implementation of the BPMN 2.0 none end event.
 */
public class NoneEndEventActivityBehavior extends FlowNodeActivityBehavior {

  private static final long serialVersionUID = 1L;

  @Override
  public void execute(DelegateExecution execution) {
	// The result variables are written before the outgoing-flow operation is only planned, so that
	// operation sees them when the agenda runs it.
	setProcessResult((ExecutionEntity) execution);
    Context.getAgenda().planTakeOutgoingSequenceFlowsOperation((ExecutionEntity) execution, true);
    CommandContext commandContext=Context.getCommandContext();
    // The detail log is written only when a command context is active.
    if(commandContext!=null){
    	DetailLogEntity detailLog=new DetailLogEntityImpl();
    	detailLog.setProcInstId(execution.getProcessInstanceId());
    	detailLog.setActivityId(execution.getCurrentActivityId());
    	commandContext.getDetailLogEntityManager().recordDetailLog(commandContext, detailLog);
    }
  }
  
  private void setProcessResult(ExecutionEntity execution){
      CommandContext commandContext=Context.getCommandContext();
      Long procInstId = execution.getProcessInstanceId();
      List<CommentEntity> comments = commandContext.getCommentEntityManager().findCommentsByProcessInstanceId(procInstId);
      // This default of "approve" stands when no comment qualifies; in that case
      // "subProcessAuditNumber" is not set here.
      execution.getProcessInstance().setVariable(
              "subProcessResult", "approve");
      for(CommentEntity comment : comments){
          // Skips any comment whose type is not "comment" or whose decision type is empty.
          if(!"comment".equals(comment.getType())
                  || !WfUtils.isNotEmpty(comment.getDecisionType()))
              continue;
          String decisonType = comment.getDecisionType();
          // For comments from activities whose id contains "YunzhijiaTask", the decision counts
          // only when the comment has a group id.
          if(comment.getActivityId().contains("YunzhijiaTask")
              && WfUtils.isEmpty(comment.getGroupId())) decisonType = null;
          if(WfUtils.isNotEmpty(decisonType)){
        	  //以第一条有效的决策结果作为子流程结果
              execution.getProcessInstance().setVariable(
                      "subProcessResult", decisonType);
              // The audit number comes from the same comment as the decision. The break keeps the
              // first match, so the order of the returned comments decides which one wins.
              execution.getProcessInstance().setVariable(
                      "subProcessAuditNumber", comment.getResultNumber());
              break;
          }
      }
  }

}
