/*
 * Removes parallel instances from a multi-instance call activity of a running process instance,
 * one for each child whose dimensionValue matches an input value. execute runs the same argument,
 * running-state, setting and activity checks as the add command and climbs to the multi-instance
 * root. It normalizes numeric inputs with convertToBigdecimal and picks the matching children. It
 * refuses when none match or when every child would go, then passes the picks to the activity's
 * ParallelMultiInstanceBehavior and logs a "removeInstance" entry through saveOperationLog and
 * calClient.
 */
package kd.bos.workflow.engine.impl.cmd.callactivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 运行时删除子流程调用节点多实例
 */
public class RemoveCallActivityMultiInstCmd implements Command<Void> {

    private Long processInstanceId;
    private String callActivityId;
    /**
     * Values naming the instances to remove; execute overwrites this field with their normalized
     * form.
     */
    private List<Object> dimensionValues;

    public RemoveCallActivityMultiInstCmd(Long processInstanceId, String callActivityId,
        List<Object> dimensionValues, Map<String, Object> variables) {
        this.processInstanceId = processInstanceId;
        this.callActivityId = callActivityId;
        this.dimensionValues = dimensionValues;
    }

    @Override
    public Void execute( CommandContext commandContext) {
        if (WfUtils.isEmpty(processInstanceId) || StringUtils.isEmpty(callActivityId) || WfUtils.isEmptyForCollection(dimensionValues)) {
            throw new WFIllegalArgumentException(
                ResManager.loadKDString("入参不符合要求，无法删除实例。", "RemoveCallActivityMultiInstCmd_1",
                    "bos-wf-engine", new Object[0]));
        }

        // on running
        List<ExecutionEntity> activeExecutions = commandContext.getExecutionEntityManager()
            .findActiveExecutionsByProcessInstanceId(processInstanceId);
        if (activeExecutions != null && !activeExecutions.isEmpty()) {
            // The business key of the first active execution stands for the whole process instance
            // in the running check.
            String businessKey = activeExecutions.get(0).getBusinessKey();
            if (RuntimeUtil.isRunning(commandContext, businessKey)) {
                throw new WFException(
                        ResManager.loadKDString("当前流程实例正在流转，无法删除实例。", "RemoveCallActivityMultiInstCmd_5",
                        "bos-wf-engine", new Object[0]));
            }
        }

        // 启用多实例内置参数是否开启
        if (!WfConfigurationUtil.enableCallActivityMultiInstances()) {
            throw new WFException(WFErrorCode.subProcessException(),
                    ResManager.loadKDString("启用多实例内置参数关闭，无法删除实例。",
                    "RemoveCallActivityMultiInstCmd_6", "bos-wf-engine", new Object[0]));
        }

        boolean curCallActivityNotEnd = false;
        ExecutionEntity activeExecution = null;
        CallActivity callActivity = null;
        // 校验子流程节点是否已结束
        for (ExecutionEntity execution : activeExecutions) {
            // Scope executions are skipped so the match is the execution on the call activity
            // itself; the first match wins.
            if (!execution.isScope() && execution.getCurrentFlowElement() instanceof CallActivity
                && callActivityId.equals(execution.getCurrentFlowElement().getId())) {
                curCallActivityNotEnd = true;
                activeExecution = execution;
                callActivity = (CallActivity)execution.getCurrentFlowElement();
                break;
            }
        }

        // No active execution on the activity means it has already completed or was never reached,
        // so there is nothing to remove.
        if (!curCallActivityNotEnd) {
            throw new WFException(String.format(ResManager.loadKDString("子流程节点(%1$s)已经结束。",
                    "RemoveCallActivityMultiInstCmd_2", "bos-wf-engine", new Object[0]),
                callActivityId));
        }

        if (!callActivity.isEnableMultiInstance() || callActivity.getMultiInstanceStartDimension() == null) {
            // 子流程调用节点未开启启动多个实例配置或启动维度为空
            throw new WFException(String.format(ResManager.loadKDString("子流程节点(%1$s)未开启启动多个实例配置或启动维度为空。",
                    "RemoveCallActivityMultiInstCmd_7", "bos-wf-engine", new Object[0]),
                callActivityId));
        }
        // A child of the multi-instance root is replaced by the root, whose children are the
        // instances searched below and which removeInstances receives.
        ExecutionEntity multiExecution = activeExecution;
        if (!multiExecution.isMultiInstanceRoot() && multiExecution.getParent() != null
            && multiExecution.getParent().isMultiInstanceRoot())
        {
            multiExecution = multiExecution.getParent();
        }
        // Numeric inputs become stripped BigDecimals, so an input Long 3 matches a child whose
        // dimensionValue was stored as Integer 3 or Double 3.0. Because the field is reassigned, a
        // second execute call sees the normalized list.
        dimensionValues = dimensionValues.stream().map(val ->
                val instanceof Number ? convertToBigdecimal(val) : val).collect(Collectors.toList());

        // 获取要删除的子实例, 判断是否有相同实例
        List<ExecutionEntity> removeChildExecutions = new ArrayList<>(dimensionValues.size());
        List<ExecutionEntity> childInsts = commandContext.getExecutionEntityManager()
            .findChildExecutionsByParentExecutionId(multiExecution.getId());
        // Matching runs over the children, not the inputs, so a duplicate input cannot select a
        // child twice, while two children sharing one dimensionValue are both selected.
        for (ExecutionEntity child : childInsts) {
            Object dimensionVal = child.getVariableLocal("dimensionValue");
            if (dimensionVal instanceof Number) {
                dimensionVal = convertToBigdecimal(dimensionVal);
            }
            if (dimensionValues.contains(dimensionVal)) {
                removeChildExecutions.add(child);
            }
        }

        // Thrown when no child carries any of the given values.
        if (removeChildExecutions.isEmpty()) {
            throw new WFException(
                    ResManager.loadKDString("没有找到可删除的实例。", "RemoveCallActivityMultiInstCmd_3",
                    "bos-wf-engine", new Object[0]));
        }
        // At least one child must remain. With 3 children and all 3 matched, 3 - 3 = 0 is below 1
        // and nothing is removed; matching 2 leaves 1 and passes.
        if (childInsts.size() - removeChildExecutions.size() < 1) {
            throw new WFException(
                    ResManager.loadKDString("删除实例失败，最少保留一个实例。",
                    "RemoveCallActivityMultiInstCmd_4", "bos-wf-engine", new Object[0]));
        }

        Object behavior = callActivity.getBehavior();
        // With any other behavior nothing is removed, but the operation log below is still
        // written.
        if(behavior instanceof ParallelMultiInstanceBehavior) {
            ParallelMultiInstanceBehavior parallelBehavior = (ParallelMultiInstanceBehavior)behavior;
            // 删除多实例
            parallelBehavior.removeInstances(commandContext, multiExecution, removeChildExecutions);
        }
        // 记录操作日志
        saveOperationLog(commandContext, multiExecution);
        return null;
    }

