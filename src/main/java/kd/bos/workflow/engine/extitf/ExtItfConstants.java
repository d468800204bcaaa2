/*
 * Holds the string keys, JSON format templates and method names that the external interface
 * executors share. A configuration is a JSON object whose type field picks an executor in
 * ExtItfExecutorFactory and whose value field carries the target, such as a class name or an
 * object with a script number. Optional microservice and params fields ride along with it. The
 * METHOD_* values are method names called by reflection, and several of them match methods
 * declared in WorkflowPlugin.
 */
package kd.bos.workflow.engine.extitf;

public final class ExtItfConstants {

	public static final String ABBREVIATION = "extitf";

	public static final String ID = "id";

	public static final String NAME = "name";
	
	public static final String TYPE = "type";
    
    public static final String VALUE = "value";
    
    /**
     * The KingScript executor reads the script path from the value object under this key; a
     * missing key counts as an empty path and raises an error.
     */
    public static final String NUMBER = "number";

    public static final String PARAMS = "params";
    
    public static final String CLAZZ = "class";
    
    public static final String MICROSERVICE = "microservice";
    
    public static final String OPERATION_FORWARD = "forward";
    
    public static final String OPERATION_FORWARD_NAME = "forward_name";

    public static final String OPERATION_WITHDRAW = "withdraw";
    
    public static final String OPERATION_WITHDRAW_NAME = "withdraw_name";

    /**
     * 普通插件：type 和 value 
     */
    public static final String TEMPLATE_COMMON = "{\"type\":\"%s\", \"value\":%s}";
    
    /**
     * 以微服务方式调用的插件 ： type、microservice、和 value
     */
    public static final String TEMPLATE_PLUGIN_MICROSERVICE = "{\"type\":\"%s\", \"microservice\":%s, \"value\":%s}";
    
    /**
     * Same as the microservice template plus params; only type is wrapped in quotes, so
     * microservice, value and params must be formatted as ready JSON literals, for example a
     * quoted string or an object.
     */
    public static final String TEMPLATE_PLUGIN_MICROSERVICE_PARAMS = "{\"type\":\"%s\", \"microservice\":%s, \"value\":%s, \"params\":%s}";
    
    /**
     * 带参数的插件 ： type、value和params
     */
    public static final String TEMPLATE_PLUGIN_PARAMS = "{\"type\":\"%s\", \"value\":%s, \"params\":%s}";

    /**
     * Closes a key, adds a quoted placeholder and a comma separator. The last key below spells out
     * its own ending so there is no trailing comma, giving {"forward":"%s", "forward_name":"%s",
     * "withdraw":"%s", "withdraw_name":"%s"} with four placeholders.
     */
    private static final String OPERATION_SUFFIX = "\":\"%s\", ";
    
    /**
     * 前加签和转签需要通过外部接口进行处理
     */
    public static final String TEMPLATE_OPERATION_VALUE = "{\"" + OPERATION_FORWARD + OPERATION_SUFFIX + "\"" + OPERATION_FORWARD_NAME + OPERATION_SUFFIX + "\""+ OPERATION_WITHDRAW + OPERATION_SUFFIX + "\""+ OPERATION_WITHDRAW_NAME + "\":\"%s\"}";
    
	/**
	 * 计算参与人方法
	 */
	public static final String METHOD_PARTICIPANT_PARSER = "calcUserIds";
	
	/**
	 * 根据条件计算参与人方法
	 */
	public static final String METHOD_CALCULATE_PARTICIPANT = "filterParticipant";
	
	/**
	 * 判断是否有可选的跳转分支
	 */
	public static final String METHOD_CONDITION_PARSER = "hasTrueCondition";
	
	/**
	 * 监听方法
	 */
	public static final String METHOD_LISTENER = "notify";
	
	/**
	 * 监听方法-撤回
	 */
	public static final String METHOD_LISTENER_WITHDRAW = "notifyByWithdraw";
	
	/**
	 * These name methods that also appear in WorkflowPlugin, formatFlowRecord and
	 * formatFlowRecords among them; the executors invoke plugin methods by name, so the string and
	 * the method name must match exactly.
	 */
	public static final String METHOD_FORMAT_FLOWRECORD = "formatFlowRecord";
	
