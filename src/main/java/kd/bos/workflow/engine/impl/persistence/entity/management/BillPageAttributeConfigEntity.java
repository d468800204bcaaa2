package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_billpageattrcfgmodel.
 */
public interface BillPageAttributeConfigEntity extends Entity {


}
