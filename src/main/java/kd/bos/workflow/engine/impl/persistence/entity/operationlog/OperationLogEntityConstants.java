/*
 * Holds the field names of the operation log entity, used as keys when reading and writing its
 * dynamic object, followed by the string values stored in its type field. OperationLogEntityImpl
 * uses the field keys in both its property annotations and its get and set calls, so changing a
 * value changes which stored field is read or written.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

public class OperationLogEntityConstants {

	/**
	 * Field keys from here to CREATEDATE must match the property names of the stored entity.
	 */
	public static final String COMMENTID = "commentid";

	public static final String BIZIDENTIFYKEY = "bizidentifykey";

	public static final String TASKID = "taskid";

	public static final String ACTIVITYID = "activityid";

	public static final String STEP = "step";

	public static final String OWNERID = "ownerid";

	public static final String ASSIGNEEID = "assigneeid";

	public static final String TYPE = "type";

	public static final String PROCDEFID = "procdefid";

	public static final String PROCINSTID = "procinstid";

	public static final String BUSINESSKEY = "businesskey";

	public static final String BILLNO = "billno";

	public static final String TERMINALWAY = "terminalway";

	public static final String RESULTNUMBER = "resultnumber";

	public static final String DECISIONTYPE = "decisiontype";

	public static final String ISPUBLIC = "ispublic";

	public static final String OWNER = "owner";

	public static final String ASSIGNEE = "assignee";

	public static final String ACTIVITYNAME = "activityname";

	public static final String OPINION = "opinion";

	public static final String NOPINION = "nopinion";

	public static final String NOTE = "note";

	/**
	 * Written only as a side effect of setNote, as a copy of the note cut to 1000 characters.
	 */
	public static final String NOTESUMMARY = "notesummary";

	public static final String BIZNOTE = "biznote";

	public static final String RESULTNAME = "resultname";

	public static final String MODIFYDATE = "modifydate";

	public static final String CREATEDATE = "createdate";

	/**
	 * Values stored in the type field; the case of each value is part of it, for example "addsign"
	 * against "addSignClear".
	 */
	public static final String TYPE_DELEGATE = "delegate";

	public static final String TYPE_TRANSFER = "transfer";

	public static final String TYPE_COORDINATEREQUEST = "coordinateRequest";

	public static final String TYPE_COORDINATEREPLY = "coordinateReply";

	public static final String TYPE_COORDINATECANCEL = "coordinateCancel";

	public static final String TYPE_AUTO = "auto";

	public static final String TYPE_COMMENT = "comment";

	public static final String TYPE_ADDCOMMENT = "addComment";

	public static final String TYPE_WITHDRAW = "withdraw";

	public static final String TYPE_CIRCULATION = "circulation";

	public static final String TYPE_REMINDERS = "reminders";

	public static final String TYPE_JUMP = "jump";

	public static final String TYPE_BILLWITHDRAWJUMP = "billWithdrawJump";

	public static final String TYPE_BILLWITHDRAW = "billWithdraw";

	public static final String TYPE_ADDSIGN = "addsign";

	public static final String TYPE_CONVERTED = "converted";

	public static final String TYPE_ADDSIGNCLEAR = "addSignClear";

	public static final String TYPE_SUSPEND = "suspend";

	public static final String TYPE_SUSPENDCANCEL = "suspendCancel";

	public static final String TYPE_TERMINAL_F = "terminal_f";

	public static final String TYPE_TEXT_MESSAGE = "textMessage";

	public static final String TYPE_ADDPROCESSRELATIONPERSON = "addProcessRelationPerson";

	/**
	 * A value rather than a field key.
	 */
	public static final String TERMINALWAYTYPE = "background";

	// 加签审批实例
	public static final String TYPE_ADD_INSTANCE = "addInstance";

	// 加签审批实例后撤回或解签审批实例
	public static final String TYPE_REMOVE_INSTANCE = "removeInstance";

}
