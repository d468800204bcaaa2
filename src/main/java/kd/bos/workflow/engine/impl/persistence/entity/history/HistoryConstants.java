/*
 * Holds only public static final String constants with no methods or state, so each member is a
 * compile-time constant that the Java compiler copies into every class that reads it, and changing
 * a value means recompiling those readers too. The constants fall into execution-type codes,
 * conversion-mode codes, key spellings in camel case and in lower case, and end-type codes written
 * as decimal strings. Several values repeat under different names or differ only in letter case,
 * so the exact string, not the constant name, decides what matches.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

/**
 * Declared final so no subclass can add keys; it has no instance fields, so members are read
 * statically and an instance would carry nothing.
 */
public final class HistoryConstants {

	// 执行类型：手动
	public final static String EXECUTION_TYPE_BYHAND = "byHand";
	// 执行类型：自动
	public final static String EXECUTION_TYPE_BYAUTO = "byAuto";
	// 执行类型：超时自动流转
	public final static String EXECUTION_TYPE_BYEXPIREAUTO = "byExpireAuto";

	/**
	 * These execution-type values are case-sensitive literals like the commented ones above, so
	 * under String.equals "skip" and "Skip" are different codes.
	 */
	public final static String EXECUTION_TYPE_SKIP = "skip";
	public final static String EXECUTION_TYPE_JUMP = "jump";
	public final static String EXECUTION_TYPE_ENTERBOUNDARY = "enterBoundary";
	public final static String EXECUTION_TYPE_FROZEN = "frozen";
	public final static String EXECUTION_TYPE_ABANDON = "abandon";
	public final static String EXECUTION_TYPE_CANCEL = "cancel";
	// 执行类型:加签前审批
	public final static String EXECUTION_TYPE_ADDSIGN = "addSignBefore";
	
	// 流程转化方式：手动推送流转
	public static final String CONVERSION_MODE_PUSH = "manualpush";
	// 流程转化方式：手动拉取流转
	public static final String CONVERSION_MODE_DRAW = "manualdraw";
	//流执行类型：补偿
	public final static String EXECUTION_TYPE_COMPENSATION = "compensation";
	
	/**
	 * From here on, camel-case keys such as "executionId" sit beside lower-case ones such as
	 * "opname", and a lookup by "executionid" would not match EXECUTIONID.
	 */
	public static final String EXECUTIONID = "executionId";
	public static final String ACTIVITYID = "activityId";
	/**
	 * The name has a doubled T but the value is the plain "activityType"; callers must still
	 * reference the constant by this exact name.
	 */
	public static final String ACTIVITYTTYPE = "activityType";
	public static final String ACTIVITYNAME = "activityName";
	public static final String ASSIGNEEID = "assigneeId";
	public static final String TASKID = "taskId";
	public static final String CALLEDPROCESSINSTANCEID = "calledProcessInstanceId";

	/**
	 * USER_NAME and USERNAME further down both hold "username", so either constant yields the same
	 * key and equals between them is true.
	 */
	public static final String USER_NAME = "username";
	public static final String OP_NAME = "opname";
	public static final String OP_DESC = "opdesc";
	public static final String ITEM_NAME = "itemname";
	public static final String OP_DATE = "opdate";

	public static final String PROCESS_NAME = "processname";
	public static final String SUPER_PROCESS_NAME = "superprocessname"; 
	public static final String SOURCEELEMENTID = "sourceElementId";
	public static final String TARGETELEMENTID = "targetElementId";
	/**
	 * PARRENTTASKID holds "parentTaskId" while PARENTTASKID below holds "parenttaskid"; they
	 * differ only in case, so under case-sensitive comparison one cannot replace the other.
	 */
	public static final String PARRENTTASKID = "parentTaskId";
	public static final String ASSIGNEE = "assignee";
	public static final String EXECUTIONTYPE = "executionType";
	public static final String SKIPREASON = "skipReason";
	public static final String STEP = "step";
	public static final String LEVEL = "level";
	public static final String CYCLE = "cycle";
	public static final String JOINFLAG = "joinFlag";
	public static final String FORKPATH = "forkPath";
	public static final String BIZTRACENO = "biztraceno";
	public static final String BUSINESSKEY = "businessKey";
	public static final String ENTITYNUMBER = "entitynumber";
	public static final String PROCESSTYPE = "processtype";
	public static final String CONTROL="control";
	
