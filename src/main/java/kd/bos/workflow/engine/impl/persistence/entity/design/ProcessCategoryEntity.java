package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_processcagetory.
 */
public interface ProcessCategoryEntity extends Entity {

    String getApplicationId();

    String getName_2();

    String getNumber();

    Long getParentId();

    boolean isLeaf();

    void setILocaleStringDescription(ILocaleString iLocaleStringDescription);

    void setILocaleStringName(ILocaleString iLocaleStringName);
}
