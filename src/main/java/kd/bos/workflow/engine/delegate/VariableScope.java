/*
 * Declares the variable API that every execution offers through DelegateExecution. It covers reads
 * that return raw values or VariableInstance wrappers, writes, removals and existence checks. Each
 * of these comes in a scope-wide form and a Local form, plus case-insensitive variants. Several
 * reads and writes take a needInitVariable flag, and a separate family handles transient
 * variables.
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
  
  /**
   * Pairs with initVariableInstances and reports the initialised state of this scope's variables.
   */
  boolean isVariablesInitialized();
  
  /**
   * Takes VariableInstanceEntity objects, whereas the reads return them through the
   * VariableInstance type.
   */
  void initVariableInstances(List<VariableInstanceEntity> paramList);
  
  /**
   * The collection limits the result to the named variables. The overloads that also take
   * needInitVariable let the caller state whether variables should be initialised for the lookup.
   */
  Map<String, Object> getVariables(Collection<String> paramCollection);
  
  Map<String, VariableInstance> getVariableInstances(Collection<String> paramCollection);
  
  Map<String, Object> getVariables(Collection<String> paramCollection, boolean needInitVariable);
  
  Map<String, VariableInstance> getVariableInstances(Collection<String> paramCollection, boolean needInitVariable);
  
  Map<String, Object> getVariablesLocal();
  
  Map<String, VariableInstance> getVariableInstancesLocal();
  
  Map<String, Object> getVariablesLocal(Collection<String> paramCollection);
  
  Map<String, VariableInstance> getVariableInstancesLocal(Collection<String> paramCollection);
  
  Map<String, Object> getVariablesLocal(Collection<String> paramCollection, boolean needInitVariable);
  
  Map<String, VariableInstance> getVariableInstancesLocal(Collection<String> paramCollection, boolean needInitVariable);
  
  /**
   * Case-insensitive counterpart of getVariable. It returns Object, so callers cast the result or
   * use the typed getVariable overload instead.
   */
  Object getVariableIgnoreCase(String paramString);
  
  Object getVariable(String paramString);
  
  VariableInstance getVariableInstance(String paramString);
  
  Object getVariable(String paramString, boolean needInitVariable);
  
  VariableInstance getVariableInstance(String paramString, boolean needInitVariable);
  
  /**
   * Local case-insensitive lookup, mirroring the scope-wide getVariableIgnoreCase above.
   */
  Object getVariableLocalIgnoreCase(String paramString);
  
  Object getVariableLocal(String paramString);
  
  VariableInstance getVariableInstanceLocal(String paramString);
  
  Object getVariableLocal(String paramString, boolean needInitVariable);
  
  VariableInstance getVariableInstanceLocal(String paramString, boolean needInitVariable);
  
  <T> T getVariable(String paramString, Class<T> paramClass);
  
  <T> T getVariableLocal(String paramString, Class<T> paramClass);
  
  Set<String> getVariableNames();
  
  Set<String> getVariableNamesLocal();
  
  /**
   * setVariable returns nothing, while setVariableLocal returns an Object, so only the local form
   * hands a value back to the caller.
   */
  void setVariable(String paramString, Object paramObject);
  
  void setVariable(String paramString, Object paramObject, boolean needInitVariable);
  
  Object setVariableLocal(String paramString, Object paramObject);
  
  Object setVariableLocal(String paramString, Object paramObject, boolean needInitVariable);
  
  /**
   * Map values are declared as "? extends Object", so a map typed with any value class, such as
   * Map<String, String>, can be passed directly.
   */
  void setVariables(Map<String, ? extends Object> paramMap);
  
  void setVariablesLocal(Map<String, ? extends Object> paramMap);
  
  boolean hasVariables();
  
  boolean hasVariablesLocal();
  
  /**
   * The ignore-case checks pair with the ignore-case getters, so a name found this way can be read
   * with getVariableIgnoreCase.
   */
  boolean hasVariableIgnoreCase(String paramString);
  
  boolean hasVariable(String paramString);
  
  boolean hasVariableLocalIgnoreCase(String paramString);
  
  boolean hasVariableLocal(String paramString);
  
  void removeVariable(String paramString);
  
  void removeVariableLocal(String paramString);
  
  /**
   * Only the local form has a case-insensitive removal, so there is no scope-wide remove that
   * ignores case.
   */
  void removeVariableLocalIgnoreCase(String paramString);
  
  void removeVariables(Collection<String> paramCollection);
  
  void removeVariablesLocal(Collection<String> paramCollection);
  
  /**
   * This no-argument overload takes no names, unlike removeVariables(Collection), which limits
   * removal to the names given.
   */
  void removeVariables();
  
  void removeVariablesLocal();
  
  /**
   * Transient variables have their own setters, getters and removers, kept apart from the regular
   * variables above. Their bulk setters take Map<String, Object> rather than a wildcard-typed map.
   */
  void setTransientVariable(String paramString, Object paramObject);
  
  void setTransientVariableLocal(String paramString, Object paramObject);
  
  void setTransientVariables(Map<String, Object> paramMap);
  
  Object getTransientVariable(String paramString);
  
  Map<String, Object> getTransientVariables();
  
  void setTransientVariablesLocal(Map<String, Object> paramMap);
  
  Object getTransientVariableLocal(String paramString);
  
  Map<String, Object> getTransientVariablesLocal();
  
  void removeTransientVariableLocal(String paramString);
  
  void removeTransientVariable(String paramString);
  
  /**
   * Clears transient variables only; the regular variables are removed through removeVariables.
   */
  void removeTransientVariables();
  
  void removeTransientVariablesLocal();
}