	public static final String USERID = "userId";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String TYPE = "type";
	public static final String PROCESSINSTANCEID="processInstanceId";
	public static final String OPERATIONLOG = "operationLog";
	public static final String URLID = "urlId";
	public static final String CONTENTID = "contentId";
	public static final String CONDITIONALRULEID = "conditionalruleid";
	public static final String INVALIDTIME = "invalidtime";
	public static final String ACTIVITYINSTID = "activityInstId";
	public static final String VERSION="version";
	/**
	 * The constant name KEYWORD maps to the short value "key", so search for the value, not the
	 * name, when tracing where this key is read.
	 */
	public static final String KEYWORD = "key";
	public static final String LOGMSG = "logMsg";
	public static final String EXPRESSION = "expression";
	public static final String CONTENT = "content";
	public static final String ACTIVITYINSTANCEID = "activityInstanceId";
	public static final String FEEDBACKMSG = "feedbackMsg";
	public static final String FEEDBACKIMG = "feedbackImg";
	public static final String FEEDBACKATTACH = "feedbackAttach";

	public static final String CREATORID = "creatorId";
	public static final String MODIFIERID = "modifierId";
	public static final String PROCESSDEFID = "processDefId";
	public static final String OWNERID = "ownerId";
	/**
	 * The name says OPTION but the value is "transferOpinion", and only the value takes part in
	 * any comparison.
	 */
	public static final String TRANSFEROPTION = "transferOpinion";
	public static final String SUBSCRIBESIGN = "subscribesign";
	public static final String PARENTTASKID = "parenttaskid";
	public static final String ENDTIME = "endTime";
	public static final String READTIME = "readtime";
	public static final String DURATIONINMILLIS = "durationInMillis";
	public static final String PRIORITY = "priority";
	public static final String USERNAME = "username";
	public static final String COMPOSITETASKID = "compositetaskid";
	public static final String USERNAMEFORMATTER = "usernameformatter";
	public static final String DELEGATEID = "delegateid";
	/**
	 * HIPARTDISPLAY and DISPLAY below both hold "display", so they are equal under equals.
	 */
	public static final String HIPARTDISPLAY = "display";
	public static final String TRUSTNAME = "trustname";

	/**
	 * End-type codes are decimal strings, not ints, so they must be compared with equals; string
	 * ordering does not follow numeric order, for example "100".compareTo("20") is negative
	 * because '1' precedes '2'.
	 */
	public static final String ENDTYPE_NORMAL = "10";
	public static final String ENDTYPE_SUBMITWITHDRAW = "20";
	public static final String ENDTYPE_AUDITABORT = "30";
	public static final String ENDTYPE_FORCEABORT = "40";
	public static final String ENDTYPE_BILLEXCEPABORT = "50";
	public static final String ENDTYPE_BILLABORT = "60";
	public static final String ENDTYPE_ABORTBYPARENTPROCJUMP = "70";
	public static final String ENDTYPE_ABORTBYPARENTPROCABORT = "80";
	public static final String ENDTYPE_ABORTBYPARENTPROCWITHDRAW = "90";
	public static final String ENDTYPE_MEETBILLCLOSE = "100";
	public static final String ENDTYPE_TERMINATEPROCWHENEXCEPTIONOCCURS = "110";
	public static final String ENDTYPE_ABORTBYREJECTTOPARENTPROCESS = "120";
	/**
	 * ENDTYPE_ABORT is "25", which falls between "20" and "30" by value although it is declared
	 * after "120", so declaration order here says nothing about the codes' numeric order.
	 */
	public static final String ENDTYPE_ABORT = "25";

	public static final String STARTACTIVITYID = "startActivityId";
	public static final String ENDACTIVITYID = "endActivityId";
	public static final String STARTUSERID = "startUserId";

	/**
	 * STARTNAME and STARTERNAME on a later line both hold "startName", while STARTERID next to the
	 * latter uses the longer "starterId".
	 */
	public static final String STARTNAME = "startName";
	public static final String SUPERPROCESSINSTANCEID = "superProcessInstanceId";
	public static final String ROOTPROCESSINSTANCEID = "rootProcessInstanceId";

	public static final String BILLNO = "billno";
	public static final String SUBJECT = "subject";
	public static final String ENTRABILLNAME = "entraBillName";
	public static final String MAINORGID = "mainOrgId";
	public static final String ORGVIEWID = "orgviewid";
	public static final String SCHEMEID = "schemeId";
	public static final String TESTINGPLANID = "testingPlanId";
	public static final String BIZAPP = "bizapp";
	public static final String ORGUNIT = "orgunit";
	/**
	 * CREATOR_ID and MODIFIER_ID hold lower-case "creatorid" and "modifierid", which are separate
	 * strings from CREATORID "creatorId" and MODIFIERID "modifierId" declared earlier.
	 */
	public static final String CREATOR_ID = "creatorid";
	public static final String MODIFIER_ID = "modifierid";

