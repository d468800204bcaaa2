package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped AbstractWfJobEntity record.
 */
public class AbstractWfJobEntityImpl extends AbstractEntity implements AbstractWfJobEntity {

        public AbstractWfJobEntityImpl() {
    }

    public AbstractWfJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
