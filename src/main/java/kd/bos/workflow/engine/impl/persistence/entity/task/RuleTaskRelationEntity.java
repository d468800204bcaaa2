/*
 * Declares the read and write accessors for one wf_ruletaskrelation record. Priority can be set
 * but not read back here, and the current subject is written as a locale string but read as a
 * plain String.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_ruletaskrelation.
 */
public interface RuleTaskRelationEntity extends Entity {

    String getCurrentSubject();

    Long getMarkid();

    Long getProcinstId();

    Long getRuleid();

    String getRuletype();

    Long getTaskid();

    Long getUserid();

    void setMarkid(Long markid);

    void setRuleid(Long ruleid);

    void setPriority(int priority);

    void setRuletype(String ruletype);

    void setTaskid(Long taskid);

    void setUserid(Long userid);

    void setCurrentSubject(ILocaleString currentSubject);

    void setProcinstId(Long procinstId);
}
