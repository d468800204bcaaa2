/*
 * Implements the variable API over three layers: stored variables of this scope, loaded on first
 * use into variableInstances; transient variables kept only in memory; and the same two layers of
 * each parent up to the outermost scope. Reads look here before the parent, and a transient
 * variable hides stored ones in this scope and every parent. A new stored variable goes to the
 * scope already holding the name, else to the outermost one, and reaches the entity manager only
 * once that scope has an id; insertPendingVariableInstances stores the rest later. Subclasses
 * supply loading, the parent and each variable's back pointer.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Variables of an execution or a task. Stored variables are loaded on first use; a variable not
 * held here is looked up in the parent scope. Transient variables live for the command only and
 * hide stored ones of the same name.
 */
public abstract class VariableScopeImpl extends AbstractEntity implements VariableScope {

    private static final long serialVersionUID = 1L;

    /**
     * Stored variables by name; null means not loaded yet, and ensureVariableInstancesInitialized
     * does not reload the map once it is set.
     */
    protected transient Map<String, VariableInstanceEntity> variableInstances;

    /**
     * Command-scoped values by name, created by the first setTransientVariableLocal; null and
     * empty both mean none.
     */
    protected transient Map<String, Object> transientVariables;

    protected VariableScopeImpl() {
    }

    protected VariableScopeImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Called only from ensureVariableInstancesInitialized and only when this scope has a record
     * and an id; a null result counts as no variables.
     */
    protected abstract Collection<VariableInstanceEntity> loadVariableInstances();

    /**
     * Null for the outermost scope; every parent walk below stops there.
     */
    protected abstract VariableScopeImpl getParentVariableScope();