	/**
	 * ENDTYPE is "endtype" while END_TYPE below is "endType"; pick the constant whose spelling
	 * matches the target key.
	 */
	public static final String ENDTYPE = "endtype";
	public static final String BILLTYPE = "billType";
	public static final String BUSINESSID = "businessId";
	public static final String PROCESSDEFINITIONID = "processDefinitionId";
	public static final String REALDURATIONINMILLIS = "realdurationinmillis";
	public static final String DELETEREASON = "deleteReason";
	public static final String DELEGATIONSTATE = "delegationState";
	public static final String TASKDEFINITIONKEY = "taskDefinitionKey";
	public static final String FORMKEY = "formKey";
	public static final String MOBILEFORMKEY = "mobileFormKey";
	public static final String CATEGORY = "category";
	public static final String DUEDATE = "dueDate";
	public static final String CLAIMTIME = "claimTime";
	public static final String DISPLAY = "display";
	/**
	 * ENTITY_NUMBER is "entityNumber", unlike ENTITYNUMBER "entitynumber" above; the two keys do
	 * not match under equals.
	 */
	public static final String ENTITY_NUMBER = "entityNumber";
	public static final String ENTITYNAME = "entityName";
	public static final String YZJGROUPID = "yzjGroupId";
	// 待办页面
    public static final String PROCESSINGPAGE = "processingPage";
    public static final String PROCESSINGMOBILEPAGE = "processingMobilePage";
	public static final String HANDLESTATE = "handleState";
	public static final String STARTERID = "starterId";
	public static final String STARTERNAME = "startName";
	public static final String SENDERID = "senderId";
	public static final String SENDERNAME = "senderName";
	public static final String OWNER = "owner";
	/**
	 * BILL_NO is "billNo" whereas BILLNO earlier is "billno", another pair that differs only in
	 * case.
	 */
	public static final String BILL_NO = "billNo";
	public static final String SUBACTIVITYNAME = "subactivityname";
	public static final String END_TYPE = "endType";
	public static final String SOURCE = "source";
	public static final String PARTICIPANTNAME = "participantName";
	public static final String VALIDATEOPERATION = "validateoperation";
	public static final String GROUPNUMBER = "groupnumber";
	public static final String BATCHOP = "batchOp";
	public static final String ORGUNITID = "orgunitid";
	public static final String HANDLED = "handled";
	/**
	 * VARIABLETYPE maps to "typeName", so the key to look for is the value rather than the
	 * constant name.
	 */
	public static final String VARIABLETYPE = "typeName";
	public static final String ACTINSTID = "actInstId";
	public static final String TIME = "time";
	public static final String LONGVALUE = "longValue";
	public static final String DOUBLEVALUE = "doubleValue";
	public static final String TEXTVALUE = "textValue";
	public static final String TEXTVALUE2 = "textValue2";
	public static final String STARTNAMEFORMAT = "startnameformat";
	public static final String SENDERNAMEFORMAT = "sendernameformat";
	public static final String FSTARTNAMEFORMAT = "fstartnameformat";
	public static final String FSENDERNAMEFORMAT = "fsendernameformat";
	public static final String STARUSERNAMEFORMAT = "starUserNameFormat";

	public static final String PRESENTASSIGNEE = "presentassignee";
	// 流程业务信息
	public static final String BUSINESS_DATE = "biz_date";
	/**
	 * The business-info keys mostly use a "biz_" prefix with a numbered suffix, but
	 * BUSINESS_FORMAT is "bizformat" without an underscore and the multi-string keys put the digit
	 * after "strmul", so no single pattern produces all of them.
	 */
	public static final String BUSINESS_NUMBER = "biz_number";
	public static final String BUSINESS_FORMAT = "bizformat";
	public static final String BUSINESS_STR1 = "biz_str1";
	public static final String BUSINESS_STR2 = "biz_str2";
	public static final String BUSINESS_STR3 = "biz_str3";
	public static final String BUSINESS_STR4 = "biz_str4";
	public static final String BUSINESS_STR5 = "biz_str5";
	public static final String BUSINESS_DATE2 = "biz_date2";
	public static final String BUSINESS_NUMBER2 = "biz_number2";
	public static final String BUSINESS_MULSTR1 = "biz_strmul1";
	public static final String BUSINESS_MULSTR2 = "biz_strmul2";

	public static final String PRIORITYSHOW = "priorityshow";
	public static final String CAPTIONPC = "captionpc";
	public static final String CAPTIONMOB = "captionmob";
	public static final String RESOURCEID = "resourceid";
	public static final String SOURCENAME = "sourcename";
	public static final String URL = "url";
	public static final String MOBILEURL = "mobileurl";
    public static final String SOURCETYPE = "sourceType";
	public static final String SOURCEDETAILSJSON = "sourceDetailsJson";
	
	/**
	 * SUPERPROCINSTID ("superProcInstId") is a different string from SUPERPROCESSINSTANCEID
	 * ("superProcessInstanceId") above, so the two cannot stand in for each other.
	 */
	public static final String CALLEXECUTIONID = "callExecutionId";
	public static final String SUPERPROCINSTID = "superProcInstId";
	public static final String CALLACTIVITYID = "callActivityId";
	public static final String PARENTFLAG = "parentFlag";

}
