/*
 * Accessors of one release of a process template: the template id, the version number, and the
 * resource ids before and after. The old resource id can only be read.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_proctemplatereleaselog.
 */
public interface ProcTemplateReleaseLogEntity extends Entity {

    Long getNewResourceId();

    Long getOldResourceId();

    int getVersion();

    void setProcTplId(Long procTplId);

    void setVersion(int version);

    void setNewResourceId(Long newResourceId);

    Long getProcTplId();
}
