/*
 * Carries a workflow engine failure with the process definition, process instance, business key
 * and activity node where it happened, plus a type tag and a solution text. The constructor that
 * takes a cause and an ErrorCode picks the solution from the code, and the other constructors set
 * none. needsRetry, needsSuspendProinstance and needsSendAlarmMsg report how the failure should be
 * handled. Subclasses can override them, along with getType and getSolution.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 引擎异常
 */
public class WFEngineException extends WFException {

	private static final long serialVersionUID = 1L;

	public static final String EXCEPTION_TYPE_SYSTEM = "system"; 					//系统异常
	public static final String EXCEPTION_TYPE_BUSINESS = "business";			//通用业务
	public static final String EXCEPTION_TYPE_SUBPROCESS = "subProcess"; 	//子流程异常
	public static final String EXCEPTION_TYPE_ENGINE = "engine";
	public static final String EXCEPTION_TYPE_RPA = "rpa";
	public static final String EXCEPTION_TYPE_OUTSET = "outSet";
	public static final String EXCEPTION_TYPE_MODELDEF = "modelDefine";
	public static final String EXCEPTION_TYPE_NULLPARTICI = "nullParticipant";
	public static final String EXCEPTION_TYPE_CONDITIONPARSE = "conditionParse";
	public static final String EXCEPTION_TYPE_NOTFINDSUBPROCESS = "notFindSubprocess";
	public static final String EXCEPTION_TYPE_MESSAGESERVICE = "messageService";
	public static final String EXCEPTION_TYPE_HTTPREQUEST = "httpRequest";
	public static final String EXCEPTION_TYPE_CONFIGURATION = "configuration";
	public static final String EXCEPTION_TYPE_CIRCULATEPARSER = "circulateParse";
	public static final String EXCEPTION_TYPE_JOINTAUDITRESULT = "jointAuditResult";
	public static final String EXCEPTION_TYPE_BILLCALC = "billCalc";
	public static final String EXCEPTION_TYPE_MOUNT = "mountBiz";
	public static final String EXCEPTION_TYPE_CYCLENUMBERSEXCEED = "cycleNumbersExceed";
	//目标单据筛选异常
	public static final String EXCEPTION_TYPE_TARGETBILLFILTER = "targetBillFilter";
	/**
	 * 加签无子流程标记
	 */
	public static final String EXCEPTION_TYPE_ADDSIGN = "addSignNoEelement";

	/**
	 * Defaults to the engine type and setType replaces it, but a subclass can override getType and
	 * ignore this field, as WFMessageServiceException does.
	 */
	protected String type = EXCEPTION_TYPE_ENGINE;// 异常标识,用于不同异常处理

	protected String solution;
	protected Long processDefId;
	protected Long processInstanceId;
	protected String businessKey;
	protected String elementId; // 引起异常的活动节点ID
	private String contextMsg; // 上下文异常信息

	/**
	 * Configuration errors map to the config-center solution and unknown job errors to the
	 * job-unknown one. Every other code maps to the modify-process solution. Each comparison calls
	 * equals on the WFErrorCode value.
	 */
	public WFEngineException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		if (WFErrorCode.configurationError().equals(errorCode)) {
			this.solution = Solution.CONFIG_CENTER.getDesc();
		} else if (WFErrorCode.jobUnKnowError().equals(errorCode)) {
			this.solution = Solution.JOB_UNKNOWN.getDesc();
		} else {
			this.solution = Solution.MODIFY_PROCESS.getDesc();
		}
	}

	/**
	 * Unlike the cause-and-code constructor, this one sets no solution.
	 */
	public WFEngineException(ErrorCode errorCode, Object[] args) {
		super(null, errorCode, args);
	}

	public WFEngineException(String message, Throwable cause) {
		super(cause, WFErrorCode.engineError(), message);
	}

	/**
	 * Passes a new Exception as the cause, whose stack trace records where this exception was
	 * built. The message goes in as the argument of the engine error code.
	 */
	public WFEngineException(String message) {
		super(new Exception(), WFErrorCode.engineError(), message);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * When a context message is set, the solution and then that message are filled into the
	 * DEFAULT solution's format string. Otherwise the bare solution is returned.
	 */
	public String getSolution() {
		if (this.contextMsg != null) {
			return String.format(Solution.DEFAULT.getDesc(), this.solution, this.contextMsg);
		}
		return this.solution;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	public Long getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(Long processDefId) {
		this.processDefId = processDefId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public void setElementId(String actId) {
		this.elementId = actId;
	}

	public String getElementId() {
		return elementId;
	}

	public void setContextMsg(String msg) {
		this.contextMsg = msg;
	}

	public String getContextMsg() {
		return this.contextMsg;
	}

	/**
	 * 是否执行重试异常处理
	 */
	public boolean needsRetry() {
		// 授权异常不需要重试异常处理
		if (WFErrorCode.licenseVerifyException().equals(errorCode)
				|| WFErrorCode.licenseExceedLimitException().equals(errorCode)) {
			return false;
		}
		// 分支条件表达式未执行,直接抛弃
		if (errorCode != null
				&& WFErrorCode.noOutgoingSequenceError().getCode().equalsIgnoreCase(errorCode.getCode())) {
			return false;
		}
		// Like the missing-outgoing-sequence case above, the participant limit error is matched by
		// its code string, ignoring case.
		if (errorCode != null
				&& WFErrorCode.getParticipantLimitError().getCode().equalsIgnoreCase(errorCode.getCode())) {
			return false;
		}
		// Every other code, including a null errorCode, asks for retry. The null checks above
		// guard the getCode calls, while the license checks call equals on the WFErrorCode side
		// and need no guard.
		return true;
	}

	/**
	 * 是否需要挂起流程实例
	 */
	public boolean needsSuspendProinstance() {
		// Always true here; WFMessageServiceException overrides it to return false.
		return true;
	}

	/**
	 * 是否发送告警
	 */
	public boolean needsSendAlarmMsg() {
		// Always true here; WFMessageServiceException overrides it to return false.
		return true;
	}

}
