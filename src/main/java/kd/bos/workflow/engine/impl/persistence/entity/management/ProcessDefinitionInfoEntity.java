/*
 * Links a process definition to an entity number, an operation and an activity id. The activity id
 * is read-only here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_processdefinitioninfo.
 */
public interface ProcessDefinitionInfoEntity extends Entity {

    String getActId();

    String getEntityNumber();

    String getOperation();

    void setEntityNumber(String entityNumber);

    void setOperation(String operation);

    Long getProcDefId();

    void setProcDefId(Long procDefId);
}
