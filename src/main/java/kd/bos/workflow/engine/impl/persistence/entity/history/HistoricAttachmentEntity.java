/*
 * Declares a historic attachment record: name, type, url id and user id are write-only, while
 * task, content and process instance ids can also be read back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_hiattachment.
 */
public interface HistoricAttachmentEntity extends Entity {

    void setName(ILocaleString name);

    void setTaskId(Long taskId);

    void setType(String type);

    void setUrlId(Long urlId);

    void setUserId(Long userId);

    Long getTaskId();

    Long getContentId();

    void setContentId(Long contentId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);
}
