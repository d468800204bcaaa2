/*
 * Declares what an execution object exposes: Long ids for itself, its process instance, root
 * instance, definition, parent and super execution. It also declares getter and setter pairs for
 * the event name, the current flow element and listener, the activity instance id, and the plugin
 * name and parameters, plus boolean flags such as active, scope and multi-instance root. Through
 * its supertypes one implementing object also carries variable access from VariableScope,
 * AgentExecution and IBusinessModel.
 */
package kd.bos.workflow.engine.delegate;

import java.util.Map;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.el.IBusinessModel;

public interface DelegateExecution 
  extends VariableScope, AgentExecution, IBusinessModel
{
  public Long getId();
  
  Long getProcessInstanceId();
  
  //获取根流程实例编号
  Long getRootProcessInstanceId();
  
  public String getEventName();
  
  public void setEventName(String eventName);
  
  public String getProcessInstanceBusinessKey();
  
  public Long getProcessDefinitionId();
  
  public Long getParentId();
  
  public Long getSuperExecutionId();
  
  public String getCurrentActivityId();
  
  public FlowElement getCurrentFlowElement();
  
  /**
   * Returns null whatever id is passed, so an implementer that does not override it gives callers
   * no element, and callers must handle null.
   */
  default FlowElement getCurrentFlowElement(long processDefinitionId) {
	  return null;
  }
  
  public void setCurrentFlowElement(FlowElement flowElement);
  
  public ActivitiListener getCurrentActivitiListener();
  
  public void setCurrentActivitiListener(ActivitiListener currentActivitiListener);
  
  public DelegateExecution getParent();
  
  void setActive(boolean active);
  
  boolean isActive();
  
  boolean isEnded();
  
  void setBillExecution(boolean billExecution);
  
  boolean isBillExecution();
  
  boolean isProcessInstanceType();
  
  void inactivate();
  
  boolean isScope();
  
  void setScope(boolean scope);
  
  boolean isMultiInstanceRoot();
  
  void setMultiInstanceRoot(boolean multiInstanceRoot);
  
  void setCurrentActInstId(Long currentActInstId);
  
  Long getCurrentActInstId();
  
  void setCurrentWFPlugin(String pluginName);
  
  String getCurrentWFPlugin();
  
  void setCurrentWFPluginParams(Map<String, Object> pluginParams);
  
  Map<String, Object> getCurrentWFPluginParams();
}
