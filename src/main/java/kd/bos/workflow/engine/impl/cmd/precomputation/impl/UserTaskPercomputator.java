/*
 * Simulates a process instance passing through a user-task node and records the outcome in the
 * shared result list. For the node, it reuses or creates a task and works out who the participants
 * are. It then records the node as handled by hand, skipped or approved. It also picks the next
 * nodes, sending the flow back to the node that rejected the task when reject-back routing
 * applies. through() keeps one NodeTempVariable per node id in the execution's temp map. The
 * fields inherited from the base command (result, model, prepareNode, keyAuditorSet,
 * afterAuditNodeSet, process) are shared state. recordAfterAuditNodeSet fills afterAuditNodeSet
 * before isSkipTask reads it under the "afteraudit" model.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

public class UserTaskPercomputator extends DefaultPrecomputatorCmd {

    public UserTaskPercomputator(Long procinstId) {
        super(procinstId);
    }

    /**
     * In this class, customParams is read only by isSensitiveFieldChange, through its
     * "sensitiveFieldInfos" entry.
     */
    public UserTaskPercomputator(Long procinstId, Map<String, Object> customParams) {
        super(procinstId);
        this.customParams = customParams;
    }
   
    @Override
    public void through(final CommandContext commandContext, final ExecutionEntity execution, FlowNode flowNode) {

        Exception error = null;

        PreComputatorExecutionEntityImpl executionEntity = (PreComputatorExecutionEntityImpl) execution;
        Map<String, NodeTempVariable> tempVariableMap = executionEntity.getTempVariableMap();
        // Reusing an existing entry keeps data stored for this node by earlier passes; putIfAbsent
        // registers a new entry only on the first visit.
        NodeTempVariable nodeTempVar = tempVariableMap.containsKey(flowNode.getId())
                ? tempVariableMap.get(flowNode.getId())
                : new NodeTempVariable();
        tempVariableMap.putIfAbsent(flowNode.getId(), nodeTempVar);
        nodeTempVar.setCurrentFlowElement(flowNode);
        nodeTempVar.setNodeId(flowNode.getId());

        UserTask userTask = (UserTask) flowNode;
        String flowNodeId = userTask.getId();
        List<Long> participants = new ArrayList<>();

        TaskEntity task = execution.getCurrentTask();
        // The execution's current task is reused only when it was created for this node; otherwise
        // a task for the node is fetched or built.
        if (task == null || !task.getTaskDefinitionKey().equals(flowNodeId)) {
            task = PercomputatorUtils.getNodeTask(flowNode, execution);
            logger.debug(String.format("创建节点%s的任务", flowNodeId));
        }
        // With no task the simulation halts here, and no result is recorded for this node.
        if (task == null) {
            logger.warn("任务为空，停止流转！");
            stopContinue();
            return;
        }
        nodeTempVar.setCurrentTask(task);
        // These transient variables give code that later works from the task the current node id
        // and the whole temp-variable map.
        execution.setTransientVariable("percomputation_currentnode", flowNode.getId());
        task.setTransientVariable("percomputation_ctx", tempVariableMap);
        execution.setCurrentTaskOnly(task);

        // A copy of the task's participants is passed, so the set built there does not share the
        // task's list.
        recordAfterAuditNodeSet(flowNode,task,new ArrayList<>(task.getParticipants()),execution);
        
        // A task bound to a real ExecutionEntityImpl rather than the simulated one is treated as
        // already handled by hand. Its existing participants serve as both participants and
        // assignees, and calculation stops. The decision comes from entryNodeMsg when it holds
        // one; otherwise the node's first decision option is used.
        if (task.getExecution() instanceof ExecutionEntityImpl) {
            task.setExecution(execution);
            DecisionOption approveDecision=(DecisionOption)entryNodeMsg.get("decisionOption");
            if (approveDecision == null) {
               approveDecision=getApproveDecision(userTask);
            }
            participants.addAll(task.getParticipants());
            logger.debug(String.format("%s为当前节点，以人工处理离开，参与人=处理人=%s，执行类型%s，决策项%s", flowNodeId,WfUtils.listToString(participants, ","),"byHand",approveDecision == null ? "" : approveDecision.getNumber()));
            setApprovalResult(userTask, participants, participants, approveDecision, "byHand", execution);
            // 不再继续计算
            stopCalculator(userTask);
        } else {
            // 计算参与人
            ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration()
                    .getParticipantCalculator();
            try {
                // A node counts as a submit node when a non-dynamic incoming flow starts at a
                // StartEvent. If results already exist, the creator is used directly and the
                // calculator is not called.
                boolean isSubmitNode = this.isSubmit(userTask);
                // 提交节点且已有结果时，直接以发起人为参与人
                if (isSubmitNode && !result.isEmpty()) {
                    participants.add(execution.getCreatorId());
                    logger.debug(String.format("第一个人工节点参与人设置为发起人%s", execution.getCreatorId()));
                }
                else {
                // Any exception from the calculator is caught below. participants then stays as
                // the empty list built above, so the node still goes through the skip or approve
                // logic.
                participants = participantCalculator.getUserIds(execution.getProcessInstanceId(), flowNodeId,
                        execution.getBusinessKey(), execution, false);
                logger.debug(String.format("计算出参与人为%s", WfUtils.listToString(participants, ",")));
                // 提交节点如果计算出的参与人为空，则获取流程创建人作为参与人
                if (participants.isEmpty() && isSubmitNode && execution.getCreatorId() != null) {
                    participants.add(execution.getCreatorId());
                    logger.debug(String.format("提交节点计算不到参与人，参与人应该为单据创建人%s", execution.getCreatorId()));
                }
                if (participants.isEmpty()) {// 计算不出参与人
                    logger.debug("节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")" + "未找到参与人");
                }
                } 
                
            } catch (Exception e) {
                logger.error(WfUtils.getExceptionStacktrace(e));
                // The error is kept until after the node result is written, so the matching result
                // item can then be flagged.
                error = e;
            }

            // 将计算出的参与人设置到任务变量
            TaskBehaviorUtil.updateParticipantVariable(task, participants,
                    userTask.getParticipant() == null ? false : userTask.getParticipant().isAllowNoneParticipant());

            // On a reject-back return that must not skip, the node is approved even if its skip
            // rules match.
            boolean rejectBackNotSkip = DynamicFlowUtil.rejectBackNotSkip(execution, flowNode.getId());
            if (!rejectBackNotSkip && isSkipTask(userTask, task, participants)) {
                logger.debug("设置跳过结果");
                setSkipResult(flowNode, participants, execution);
            } else {
                logger.debug("设置人为审批结果");
            	DecisionOption approveDecision=getApproveDecision(userTask);
                doApprove(userTask, task, execution, participants, approveDecision);
            }

            // Only the first result item whose node id matches this node is marked as a
            // participant error.
            if (error != null && !result.isEmpty()) {
                Iterator iterator = this.result.iterator();

                while(iterator.hasNext()) {
                    IPreComputorRecordItem item = (IPreComputorRecordItem)iterator.next();
                    if (flowNode.getId().equals(item.getNodeId())) {
                        item.setErrType("participantError");
                        item.setErrMsg(WfUtils.getPromptWordLocaleString(String.format("参与人计算异常%s", error.getMessage()),
                                "UserTaskPercomputator_0", "bos-wf-engine"));
                        item.setExceptionMsg(error.getMessage());
                        item.setIsNormal(false);
                        break;
                    }
                }
            }
        }
    }
    
	protected void setApprovalResult(FlowElement flowNode, List<Long> participants,
			List<Long> assigneeIds, DecisionOption adapterDecision, String executionType,
			ExecutionEntity execution) {
		 // Submit nodes are always recorded as "skip", whatever type was passed in. Under
		 // "stopWhenFirstApprove", nodes in prepareNode get the status "current". For example, a
		 // submit node passed "byHand" gets the node description "skip" and the result status
		 // "skip". A non-submit node listed in prepareNode gets "byHand" in its description but
		 // "current" as its status.
		 executionType = isSubmit(flowNode) ? "skip" : executionType;
		 String decisionNumber = adapterDecision == null ? "" : adapterDecision.getNumber();
		 PercomputatorUtils.addNodeDesc(flowNode.getId(), decisionNumber, "approve", assigneeIds, executionType, (PreComputatorExecutionEntityImpl)execution);
		 String status = "stopWhenFirstApprove".equals(model) && prepareNode.contains(flowNode.getId()) ? "current" : executionType;
	     addNodeResult(flowNode, participants, decisionNumber, status);
	}

    @Override
    public List<FlowNode> getNextNodes(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
        UserTask userTask = (UserTask) flowNode;
        // A "false" value in either the command attribute or the thread variable turns off
        // reject-back routing, and the flow moves on normally.
        Object attribute = commandContext.getAttribute("wfop_rejectbacktonode");
        Object threadVariable = ThreadTruck.get("wfop_rejectbacktonode");
        if ("false".equals(attribute) || "false".equals(threadVariable)) {
            return super.getNextNodes(commandContext, execution, flowNode);
        }
        boolean isRejectBackToNode = getRejectBackToNode(commandContext, execution);
        TaskEntity currentTask = execution.getCurrentTask();
        Long currentActInstId = execution.getCurrentActInstId();
        logger.debug("execution " + execution.getId() +"/" + currentActInstId);
        // Reject-back routing applies in two cases. One is an explicit, confirmed rejectBackToNode
        // flag. The other is a node that returns to the rejecting activity, where the current task
        // was dismissed and an activity instance id exists.
        if (isRejectBackToNode || (userTask.isBackRejectedActivity() && currentTask != null
                && "dismissed".equals(currentTask.getHandleState()) && WfUtils.isNotEmpty(currentActInstId))) {
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            String rejectNodeId = "";
            if (isRejectBackToNode) {
                // The flag is cleared so it is acted on only once.
                execution.setVariable("rejectBackToNode", null);
                rejectNodeId = taskHelper.getRejectIdForRejectBackToNode(commandContext, currentTask);
            } else {
                rejectNodeId = taskHelper.getRejectNodeId(execution.getProcessInstanceId(), currentActInstId);
            }
            // When no reject node id is found, this empty list is returned, and the node gets no
            // successors.
            List<FlowNode> nextNodes = new ArrayList<>(1);
            if (StringUtils.isNotBlank(rejectNodeId)) {
                AuditTask rejectNode = (AuditTask) process.getFlowElement(rejectNodeId);
                Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
                Boolean join = rejectNode.getJoin();
                // 驳回节点为汇聚节点或不可驳回退回时，按普通流转处理
                Boolean showRejectBackToNode = isEnableRejectBack(userTask, rejectNode, models, isRejectBackToNode,
                        execution);
                if (join || !showRejectBackToNode) {
                    return super.getNextNodes(commandContext, execution, flowNode);
                }
                // 分支结构被破坏问题，若驳回节点和当前节点FSF不同关系则显示
                if (!models.get(rejectNodeId).getForkStructure().contains(models.get(userTask.getId()).getForkStructure() + "$")) {
                    List<Long> assignIds = Collections.emptyList();
                    // The reject node is recorded as passed through with no assignees. The dynamic
                    // jump is then stored for later steps.
                    addNodeResult(rejectNode, assignIds, "", "through");
                    transferVariablesToTemp(execution, flowNode.getId(), rejectNodeId, "rejectBackToNode");
                    nextNodes.add(rejectNode);
                }
                else {
                    return super.getNextNodes(commandContext, execution, flowNode);
                }
                return nextNodes;
            }
            return nextNodes;
        } else {
            return super.getNextNodes(commandContext, execution, flowNode);
        }
    }

    private static void transferVariablesToTemp(ExecutionEntity execution, String curNode, String toNode,
                                                String dynType) {
        // The source node, target node and jump type are serialized as JSON into the nodeId of a
        // fresh NodeTempVariable. It is stored under the fixed key "dynToNode", so each call
        // replaces the previous jump.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("srcNode", curNode);
        param.put("dynToNode", toNode);
        param.put("dynType", dynType);
        PreComputatorExecutionEntityImpl executionEntity =(PreComputatorExecutionEntityImpl)execution;
        Map<String, NodeTempVariable> tempVariableMap = executionEntity.getTempVariableMap();
        NodeTempVariable nodeTempVar = new NodeTempVariable();
        nodeTempVar.setNodeId(SerializationUtils.toJsonString(param));
        tempVariableMap.put("dynToNode", nodeTempVar);//一个flowNode有且仅有一个动态修改参数
    }

    private boolean getRejectBackToNode(CommandContext commandContext, ExecutionEntity execution) {
        // Only the string "true" enables the flag. The flag then stays on only if the current task
        // (or, for Yunzhijia tasks, the first child task) was dismissed.
        Object rejectBackToNode = execution.getVariable("rejectBackToNode");
        boolean isRejectBackToNode = rejectBackToNode != null && "true".equals(rejectBackToNode);
        if (isRejectBackToNode) {
            TaskEntity currentTask = execution.getCurrentTask();
            if (currentTask != null && "YunzhijiaTask".equals(currentTask.getCategory())) {
                // 云之家任务按其子任务的处理状态判断
                Long parentTaskId = WfUtils.isNotEmpty(currentTask.getParentTaskId()) ? currentTask.getParentTaskId() : currentTask.getId();
                List<TaskEntity> taskEntities = commandContext.getTaskEntityManager().findTasksByParentTaskId(parentTaskId);
                if (taskEntities == null || taskEntities.isEmpty() || (taskEntities != null && !taskEntities.isEmpty() && !"dismissed".equals(taskEntities.get(0).getHandleState()))) {
                    isRejectBackToNode = false;
                }
            } else {
                // A null current task leaves the flag unchanged.
                if (currentTask != null && !"dismissed".equals(currentTask.getHandleState())) {
                    isRejectBackToNode = false;
                }
            }
        }
        return isRejectBackToNode;
    }

    /**
     * 驳回退回属性是否可用 true：可用 false：不可用
     */
    private Boolean isEnableRejectBack(UserTask userTask, AuditTask rejectNode, Map<String, NodeForkJoinModel> models, boolean isRejectBackToNode, ExecutionEntity executionEntity) {
       // A sensitive-field change disables reject-back. Otherwise an allowRejectAndGoBack
       // execution variable, compared as the string "true", overrides the reject node's own
       // setting.
       if(isSensitiveFieldChange(this.customParams)){//敏感字段发生了改变，本次则不能使用驳回退回属性
    	   return false;
       }
        String currentNodeId = userTask.getId();
        String rejectNodeId = rejectNode.getId();
        Object allowRejectValue = executionEntity.getVariable("allowRejectAndGoBack");
        boolean allowerRejectBackToNode = allowRejectValue == null ? rejectNode.isAllowRejectAndGoBack() : "true".equals(allowRejectValue);
        Boolean showRejectBackToNode;

        // A plain "UserTask" node that returns to the rejecting activity qualifies when
        // reject-back is allowed and explicitly requested, or when it is not allowed at all. Any
        // other node qualifies only when it is allowed, explicitly requested, and in the same fork
        // structure as the reject node.
        if (userTask.getType().equals("UserTask") && userTask.isBackRejectedActivity()
                && (allowerRejectBackToNode && isRejectBackToNode || !allowerRejectBackToNode)) {
            showRejectBackToNode = Boolean.TRUE;
        } else if (allowerRejectBackToNode && isRejectBackToNode
                && models.get(currentNodeId).getForkStructure().equals(models.get(rejectNodeId).getForkStructure())) {
            showRejectBackToNode = Boolean.TRUE;
        } else {
            showRejectBackToNode = Boolean.FALSE;
        }

        return showRejectBackToNode;
    }

    private boolean isSensitiveFieldChange(Map<String, Object> customParams) {
    	if (customParams == null || customParams.get("sensitiveFieldInfos") == null
				|| !WfUtils.isNotEmpty(customParams.get("sensitiveFieldInfos").toString()))
			return false;
    	try {
    		// The entry holds JSON, and true is returned only when its isSensitiveChange value
    		// parses as true. Blank or unparsable content counts as no change.
    		Map<String, Object> sensitiveFieldInfosMap = SerializationUtils.fromJsonString(customParams.get("sensitiveFieldInfos").toString(), Map.class);
    		Object isSensitiveChange = sensitiveFieldInfosMap.get("isSensitiveChange");
    		if(isSensitiveChange == null || !Boolean.parseBoolean(isSensitiveChange.toString())) {
    			return false;
    		}
		} catch (Exception e) {
			return false;
		}
    	return true;
    }

    public void doApprove(UserTask userTask, TaskEntity task, ExecutionEntity execution, List<Long> participants,
            DecisionOption approveDecision) {
        setApprovalResult(userTask, participants, participants, approveDecision, "byHand", execution);
        // Calculation continues only for a submit node when result is non-empty after the approval
        // was recorded. In every other case it stops at this node.
        if ((!this.isSubmit(userTask) || this.result.isEmpty())) {
            // 不再继续计算
            stopCalculator(userTask);
        }
    }

    protected boolean isSkipTask(UserTask userTask, TaskEntity task, List<Long> userIds) {
        // The checks run in order: skip when there are no participants (unless isAssignPerson is
        // "true"), then the dynamic-flow rule, then the skip condition.
        boolean isAssignPerson = commandContext != null&&commandContext.getAttribute("isAssignPerson")!=null
                && "true".equalsIgnoreCase((String) commandContext.getAttribute("isAssignPerson"));
        boolean isSkipNodeWithoutPart = userTask.getParticipant() != null
                && userTask.getParticipant().isSkipNodeWithoutPart() && userIds.isEmpty();
        if (isSkipNodeWithoutPart && !isAssignPerson) {
            return true;
        } else if (DynamicFlowUtil.skipRejectInnerAfterNode(task.getExecution(), userTask, false)) {
            return true;
        } else if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())) {
            //检查是否用到后审节点的流程属性
            if ("afteraudit".equals(model)) {
                ConditionalRuleEntity condition = userTask.getSkipCondition();
                if (condition != null) {
                    String expression = condition.getExpression();
                    if (WfUtils.isNotEmpty(expression)) {
                        for (String skipExpression : afterAuditNodeSet) {
                            if (expression.contains(skipExpression)) {
                                logger.debug("条件表达式" + expression + "使用了后审节点的流程属性");
                                ILocaleString lString = WfUtils.getPromptWordLocaleString(
                                        String.format(
                                                "节点“%1$s(%2$s)”跳过条件应用了后审节点的流程属性：“%3$s”。", userTask.getName(),
                                                        userTask.getNumber(), skipExpression),
                                        "UserTaskPercomputator_1", "bos-wf-engine");
                                addErrNodeResult(userTask, "afteraudit", lString, "");
                                stopContinue();
                                break;
                            }
                        }
                    }
                }
            }
            boolean trueCondition = ConditionUtil.hasTrueCondition(userTask.getSkipCondition(), task,
                    "percomputator-isSkipTask");
            if (trueCondition) {
                return true;
            }
        }
        return false;
    }

	private Boolean isSubmit(FlowElement userTask) {
		boolean first = false;
		if (BpmnModelUtil.instanceofUserTask(userTask.getType())
				&& ((UserTask) userTask).getIncomingFlows() != null) {
			List<SequenceFlow> incomingFlows = ((UserTask) userTask).getIncomingFlows();
			for (SequenceFlow seq : incomingFlows) {
				// Null and dynamic incoming flows are ignored, so a dynamic jump from a start
				// event does not make a node a submit node.
				if (seq == null || seq.isDynamic() == true) {
					continue;
				}
				if (seq.getSourceFlowElement() instanceof StartEvent) {
					first = true;
					break;
				}
			}
		}
		return first;
	}
	
	protected DecisionOption getApproveDecision(UserTask userTask) {
        // The first configured decision option is taken as the approval decision; with no options,
        // the result is null.
        List<DecisionOption> options = userTask.getDecisionOptions();
        if (options.isEmpty()) {
            return null;
        } else {
            return options.get(0);
        }
    }
	
	private void recordAfterAuditNodeSet(FlowNode auditTask,TaskEntity task,List<Long> participants,ExecutionEntity execution) {
		// Only audit tasks that are not Yunzhijia tasks and have exactly one distinct participant
		// are considered.
		if(!"afteraudit".equals(model))return;
		if(!(auditTask instanceof AuditTask) || (auditTask instanceof YunzhijiaTask)) {
		    return;
		}
		if(participants==null || new HashSet<>(participants).size()!=1)return;
		// When keyAuditorSet contains 0L or that participant, four property names are added. For
		// process number P and node number N, they are "proc.P_NAuditNumber", "proc.P_NComment",
		// "proc.P_NExecutionType" and "proc.P_NAssignee".
		if(keyAuditorSet.contains(0L)||keyAuditorSet.contains(participants.get(0))) {
			String pre = String.format("proc.%s_%s", process.getNumber(),auditTask.getNumber());
			afterAuditNodeSet.add(pre+"AuditNumber");
			afterAuditNodeSet.add(pre+"Comment");
			afterAuditNodeSet.add(pre+"ExecutionType");
			afterAuditNodeSet.add(pre+"Assignee");
		}
		return;
	}
}
