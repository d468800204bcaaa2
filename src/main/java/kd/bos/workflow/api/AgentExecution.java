/*
 * Gives plug-ins getters over one process execution: the ids of its definition, instance, current
 * task and starter, the bill it runs for, its current node, its variables and the unsaved bill.
 */
package kd.bos.workflow.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 提供给插件的流程执行代理
 */
public interface AgentExecution {

    Long getId();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    String getBusinessKey();

    String getEntityNumber();

    String getEventName();

    Long getStartUserId();

    Long getCurrentTaskId();

    AgentTask getCurrentTask();

    WorkflowElement getCurrentFlowElement();

    Object getVariable(String variableName);

    /**
     * 当前处理中（尚未保存）的单据数据
     */
    DynamicObject getTransientBill();
}
