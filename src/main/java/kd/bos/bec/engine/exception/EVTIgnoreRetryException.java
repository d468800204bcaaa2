package kd.bos.bec.engine.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.workflow.exception.WFEngineException;

/**
 * A failure of an event job that retrying cannot mend (an invalid subscription, an app that is
 * not registered, a message sent twice): the job is not retried.
 */
public class EVTIgnoreRetryException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    /** Whether the failure is already known and logged, so no alarm is sent for it. */
    private final boolean known;

    public EVTIgnoreRetryException(Throwable cause, ErrorCode errorCode, Object... args) {
        this(false, cause, errorCode, args);
    }

    public EVTIgnoreRetryException(boolean known, Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.known = known;
    }

    @Override
    public boolean needsRetry() {
        return false;
    }

    @Override
    public boolean needsSendAlarmMsg() {
        return !known;
    }
}
