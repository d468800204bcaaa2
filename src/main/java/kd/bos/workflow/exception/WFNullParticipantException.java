/*
 * Engine exception for an empty participant result, tagged with its own type and solution; the
 * cause passes through as given and needsRetry always returns false.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 参与人为空异常
 */
public class WFNullParticipantException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFNullParticipantException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_NULLPARTICI;
        this.solution = Solution.NULL_PARTICIPANT.getDesc();
    }

    @Override
    public boolean needsRetry() {
        return false;
    }
}
