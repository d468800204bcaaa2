/*
 * Gives the expression engine a variable scope when there is no process instance. Variables are
 * held in two in-memory maps, with the bill's own properties as a fallback. A lookup tries stored
 * variables first, then transient variables, then a declared property of the bill. The bill is
 * loaded by business key and entity number the first time it is needed. Every Local and
 * needInitVariable variant delegates to the plain method, so the scope has a single level.
 * Instance objects give a live view of stored variables only: transient variables and bill
 * properties never appear as variable instances.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.el.ELContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;

/**
 * 业务单据变量域：没有流程实例时，以单据为变量来源计算表达式。
 * Variables live in memory only. A name that is no variable is looked up as a property of the bill.
 */
public class BusinessModelVariableScope implements VariableScope {

    /**
     * setModel keeps the business key and entity number in step with the bill. When the scope is
     * built from keys, they are used to load the bill.
     */
    private String businessKey;
    private String entityNumber;
    private DynamicObject model;
    /**
     * Stored variables, in insertion order. They are the only variables seen as instances, and the
     * only ones the non-transient remove methods clear.
     */
    private final Map<String, Object> variables = new LinkedHashMap<>();
    /**
     * Transient variables. The setVariable methods drop a transient entry of the same name, but
     * setTransientVariable leaves a stored one in place.
     */
    private final Map<String, Object> transientVariables = new HashMap<>();
    private Map<String, Object> currentWFPluginParams;
    private ELContext cachedElContext;

    /**
     * Built from a bill, the scope takes its keys from that bill and never needs a load.
     */
    public BusinessModelVariableScope(DynamicObject model) {
        setModel(model);
    }

