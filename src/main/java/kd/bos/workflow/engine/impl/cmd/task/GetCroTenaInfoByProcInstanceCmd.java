/*
 * Collects, for a process instance, the active non-scope child executions currently on a call
 * activity and pairs each execution id with the cross-tenant variable stored for it. It also flags
 * the command context when any are found.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class GetCroTenaInfoByProcInstanceCmd implements Command<List<Map<String, Object>>> {

    private ExecutionEntity procInstance;


    public GetCroTenaInfoByProcInstanceCmd(ExecutionEntity procInstance) {
        this.procInstance = procInstance;
    }

    /**
     * An empty list is returned for a null instance, for no children, and when no child passes the
     * filter; the context attribute is set only when the list is non-empty.
     */
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> resultList = new ArrayList(10); //初始化长度10
        if (procInstance == null){
            return  resultList;
        }
        List<ExecutionEntity> executionEntities = commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(procInstance.getId());
        if (executionEntities == null || executionEntities.isEmpty()){
            return resultList;
        }
        List<ExecutionEntity> childExecutions = new ArrayList<>();
        for (ExecutionEntity executionEntity : executionEntities){
            FlowElement currentFlowElement = executionEntity.getCurrentFlowElement();
            // Scope executions, inactive ones and those with no current element are skipped.
            if (!executionEntity.isScope() && executionEntity.isActive() && (currentFlowElement != null) && BpmnModelUtil.instanceofCallActivity(currentFlowElement.getType())){
                childExecutions.add(executionEntity);
            }
        }
        if(childExecutions.isEmpty()){
            return resultList;
        }
        for (ExecutionEntity childExecution : childExecutions) {
            Map<String, Object> childExecutionMap = new HashMap<>(2);
            Long childExecutionId = childExecution.getId();
            // Variable name example: child execution 55 with instance activity id userTask1 reads
            // "55_userTask1_subCrossTenantInfo"; the value may be null and is stored as is.
            Object crossTenantInfoStr = childExecution.getVariable(String.format("%s_%s_subCrossTenantInfo", childExecutionId, procInstance.getActivityId()));
            childExecutionMap.put("crossTenantInfoStr", crossTenantInfoStr);
            childExecutionMap.put("childExecutionId", childExecutionId);
            resultList.add(childExecutionMap);
        }
        if (!resultList.isEmpty()){
            commandContext.addAttribute("isExistCrossTenantCallActivity", true); //存入该值且不为空为true
        }
        return resultList;
    }
}
