/*
 * Gives plug-ins getters over one task: its name, bill and variables, and its execution through
 * getExecution.
 */
package kd.bos.workflow.api;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 提供给插件的任务代理
 */
public interface AgentTask {

    Long getId();

    ILocaleString getName();

    Long getProcessInstanceId();

    String getBusinessKey();

    String getEntityNumber();

    /**
     * 触发插件的事件名
     */
    String getEventName();

    /**
     * 任务所在的执行
     */
    AgentExecution getExecution();

    /**
     * 任务变量
     */
    Object getVariable(String variableName);
}
