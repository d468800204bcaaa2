/*
 * Relation record that links a model, resource, process definition and version as they were before
 * to their new counterparts, together with a process number. Only the original model id, resource
 * id and version can be read back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_resourcerelation.
 */
public interface ResourceRelationEntity extends Entity {

    Long getOriginalModelId();

    Long getOriginalResourceId();

    String getOriginalVersion();

    void setNewModelId(Long newModelId);

    void setNewProcdefId(Long newProcdefId);

    void setNewResourceId(Long newResourceId);

    void setNewVersion(String newVersion);

    void setOriginalModelId(Long originalModelId);

    void setOriginalProcdefId(Long originalProcdefId);

    void setOriginalResourceId(Long originalResourceId);

    void setOriginalVersion(String originalVersion);

    void setProcNumber(String procNumber);
}
