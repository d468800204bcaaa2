/*
 * Holds the string keys and fixed values that the validators share: keys of the map passed between
 * validator calls, names of element and process properties, and the info-type values that tag each
 * result. ENTITYNUMBER and PROPERTY_ENTITYNUMBER share the literal "entityNumber", so either one
 * reads the same map entry. The class holds only constants, and its private constructor prevents
 * instances.
 */
package kd.bos.workflow.validation.validator.util;

/**
 * 校验服务常量定义
 *
 */
public final class ValidatorConstants {
    
    //common key
    public static final String ENTITYNUMBER = "entityNumber";
    /**
     * Key under which the key map holds the BpmnModel. WaitTaskValidator casts the value to
     * BpmnModel and accepts its absence.
     */
    public static final String BPMNMODEL = "bpmnModel";
    /**
     * Holds the condition rule's type, which WaitTaskValidator puts into the map before it
     * collects rule data.
     */
    public static final String RULETYPE = "ruleType";

    //keys
    public static final String PROC = "proc";
    public static final String MODEL="model";
    /**
     * validate writes this value under KEY_INFOTYPE in its copied key map. The three info types
     * are distinct strings, so they can be compared by equals.
     */
    public static final String INFO_TYPE_SE = "systemError";//监控
    public static final String INFO_TYPE_E = "error";//错误
    /**
     * Same literal that WaitTaskValidator sets directly on the mismatch warning, so a comparison
     * against this constant matches those entries.
     */
    public static final String INFO_TYPE_W = "warning";//警告

    // 用户任务属性常量定义
    public static final String PROPERTY_ENTITYNUMBER = "entityNumber";
    public static final String PROPERTY_PROCESSINGPAGE = "processingPage";
    public static final String PROPERTY_PROCESSINGMOBILEPAGE = "processingMobilePage";
    public static final String PROPERTY_DECISIONOPTIONS = "decisionOptions";
    public static final String PROPERTY_ALLOWNEXTPERSONSETTING = "allowNextPersonSetting";
    public static final String PROPERTY_CIRCULATE = "circulate";
    public static final String PROPERTY_SENSITIVEFIELDDATA = "sensitiveFieldData";
    public static final String PROPERTY_PARTICIPANT = "participant";
    public static final String PROPERTY_DISPLAYINFO = "displayInfo";
    public static final String PROPERTY_FORMKEY = "formKey";                // 任务的处理表单
    public static final String PROPERTY_MOBILFORMKEY = "mobilFormKey";		// 任务的移动端处理表单
    public static final String PROPERTY_EXTENDBTNS = "extendBtns";	        // 拓展按钮配置
    public static final String PROPERTY_BATCHAPPROVEDEC = "batchApproveDec";// *批量*审批通过
    public static final String PROPERTY_BATCHREJECTDEC = "batchRejectDec";  // *批量*审批拒绝 
    public static final String PROPERTY_BATCHREJECTNODE = "batchRejectNode";// *批量*审批驳回	
    public static final String PROPERTY_OPERATIONWHENSAVE = "operationWhenSave";//保存时验证
    public static final String PROPERTY_OPERATIONWHENSUBMIT = "operationWhenSubmit";//提交时验证
    public static final String PROPERTY_OPERATIONWHENREJECT = "operationWhenReject";//拒绝时验证
    
    // 流程属性常量定义
    public static final String PROPERTY_ENTRABILL = "entraBill";	
    
    // 流程和人员属性ID常量定义
    public static final String PROPERTY_BUSINESSID = "businessId";		    // 业务ID
    public static final String PROPERTY_ORGUNITID = "orgUnitId";			// 业务单元ID
    public static final String PROPERTY_BILLEXCEPTIONOP = "billExceptionOp";// 单据异常操作
    public static final String PROPERTY_DATASIGNEDVERIFY = "datasignedverify";// 安全执行数据签名校验
    
    // key
    public static final String KEY_DEFAULTDESCRIPTION = "defaultDescription";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SECONDTITLE = "secondTitle";
    public static final String KEY_OBJNAME = "objName";
    /**
     * Used as a key both in the collector params map and in the key map, and each time it holds a
     * localized label.
     */
    public static final String KEY_OBJTYPE = "objType";
    /**
     * Holds the localized description of the checked item. WaitTaskValidator replaces it before
     * each collection, so a value can outlive its section if it is not replaced.
     */
    public static final String KEY_INFO = "info";
    /**
     * Takes one of the INFO_TYPE_* values. validate sets it to INFO_TYPE_SE for the whole element.
     */
    public static final String KEY_INFOTYPE = "infoType";
    public static final String KEY_ACTIVITYID = "activityId";
    public static final String KEY_PROPERTY = "property";
    public static final String KEY_EXTRACTUSERITEMS = "extractUserItems";
    public static final String KEY_PROCMACRO = "procMacro";
    public static final String KEY_PROCESSTYPE = "processType";
    public static final String KEY_BILLENTITYMETA = "billEntityMeta";//单据实体元数据
    public static final String KEY_BILLFORMENTITYMETA ="billFormEntityMeta";//单据表单实体元数据
    public static final String KEY_ELEMENTTYPE = "elementType";//元素类型:节点/连接线
    public static final String KEY_PARENTFIELDID = "parentFieldId";//父级字段标识
    public static final String KEY_NODEID = "nodeId"; // 节点ID
    public static final String KEY_ISBIZFLOWENTITYVALID = "isBizFlowEntityValid";//业务和流程的单据是否一致
    
    // 消息相关类型
    public static final String SIGNATURE = "signature";//电子签名
    public static final String PROCESSNUMBER = "processNumber";
    
    // 外部入参扩展
    public static final String SSCAPPROVALS = "sscApprovals";
    public static final String FLOWELEMENTS = "flowElements";
    
    public static final String HR_ACTIVITY_TYPE = "HRActivity";
    
    /**
     * The private constructor and the final class together prevent both instances and subclasses.
     */
    private ValidatorConstants() {
    	// 工具类不允许创建实例
    }

}
