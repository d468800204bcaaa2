/*
 * Adds parallel instances to a multi-instance call activity of a running process instance, one for
 * each new dimension value. execute checks the arguments and refuses while the business key is
 * still flowing or while the multi-instance setting is off. It then finds the active non-scope
 * execution on the named call activity and climbs to its multi-instance root. It collects the
 * dimensionValue locals of the root's children and drops input values already present, comparing
 * numbers after convertToBigdecimal. The rest go to the activity's ParallelMultiInstanceBehavior,
 * and an "addInstance" log is written through saveOperationLog and calClient.
 */
package kd.bos.workflow.engine.impl.cmd.callactivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.MultiInstanceStartDimension;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.WFCallActivityMultiInstDimensionItem;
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
 * 运行时添加子流程调用节点多实例
 */
public class AddCallActivityMultiInstCmd implements Command<Void> {

    private Long processInstanceId;
    private String callActivityId;
    /**
     * Holds raw values or WFCallActivityMultiInstDimensionItem wrappers; numbers of any boxed type
     * are matched by numeric value rather than by type.
     */
    private List<Object> dimensionValues;

    public AddCallActivityMultiInstCmd(Long processInstanceId, String callActivityId,
        List<Object> dimensionValues, Map<String, Object> variables) {
        this.processInstanceId = processInstanceId;
        this.callActivityId = callActivityId;
        this.dimensionValues = dimensionValues;
    }

