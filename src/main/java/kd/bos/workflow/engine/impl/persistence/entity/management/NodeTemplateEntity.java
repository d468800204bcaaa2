package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_nodetemplate.
 */
public interface NodeTemplateEntity extends Entity {


}
