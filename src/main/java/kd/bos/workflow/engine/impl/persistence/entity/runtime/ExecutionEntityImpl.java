package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;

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
}