    @Override
    public Void execute( CommandContext commandContext) {
        if (WfUtils.isEmpty(processInstanceId) || StringUtils.isEmpty(callActivityId) || WfUtils.isEmptyForCollection(dimensionValues)) {
            throw new WFIllegalArgumentException(
                    ResManager.loadKDString("入参不符合要求，无法添加实例。", "AddCallActivityMultiInstCmd_1",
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
                        ResManager.loadKDString("当前流程实例正在流转，无法添加实例。", "AddCallActivityMultiInstCmd_4",
                    "bos-wf-engine", new Object[0]));
            }
        }

        // 启用多实例内置参数是否开启
        if (!WfConfigurationUtil.enableCallActivityMultiInstances()) {
            throw new WFException(WFErrorCode.subProcessException(),
                    ResManager.loadKDString("启用多实例内置参数关闭，无法添加实例。",
                    "AddCallActivityMultiInstCmd_5", "bos-wf-engine", new Object[0]));
        }

        boolean curCallActivityNotEnd = false;
        ExecutionEntity activeExecution = null;
        CallActivity callActivity = null;
        // 校验子流程节点是否已结束
        for (ExecutionEntity execution : activeExecutions) {
            // Scope executions are skipped so the match is the execution positioned on the call
            // activity itself; the first match wins.
            if (!execution.isScope() && execution.getCurrentFlowElement() instanceof CallActivity
                && callActivityId.equals(execution.getCurrentFlowElement().getId()))
            {
                curCallActivityNotEnd = true;
                activeExecution = execution;
                callActivity = (CallActivity)execution.getCurrentFlowElement();
                break;
            }
        }

        // No active execution on the activity means it has already completed or was never reached,
        // so there is nothing to add to.
        if (!curCallActivityNotEnd) {
            throw new WFException(String.format(ResManager.loadKDString("子流程节点(%1$s)已经结束。",
                    "AddCallActivityMultiInstCmd_2", "bos-wf-engine", new Object[0]), callActivityId));
        }

        if (!callActivity.isEnableMultiInstance() || callActivity.getMultiInstanceStartDimension() == null) {
            // 子流程调用节点未开启启动多个实例配置或启动维度为空
            throw new WFException(String.format(ResManager.loadKDString("子流程节点(%1$s)未开启启动多个实例配置或启动维度为空。",
                    "AddCallActivityMultiInstCmd_6", "bos-wf-engine", new Object[0]),
                callActivityId));
        }
        // When the matched execution is a child of the multi-instance root, the root is used
        // instead, because the existing instances are its children and addInstances receives it.
        // Otherwise the matched execution is used as is.
        ExecutionEntity multiExecution = activeExecution;
        if (!multiExecution.isMultiInstanceRoot() && multiExecution.getParent() != null
            && multiExecution.getParent().isMultiInstanceRoot())
        {
            multiExecution = multiExecution.getParent();
        }

        // 获取当前运行时的启动维度的值集合，判断是否与传入值重复
        List<Object> existedDimensionValues = new ArrayList<>();
        // 获取子实例, 判断是否有相同实例
        List<ExecutionEntity> childInsts = commandContext.getExecutionEntityManager()
            .findChildExecutionsByParentExecutionId(multiExecution.getId());
        // Numbers are normalized so that different boxed types compare equal. For example, Integer
        // 5 and Long 5 both become BigDecimal 5.
        for (ExecutionEntity child : childInsts) {
            // A child without this local gives null, which is kept in the list and so also blocks
            // a null input value.
            Object variableLocal = child.getVariableLocal("dimensionValue");
            if (variableLocal instanceof Number) {
                existedDimensionValues.add(convertToBigdecimal(variableLocal));
            } else {
                existedDimensionValues.add(variableLocal);
            }
        }

        // 是否是需要调用扩展接口的类型，非返回基础类型，是返回定义类型
        boolean isDimensionExtItfType = false;
        MultiInstanceStartDimension multiInstanceStartDimension = callActivity.getMultiInstanceStartDimension();
        if (multiInstanceStartDimension != null) {
            String dimensionType = multiInstanceStartDimension.getDimensionType();
            // Only the "plugin" dimension type with a configured extension interface stores values
            // as JSON of the item; every other case stores the bare value.
            isDimensionExtItfType = "plugin".equals(dimensionType) && multiInstanceStartDimension.getDimensionExtItf() != null;
        }

        // 过滤掉重复的值
        List<Object> elements = new ArrayList<>(dimensionValues.size());
        for (Object dimensionValItem : dimensionValues) {
            if (dimensionValItem instanceof WFCallActivityMultiInstDimensionItem) {
                WFCallActivityMultiInstDimensionItem item = (WFCallActivityMultiInstDimensionItem)dimensionValItem;
                Object originalDimensionValue = item.getDimensionValue();
                // Comparison uses the normalized number, but the value added is the original one,
                // so the caller's type is what reaches the new instance.
                Object formatDimensionValue = originalDimensionValue instanceof Number
                        ? convertToBigdecimal(originalDimensionValue) : originalDimensionValue;
                if(!existedDimensionValues.contains(formatDimensionValue)) {
                    if (isDimensionExtItfType) {
                        elements.add(SerializationUtils.toJsonString(item));
                    } else {
                        elements.add(originalDimensionValue);
                    }
                    // Recording the value here also removes duplicates within the input. For
                    // existing children [2] and input [1, 1L, 2], only the first 1 is added: 1L
                    // normalizes to the same BigDecimal, and 2 already exists.
                    existedDimensionValues.add(formatDimensionValue);
                }
            } else {
                Object formatDimensionValue = dimensionValItem instanceof Number ? convertToBigdecimal(dimensionValItem) : dimensionValItem;
                if(!existedDimensionValues.contains(formatDimensionValue)) {
                    if (isDimensionExtItfType) {
                        // A bare value is wrapped in an item with an empty first field, so plugin
                        // dimensions receive the same JSON shape as for item inputs.
                        elements.add(SerializationUtils.toJsonString(new WFCallActivityMultiInstDimensionItem("", dimensionValItem)));
                    } else {
                        elements.add(dimensionValItem);
                    }
                    existedDimensionValues.add(formatDimensionValue);
                }
            }
        }
        // Thrown when every input value already has an instance, so an empty list never reaches
        // the behavior.
        if (elements.isEmpty()) {
            throw new WFException(ResManager.loadKDString("对应维度值已存在实例，不能重复添加。",
                    "AddCallActivityMultiInstCmd_3", "bos-wf-engine", new Object[0]));
        }

        Object behavior = callActivity.getBehavior();
        // With any other behavior nothing is added, but the operation log below is still written.
        if(behavior instanceof ParallelMultiInstanceBehavior) {
            ParallelMultiInstanceBehavior parallelBehavior = (ParallelMultiInstanceBehavior)behavior;
            // 添加多实例
            parallelBehavior.addInstances(multiExecution, elements);
        }
        // 记录操作日志
        saveOperationLog(commandContext, multiExecution);
        return null;
    }

    /**
     * Builds an "addInstance" log entry from the multi-instance root's activity and process ids,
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
        operationLog.setType("addInstance");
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
     * Converts exactly where possible and strips trailing zeros, so equal numbers of any type map
     * to the same BigDecimal. Non-numbers give null.
     */
    private BigDecimal convertToBigdecimal(Object value) {
        // Example: Integer 5 gives 5 with scale 0. Double 5.0 gives 5.0 through Double.toString,
        // and stripping turns it into 5, so equals treats both as the same value.
        if (value instanceof Number) {
            BigDecimal result;
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                result = BigDecimal.valueOf(((Number) value).longValue());
            } else if (value instanceof BigDecimal) {
                result = (BigDecimal) value;
            } else if (value instanceof BigInteger) {
                result = new BigDecimal((BigInteger) value);
            } else {
                // Float and other Number subclasses pass through doubleValue, so Float 0.1f
                // becomes 0.10000000149011612 and does not match BigDecimal 0.1.
                result = BigDecimal.valueOf(((Number) value).doubleValue());
            }
            return result.stripTrailingZeros();
        }
        return null;
    }
}
