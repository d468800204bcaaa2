/*
 * Record of a user's path through a process instance: the current activity, activity instance and
 * execution, the previous node, a JSON path, and how and when it ended. Only some fields have
 * setters; the end type, join flag, last node name and last user node id can only be read here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_hiuseractinst.
 */
public interface HiUserActInstEntity extends Entity {

    String getCurrentActId();

    Long getCurrentActinstId();

    Long getCurrentExecutionId();

    Date getEndTime();

    String getEndType();

    String getJoinFlag();

    Long getLastNodeActinstId();

    ILocaleString getLastNodeName();

    String getLastUserNodeActId();

    String getPathJson();

    Long getProinstId();

    void setCurrentExecutionId(Long currentExecutionId);

    void setEndTime(Date endTime);

    void setPathJson(String pathJson);

    void setCurrentActinstId(Long currentActinstId);

    void setProinstId(Long proinstId);

    void setCurrentActId(String currentActId);

    void setLastNodeActinstId(Long lastNodeActinstId);
}
