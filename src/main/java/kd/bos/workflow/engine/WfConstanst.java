/*
 * Holds the workflow engine's shared constants and defines no behavior. They cover module names,
 * keys for request headers and parameters, length and retry limits, mutex keys, decision-line
 * identifiers, regular expressions for scheme names and bill links, separator characters and
 * migration validation codes. Every member is a public static final field, so the values are fixed
 * when the class loads and any code can read them without an instance.
 */
package kd.bos.workflow.engine;

import java.util.Locale;

/**
 * Workflow common constants
 */
public class WfConstanst {

	// system type
	public static final String BOS_WF_ENGINE = "bos-wf-engine";
	public static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";
	public static final String BOS_WF_OPPLUGIN = "bos-wf-opplugin";
	public static final String BOS_WF_JUEL = "bos-wf-juel";
	public static final String BOS_WF_MESSAGE = "bos-wf-message";
	public static final String BOS_WF_TASK = "bos-wf-task";
	public static final String BOS_WF_UNITTEST = "bos-wf-unittest";
	public static final String BOS_BEC_FORMPLUGIN = "bos-bec-formplugin";
	public static final String BOS_WF_SERVICEHELPER = "bos-wf-servicehelper";
	public static final String BOS_WF_FEATURE = "bos-wf-feature";

	/**
	 * Alias of BOS_WF_ENGINE: both names hold the same string, so changing that one literal
	 * changes both.
	 */
	public static final String SYSTEMTYPE_ENGINE = BOS_WF_ENGINE;
	
	//请求头中的taskId
	public static final String WFTASKID = "WF_TASKID";
	
	//wf 应用编码
	public static final String WFAPPID = "wf";

	//wf 过程引擎编码
	public static final String EVN = "env";
	//wf 应用编码key
	public static final String APPID = "appId";
	//流程中心 应用编码
	public static final String BPMAPPID = "bpm";
	//流程实例实时发布参数
	public static final String PUBLISH = "publish";
	//已禁用的流程ID
	public static final String ALREADY_DISABLED_PROCDEF_ID = "alreadyDisabledId";
	//父子流程父子关系标识
	public static final String PROCESS_PRIMARYSUBPROCESS = "process_primarysubprocess";
	//功能流程忽略幂等校验
	public static final String IGNOREIDEMPOTENT = "ignoreIdempotent";
	public static final int TASK_NAME_LENGTH = 500;
	public static final int SUBJECT_SHOWNAME_LENGTH = 3000;
	public static final int OPERATIONS_LENGTH = 300;
	public static final int HANDLE_NUMBER = 50;
	public static final int RETRY_TIMES = 5;
	public static final String MULTI_INST_VALIDATED = "validated";
	public static final int SUBJECT_MAXLENGTH = 1000;
	public static final String LOCALE_ID = "lang";
	/**
	 * Computed from the JDK locale rather than written out, so it holds that locale's toString
	 * form, "zh_CN".
	 */
	public static final String LOCALE_ZH_CN = Locale.SIMPLIFIED_CHINESE.toString();
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";
	public static final String SMART_VALUE = "smart";
	public static final String SHOWADMINBUTTONS = "showButtons";
	public static final String WAITEVENT_SUBSCRIPTION_TYPE = "type";
	public static final String WAITEVENT_SUBSCRIPTIONID = "subscriptionId";
	public static final String WAITEVENT_BUSINESSKEY = "businessKey";
	public static final String WAITEVENT_ENTITYNUMBER = "entityNumber";
	public static final String WAITEVENT_PROCESSINSTANCEID = "processInstanceId";
	public static final String EVENT_PARAMS = "eventParams";
	public static final String BROADCAST_SCOPE = "scope";
	public static final String SCOPE_BIZTRACENO = "bizTraceNo";
	public static final String SCOPE_PROCESSINSTANCE = "processInstance";
	public static final String ISBIZTASK = "isBizTask";
	public static final String EXPRESSION = "expression";
	public static final String PLUGIN = "plugin";
	public static final String FIXEDVALUE = "fixedValue";
	/**
	 * Suffix added to a scheme number to mark a synchronized copy; SCHEME_SYNCHRONIZE_NUMBER below
	 * recognizes names built with it.
	 */
	public static final String SCHEME_SYNCHRONIZE_SUFFIX = "_sync";
	/**
	 * Matches a whole name made of word characters, then "_sync", then optional digits up to the
	 * end. For "abc_sync12", group 1 is "abc_sync" and group 2 is "abc". Since \w includes the
	 * underscore, "a_b_sync3" gives group 2 "a_b".
	 */
	public static final String SCHEME_SYNCHRONIZE_NUMBER = "((^[\\w]+)_sync)\\d*$";
	/**
	 * This is a boxed Long rather than a primitive, so compare it with equals.
	 */
	public static final Long ADMIN = 1L;

