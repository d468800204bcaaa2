package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * What every job has: the handler to run with its configuration, and the process and bill it
 * runs for.
 */
public interface AbstractJobEntity extends Entity {

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getElementId();

    void setElementId(String elementId);

    String getJobHandlerType();

    void setJobHandlerType(String jobHandlerType);

    String getJobHandlerConfiguration();

    void setJobHandlerConfiguration(String jobHandlerConfiguration);

    Long getSrcJobId();

    void setSrcJobId(Long srcJobId);

    String getExceptionMessage();

    void setExceptionMessage(String exceptionMessage);
}
