/*
 * Write-side contract for a wf_basechangelogs record: every method declared here is a setter, and
 * localized text goes in as ILocaleString.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_basechangelogs.
 */
public interface BaseChangeLogsEntity extends Entity {

    void setBaseFormId(Long baseFormId);

    void setDetail(ILocaleString detail);

    void setModifier(String modifier);

    void setOp(String op);

    void setShowDetail(ILocaleString showDetail);

    void setTitle(ILocaleString title);

    void setType(String type);
}