	public static final String ADMINISTRATOR = "administrator";
	
	//用户名最大长度
	public static final int USERNAMEFORMATTER_LENGTH = 500;
	
	//互斥key
	public static final String MUTEX_KEY_PUBLISH = "publish";
	public static final String MUTEX_KEY_IMPORT = "import"; 
	public static final String MUTEX_KEY_MODIFYSCHEME= "scheme"; 
	public static final String MUTEX_KEY_MODIFYCONDITION= "condition"; 
	public static final String PREFIX_PRECOMPUTATION= "precomputation"; 
	
	
	//正式环境wfs云ID
	public static final String WFS_CLOUD_ID = "18Y30L1D2HS4";
	
	// 决策环节字段
	public static final String DECISION_NUMBER_CONSENT = "Consent";		//决策环节同意线标识
	/**
	 * The decision-line identifiers are capitalized ("Consent", "Reject", "Terminate"), so a match
	 * made with equals must use the same case.
	 */
	public static final String DECISION_NUMBER_REJECT = "Reject";       //决策环节拒绝线标识
	public static final String DECISION_NUMBER_TERMINATE = "Terminate"; //决策环节终止线标识
	
	/**
	 * Group 1 captures from "<a" up to "href=", and the rest matches a double-quoted value
	 * containing the literal "{billformUrl}". The reluctant quantifiers stop at the first closing
	 * quote, so a replacement that keeps $1 rewrites only the link target.
	 */
	public static final String BILL_LINK_REGEX = "(<a.+?href=)\".*?\\{billformUrl\\}.*?\"";
	
	/**
	 * The Java literal ends in a regex-escaped backslash followed by a quote. It therefore matches
	 * a closing quote written as \" after "{billformUrl}", as in text that has itself been
	 * string-escaped.
	 */
	public static final String BILL_LINK_REGEX_MULTILINGUAL = "href.*?\"\\{billformUrl\\}\\\\\"";
	
	public static final String DYNRESOURCE = "DYNRESOURCE";
	
	public static final String MQANDSCHDULEJOB_TYPE = "async-devops-testmqschedule-job";
	
	public static final String RECOVERSYSERRORJOB_TYPE = "async-devops-recoversyserror-job";
	
	public static final String SEPARATESTORAGEKEY = "separateStorageKey";
	public static final String BUSINESSOBJECTDATASOURCE = "businessObjectDataSource";
	

	public static final String NOLOGINREQUIRED = "noLoginRequired";

	public static final String NOLOGINGLOBALSESSIONID = "noLoginGlobalSessionId";
	
	/**
	 * This is a SimpleDateFormat-style pattern with a 24-hour clock field (HH).
	 */
	public static final String TIME_FORMAT = "HH:mm:ss";
	
	public static final String COMMA = ",";
	
	public static final String PERIOD = ".";
	
	public static final String LEFT_SQUARE_BRACKETS = "[";
	
	public static final String RIGHT_SQUARE_BRACKETS = "]";
	
	public static final String PERCENT = "%";
	
	public static final String SPLITSTR = "_";
	
	public static final String NUMBER = "number";
	
	public static final String SHARP = "#";

	public static final String MINUS_SIGN = "-";

	public static final String MIGRATE = "migrate";
	
	// 审批流迁移验证结果
	public static final String VALIDATE_SUCCESS = "S"; // 成功
	
	/**
	 * These are one-letter migration validation codes: S for success above, F here, and D for
	 * default below.
	 */
	public static final String VALIDATE_FAIL = "F"; // 失败
	
	public static final String VALIDATE_DEFAULT = "D"; // 默认
}
