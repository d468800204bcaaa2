/*
 * Serializable holder for one task participant, identified only by a user id; TaskEntityInfo keeps
 * a list of these.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;

/**
 * 任务参与人
 */
public class ParticipantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
