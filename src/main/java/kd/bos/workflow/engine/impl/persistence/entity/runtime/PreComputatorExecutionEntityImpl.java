package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A copy of an execution that the pre-computation walks ahead with. It reads the variables and
 * records of the execution it was copied from, but what it is given is kept in memory only:
 * nothing of it is ever stored. It is not an ExecutionEntityImpl, so the engine tells the two apart.
 */
public class PreComputatorExecutionEntityImpl extends AbstractExecutionEntityImpl {

    private static final long serialVersionUID = 1L;

    /** A new execution of a process not started yet: it keeps its own node results from the start. */
    public PreComputatorExecutionEntityImpl() {
        this.tempVariableMap = new HashMap<>();
    }

    /**
     * A new execution of a process not started yet, standing at the node: the definition and scheme it
     * would run, the bill (kept in memory as the data its conditions and participants read) and the
     * current user as its starter.
     */
    public static PreComputatorExecutionEntityImpl notStarted(Long processDefinitionId, Long schemeId,
            String nodeId, String businessKey, String entityNumber, DynamicObject bill) {
        PreComputatorExecutionEntityImpl execution = new PreComputatorExecutionEntityImpl();
        execution.setProcessDefinitionId(processDefinitionId);
        execution.setSchemeId(schemeId);
        execution.setActivityId(nodeId);
        execution.setBusinessKey(businessKey);
        execution.setEntityNumber(entityNumber);
        execution.setActive(true);
        execution.setStartUserId(Long.valueOf(RequestContext.get().getUserId()));
        execution.setTransientBill(bill);
        return execution;
    }

    /** A copy of the execution with its values, variables and command-scoped state. */
    public PreComputatorExecutionEntityImpl(AbstractExecutionEntityImpl source) {
        super(copyOf(source.getDynamicObject()));
        this.parent = source.getParentId() == null ? null : source.getParent();
        this.superExecution = source.superExecution;
        this.currentTask = source.currentTask;
        this.currentFlowElement = source.currentFlowElement;
        this.eventName = source.eventName;
        this.currentWFPlugin = source.currentWFPlugin;
        this.currentWFPluginParams = source.currentWFPluginParams;
        this.transientBill = source.transientBill;
        this.tempVariableMap = source.tempVariableMap;
        this.processInstance = source.isProcessInstanceType() ? this : source.getProcessInstance();
        source.ensureVariableInstancesInitialized();
        this.variableInstances = new LinkedHashMap<>(source.variableInstances);
        if (source.transientVariables != null) {
            this.transientVariables = new HashMap<>(source.transientVariables);
        }
    }

    private static DynamicObject copyOf(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            if (!(property instanceof ICollectionProperty)) {
                copy.set(property.getName(), source.get(property.getName()));
            }
        }
        return copy;
    }

    /** Variables set during pre-computation live in this copy only. */
    @Override
    public void setVariable(String variableName, Object value) {
        setTransientVariableLocal(variableName, value);
    }

    @Override
    public Object setVariableLocal(String variableName, Object value) {
        setTransientVariableLocal(variableName, value);
        return null;
    }

    @Override
    public void removeVariable(String variableName) {
        removeTransientVariableLocal(variableName);
    }

    @Override
    public void removeVariableLocal(String variableName) {
        removeTransientVariableLocal(variableName);
    }

    @Override
    protected java.util.Collection<VariableInstanceEntity> loadVariableInstances() {
        return getId() == null ? null : super.loadVariableInstances();
    }
}
