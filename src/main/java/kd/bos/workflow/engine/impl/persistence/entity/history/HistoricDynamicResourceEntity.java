package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_hidynamicresource.
 */
public interface HistoricDynamicResourceEntity extends Entity {


}
