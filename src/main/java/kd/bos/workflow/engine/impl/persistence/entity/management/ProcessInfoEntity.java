/*
 * Declares the accessors of a process info record, which ties a process definition, a scheme and a
 * resource together and owns a list of activity details. getActivities and setDetails share that
 * list: a list given to the setter is returned by the getter ahead of anything stored.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_processinfo.
 */
public interface ProcessInfoEntity extends Entity {

    List<ProcessInfoDetailEntity> getActivities();

    String getEntityId();

    Long getProcdefId();

    Long getResourceId();

    Long getSchemeId();

    String getSchemeType();

    void setDetails(List<ProcessInfoDetailEntity> details);

    void setEntityId(String entityId);

    void setOrgId(Long orgId);

    void setProcessType(String processType);

    void setProcdefId(Long procdefId);

    void setSchemeId(Long schemeId);

    boolean isIsDefaultScheme();

    void setIsDefaultScheme(boolean isDefaultScheme);

    void setResourceId(Long resourceId);

    String getBizApp();

    void setBizApp(String bizApp);
}
