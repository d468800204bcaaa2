/*
 * Message service failure for which every constructor replaces the parent's chosen solution with
 * DEFAULT_SOLUTION. getType reports the message service type whatever setType stored, and the
 * exception asks neither to suspend the process instance nor to send an alarm.
 */
package kd.bos.workflow.exception;

import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.sdk.annotation.SdkPublic;

/**
 * 消息服务异常
 */
@SdkPublic
public class WFMessageServiceException extends WFEngineException {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_SOLUTION = "";
	/**
	 * Codes in this set make needsRetry return false. Every other code, a null errorCode included,
	 * makes it return true.
	 */
	private static final Set<ErrorCode> NEED_RETRY = new HashSet<>();

	static {
		// 发送消息时未解析出消息内容
		NEED_RETRY.add(WFErrorCode.sendMsgWithoutContentError());
	}

	public WFMessageServiceException(String message) {
		super(message);
		this.solution = DEFAULT_SOLUTION;
	}

	private WFMessageServiceException(String message, Throwable cause) {
		super(message, cause);
		this.solution = DEFAULT_SOLUTION;
	}

	public WFMessageServiceException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		this.solution = DEFAULT_SOLUTION;
	}

	@Override
	public boolean needsRetry() {
		if (NEED_RETRY.contains(this.errorCode)) {
			return false;
		}
		return true;
	}

	@Override
	public String getType() {
		return EXCEPTION_TYPE_MESSAGESERVICE;
	}

	@Override
	public boolean needsSuspendProinstance() {
		return false;
	}

	@Override
	public boolean needsSendAlarmMsg() {
		return false;
	}
}
