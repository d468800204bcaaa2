/*
 * The task that is handed to task listeners and plugins, with access to variables through
 * VariableScope and to agent data through AgentTask. It also carries the name of the current event
 * and a parameter map for the current workflow plugin.
 */
package kd.bos.workflow.engine.delegate;

import java.util.Map;

import kd.bos.workflow.api.AgentTask;

/**
 * 交给任务监听与插件的任务
 */
public interface DelegateTask extends VariableScope, AgentTask {

	Long getId();

	String getEventName();

	void setCurrentWFPluginParams(Map<String, Object> pluginParams);

	Map<String, Object> getCurrentWFPluginParams();
}
