/*
 * Process category record: the application and process type it stands for, its number, a parent id
 * and leaf flag that place it in a tree, and a description. The name is set as a locale string but
 * is read back as one string through getName_2.
 */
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

    void setNumber(String number);

    String getDescription();

    void setDescription(String description);

    void setLeaf(boolean leaf);

    void setApplicationId(String applicationId);

    void setParentId(Long parentId);

    String getProcessType();

    void setProcessType(String processType);
}
