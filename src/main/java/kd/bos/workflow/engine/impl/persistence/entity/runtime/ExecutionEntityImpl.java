package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * An execution kept in the wrapped wf_execution record, with its variables and the records tied
 * to it loaded on first use.
 */
public class ExecutionEntityImpl extends AbstractExecutionEntityImpl {

    private static final long serialVersionUID = 1L;

    public ExecutionEntityImpl() {
    }

    public ExecutionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The execution's local variable as it is stored now, held from then on: a count that the jobs of
     * one process keep together (a join's arrivals, the members a multi-instance node has done) may
     * have been changed by another job since this command read the execution. Another scope (the
     * pre-computation's copy) answers what it holds.
     */
    public static Object getStoredVariableLocal(ExecutionEntity execution, String variableName) {
        Object held = execution.getVariableLocal(variableName);
        if (!(execution instanceof ExecutionEntityImpl) || execution.getId() == null) {
            return held;
        }
        List<VariableInstanceEntity> stored = ((ExecutionEntityImpl) execution).getVariableInstanceEntityManager().findByQueryFilters(
            new QFilter[] {new QFilter("executionId", "=", execution.getId()), new QFilter("taskId", "=", 0L),
                new QFilter("name", "=", variableName)}, false);
        Object value = stored.isEmpty() ? null : stored.get(0).getValue();
        if (value == null && held != null) {
            execution.removeVariableLocal(variableName);
        } else if (!Objects.equals(value, held)) {
            execution.setVariableLocal(variableName, value);
        }
        return value;
    }
}