    /**
     * Called on each new variable before it is stored, and again by
     * insertPendingVariableInstances, when this scope may have an id it lacked before.
     */
    protected abstract void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance);

    /**
     * Finds only stored variables held by this scope; transient variables and parents are not
     * searched.
     */
    protected VariableInstanceEntity getSpecificVariable(String variableName) {
        ensureVariableInstancesInitialized();
        return variableInstances.get(variableName);
    }

    protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
        ensureVariableInstancesInitialized();
        List<VariableInstanceEntity> result = new ArrayList<>();
        for (String name : variableNames) {
            VariableInstanceEntity v = variableInstances.get(name);
            if (v != null) {
                result.add(v);
            }
        }
        return result;
    }

    protected void ensureVariableInstancesInitialized() {
        if (variableInstances == null) {
            // The map is set before loading, so a call made again during loadVariableInstances
            // sees an empty map instead of loading a second time.
            variableInstances = new LinkedHashMap<>();
            // A scope without a record (e.g. a business event's JSON) has no stored variables.
            Collection<VariableInstanceEntity> loaded = dynamicObject == null || getId() == null ? null : loadVariableInstances();
            if (loaded != null) {
                for (VariableInstanceEntity v : loaded) {
                    // Records with the same name overwrite each other; the last one loaded wins.
                    variableInstances.put(v.getName(), v);
                }
            }
        }
    }

    @Override
    public boolean isVariablesInitialized() {
        return variableInstances != null;
    }

    @Override
    public void initVariableInstances(List<VariableInstanceEntity> variables) {
        // Installs the given variables with no load; an empty or null list still marks the scope
        // as initialized, so no later load happens.
        variableInstances = new LinkedHashMap<>();
        if (variables != null) {
            for (VariableInstanceEntity v : variables) {
                variableInstances.put(v.getName(), v);
            }
        }
    }

    // reading //////////////////////////////////////////////////////////////

    @Override
    public Map<String, Object> getVariables() {
        return collectVariables(new HashMap<>(), null);
    }

    @Override
    public Map<String, Object> getVariables(Collection<String> variableNames) {
        return collectVariables(new HashMap<>(), variableNames);
    }

    @Override
    public Map<String, Object> getVariables(Collection<String> variableNames, boolean needInitVariable) {
        // needInitVariable is ignored here and in each overload below that takes it.
        return collectVariables(new HashMap<>(), variableNames);
    }

    protected Map<String, Object> collectVariables(Map<String, Object> into, Collection<String> names) {
        // The parent chain is filled in first and this scope's values after, so a child's value
        // replaces its parent's of the same name: parent a=1 and child a=2 give a=2.
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.collectVariables(into, names);
        }
        into.putAll(getVariablesLocal(names));
        return into;
    }

    @Override
    public Map<String, VariableInstance> getVariableInstances() {
        return collectVariableInstances(new HashMap<>(), null);
    }

    @Override
    public Map<String, VariableInstance> getVariableInstances(Collection<String> variableNames) {
        return collectVariableInstances(new HashMap<>(), variableNames);
    }

    @Override
    public Map<String, VariableInstance> getVariableInstances(Collection<String> variableNames,
        boolean needInitVariable) {
        return collectVariableInstances(new HashMap<>(), variableNames);
    }

    protected Map<String, VariableInstance> collectVariableInstances(Map<String, VariableInstance> into,
        Collection<String> names) {
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.collectVariableInstances(into, names);
        }
        into.putAll(getVariableInstancesLocal(names));
        return into;
    }

    @Override
    public Map<String, Object> getVariablesLocal() {
        return getVariablesLocal((Collection<String>) null);
    }

    @Override
    public Map<String, Object> getVariablesLocal(Collection<String> variableNames) {
        Map<String, Object> result = new HashMap<>();
        // Stored values go in first and transient ones after, so a transient variable hides a
        // stored one of the same name.
        for (Map.Entry<String, VariableInstance> e : getVariableInstancesLocal(variableNames).entrySet()) {
            result.put(e.getKey(), e.getValue().getValue());
        }
        if (transientVariables != null) {
            for (Map.Entry<String, Object> e : transientVariables.entrySet()) {
                // A null name list means every name; otherwise names not asked for are skipped.
                if (variableNames == null || variableNames.contains(e.getKey())) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> getVariablesLocal(Collection<String> variableNames, boolean needInitVariable) {
        return getVariablesLocal(variableNames);
    }

    @Override
    public Map<String, VariableInstance> getVariableInstancesLocal() {
        return getVariableInstancesLocal((Collection<String>) null);
    }

    @Override
    public Map<String, VariableInstance> getVariableInstancesLocal(Collection<String> variableNames) {
        Map<String, VariableInstance> result = new HashMap<>();
        // With no names the whole map is loaded and copied; with names, only those held here are
        // returned and missing ones are left out.
        if (variableNames == null) {
            ensureVariableInstancesInitialized();
            result.putAll(variableInstances);
        } else {
            List<VariableInstanceEntity> specific = getSpecificVariables(variableNames);
            if (specific != null) {
                for (VariableInstanceEntity v : specific) {
                    result.put(v.getName(), v);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, VariableInstance> getVariableInstancesLocal(Collection<String> variableNames,
        boolean needInitVariable) {
        return getVariableInstancesLocal(variableNames);
    }

    @Override
    public Object getVariable(String variableName) {
        // Searches stored variables up the chain first, then transient ones up the chain, then
        // asks the parent. Example: child transient x=5 and parent stored x=1 give 5, since
        // getVariableInstance stops at the child's transient x. A transient value of null is
        // treated as absent, so the parent is asked next.
        VariableInstance instance = getVariableInstance(variableName);
        if (instance != null) {
            return instance.getValue();
        }
        Object value = getTransientVariable(variableName);
        if (value != null) {
            return value;
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent != null ? parent.getVariable(variableName) : null;
    }

    @Override
    public Object getVariable(String variableName, boolean needInitVariable) {
        return getVariable(variableName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getVariable(String variableName, Class<T> variableClass) {
        return (T) getVariable(variableName);
    }

    @Override
    public Object getVariableIgnoreCase(String variableName) {
        // With names differing only in case, such as Amount and amount, which one is picked
        // depends on HashSet order.
        String name = findNameIgnoreCase(getVariableNames(), variableName);
        return name == null ? null : getVariable(name);
    }

    @Override
    public VariableInstance getVariableInstance(String variableName) {
        // A transient variable here hides stored ones here and in every parent, so null is
        // returned without looking further.
        if (transientVariables != null && transientVariables.containsKey(variableName)) {
            return null;
        }
        VariableInstance local = getVariableInstanceLocal(variableName);
        if (local != null) {
            return local;
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent != null ? parent.getVariableInstance(variableName) : null;
    }

    @Override
    public VariableInstance getVariableInstance(String variableName, boolean needInitVariable) {
        return getVariableInstance(variableName);
    }

    @Override
    public Object getVariableLocal(String variableName) {
        // containsKey is used so a transient variable set to null still hides a stored one and
        // yields null.
        if (transientVariables != null && transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        VariableInstance instance = getVariableInstanceLocal(variableName);
        return instance != null ? instance.getValue() : null;
    }

    @Override
    public Object getVariableLocal(String variableName, boolean needInitVariable) {
        return getVariableLocal(variableName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getVariableLocal(String variableName, Class<T> variableClass) {
        return (T) getVariableLocal(variableName);
    }

    @Override
    public Object getVariableLocalIgnoreCase(String variableName) {
        String name = findNameIgnoreCase(getVariableNamesLocal(), variableName);
        return name == null ? null : getVariableLocal(name);
    }

    @Override
    public VariableInstance getVariableInstanceLocal(String variableName) {
        return getSpecificVariable(variableName);
    }

    @Override
    public VariableInstance getVariableInstanceLocal(String variableName, boolean needInitVariable) {
        return getVariableInstanceLocal(variableName);
    }

    @Override
    public Set<String> getVariableNames() {
        // Union of the names of the whole chain, stored and transient; a name held in several
        // scopes appears once.
        Set<String> names = new HashSet<>();
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            names.addAll(parent.getVariableNames());
        }
        names.addAll(getVariableNamesLocal());
        return names;
    }

    @Override
    public Set<String> getVariableNamesLocal() {
        ensureVariableInstancesInitialized();
        // Copied into a new set, so changes to the result leave the scope unchanged.
        Set<String> names = new HashSet<>(variableInstances.keySet());
        if (transientVariables != null) {
            names.addAll(transientVariables.keySet());
        }
        return names;
    }

    private static String findNameIgnoreCase(Set<String> names, String variableName) {
        for (String name : names) {
            if (name.equalsIgnoreCase(variableName)) {
                return name;
            }
        }
        return null;
    }

    @Override
    public boolean hasVariables() {
        VariableScopeImpl parent = getParentVariableScope();
        return hasVariablesLocal() || parent != null && parent.hasVariables();
    }

    @Override
    public boolean hasVariablesLocal() {
        // Counts transient names too, so a scope holding only a transient variable has variables.
        return !getVariableNamesLocal().isEmpty();
    }

    @Override
    public boolean hasVariable(String variableName) {
        VariableScopeImpl parent = getParentVariableScope();
        // Checks this scope, then each parent, stopping at the first that holds the name.
        return hasVariableLocal(variableName) || parent != null && parent.hasVariable(variableName);
    }

    @Override
    public boolean hasVariableIgnoreCase(String variableName) {
        return findNameIgnoreCase(getVariableNames(), variableName) != null;
    }

    @Override
    public boolean hasVariableLocal(String variableName) {
        // A transient name counts even when its value is null.
        return transientVariables != null && transientVariables.containsKey(variableName)
            || getVariableInstanceLocal(variableName) != null;
    }

    @Override
    public boolean hasVariableLocalIgnoreCase(String variableName) {
        return findNameIgnoreCase(getVariableNamesLocal(), variableName) != null;
    }

    // writing //////////////////////////////////////////////////////////////

    /**
     * Sets the variable where it is held: here, else in the nearest parent that holds it, else as
     * a new variable of the outermost scope.
     */
    @Override
    public void setVariable(String variableName, Object value) {
        // Only stored variables of this scope decide; a transient variable of this name here does
        // not stop the walk. Example: if none of child, parent and root holds x, setVariable on
        // the child creates x on the root.
        if (getVariableInstanceLocal(variableName) != null) {
            setVariableLocal(variableName, value);
            return;
        }
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.setVariable(variableName, value);
        } else {
            setVariableLocal(variableName, value);
        }
    }

    @Override
    public void setVariable(String variableName, Object value, boolean needInitVariable) {
        setVariable(variableName, value);
    }

    @Override
    public Object setVariableLocal(String variableName, Object value) {
        // The transient entry is dropped so the stored value written next is not hidden by it.
        if (transientVariables != null) {
            transientVariables.remove(variableName);
        }
        VariableInstanceEntity instance = getSpecificVariable(variableName);
        ensureVariableInstancesInitialized();
        if (instance != null) {
            instance.setValue(value);
            // A variable not stored yet, such as one created while this scope had no id, is
            // changed in memory only and stored later by insertPendingVariableInstances.
            if (instance.getId() != null) {
                getVariableInstanceEntityManager().update(instance);
            }
        } else {
            createVariableLocal(variableName, value);
        }
        // Always returns null; the previous value is not reported.
        return null;
    }

    @Override
    public Object setVariableLocal(String variableName, Object value, boolean needInitVariable) {
        return setVariableLocal(variableName, value);
    }

    /**
     * Expects variableInstances to be initialized already, as setVariableLocal ensures; the new
     * variable is put there before any store call.
     */
    protected void createVariableLocal(String variableName, Object value) {
        VariableInstanceEntityManager manager = getVariableInstanceEntityManager();
        VariableInstanceEntity instance = manager.create();
        instance.setName(variableName);
        instance.setValue(value);
        initializeVariableInstanceBackPointer(instance);
        variableInstances.put(variableName, instance);
        // Without an id the variable stays only in the map until insertPendingVariableInstances is
        // called.
        if (getId() != null) {
            manager.insert(instance);
        }
    }

    /** Stores the variables created before this scope had an id. */
    public void insertPendingVariableInstances() {
        // Nothing was ever loaded or created here, so nothing is pending.
        if (variableInstances == null) {
            return;
        }
        for (VariableInstanceEntity v : variableInstances.values()) {
            if (v.getId() == null) {
                // The back pointer is set again because this scope's ids may have been null when
                // the variable was created.
                initializeVariableInstanceBackPointer(v);
                getVariableInstanceEntityManager().insert(v);
            }
        }
    }

    @Override
    public void setVariables(Map<String, ? extends Object> variables) {
        if (variables != null) {
            for (Map.Entry<String, ? extends Object> e : variables.entrySet()) {
                // Each entry goes through setVariable, so entries may land in different scopes of
                // the chain.
                setVariable(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void setVariablesLocal(Map<String, ? extends Object> variables) {
        if (variables != null) {
            for (Map.Entry<String, ? extends Object> e : variables.entrySet()) {
                setVariableLocal(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void removeVariable(String variableName) {
        // Only the first scope in the chain that stores the name loses it; transient variables of
        // that name are not touched.
        if (getVariableInstanceLocal(variableName) != null) {
            removeVariableLocal(variableName);
            return;
        }
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.removeVariable(variableName);
        }
    }

    @Override
    public void removeVariableLocal(String variableName) {
        VariableInstanceEntity instance = getSpecificVariable(variableName);
        if (instance != null) {
            // Removed from the map first; the stored record is deleted only if it has an id. An
            // unknown name does nothing.
            variableInstances.remove(variableName);
            if (instance.getId() != null) {
                getVariableInstanceEntityManager().delete(instance);
            }
        }
    }

    @Override
    public void removeVariableLocalIgnoreCase(String variableName) {
        String name = findNameIgnoreCase(getVariableNamesLocal(), variableName);
        if (name != null) {
            removeVariableLocal(name);
        }
    }

    @Override
    public void removeVariables(Collection<String> variableNames) {
        for (String name : variableNames) {
            removeVariable(name);
        }
    }

    @Override
    public void removeVariablesLocal(Collection<String> variableNames) {
        for (String name : variableNames) {
            removeVariableLocal(name);
        }
    }

    @Override
    public void removeVariables() {
        // This scope first, then each parent in turn up to the outermost.
        removeVariablesLocal();
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.removeVariables();
        }
    }

    @Override
    public void removeVariablesLocal() {
        ensureVariableInstancesInitialized();
        // The names are copied because removeVariableLocal removes from variableInstances during
        // the loop; iterating its key set directly would fail.
        removeVariablesLocal(new ArrayList<>(variableInstances.keySet()));
    }

    // transient ////////////////////////////////////////////////////////////

    @Override
    public void setTransientVariable(String variableName, Object variableValue) {
        // Goes to the outermost scope, not this one: on a child whose parent has no parent, the
        // value is put in the parent's map.
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.setTransientVariable(variableName, variableValue);
        } else {
            setTransientVariableLocal(variableName, variableValue);
        }
    }

    @Override
    public void setTransientVariableLocal(String variableName, Object variableValue) {
        if (transientVariables == null) {
            transientVariables = new HashMap<>();
        }
        // Replaces any earlier value of the name; null values are kept as entries.
        transientVariables.put(variableName, variableValue);
    }

    @Override
    public void setTransientVariables(Map<String, Object> transientVariables) {
        // Each entry climbs to the outermost scope, as setTransientVariable does.
        for (Map.Entry<String, Object> e : transientVariables.entrySet()) {
            setTransientVariable(e.getKey(), e.getValue());
        }
    }

    @Override
    public void setTransientVariablesLocal(Map<String, Object> transientVariables) {
        for (Map.Entry<String, Object> e : transientVariables.entrySet()) {
            setTransientVariableLocal(e.getKey(), e.getValue());
        }
    }

    @Override
    public Object getTransientVariable(String variableName) {
        // A null-valued entry here still ends the walk and yields null.
        if (transientVariables != null && transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        VariableScopeImpl parent = getParentVariableScope();
        return parent != null ? parent.getTransientVariable(variableName) : null;
    }

    @Override
    public Object getTransientVariableLocal(String variableName) {
        return transientVariables == null ? null : transientVariables.get(variableName);
    }

    @Override
    public Map<String, Object> getTransientVariables() {
        // Parent values first, then this scope's, so the nearer scope wins on a shared name.
        Map<String, Object> result = new HashMap<>();
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            result.putAll(parent.getTransientVariables());
        }
        result.putAll(getTransientVariablesLocal());
        return result;
    }

    @Override
    public Map<String, Object> getTransientVariablesLocal() {
        // Always a new map, so callers can change it without touching the scope.
        return transientVariables == null ? new HashMap<>() : new HashMap<>(transientVariables);
    }

    @Override
    public void removeTransientVariableLocal(String variableName) {
        if (transientVariables != null) {
            transientVariables.remove(variableName);
        }
    }

    @Override
    public void removeTransientVariable(String variableName) {
        // Only the nearest scope holding the name loses it; scopes above keep theirs.
        if (transientVariables != null && transientVariables.containsKey(variableName)) {
            transientVariables.remove(variableName);
            return;
        }
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.removeTransientVariable(variableName);
        }
    }

    @Override
    public void removeTransientVariables() {
        // Clears this scope and then each parent.
        removeTransientVariablesLocal();
        VariableScopeImpl parent = getParentVariableScope();
        if (parent != null) {
            parent.removeTransientVariables();
        }
    }

    @Override
    public void removeTransientVariablesLocal() {
        if (transientVariables != null) {
            transientVariables.clear();
        }
    }

    protected VariableInstanceEntityManager getVariableInstanceEntityManager() {
        // Looked up from the engine configuration on every call rather than held in a field.
        return Context.getProcessEngineConfiguration().getEntityManager(VariableInstanceEntityManager.class);
    }
}
