/*
 * Declares variable access for a scope as families that mirror each other: plain and Local forms,
 * plain values or VariableInstance maps, whole-scope or name-filtered lookups, and IgnoreCase
 * variants for single names. Many lookups and setters have an overload taking a needInitVariable
 * flag. isVariablesInitialized and initVariableInstances let callers check the state and supply
 * VariableInstanceEntity records. Transient variables have their own get, set and remove methods,
 * separate from the rest.
 */
package kd.bos.workflow.engine.delegate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;

public interface VariableScope {
  Map<String, Object> getVariables();
  
  Map<String, VariableInstance> getVariableInstances();
  
  boolean isVariablesInitialized();
  
  /**
   * Accepts the persistence-layer VariableInstanceEntity type, whereas every instance lookup here
   * returns VariableInstance.
   */
  void initVariableInstances(List<VariableInstanceEntity> variables);
  
  Map<String, Object> getVariables(Collection<String> variableNames);
  
  Map<String, VariableInstance> getVariableInstances(Collection<String> variableNames);
  
  /**
   * Each map lookup forms a chain of overloads: no names, a Collection of names, then names plus
   * the needInitVariable flag.
   */
  Map<String, Object> getVariables(Collection<String> variableNames, boolean needInitVariable);
  
  Map<String, VariableInstance> getVariableInstances(Collection<String> variableNames, boolean needInitVariable);
  
  Map<String, Object> getVariablesLocal();
  
  Map<String, VariableInstance> getVariableInstancesLocal();
  
  Map<String, Object> getVariablesLocal(Collection<String> variableNames);
  
  Map<String, VariableInstance> getVariableInstancesLocal(Collection<String> variableNames);
  
  Map<String, Object> getVariablesLocal(Collection<String> variableNames, boolean needInitVariable);
  
  Map<String, VariableInstance> getVariableInstancesLocal(Collection<String> variableNames, boolean needInitVariable);
  
  Object getVariableIgnoreCase(String variableName);
  
  Object getVariable(String variableName);
  
  VariableInstance getVariableInstance(String variableName);
  
  Object getVariable(String variableName, boolean needInitVariable);
  
  VariableInstance getVariableInstance(String variableName, boolean needInitVariable);
  
  Object getVariableLocalIgnoreCase(String variableName);
  
  Object getVariableLocal(String variableName);
  
  VariableInstance getVariableInstanceLocal(String variableName);
  
  Object getVariableLocal(String variableName, boolean needInitVariable);
  
  VariableInstance getVariableInstanceLocal(String variableName, boolean needInitVariable);
  
  <T> T getVariable(String variableName, Class<T> variableClass);
  
  <T> T getVariableLocal(String variableName, Class<T> variableClass);
  
  Set<String> getVariableNames();
  
  Set<String> getVariableNamesLocal();
  
  void setVariable(String variableName, Object value);
  
  void setVariable(String variableName, Object value, boolean needInitVariable);
  
  /**
   * Unlike setVariable, which returns nothing, both Local setters return an Object to the caller.
   */
  Object setVariableLocal(String variableName, Object value);
  
  Object setVariableLocal(String variableName, Object value, boolean needInitVariable);
  
  /**
   * The wildcard value type lets a Map<String, Integer> be passed here, while the transient map
   * setters accept only Map<String, Object>.
   */
  void setVariables(Map<String, ? extends Object> variables);
  
  void setVariablesLocal(Map<String, ? extends Object> variables);
  
  boolean hasVariables();
  
  boolean hasVariablesLocal();
  
  /**
   * Both plain and Local checks have IgnoreCase forms, matching the IgnoreCase getters.
   */
  boolean hasVariableIgnoreCase(String variableName);
  
  boolean hasVariable(String variableName);
  
  boolean hasVariableLocalIgnoreCase(String variableName);
  
  boolean hasVariableLocal(String variableName);
  
  void removeVariable(String variableName);
  
  void removeVariableLocal(String variableName);
  
  /**
   * Only the Local removal has a case-insensitive form; removeVariable has none.
   */
  void removeVariableLocalIgnoreCase(String variableName);
  
  void removeVariables(Collection<String> variableNames);
  
  void removeVariablesLocal(Collection<String> variableNames);
  
  void removeVariables();
  
  void removeVariablesLocal();
  
  /**
   * Transient setters come in single-name and map forms, plain and Local, but transient removal
   * takes one name or none, with no collection form.
   */
  void setTransientVariable(String variableName, Object variableValue);
  
  void setTransientVariableLocal(String variableName, Object variableValue);
  
  void setTransientVariables(Map<String, Object> transientVariables);
  
  Object getTransientVariable(String variableName);
  
  Map<String, Object> getTransientVariables();
  
  void setTransientVariablesLocal(Map<String, Object> transientVariables);
  
  Object getTransientVariableLocal(String variableName);
  
  Map<String, Object> getTransientVariablesLocal();
  
  void removeTransientVariableLocal(String variableName);
  
  void removeTransientVariable(String variableName);
  
  void removeTransientVariables();
  
  void removeTransientVariablesLocal();
}
