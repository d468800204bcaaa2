/*
 * Declares access to a dynamic configuration scheme of a process definition: condition, JSON patch
 * and JSON resource ids, name, number, state, default flag and parent scheme; it also extends
 * IModelModifyLog. The condition expression and id, patch id, scheme id and default flag have
 * getters only.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_processdynamicconfig.
 */
public interface DynamicConfigSchemeEntity extends Entity, IModelModifyLog {

    String getConditionExpression();

    Long getConditionId();

    Long getJsonPatchId();

    Long getJsonResourceId();

    ILocaleString getName();

    String getNumber();

    Long getProcDefId();

    Long getSchemeId();

    String getState();

    boolean isAcquiescence();

    void setJsonResourceId(Long jsonResourceId);

    void setNumber(String number);

    void setName(ILocaleString name);

    void setProcDefId(Long procDefId);

    void setState(String state);

    Long getParentScheme();

    void setParentScheme(Long parentScheme);
}