    /**
     * Built from keys, the bill stays unloaded until a lookup falls through to it.
     */
    public BusinessModelVariableScope(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    /**
     * The bill, loaded by business key and entity number the first time it is asked for.
     */
    public DynamicObject getModel() {
        // If the load gives null, the field stays null and the next call tries the load again.
        if (model == null && WfUtils.isNotEmpty(businessKey) && WfUtils.isNotEmpty(entityNumber)) {
            model = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
        }
        return model;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
        // A null bill clears the field but keeps the old keys, so getModel can load the bill again
        // from them.
        if (model != null) {
            // The entity number is the name of the bill's type. The key is the primary key as
            // text, and a null primary key leaves the business key null.
            this.entityNumber = model.getDataEntityType().getName();
            Object pk = model.getPkValue();
            this.businessKey = pk == null ? null : pk.toString();
        }
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return currentWFPluginParams;
    }

    public void setCurrentWFPluginParams(Map<String, Object> currentWFPluginParams) {
        this.currentWFPluginParams = currentWFPluginParams;
    }

    /**
     * The expression context of this scope, made once and kept, so its log lines can be read after
     * an expression was worked out.
     */
    public ELContext getCachedElContext() {
        if (cachedElContext == null) {
            cachedElContext = Context.getProcessEngineConfiguration().getExpressionManager().getElContext(this);
        }
        return cachedElContext;
    }

    /**
     * True only for a declared property of the bill. Asking loads the bill if needed, and a null
     * name or a missing bill gives false.
     */
    private boolean modelHas(String name) {
        DynamicObject m = getModel();
        return m != null && name != null && m.getDataEntityType().getProperties().containsKey(name);
    }

    /**
     * Scans linearly and returns the first key equal to name ignoring case. In the
     * insertion-ordered stored map, that is the oldest such key.
     */
    private String findIgnoreCase(Map<String, Object> map, String name) {
        for (String key : map.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> getVariables() {
        // Returns a fresh copy, so callers cannot change the scope through it. Where both maps
        // hold a name, the transient value wins here, even though getVariable returns the stored
        // one. Bill properties are not included.
        Map<String, Object> all = new HashMap<>(variables);
        all.putAll(transientVariables);
        return all;
    }

    @Override
    public Map<String, VariableInstance> getVariableInstances() {
        // Built anew on each call, from stored names only.
        Map<String, VariableInstance> instances = new LinkedHashMap<>();
        for (String name : variables.keySet()) {
            instances.put(name, new Instance(name));
        }
        return instances;
    }

    @Override
    public boolean isVariablesInitialized() {
        // Always true, because nothing is loaded lazily.
        return true;
    }

    @Override
    public void initVariableInstances(List<VariableInstanceEntity> list) {
        // Values are copied in list order, so a later entry with the same name overwrites an
        // earlier one.
        if (list != null) {
            for (VariableInstanceEntity v : list) {
                variables.put(v.getName(), v.getValue());
            }
        }
    }

    @Override
    public Map<String, Object> getVariables(Collection<String> names) {
        Map<String, Object> ret = new HashMap<>();
        // Names that are bill properties are included, with the bill's values, because hasVariable
        // counts them.
        for (String name : names) {
            if (hasVariable(name)) {
                ret.put(name, getVariable(name));
            }
        }
        return ret;
    }

    @Override
    public Map<String, VariableInstance> getVariableInstances(Collection<String> names) {
        Map<String, VariableInstance> instances = getVariableInstances();
        // retainAll works on the fresh map, so the scope itself is unchanged.
        instances.keySet().retainAll(names);
        return instances;
    }

    @Override
    public Map<String, Object> getVariables(Collection<String> names, boolean needInitVariable) {
        return getVariables(names);
    }

    @Override
    public Map<String, VariableInstance> getVariableInstances(Collection<String> names, boolean needInitVariable) {
        return getVariableInstances(names);
    }

    @Override
    public Map<String, Object> getVariablesLocal() {
        return getVariables();
    }

    @Override
    public Map<String, VariableInstance> getVariableInstancesLocal() {
        return getVariableInstances();
    }

    @Override
    public Map<String, Object> getVariablesLocal(Collection<String> names) {
        return getVariables(names);
    }

    @Override
    public Map<String, VariableInstance> getVariableInstancesLocal(Collection<String> names) {
        return getVariableInstances(names);
    }

    @Override
    public Map<String, Object> getVariablesLocal(Collection<String> names, boolean needInitVariable) {
        return getVariables(names);
    }

    @Override
    public Map<String, VariableInstance> getVariableInstancesLocal(Collection<String> names, boolean needInitVariable) {
        return getVariableInstances(names);
    }

    @Override
    public Object getVariableIgnoreCase(String name) {
        // Stored variables are searched before transient ones. For example, a stored "Amount"
        // answers a request for "amount".
        String key = findIgnoreCase(variables, name);
        if (key != null) {
            return variables.get(key);
        }
        key = findIgnoreCase(transientVariables, name);
        // With no case-insensitive hit in either map, the fallback is the exact-case lookup, so
        // bill properties match only with exact case.
        return key != null ? transientVariables.get(key) : getVariable(name);
    }

    @Override
    public Object getVariable(String name) {
        if (variables.containsKey(name)) {
            return variables.get(name);
        }
        if (transientVariables.containsKey(name)) {
            return transientVariables.get(name);
        }
        // The last resort is a declared bill property; otherwise the result is null. A variable
        // set to null returns null without reaching the bill.
        return modelHas(name) ? getModel().get(name) : null;
    }

    @Override
    public VariableInstance getVariableInstance(String name) {
        // Transient variables and bill properties give null here, even when getVariable finds
        // them.
        return variables.containsKey(name) ? new Instance(name) : null;
    }

    @Override
    public Object getVariable(String name, boolean needInitVariable) {
        return getVariable(name);
    }

    @Override
    public VariableInstance getVariableInstance(String name, boolean needInitVariable) {
        return variables.containsKey(name) ? new Instance(name) : null;
    }

    @Override
    public Object getVariableLocalIgnoreCase(String name) {
        return getVariableIgnoreCase(name);
    }

    @Override
    public Object getVariableLocal(String name) {
        return getVariable(name);
    }

    @Override
    public VariableInstance getVariableInstanceLocal(String name) {
        return variables.containsKey(name) ? new Instance(name) : null;
    }

    @Override
    public Object getVariableLocal(String name, boolean needInitVariable) {
        return getVariable(name);
    }

    @Override
    public VariableInstance getVariableInstanceLocal(String name, boolean needInitVariable) {
        return variables.containsKey(name) ? new Instance(name) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getVariable(String name, Class<T> clazz) {
        // The cast is unchecked, so a value of another type fails with ClassCastException where
        // the caller uses the result, not here.
        return (T) getVariable(name);
    }

    @Override
    public <T> T getVariableLocal(String name, Class<T> clazz) {
        return getVariable(name, clazz);
    }

    @Override
    public Set<String> getVariableNames() {
        Set<String> names = new HashSet<>(variables.keySet());
        names.addAll(transientVariables.keySet());
        return names;
    }

    @Override
    public Set<String> getVariableNamesLocal() {
        return getVariableNames();
    }

    @Override
    public void setVariable(String name, Object value) {
        // Dropping the transient entry leaves one value for this name.
        transientVariables.remove(name);
        variables.put(name, value);
    }

    @Override
    public void setVariable(String name, Object value, boolean needInitVariable) {
        setVariable(name, value);
    }

    @Override
    public Object setVariableLocal(String name, Object value) {
        transientVariables.remove(name);
        // Returns the previous stored value, or null. A transient value removed here is not
        // returned.
        return variables.put(name, value);
    }

    @Override
    public Object setVariableLocal(String name, Object value, boolean needInitVariable) {
        return setVariableLocal(name, value);
    }

    @Override
    public void setVariables(Map<String, ? extends Object> map) {
        if (map != null) {
            // Each entry goes through setVariable, so transient entries with those names are
            // dropped too.
            map.forEach(this::setVariable);
        }
    }

    @Override
    public void setVariablesLocal(Map<String, ? extends Object> map) {
        setVariables(map);
    }

    @Override
    public boolean hasVariables() {
        // Bill properties do not count, so a scope that only has a bill reports false.
        return !variables.isEmpty() || !transientVariables.isEmpty();
    }

    @Override
    public boolean hasVariablesLocal() {
        return hasVariables();
    }

    @Override
    public boolean hasVariableIgnoreCase(String name) {
        // Unlike getVariableIgnoreCase, the bill check here is modelHas with the name as given, so
        // bill properties match in exact case only.
        return findIgnoreCase(variables, name) != null || findIgnoreCase(transientVariables, name) != null
            || modelHas(name);
    }

    @Override
    public boolean hasVariable(String name) {
        // Checks the same sources in the same order as getVariable.
        return variables.containsKey(name) || transientVariables.containsKey(name) || modelHas(name);
    }

    @Override
    public boolean hasVariableLocalIgnoreCase(String name) {
        return hasVariableIgnoreCase(name);
    }

    @Override
    public boolean hasVariableLocal(String name) {
        return hasVariable(name);
    }

    @Override
    public void removeVariable(String name) {
        // Removes only stored variables. A transient variable of that name stays visible to
        // getVariable.
        variables.remove(name);
    }

    @Override
    public void removeVariableLocal(String name) {
        variables.remove(name);
    }

    @Override
    public void removeVariableLocalIgnoreCase(String name) {
        String key = findIgnoreCase(variables, name);
        if (key != null) {
            variables.remove(key);
        }
    }

    @Override
    public void removeVariables(Collection<String> names) {
        names.forEach(variables::remove);
    }

    @Override
    public void removeVariablesLocal(Collection<String> names) {
        removeVariables(names);
    }

    @Override
    public void removeVariables() {
        // Clears stored variables only; transient ones remain.
        variables.clear();
    }

    @Override
    public void removeVariablesLocal() {
        variables.clear();
    }

    @Override
    public void setTransientVariable(String name, Object value) {
        // Leaves any stored variable of the same name in place, and getVariable keeps returning
        // that stored value first.
        transientVariables.put(name, value);
    }

    @Override
    public void setTransientVariableLocal(String name, Object value) {
        transientVariables.put(name, value);
    }

    @Override
    public void setTransientVariables(Map<String, Object> map) {
        if (map != null) {
            // Entries overwrite transient values of the same names.
            transientVariables.putAll(map);
        }
    }

    @Override
    public Object getTransientVariable(String name) {
        return transientVariables.get(name);
    }

    @Override
    public Map<String, Object> getTransientVariables() {
        // Returns the live map, not a copy, so a caller's changes change the scope.
        return transientVariables;
    }

    @Override
    public void setTransientVariablesLocal(Map<String, Object> map) {
        setTransientVariables(map);
    }

    @Override
    public Object getTransientVariableLocal(String name) {
        return transientVariables.get(name);
    }

    @Override
    public Map<String, Object> getTransientVariablesLocal() {
        return transientVariables;
    }

    @Override
    public void removeTransientVariableLocal(String name) {
        transientVariables.remove(name);
    }

    @Override
    public void removeTransientVariable(String name) {
        transientVariables.remove(name);
    }

    @Override
    public void removeTransientVariables() {
        transientVariables.clear();
    }

    @Override
    public void removeTransientVariablesLocal() {
        transientVariables.clear();
    }

    /**
     * A variable of this scope seen as a variable instance; it belongs to no execution or task.
     */
    private final class Instance implements VariableInstance {
        private final String name;

        Instance(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getTypeName() {
            // Reads the value live from the scope. A removed or null-valued variable reports
            // "null"; otherwise the result is the simple class name, such as "BigDecimal".
            Object value = variables.get(name);
            return value == null ? "null" : value.getClass().getSimpleName();
        }

        @Override
        public Object getValue() {
            return variables.get(name);
        }

        @Override
        public void setValue(Object value) {
            // Writes into the scope's stored variables, adding the name back if it was removed.
            variables.put(name, value);
        }

        @Override
        public Long getExecutionId() {
            return null;
        }

        @Override
        public Long getProcessInstanceId() {
            return null;
        }

        @Override
        public Long getTaskId() {
            return null;
        }
    }
}
