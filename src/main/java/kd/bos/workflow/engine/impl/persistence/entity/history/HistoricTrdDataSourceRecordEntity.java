/*
 * Declares the accessors of a stored record that keeps an entity number and business key together
 * with a process instance id, a source type and a JSON details string. It also holds call
 * execution, parent process instance, call activity and parent flag values. The record manager
 * filters on several of these values in its lookups.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricTrdDataSourceRecordEntity
  extends Entity
{
  public abstract String getEntityNumber();
  
  public abstract void setEntityNumber(String entityNumber);
  
  public abstract String getBusinesskey();
  
  public abstract void setBusinesskey(String businesskey);
  
  public abstract Long getProcessInstanceId();
  
  public abstract void setProcessInstanceId(Long processInstanceId);
  
  public abstract String getSourceType();
  
  public abstract void setSourceType(String sourceType);
  
  public abstract String getSourceDetailsJson();
  
  public abstract void setSourceDetailsJson(String sourceDetailsJson);
  
  public abstract Long getCallExecutionId();
  
  public abstract void setCallExecutionId(Long callExecutionId);
  
  public abstract Long getSuperProcInstId();
  
  public abstract void setSuperProcInstId(Long superProcInstId);
  
  public abstract String getCallActivityId();
  
  public abstract void setCallActivityId(String callActivityId);
  
  public abstract String getParentFlag();
  
  public abstract void setParentFlag(String parentFlag);
}