    /**
     * Builds a "removeInstance" log entry from the multi-instance root's activity and process ids,
     * the engine clock time and the current user, then records it in the same command context.
     */
    private void saveOperationLog(CommandContext commandContext, ExecutionEntity multiExecution) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        // 任务或节点id和名称
        operationLog.setActivityName(multiExecution.getActivityName());
        operationLog.setActivityId(multiExecution.getActivityId());
        operationLog.setProcInstId(multiExecution.getProcessInstanceId());
        // 办理动作
        operationLog.setType("removeInstance");
        // The request user id must be a numeric string; otherwise parseLong throws
        // NumberFormatException before the log is recorded.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setTerminalWay(calClient());
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * Maps the request client to "mobile" or "api" on an exact match, and to "web" for anything
     * else, including null.
     */
    private String calClient() {
        String client = RequestContext.get().getClient();
        if ("mobile".equals(client)) {
            return "mobile";
        } else if ("api".equals(client)) {
            return "api";
        } else {
            return "web";
        }
    }

    /**
     * Integral and decimal types keep their exact value, other numbers go through double; trailing
     * zeros are stripped, so equal numbers of any type map to the same BigDecimal. Non-numbers give
     * null.
     */
    private BigDecimal convertToBigdecimal(Object value) {
        // Example: Short 7 goes through longValue to 7, BigDecimal 7.00 strips to 7, and Double
        // 7.0 becomes 7.0 and then 7, so all three are equal.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue()).stripTrailingZeros();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros();
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value).stripTrailingZeros();
        }
        // Float and other Number subclasses pass through doubleValue, so Float 0.1f becomes
        // 0.10000000149011612 and does not match BigDecimal 0.1.
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros();
        }
        // Reached only for non-numbers, which execute never passes here, since both call sites
        // check for Number first.
        return null;
    }
}
