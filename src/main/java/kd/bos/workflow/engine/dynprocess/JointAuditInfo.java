/*
 * Stores a participant's user id, result number, decision type and message once, at construction.
 * No setters exist, so the values cannot change after the object is built.
 */
package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;

/**
 * 会审信息: one participant's decision in a joint audit, handed to the custom joint-audit plug-in.
 */
public class JointAuditInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String resultNumber;
    private String decisionType;
    private String message;

    /**
     * Arguments are stored as given, with no null or format checks.
     */
    public JointAuditInfo(Long userId, String resultNumber, String decisionType, String message) {
        this.userId = userId;
        this.resultNumber = resultNumber;
        this.decisionType = decisionType;
        this.message = message;
    }

    public Long getUserId() {
        return userId;
    }

    public String getResultNumber() {
        return resultNumber;
    }

    public String getDecisionType() {
        return decisionType;
    }

    public String getMessage() {
        return message;
    }
}
