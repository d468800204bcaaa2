package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_trdhicomment.
 */
public interface ThirdCommentEntity extends Entity {

    String getActivityId();

    ILocaleString getActivityName();

    boolean getBackToBack();

    String getBizIdentifyKey();

    String getBusinessKey();

    String getEntityNumber();

    String getGroupId();

    Long getProcessInstanceId();

    ILocaleString getResultName();

    String getResultNumber();

    Long getTaskId();

    Long getUserId();

    void setActivityName(ILocaleString activityName);

    void setAssignee(ILocaleString assignee);

    void setBackToBack(boolean backToBack);

    void setBizIdentifyKey(String bizIdentifyKey);

    void setBusinessKey(String businessKey);

    void setDecisionType(String decisionType);

    void setGroupId(String groupId);

    void setMessage(ILocaleString message);

    void setResultName(ILocaleString resultName);

    void setResultNumber(String resultNumber);

    void setSourceApp(String sourceApp);

    void setSourceSystem(String sourceSystem);

    void setSubactivityname(String subactivityname);

    void setTaskId(Long taskId);

    void setTerminalWay(String terminalWay);

    void setTime(Date time);

    void setType(String type);

    void setUserId(Long userId);
}