	public static final String METHOD_FORMAT_FLOWRECORDS = "formatFlowRecords";
	
	public static final String METHOD_FORMAT_TRD_PRINTRECORDS = "formatTrdPrintRecords";
	
	public static final String METHOD_SUBJECT_PARSE = "parseBillSubject";
	
	public static final String METHOD_TIME_CONTROL = "getExpireTime";

	public static final String METHOD_LISTENER_CANWITHDRAW = "canWithdraw";
	
	public static final String METHOD_LISTENER_BEFORETASK = "beforeHandleTask";

	public static final String METHOD_LISTENER_HANDLETASK = "handleTask";
	
	public static final String METHOD_LISTENER_AFTERTASK = "afterHandleTask";
	
	public static final String METHOD_LISTENER_TASKOPERATIONPLUGIN = "executeTaskOperation";

	public static final String METHOD_LISTENER_CUSTOMBUSINESS = "getJointAuditResult";
	
	public static final String METHOD_CUSTOMAPPROVALRECORD = "getCustomApprovalRecordGroup";
	
	public static final String  METHOD_CALLACTIVITYMULTIINST_DIMENSIONVALUES = "getCallActivityMultiInstDimensionValues";
	/**
	 * 获取pushbeid状态
	 */
	public static final String METHOD_GETPUSHSTATUS = "getPushStatusInfo";

	/**
	 * 获取单据权限接口
	 */
	public static final String METHOD_GETPERMISSIONS = "getBillPermissions";
	
	public static final String METHOD_AFTERSUSPENDPROCESS = "afterSuspendProcess";

	public static final String METHOD_AFTERACTIVEPROCESS = "afterActiveProcess";
	
    /**
     * Same text as CLAZZ. ExtItfExecutorFactory matches it, together with SCRIPT, KINGSCRIPT and
     * OPERATION below, exactly and case-sensitively, and any other type string gets the default
     * executor.
     */
    public static final String PLUGIN = "class";

    public static final String SCRIPT = "script";
    
	public static final String KINGSCRIPT = "KingScript";

	public static final String OPERATION = "operation";

	public static final String FUNCTION = "function";
    
    /**
     * 数据验证插件方法
     */
    public static final String METHOD_VALIDATE = "validate";

    public static final String METHOD_CALALLOWVIEWCHATPROCESS = "hasViewFlowChartPermProcessInstance";

	public static final String METHOD_FILTERAPPROVALRECORDBYAUTH = "filterApprovalRecordByAuth";

	/**
	 * 新增、更新代理参数扩展插件时的过期处理方法
	 */
	public static final String METHOD_EXPIREPLUGIN = "expirePluin";
    
    /**
     * 表单自定义参数KEY
     */
    public static final String EXTITF_PARAMETER_VALUE = "extItf_parameter_value";
    
    public static final String ENTRANCEFLAG = "entranceFlag";
    
    public static final String PLUGINPARAMS = "pluginParams";

    public static final String HIDEPARAMETERCONFIG = "hideParameterConfig";
    
	/**
	 * 类型 - 字符串
	 */
	public static final String PARAMSTYPE_STRING = "String";
	
	/**
	 * 类型 - 长整型
	 */
	public static final String PARAMSTYPE_LONG = "Long";
	
	/**
	 * 类型 - 高精度小数
	 */
	public static final String PARAMSTYPE_BIGDECIMAL = "BigDecimal";
	
	/**
	 * 类型 - 布尔
	 */
	public static final String PARAMSTYPE_BOOLEAN = "Boolean";

	/**
	 * 审批记录项的分组名称手动更改逻辑外部接口
	 */
	public static final String METHOD_GROUPNAMEFORAPPROVALRECORD = "resetYZJGroupProperty";

	/**
	* 审批参数扩展插件扩展 临时方法
	 */
	public static final String METHOD_VALIDATEPLUGIN = "validatePlugin";

	/**
	 * 取消任务执行方法_用于BOT流程
	 */
	public static final String METHOD_AFTERCANCELTASK = "afterCancelTask";

	/**
	 * The private constructor keeps this constant holder from being instantiated.
	 */
	private ExtItfConstants() {
    }
    
}
