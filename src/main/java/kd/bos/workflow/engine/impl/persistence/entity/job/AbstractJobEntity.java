package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of AbstractJobEntity.
 */
public interface AbstractJobEntity extends Entity {

    String getBusinessKey();

    Long getElementId();

    String getEntityNumber();

    String getJobHandlerConfiguration();

    String getJobHandlerType();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    Long getSrcJobId();

    void setExceptionMessage(String exceptionMessage);
}
