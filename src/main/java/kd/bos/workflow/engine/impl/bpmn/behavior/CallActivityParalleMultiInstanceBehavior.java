/*
 * Runs a call activity as a parallel multi-instance node, giving each start-dimension value its
 * own child execution and using the business-key count as the loop cardinality when no start
 * dimension is set. createInstances first asks DynamicFlowUtil whether the node is skipped. If it
 * is, the method only records history. Otherwise it demands at least one instance. When an
 * instance leaves, handleTaskLeave stores a "message" comment describing the sub-process outcome.
 * getCallActivityDeleteReason maps the parent's dynType variable to the delete reason for child
 * executions.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.callactivity.CallActivityCalculator;
import kd.bos.workflow.engine.impl.calculator.callactivity.CallActivityCalculatorImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.exception.ExceptionUtil;

public class CallActivityParalleMultiInstanceBehavior extends ParallelMultiInstanceBehavior {

	/**
	 * One calculator shared by every instance of this behavior; it supplies both the dimension
	 * values and the business-key count.
	 */
	private static final CallActivityCalculator CALCULATOR = new CallActivityCalculatorImpl();
	
	public CallActivityParalleMultiInstanceBehavior(Activity activity,
			AbstractBpmnActivityBehavior originalActivityBehavior) {
		super(activity, originalActivityBehavior);

	}

	@Override
	protected int createInstances(DelegateExecution execution) {
		SkipInfo skipInfo = this.getSkipInfo((ExecutionEntity)execution);
        // A skipped node records an activity start plus its execution type and skip reason, then
        // returns 0 so no child is created; the zero-count exception below is reached only on the
        // non-skip path.
        if (skipInfo.isSkip()) {
            Context.getCommandContext().getHistoryManager().recordActivityStart((ExecutionEntity)execution);
            Context.getCommandContext().getHistoryManager().recordActivityExecutionType((ExecutionEntity)execution, skipInfo.getExecutionType(), skipInfo.getSkipReason());
            return 0;
        }
        int num = super.createInstances(execution);
        // Outside the skip case a count of zero or less is turned into an exception naming the
        // execution instead of letting the node pass with no sub-process.
        if ( num <=0 )
        	throw ExceptionUtil.createWFCallActivityInstNumsZeroException(execution);
		return num;
	}

	
	/**
	 * 每个启动维度值发起一个子流程（未启用多实例参数时为单据）
	 */
	@Override
	protected Object resolveCollection(DelegateExecution execution) {
		return CALCULATOR.getDimensionValues(execution);
	}

	/**
	 * 未设启动维度时按单据发起的实例数
	 */
	@Override
	protected int resolveLoopCardinality(DelegateExecution execution) {
		// Returns 0 when a start dimension is configured; without one, a bill with three business
		// keys gives a cardinality of 3.
		return ((CallActivity) activity).getMultiInstanceStartDimension() == null ? CALCULATOR.getbusinessKeysCount(execution) : 0;
	}

	/**
	 * 子实例带本地变量 dimensionValue（发起子流程时读取）
	 */
	@Override
	protected ExecutionEntity createChild(ExecutionEntity root, int loopCounter, Object element) {
		// The superclass gets null instead of the element, so the element is kept only under
		// DIMENSIONVALUE; a null element leaves no local variable at all.
		ExecutionEntity child = super.createChild(root, loopCounter, null);
		if (element != null) {
			child.setVariableLocal(CallActivityCalculator.DIMENSIONVALUE, element);
		}
		return child;
	}

	private SkipInfo getSkipInfo(ExecutionEntity execution) {
        CallActivity callActivity = (CallActivity)execution.getCurrentFlowElement();
        // No task is passed, so the skip decision rests on the call activity and the execution
        // alone.
        return DynamicFlowUtil.isSkipTask(callActivity, null, execution);
    }
	
	
	
	@Override
	protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean skip, ExecutionEntity multiExecutionToUse) {
        // The flow element, activity id and process instance come from multiExecutionToUse, while
        // the sub-process instance id is read from execution.
        CallActivity callActivity = (CallActivity)multiExecutionToUse.getCurrentFlowElement();
        CommandContext commandContext = Context.getCommandContext();
        CommentEntity comment = commandContext.getCommentEntityManager().create();
        comment.setActivityId(multiExecutionToUse.getCurrentActivityId());
        comment.setType("message");
        comment.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        comment.setProcessInstanceId(multiExecutionToUse.getProcessInstanceId());
        // The step is calculated per process instance, so comments of one process get their own
        // sequence.
        comment.setStep(commandContext.getCommentEntityManager().calculateStep(multiExecutionToUse.getProcessInstanceId()));
        comment.setActivityName(callActivity.getCallProcessName());
        // For an activity id "CallActivity1" the key read is "CallActivity1.subProcessInstanceId".
        Long callProcessInstId = (Long)execution.getVariable(String.format("%s.%s", execution.getCurrentActivityId(), "subProcessInstanceId"));
        if (WfUtils.isNotEmpty(callProcessInstId)) {
            comment.setSubProcessInstanceId(callProcessInstId);
            // With cross-tenant calculation on, the called process id is also written onto the
            // historic activity instance found by the execution's current activity instance id.
            if (WfConfigurationUtil.isCalculateCrossTenant()) {
            	HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());
            	actInst.setCalledProcessInstanceId(callProcessInstId);
            	commandContext.getHistoricActivityInstanceEntityManager().update(actInst);
            }
        }

        List<DecisionOption> options = callActivity.getDecisionOptions();
        if (options != null && !options.isEmpty()) {
            // The key has the form "<activityId>_subProcessAuditNumber"; the first option whose
            // number equals it fills result number, decision type and name, and no match leaves
            // them unset.
            String key = String.format("%s_%s", callActivity.getId(), "subProcessAuditNumber");
            Object subProcAuditNumber = multiExecutionToUse.getVariable(key);
            if (subProcAuditNumber != null) {
				for (DecisionOption op : options) {
					if (subProcAuditNumber.equals(op.getNumber())) {
						comment.setResultNumber((String) subProcAuditNumber);
						comment.setDecisionType(op.getAuditType());
						comment.setResultName(op.getName());
						break;
					}
				}
            }
        }

        // The plain "subProcessResult" variable wins; the activity-prefixed form is read only when
        // it is null.
        Object subProcessResult = multiExecutionToUse.getVariable("subProcessResult");
        if (subProcessResult == null) {
            subProcessResult = multiExecutionToUse.getVariable(String.format("%s_%s", callActivity.getId(), "subProcessResult"));
        }

        ILocaleString message = null;
        if (subProcessResult == null) {
        	message = WfUtils.getPromptWordLocaleString("子流程没有返回结果，请联系管理员。", 
        					"CallActivityParalleMultiInstanceBehavior_0", 
        					"bos-wf-engine");
        } else {
            // A value matching no case leaves message null, and the comment is still inserted with
            // that null message.
            switch (subProcessResult.toString()) {
                case "approve":
                	message = WfUtils.getPromptWordLocaleString("子流程审批通过。", 
    	            					"CallActivityParalleMultiInstanceBehavior_1", 
    	            					"bos-wf-engine");
                    break;
                case "reject":
                	message = WfUtils.getPromptWordLocaleString("子流程审批不通过。", 
		            					"CallActivityParalleMultiInstanceBehavior_2", 
		            					"bos-wf-engine");
                    break;
                case "20":
                	message = WfUtils.getPromptWordLocaleString("子流程由于撤回删除了。", 
		            					"CallActivityParalleMultiInstanceBehavior_3", 
		            					"bos-wf-engine");
                    break;
                case "30": 
                	message = WfUtils.getPromptWordLocaleString("子流程被审批终止了。", 
		            					"CallActivityParalleMultiInstanceBehavior_4", 
		            					"bos-wf-engine");
                    break;
                case "40":
                	message = WfUtils.getPromptWordLocaleString("子流程被管理员强制终止了。", 
		            					"CallActivityParalleMultiInstanceBehavior_5", 
		            					"bos-wf-engine");
                    break;
                case "50":
                	message = WfUtils.getPromptWordLocaleString("子流程由于单据例外终止了。", 
		            					"CallActivityParalleMultiInstanceBehavior_6", 
		            					"bos-wf-engine");
                    break;
                case "60":
                	message = WfUtils.getPromptWordLocaleString("子流程被整单撤回了。", 
		            					"CallActivityParalleMultiInstanceBehavior_7", 
		            					"bos-wf-engine");
                    break;
                // The codes 120 and 80 are resolved through ResManager directly, not WfUtils.
                case "120":
                	message = ResManager.getLocaleString("子流程因驳回至父流程而终止。", 
		            					"CallActivityParalleMultiInstanceBehavior_8" , 
		            					"bos-wf-engine");
                    break;
                case "80":
                	message = ResManager.getLocaleString("子流程因父流程终止而终止。", 
		            					"CallActivityParalleMultiInstanceBehavior_9" , 
		            					"bos-wf-engine");
                    break;
            }
        }

        // The node id is stored locally on multiExecutionToUse before the comment is inserted; the
        // method creates no task and returns null.
        multiExecutionToUse.setVariableLocal("lastUserDealNode", callActivity.getId()); //设置上一个处理任务节点id
        comment.setMessage(message);
        commandContext.getCommentEntityManager().insert(comment);
		return null;
	}

	@Override
    protected String getCallActivityDeleteReason(ExecutionEntity parentExecution, ExecutionEntity childExecution) {
        // Each listed dynType gets a fixed reason text; a null or unlisted value falls through to
        // the superclass reason.
        Object dynType = parentExecution.getVariable("dynType");
        if (dynType != null) {
            String type = dynType.toString();
            switch (type) {
            case "dynJump":
                return "parent process jump";
            case "forceAbort":
                return "parent process abort";
            case "billAbort":
                return "parent process enforce withdraw";
            case "billWithdrawJump":
                return "parent process billWithdraw enforceJump to firstUserNode";
        	}
        }
        

        return super.getCallActivityDeleteReason(parentExecution, childExecution);
    }

}
