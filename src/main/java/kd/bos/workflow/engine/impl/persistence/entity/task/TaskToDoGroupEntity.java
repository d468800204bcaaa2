package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_tohandlegroup.
 */
public interface TaskToDoGroupEntity extends Entity {

    String getGroupRule();

    void setGroupRule(String groupRule);
}
