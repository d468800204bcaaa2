/*
 * Lists, for one process instance, each multi-instance call activity with the dimension values of
 * its child instances. One pass over the instance's child executions indexes multi-instance roots
 * by id and groups non-root children under their root's id. A second pass joins each group with
 * its root, keeps only qualifying activities and emits one map per activity. An empty instance id
 * yields an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.callactivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.MultiInstanceStartDimension;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 获取当前流程下调用节点多实例信息
 */
public class GetCurrentCallActivityMultiInstInfoCmd implements Command<List<Map<String, Object>>> {

    private Long processInstanceId;

    public GetCurrentCallActivityMultiInstInfoCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(processInstanceId)) {
            return Collections.emptyList();
        }
        // 查询流程实例下所有执行实例
        List<ExecutionEntity> executionEntityList =
                commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId);
        Map<Long, ExecutionEntity> multiInstRootIdEntityMap = new HashMap<>();
        Map<Long, List<ExecutionEntity>> groupByMultiInstRootMap = new HashMap<>();
        for (ExecutionEntity execution : executionEntityList) {
            if (!execution.isScope() && execution.getCurrentFlowElement() instanceof CallActivity) {
                if (execution.isMultiInstanceRoot()) {
                    multiInstRootIdEntityMap.put(execution.getId(), execution);
                } else {
                    ExecutionEntity parent = execution.getParent();
                    if (!execution.isMultiInstanceRoot() && parent != null
                            && parent.isMultiInstanceRoot()) {
                        // Gets or creates the group list; putIfAbsent stores only a newly created
                        // list, since an existing list is already updated in place.
                        List<ExecutionEntity> childInsts = groupByMultiInstRootMap.get(parent.getId());
                        if (childInsts == null) {
                            childInsts = new ArrayList<>();
                        }
                        childInsts.add(execution);
                        groupByMultiInstRootMap.putIfAbsent(parent.getId(), childInsts);
                    }
                }
            }
        }

        List<Map<String, Object>> result = new ArrayList<>(multiInstRootIdEntityMap.size());
        // Iterates the groups, not the roots, so a root with no non-root children produces no
        // entry; result order follows HashMap iteration and is not fixed.
        for (Map.Entry<Long, List<ExecutionEntity>> entry : groupByMultiInstRootMap.entrySet()) {
            Map<String, Object> resultItem = new HashMap<>();
            Long key = entry.getKey();
            List<ExecutionEntity> entityList = entry.getValue();

            ExecutionEntity multiExecution = multiInstRootIdEntityMap.get(key);
            // A group whose root was not among the queried executions is skipped.
            if (multiExecution != null && multiExecution.getCurrentFlowElement() instanceof CallActivity) {
                CallActivity callActivity = (CallActivity) multiExecution.getCurrentFlowElement();
                MultiInstanceStartDimension multiInstanceStartDimension = callActivity.getMultiInstanceStartDimension();
                // Only call activities with calledWay bindByProdefId, multi-instance enabled and a
                // start dimension are reported.
                if (!"bindByProdefId".equals(callActivity.getCalledWay()) || !callActivity.isEnableMultiInstance()
                        || multiInstanceStartDimension == null) {
                    continue;
                }
                List<Object> dimensionValues = new ArrayList<>(entityList.size());
                Object dimensionType = null;
                if (!entityList.isEmpty()) {
                    entityList.forEach(execution -> dimensionValues.add(execution.getVariableLocal("dimensionValue")));
                    // dimensionValue is collected from every child and may include nulls.
                    // dimensionType is read from the first child only and serves as a presence
                    // check, while the reported dimensionType comes from the model's start
                    // dimension.
                    dimensionType = entityList.get(0).getVariableLocal("dimensionType");
                }
                if (!dimensionValues.isEmpty() && StringUtils.isNotBlank(dimensionType)) {
                    resultItem.put("activityId", callActivity.getId());
                    resultItem.put("number", callActivity.getNumber());
                    resultItem.put("name", callActivity.getName());
                    resultItem.put("dimensionValue", dimensionValues);
                    resultItem.put("dimensionType", multiInstanceStartDimension.getDimensionType());
                    resultItem.put("dimensionEntityNumber", multiInstanceStartDimension.getDimensionEntityNumber());
                    resultItem.put("dimensionExtItf", multiInstanceStartDimension.getDimensionExtItf());
                    result.add(resultItem);
                }
            }
        }
        return result;
    }
}
