package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * What process models and process templates share: the designed process, its resource and the
 * template it came from.
 */
public interface DesignerEntity extends Entity {

    ILocaleString getName();

    String getNumber();

    String getIdentification();

    String getEntityNumber();

    String getEntityId();

    ILocaleString getDescription();

    Long getResourceId();

    Long getOrgId();

    Long getTemplateId();

    int getTemplateVersion();

    void setTemplateVersion(int templateVersion);
}
