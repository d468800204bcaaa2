/*
 * Turns raw workflow settings into typed answers, each with its own default. Values come mainly
 * from four places: the configuration center through WfComConfigurationUtil, per-org application
 * parameters cached by SystemParamServiceHelper, the platform's global configuration, and the
 * message service's channel configs. Several engine switches read global configuration first and
 * use the configuration center only when the global value is null. All methods are static and
 * share no state apart from the logger. Most getters catch lookup or parse failures and return a
 * fixed default, and those defaults differ from key to key. The only save writes the cross-tenant
 * whitelist row in wf_confcenter.
 */
package kd.bos.workflow.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ConfigServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.impl.cmd.task.dto.FilterApprovalRecordPluginData;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.handler.StandardChannel;
import kd.bos.workflow.exception.WFConfigurationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfComConfigurationUtil;

import org.apache.commons.lang.BooleanUtils;

public class WfConfigurationUtil {
    /**
     * Shared by the methods below to record warnings and errors when a stored value cannot be read
     * or parsed.
     */
    protected static Log logger = LogFactory.getLog(WfConfigurationUtil.class);
    /**
     * Most constants in this block are setting names. They are looked up in the configuration
     * center, the global configuration or the application parameters, so each text must match the
     * stored key exactly. A few are JSON member names or column names instead, noted where they
     * are used.
     */
    public static final String KEY_ENGINE_VERSION = "workflow.engine.version";
    // 流程是否同步执行
    public static final String KEY_SYNC_RUNNING = "workflow.runtime.sync";
    public static final String KEY_IDEMPOTENT_EXECUTE = "workflow.runtime.idempotent";
    public static final String KEY_IDEMPOTENT_EXECUTE_USE_OLD_LOGIC = "workflow.runtime.idempotent.useOldLogic";
    /**
     * Read by isEnableMicroservice. An unset key means microservice mode is on, and once set only
     * the exact text "true" keeps it on.
     */
    public static final String KEY_MICROSERVICE_EXECUTE = "workflow.runtime.microservice";
    public static final String KEY_BATCHSETTING_INITIALIZE = "workflow.initialize.batchSetting";
    public static final String KEY_SCHEDULE_DELETER3TABLEDATAS = "workflow.schedule.deleteR3TableDatas";
    public static final String KEY_SCHEDULE_DELETER3TABLEDATAS_COUNT = "workflow.schedule.deleteR3TableDatasCount";
    public static final String KEY_BILLRELATIONGRAPH_SERVERRENDER = "workflow.relationGraph.serverRender";
    public static final String KEY_BILLRELATIONGRAPH_STACKSIZE = "workflow.relationGraph.stackSize";
    public static final String KEY_BILLRELATIONGRAPH_STACKIDSLIMIT = "workflow.relationGraph.stackIdsLimit";
    public static final String KEY_BILLRELATIONGRAPH_MAXLEVEL = "workflow.relationGraph.maxLevel";
    public static final String KEY_BILLRELATIONGRAPH_LEVELMAXCOUNT = "workflow.relationGraph.levelMaxCount";
    public static final String KEY_BILLRELATIONGRAPH_REGIStER_TARGET_NUMBER_LIMIT = "workflow.relationGraph.registerTargetNumberLimit";
    public static final String KEY_BILLRELATIONGRAPH_CLOSE_CYCLE = "workflow.relationGraph.closeCycle";
    public static final String KEY_BILLRELATIONGRAPH_RECORDRELATIONDATA = "workflow.relationGraph.recordRelationData";
    public static final String KEY_PROCTEMPLATE_CONTROLINTENSITY = "workflow.procTemplate.controlIntensity";
    public static final String KEY_ANALYSIS_FILTERITEMSIZELIMIT = "workflow.analysis.filterItemSizeLimit";
    public static final String KEY_EXTENSION_FLOWCHART = "workflow.extension.flowchart";
    public static final String KEY_OPERATION_OPTIONVARIABLEVALUELEN_LIMIT = "workflow.config.operationVariableValueLenLimit";
    // 是否启动流程引擎：true，否：false
    public static final String ENGINESTART = "workflow.engine.start";
    // 租户id集合
    public static final String TENANTSID = "workflow.tenant.ids";
    // 是否启用异步消息机制：1、true；2、false
    public static final String ASYMSGMODEL = "workflow.async.schedule";
    // 是否是性能测试
    public static final String PERFORMANCETEST = "workflow.performance.test";
    // processModel缓存最大值
    public static final String WORKFLOWPROCESSLIMIT = "workflow.processcache.limit";
    /**
     * Read by canUseAutoTesting through getBooleanConfigCenterVal, so only the exact String "true"
     * enables it.
     */
    public static final String KEY_AUTOTEST_ENABLE = "workflow.autotest.enable";
    /**
     * Read by needFilterData. Blank and "true" both mean filtering applies.
     */
    public static final String KEY_FILTER_PROCESSDATA = "workflow.processdata.filter";
    public static final String KEY_FILTER_CONFLICTINGTASKS = "workflow.filter.conflictingTasks";
    public static final String KEY_TIMERJOBQUERYLIMIT = "workflow.timerjob.querylimit";
    public static final String KEY_TIMING_TIMERJOBQUERYLIMIT = "workflow.timerjob.timingquerylimit";
    /**
     * Read by getConfigChoosePersonSize, which clamps the stored number to at most 200.
     */
    public static final String KEY_CHOOSEPERSONLIMIT = "workflow.chooseperson.limit";
    /**
     * Read by getConfigCirculateLimit, which applies the same 50 default and 200 ceiling as the
     * choose-person limit.
     */
    public static final String KEY_CIRCULATE_LIMIT = "workflow.circulate.limit";
    public static final String KEY_MAINORGDEFAULT = "workflow.relation.mainorgdefault";
    /**
     * Read by getMaxSizeOfMultiInstances. An unset, empty or non-numeric value gives 20.
     */
    public static final String KEY_MULTIINSTMAXSIZE = "workflow.multiinst.maxsize";

    public static final String YZJ_GENERATE_TODO_URL = "yzj_generatetodo";
    public static final String YZJ_HANDLE_TODO_URL = "yzj_handletodo";
    public static final String LIGHTAPPID = "task_appid";
    public static final String LIGHTAPPSECRET = "task_appsecret";

    // 公共号消息地址，云之家
    public static final String YZJ_PUB_MESSAGE_URL = "pub_messageurl";
    public static final String EID = "yzj_eid";
    public static final String YZJ_AUTH_URL = "yzj_auth";
    public static final String YZJ_PUB_APP_ICON = "pub_appicon";
    public static final String YZJ_PUB_APP_NAME = "pub_appname";
    public static final String YZJ_PUB_ID = "yzjpub";
    public static final String YZJ_PUB_SERCET = "pub_sercet";

    // 工作流库路径
    public static final String WFPATH = "application/WFS/wf";

    public static final String DIRECTLY_CLEAR_JOB = "workflow.runtime.directlyClearJob";        //直接清理job参数
    public static final String USE_CLEAN_FRAME = "workflow.runtime.usecleanFrame";        //使用清理框架
    public static final String ENABLED_ZIP_PROCDEFID = "workflow.runtime.enabledZipProcDefId";        //对指定流程开启变量压缩
    public static final String ALLOW_CHANGE_VALUE_PROPERTIES = "workflow.runtime.allowChangeValueProperties";        //允许修改值的属性
    public static final String ENABLE_PROCESS_MIGRATION = "workflow.config.enableProcessMigration"; // 开启流程迁移
    public static final String ENABLE_FIND_CIRCLEPATH_LIMIT = "workflow.config.enableFindCirclePathLimit"; // 开启循环路径查找限制
    public static final String FIND_CIRCLEPATH_TIMES_LIMIT = "workflow.config.findCirclePathTimesLimit"; // 循环路径查找的最大次数限制
    public static final String FIND_CIRCLEPATH_METHOD_CONTROL = "workflow.config.findCirclePathMethodControl"; // 循环路径查找的计算方式
    public static final String ADMIN_ABANDON_OPTION_CONFIG = "workflow.config.abandonOption"; // 废弃操作配置
    public static final String CONTINUE_WHEN_VALIDATE_FAILED = "workflow.config.continueWhenValidateFailed"; //校验失败时是否继续
    public static final String ENTITY_APPLICATION_MAPPING_CONFIG = "workflow.config.entityApplicationMapping"; //实体与应用的映射关系
    public static final String THREE_TIMER_TASKS = "workflow.jobs.splitMultiTimerTasks";   //是否拆分多个定时任务
    /**
     * Read only by isSerialJobMqOptimizeEnabled. An absent value enables the optimization. Any
     * stored value other than exactly "true" disables it.
     */
    private static final String KEY_SERIAL_JOB_MQ_OPTIMIZE = "workflow.jobs.serialJobMqOptimize";

    // 获取排序规则，true：降序，false：升序
    public static final String ISRECORDSORTDESC = "isrecordsortdesc";
    // 是否回写云之家待办
    public static final String ISRETURNTOYZJTODO = "isreturntoyzjtodo";
    // 获取是否支持单据强控
    public static final String IFSTRONGCONTROL = "issupportstrongcontrol";
    // 是否显示设置页面
    public static final String DISPLAYSETTING = "displaysetting";
    // 获取设置页面显示字符
    public static final String DISPLAYINFO = "displayinfo";
    // 获取查询数据权限时对数据管理员的的设置
    public static final String ISQUERYSUPER = "isquerysuper";
    // 查找上级是否使用新规则
    private static final String IS_SUPERIOR_USE_NEW = "issuperiorusenew";
    // 获取单据是否显示反馈tab
    public static final String ISSHOWTABFEEDBACK = "isshowtabfeedback";
    public static final String ALLOWNEXTPARTICIPANT = "isallownextparticipant";

    public static final String DENYRETRY = "denyRetry";

    public static final String ACQUIRESTEP = "acquireStep";

    public static final String ACQUIRESTEPBEC = "acquireStepBec";
    public static final String ACQUIRECOUNTBEC = "acquireCountBec";
    // 是否显示右侧边栏
    public static final String SHOWRECORDSIDEBAR = "isshowrecordsidebar";

    private static final String SHOWMOBRECORDTABBAR = "isshowmobrecoedtabbar"; // 手机审批记录TAB 页

    public static final String CURRENCYFORMAT = "iscurrencyformat";

    public static final String IGNORENOTHROUGHNODE = "isignorenothroughnode";

    public static final String CANCELDEFAULTDECISION = "iscanceldefaultdecision";

    public static final String USEAUTOTESTING = "canuseautotesting";

    /**
     * Global configuration key. isProdEnvironment treats only the exact value "prod" as production
     * and never looks at the configuration center.
     */
    public static final String PRODENVIRONMENT = "env.type";

    /**
     * These four switches, together with the independent-deployment key below, are read from
     * global configuration first. The configuration center is consulted only when the global value
     * is null.
     */
    public static final String BECEVENTDISABLE = "workflow.engine.disableBecEventTrigger";
    public static final String EVENTDISABLE = "workflow.engine.disableInnerEvent";
    public static final String JOBLOGDISABLE = "workflow.engine.disableJobLog";
    public static final String OPERATIONLOGDISABLE = "workflow.engine.disableOperationLog";
    public static final String ENGINEDEPLOYIDEPENDENT = "workflow.engine.independent";

    /**
     * These are application parameter names, read through safeGetValue at the request user's main
     * org. NEEDSENDALLPHONEANDEMAIL is the exception: it is read at the parameter root org.
     */
    private static final String NEEDWITHDRAWMSGFIELD = "needwithdrawmsg";
    private static final String NEEDENDPROCMSGFIELD = "needprocendmsg";
    private static final String NEEDCOORDINATEREQMSGFIELD = "needcoordinatereqmsg";
    private static final String NEEDCOORDINATEREPLYMSGFIELD = "needcoordinatereplymsg";
    private static final String NEEDPREADDSIGNMSGFIELD = "needpreaddsignmsg";
    private static final String NEEDDATASIGNED = "needdatasigned";
    private static final String NEEDSENDALLPHONEANDEMAIL = "needsendallphoneandemail";

    /**
     * APPROVALVIEWPAGE holds a JSON object keyed by device type. getApprovalViewPageByDeviceType
     * returns the member named by its argument.
     */
    public static final String APPROVALBILLPAGE = "approvalbillpage";
    public static final String APPROVALBILLPAGE_PC = "approvalbillpage_pc";
    public static final String APPROVALBILLPAGE_MOB = "approvalbillpage_mob";
    public static final String APPROVALVIEWPAGE = "approvalviewpage";
    public static final String APPROVALVIEWPAGE_PC = "approvalviewpage_pc";
    public static final String APPROVALVIEWPAGE_MOB = "approvalviewpage_mob";
    public static final String SHOWINTERACTIONMSG = "showinteractionmsg";
    public static final String BILLNOWITHNAME = "billnowithname"; // 单据名称附带单号的开关
    public static final String VIEWCHARTWITHOUTSUBMIT = "viewchartwithoutsubmit"; // 未提交时查看流程图的开关
    private static final String MUSTSTARTUPCONDITION = "muststartupcondition"; // 启动条件为必填

    /**
     * The same parameter name is read at the root org by needForceControlWfAdminData and at the
     * user's main org by isFilterDataByOrg, so the two getters can disagree.
     */
    public static final String FILTERDATABYORG = "filterdatabyorg";

    public static final String INTERSECTION_SEND_MESSAGE = "intersectionsendmessage"; // 发送消息时是否取交集

    public static final String PROCESSADDRESSBYORG = "addressbyorg";

    public static final String FILTERINGPOLICY = "filteringpolicy";

    public static final String FINDTHEONLYPROCESS = "findtheonlyprocess";

    public static final String ISOPENWORKCALENDAR = "isopenworkcalendar"; // 是否开启工作日历

    /**
     * The stored value is a JSON object. Its entityNumber member holds either "all" or a comma
     * list of form ids, which isStopSubmitWhenNextPersonEmpty matches against a form id.
     */
    public static final String STOPPROCESSWHENNEXTPERSONEMPTY = "stopProcessWhenNextPersonEmpty";
    public static final String STOPPROCESSWHENNEXTPERSONEMPTY_KEY_ENTITYNUMBER = "entityNumber";
    public static final String STOPPROCESSWHENNEXTPERSONEMPTY_VALUE_ENTITYNUMBER_ALL = "all";
    public static final String DEPTPRINCIPALPREFER = "deptprincipalprefer";

    public static final String USEPRINCIPALWHENSUPERIOREMPTY = "useplwhensupempty";

    /**
     * Only the presence of this key is checked. isNotDelayTriggerOperation returns true when it is
     * absent and false for any stored value, even "false".
     */
    private static final String OPERATIONDELAYTRIGGER = "operationdelaytrigger";

    private static final String NET_MUTUALLY_EXCLUSIVE = "workflow.scheme.netMutuallyExclusive";

    private static final String ERRORCODESTRATEGY = "workflow.error.errorCodeStrategy";

    /**
     * Column names of the wf_confcenter entity. They are used when rows are queried in bulk by
     * getConfigCenterVals and when the cross-tenant whitelist row is read and updated.
     */
    private static final String VALUE = "value";
    private static final String KEYWORD = "key";

    private static final String ENABLEPRECOMPUTORSTORAGE = "enablePreComputorStorage";

    private static final String ENABLEAFTERAUDITPRECOMPUTORSTORAGE = "enableAfterAuditPreComputorStorage";

    public static final String APPROVALFORMKEY = "approvalFormKey";

    public static final String ENABLEUSERNAMEREPEATFORMAT = "enableUserNameRepeatFormat";

    public static final String SHOWTRDAPPROVALRECORD = "showTrdApprovalRecord";
    public static final String PRINTTRDAPPROVALRECORD = "printTrdApprovalRecord";

    // 是否启用业务流程
    private static final String STARTBIZFLOW = "startbizflow";

    /**
     * Field names stored under this key are put in front of a fixed list by
     * getKeepFieldsInVariable.
     */
    public static final String HIVARINSTKEEPFIELDS = "db.wf.hivarinst.keepFields";

    private static final String CONTROLCIRTHPATHNUM = "controlCirthPathNum";

    public static final String REPAIRTASKSTEP = "support.history.repairTaskStep";

    /**
     * Holds a JSON object that maps entity numbers to app ids. getAppIdForEntityNumber reads it.
     */
    public static final String CHECKRIGHTAPPIDS = "workflow.task.checkRightAppIds";
    public static final String MSG_NEEDCHECKRIGHTAPPID = "msg.needCheckRightAppId";

    public static final String SENSITIVEFIELDCOUNT = "workflow.sensitiveField.selectcount";

    public static final String MAXBATCHDEALCOUNT = "workflow.batch.maxcount";

    /**
     * 列表页同步处理任务最大数量
     */
    public static final String SYNCCOMPLETETASKBATCHCOUNT = "workflow.billApproval.syncCompleteTaskBatchCount";

    /**
     * 列表页是否同步处理任务
     */
    public static final String SYNCCOMPLETETASK = "workflow.billApproval.syncCompleteTask";

    public static final String SHOWSENSITIVECHANGE = "showsensitivechange";

    public static final String SENSITIVECHANGECWITCH = "sensitiveswitch";

    public static final String SENSITIVEFIELDSENTRYTHRESHOLD = "workflow.sensitiveField.sensitiveFieldsEntrythreshold";

    public static final String SENSITIVEPERMIOPERATELIST = "workflow.sensitiveField.sensitivePermiOperateList";

    public static final String ENABLESENSITIVEFIELD = "workflow.sensitiveField.enableSensitiveField";

    public static final String REPEATERCONTROL = "repeaterControl";

    private static final String CLOSEDIMENSIONRECORD = "closedimensionrecord";

    private static final String CHOOSEPERSON = "chooseperson";

    private static final String NONEEDCHECKADDSIGNNODETYPES = "noNeedCheckAddSignNodeTypes";

    private static final String SUSPEND = "workflow.config.suspend";

    private static final String WFARCHIVESERVICE = "wfarchiveservice";

    private static final String ALLWOEXTENDTASKBUSINESSFIELD = "workflow.task.allwoExtendTaskBusinessField";

    private static final String REPAIREHICOMMENTCOMPLETE = "workflow.hitaskinst.repaireHiCommentComplete";

    private static final String REPAIREHICOMMENTDISPLAYPROPERTYCOMPLETE = "workflow.hitaskinst.repaireHiCommentDisplayProperty";

    private static final String REPAIREMSGRECEIVERCOMPLETE = "msg.msgreceiver.repaireMsgReceiverFinish";

    private static final String REPAIREMSGCONTENTSUMMARYFINISH = "msg.msgreceiver.repaireMsgContentSummaryFinish";

    private static final String ISENABLEOTHERLANG = "workflow.isEnableOtherLang";

    private static final String SINGLETABLEQUERY= "workflow.hitaskinst.singleTableQuery";

    private static final String ENABLEHITASKINSTBUSINESSFIELD = "workflow.hitaskinst.enableHitaskBusinessField";

    private static final String NEEDUPDATEEXTFIELDENTITYNUMBERS= "workflow.task.needUpdateExtFieldEntitynumbers";

    public static final String DISABLEUSERAVATARBADGE = "msg.disableUserAvatarBadge";

    public static final String OPENCHANNELEXTRALURLBYOPENURL = "msg.channel.openextralurl";

    private static final String SHOWBILLAPPROVALRECORD = "showBillApprovalRecord";

    private static final String OPTIMIZELOGICFORLINKMESSAGE = "optimizeLogicForLinkMessage";

    public static final String SHOWURLINWFSMSMSG = "showurlinwfsms";

    private static final String VARBLACKLIST = "workflow.runtime.varblacklist";
    // 工作流流程实例自动修复
    private static final String ISAUTOREPAIRSYSERRORPROCESSINSTANCES = "workflow.devops.isAutoRepairSysErrorProcessInstances";

    private static final String REMOVINGTIMEJOBLOG = "workflow.runtime.removeTimingLogImmediately";

    private static final String NEXT_NODE_PRECOMPUTATION = "next_node_precomputation";

    private static final String DISABLEAPIPERM = "workflow.api.disableApiPerm";

    private static final String DISABLEAPIPERMV1 = "workflow.api.disableApiPermV1";

    private static final String DISABLEAPIORGPERM = "workflow.api.disableApiORGPerm";

    private static final String REPAIRSYSERRORPROCESSINSTANCESSIZE = "workflow.devops.repairSysErrorProcessInstancesSize";

    private static final String ISAUTOREPAIRSYSERRORRECORDJOB = "workflow.devops.isAutoRepairSysErrorRecordJob";

    private static final String FIRSTADDRESSASSIGNPERSONPROCESS="workflow.runtime.firstAddressAssignPersonProcess";

    private static final String ENABLELOCKFORUPDATECONCURRENTDATA="workflow.runtime.enableLockForUpdate";

    private static final String NOTRESTARTBYREJECTBACKTONODE="workflow.addressing.notRestartByRejectBackToNode";

    private static final String RESTART="workflow.addressing.restart";

    private static final String RESTARTADDRESSBYTIME = "workflow.addressing.restartAddressByTime";

    private static final String ALLOWHTMLTAGCHANNELS = "msg.channel.allowhtmltagchannels";

    private static final String SHOWUSERWITHOUTORG = "workflow.showUserWithoutOrg";

    private static final String SHOWALLUSERFORINTERNAL = "workflow.showAllUserForInternal";

    public static final String ENGINESENDEVTTHRESHOLD = "bec.engine.sendEvtMqThreshold";

    private static final String KEEPUNDEALTASK = "keepUndealTask";

    private static final String REJECTTOBACKANDRECALCULATIONPARTICIPANT = "workflow.runtime.rejectToBackAndRecalculationParticipant";

    private static final String REJECTTOBACKANDAUTOMATICPROCESSINGFAILURE = "workflow.runtime.rejectToBackAndAutomaticProcessingFailure";

    private static final String BILLWITHDRAWJUMPTOUSERNODE = "workflow.runtime.billWithdrawJumpToUserNode";

    private static final String SERVICEAPIDISABLE = "workflow.serviceapi.disableApiPerm";

    public static final String ENGINEIFNEEDSUBAPP = "bec.engine.ifNeedSubApp";

    private static final String ALLOWSELECTDEVOPSINDICATORCOUNT = "workflow.devops.allowselectdevopsindicatorcount";

    private static final String ALLOWONCEQUERYDEVOPSINDICATORCOUNT = "workflow.devops.once.allowselectdevopsindicatorcount";

    private static final String ISENABLEDEVOPSDATACOLLECTED = "workflow.devops.isEnableDevopsDataCollected";

    public static final String DISABLEAPPROVALRECORDOPTIMIZATION = "wf.approval.disableApprovalRecordOptimization";

    private static final String ENABLEGETCOMMENTFROMBASEDATA = "wf.commonauditcommenttree.enablegetcommentfrombasedata";

    private static final String DISABLERUNTIMEPARSELOGCOLLECT = "workflow.runtime.disableRuntimeParseLogCollect";

    public static final String BUSINESSFIELDISSUPPORTBIGINTFIELD = "wf.task.businessfield.isShowBigIntField";

    public static final String ALLOWBILLUNSUBMITAFTERUSERNODE = "allowunsubmitbacknode";

    private static final String FIRST_USER_HISTORY_APPROVAL_USER = "firstusehistuser";

    private static final String MAXIMUMOFCYCLESNUMBER = "workflow.engine.maximumOfCyclesNumber";

    public static final String USEROLDWITHDRAW = "wf.task.withdraw.useOld";
    /**
     * 【开关】-是否隐藏流程中未使用控制按钮
     */
    public static final String HIDEUNUSECONTROLS = "wf.bizflow.hideUnUseControls";
    /**
     * 【开关】-是否禁用消息中心的配额汇总功能,默认不禁用
     */
    private static final String MSG_DISABLEUSEQUANTITYSUMMARY = "msg.disableUseQuantitySummary";
    /**
     * 是否开启异步补偿功能，默认开启（true）
     */
    private static final String MSG_ISASYNCCOMPENSATIONENABLE = "msg.isAsyncCompensationEnable";

    /**
     * 是否开启委派和转办时补偿发送消息
     */
    private static final String MSG_ISCOMPENSATIONDELEGATEANDFILE = "msg.isCompensationOfDelegateAndFile";
    /**
     * 是否在登录之后纠正QS
     */
    private static final String MSG_ISCORRECTQSINFOSBYLOGIN = "msg.isCorrectQSInfosByLogin";
    /**
     * 用户登录时纠正QS信息的配置
     */
    private static final String MSG_CORRECTUSERQSINF = "msg.userLoginCorrectQSInfoConfig";
    /**
     * 是否开启已办配额纠正
     */
    private static final String MSG_CORRECTHANDLEDQS = "msg.correctHandledQS";
    /**
     * 每次纠正配额的数量上限
     */
    private static final String MSG_MAXDEALQSINFOSCOUNT = "msg.maxDealQSInfosCount";

    /**
     * 异步消息定时采集开始时间
     */
    private static final String WFDEVOPSASYNCMESSAGETIMINGSTARTTIME = "wf.devops.asyncmessage.timing.starttime";

    /**
     * bec 引擎转换配置
     */
    public static final String BECENGINETRANSFORM = "bec.engine.transformConfig";
    /**
     * 分离存储总开关
     */
    private static final String SEPARATESTORAGEMASTERSWITCH = "workflow.separateStorage.masterSwitch";

    /**
     * 页面缓存中主键的最大数量
     */
    private static final String MAXIMUMOFPKSINPAGECACHE = "workflow.separateStorage.maximumOfPksInPageCache";

    private static final String JUDGEBIZFLOWWHENASSIGNPERSON = "workflow.engine.judgeBizWhenAssignPerson";

    /**
     * 执行异常需要重试的错误码
     */
    private static final String RETRYERRORCODES = "workflow.engine.retryErrorCodes";

    private static final String RETRYERRORMSG = "workflow.engine.retryErrorMsgs";

    private static final String ALWAYSRETRYERRORCODE = "workflow.engine.alwaysRetryErrorCode";

    private static final String ALWAYSRETRYCOUNT = "workflow.engine.alwaysRetryThreshold";

    private static final String WFDEVOPSINDICATORRETENTIONDAYS = "wf.devops.devopsindicator.retention.days";

    private static final String ENABLEMSGBECEVENT = "msg.enableMsgBecEvent";

    private static final String DISABLEPRECOMPUTEPARTICIPANTPOSITION = "workflow.approval.disablePreComputeParticipantPosition";

    private static final String WFDEVOPSENABLEGROUPSMODEL = "wf.devops.enableIndicatorGroups";

    public static final String WFBIZFLOWSTARTBILLOPERATIONONLYHASONE = "wf.bizflow.start.billoperation.onlyhasone";

    public static final String BUSINESSEVENTSTART = "workflow.businessevent.start";

    private static final String IFSENDMQDIRECT = "workflow.engine.ifSendMqDirect";

    private static final String ENABLENEWRARTRELATIONFORM = "workflow.participant.enableNewRartRelationForm";

    public static final String FILTERAPPROVALRECORDBYAUTH = "workflow.monitor.filterPluginRecordByAuth";

    public static final String WF_ADMIN_LANG = "wf.admin.lang";

    public static final String REPAIREIDENTITYLINKCOMPLETE = "workflow.taskentity.repaireIdentityLinkComplete";
    // 升级办理人数据到任务
    public static final String REPAIRETASKHANDLELOGCOMPLETE = "workflow.taskentity.repaireTaskHandleLogComplete";

    public static final String ISNOTQUERYDATABYNEWSQL="workflow.isnotquerydatabynewsql";

    private static final String ISREPAIRWORKFLOWROLEINCLUDEADMINSUBCOMPLETE="workflow.role.isRepairWorkflowRoleIncludeAdminSubComplete";

    public static final String ISTRUSTHANDLE="workflow.delegate.isTrustHandle";

    public static final String EXPIRESENDMSGCARRYURL="workflow.expireSendMsgCarryUrl";

    private static final String HIDECOMPENSATETASKCONFIG = "workflow.designer.hideCompensateTaskConfig";

    public static final String CANWITHDRAWWHENREJECTTOUSERTASK = "wf.task.withdrawWhenRejectToUserTask";

    public static final String ALLOWWITHDRAWUSERTASK = "allowwithdrawusertask";

    public static final String ALLOWWITHDRAWSSCTASK = "allowWithdrawSSCTask";

    private static final String JUMPEMBEDDEDPAGEBYBILLTYPE = "jumpEmbeddedPageByBillType";

    public static final String GROUPNAMEFORAPPROVALRECORD = "workflow.groupNameForApprovalRecord";

    public static final String BYVERIFYSQL = "workflow.executeJob.notSaveByVerifySql";

    private static final String ISCALCULATECROSSTENANT="workflow.crossTenant.isCalculateCrossTenant";

    public static final String FORKJOINMEETINGSUPPLEMENTARYRULES = "workflow.forkjoin.meetJoinCondition.supplementaryRules";

    private static final String CROSSTENANTENTITYNUMBERWHITELIST="workflow.crossTenant.entityNumberWhiteList";

    private static final String RETRYSLOWQUEUE="bec.engine.retrySlowQueue";

    private static final String ALLOWDYNAMICFORMVALUETHANSPECIFIED="workflow.nodeTemplate.allowDynamicFormValueThanSpecified";

    public static final String WORKFLOW_ADMIN_GROUP_MAX_LEVEL = "workflow.adminGroupMaxLevel";

    public static final String APPROVALFORDOCUMENTLIST= "workflow.feature.approvalForDocumentList";

    public static final String EXISTSDELEGATEANDNOTTRANSFER="workflow.existsDelegateAndNotTransfer";

    private static final String SUBPROCDISPLAYTERMINATEDECISIONSCENE = "workflow.subProcess.displayTerminateDecisionScene";
 
    public static final String ISNONRECURSIONFINDTARGETPARTICIPANT="workflow.delegate.isNonRecursionFindTargetParticipant";

    private static final String ISNOTDELETETOHANDLEGROUP="workflow.isNotDeleteToHandleGroup";

    private static final String LASTASSIGNEECALCULATEMAXLEVEL="workflow.lastAssigneeCalculateMaxLevel";

    private static final String WORKFLOW_ROLE_ALTERNATETYPE_NULLVALUE="wf.role.alternatetype.defaultValueNull";

    private static final String KEY_ISENABLESHOWMUTILANGLOG = "workflow.isEnableShowMutiLangLog";

    private static final String SAVEOPERATIONBYSKIP = "workflow.saveOperationBySkip";

    private static final String SAVEOPERATIONBYAUTOAUDITREASON = "workflow.saveOperationByAutoAuditReason";

    private static final String CALLACTIVITY_ENABLE_MULTIINSTANCES = "workflow.callActivity.enableMultiInstances";

    private static final String ADMIN_MANAGE_TYPE_SETTING = "wf.admin.governing.organization.type.setting";

    private static final String CLOSEPAGE_AFTER_SUBMITTASK = "workflow.closePageAfterSubmitTask";

    public static final String WORKFLOW_PROCESSKEY_MAXLENGTH="workflow.processkey.maxLength";

    public static final String WORKFLOW_RELATIONGRAPH_COUNTLEVELUSEOLD="workflow.relationGraph.countLevelUseOld";

    public static final String WORKFLOW_JOBRECORD_MOVE = "workflow.jobRecord.move";

    public static final String WORKFLOW_VARIABLE_WHITELIST = "workflow.variable.whitelist";

    public static final String BEC_EVNET_BATCH_JOB_CONDITION = "bec.eventBatchJobCondition";

    private static final String WORKFLOW_TRANSFER_TASK_MAXSIZE = "workflow.transferTaskMaxSize";

    private static final String WORKFLOW_REACTIVE_MAXSIZE = "workflow.reactiveMaxSize";

    private static final String WORKFLOW_PARTICIPANT_LIMIT_WHITE_LIST = "workflow.participantLimitWhiteList";
    private static final String WORKFLOW_SEND_MESSAGE_ONLY_MAIN_ORG_USER = "workflow.sendMessageOnlyMainOrgUser";
    // 消息链接安全检查
    private static final String MESSAGECENTER_LINK_WHITELIST = "messagecenter.linkwhitelist";
    // 单据关系图统计符号使用新样式
    private static final String WORKFLOW_BILL_GRAPH_STACKED_UNIKEY_USE_NEW = "workflow.billGraphStackedUnikeyUseNew";

    private static final String WORKFLOW_EXT_PROPERTY_ADD_ID_SET = "workflow.ext.propertyAddIdSet";

    private static final String WORKFLOW_MONITORLOG_ENABLE = "workflow.monitorLog.enable";

    // 处理待办是否放进线程
    private static final String WORKFLOW_DEAL_TODO_THREAD = "workflow.dealtodo.thread";

    private static final String SUSPECT_REPEAT_WORKFLOWCTRL = "workflow.suspectRepeatWorkFlowCtrl";


    private static final String MOB_APPROVALRECOED_ORDER = "mobrecoedorder";

    private static final String ALLOW_CMD_IMMEDIATELY = "workflow.engine.allowCmdImmediately";

    public static final String KEY_ISC_TASK_MANAGER_THREAD_COUNT = "workflow.isc.taskmanager.threadCount";
    public static final String KEY_ISC_TASK_MANAGER_QUEUE_SIZE = "workflow.isc.taskmanager.queueSize";

    // 流程消息批量催办次数
    private static final String KEY_MSG_BATCH_REMIND_LIMIT = "msg.batchRemind.limit";

    private static final String KEY_MSG_TASK_PROCDEFNAME = "msg.task.procdefname";


    /**
     * Private, so the class is only used through its static methods.
     */
    private WfConfigurationUtil() {
    }

    public static boolean needSaveOperationBySkip() {
        // An absent key turns this on. A stored value is compared to "true" ignoring case but
        // without trimming, so "TRUE" gives true while "yes" or " true" give false.
        Object val = getConfigCenterVal(SAVEOPERATIONBYSKIP);
        return val != null ? "true".equalsIgnoreCase(val.toString()) : true;
    }

    public static boolean needSaveOperationByAutoAuditReason() {
        // Same rule as needSaveOperationBySkip, applied to the auto-audit-reason key: absent means
        // true.
        Object val = getConfigCenterVal(SAVEOPERATIONBYAUTOAUDITREASON);
        return val != null ? "true".equalsIgnoreCase(val.toString()) : true;
    }

    public static Boolean isNotDeleteToHandleGroup(){
        try {
            // getBooleanConfigCenterVal yields a primitive that is boxed here. The catch turns a
            // failing configuration-center lookup into FALSE.
            return WfConfigurationUtil.getBooleanConfigCenterVal(ISNOTDELETETOHANDLEGROUP);
        }catch (Exception e){
            return Boolean.FALSE;
        }
    }

    /**
     * 获取是否隐藏流程中未使用控制按钮
     * 参数不存在，默认为true;取values为false时，为false
     * @return
     */
    public static boolean isHideUnUseControls() {
        // The value is cast to String with nothing catching the cast, so a non-String stored
        // object throws ClassCastException to the caller. Only "false", after trimming and
        // ignoring case, turns hiding off: " False " gives false, while "no" still gives true.
        Object configCenterVal = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.HIDEUNUSECONTROLS);
        if(null == configCenterVal){
            return true;
        }
        String trim=((String)configCenterVal).trim();
        if("false".equalsIgnoreCase(trim)){
            return false;
        }
        return true;
    }

    /**
     * 返回实体对应的审批记录过滤插件配置
     */
    public static String fetchFilterApprovalRecordPlugin(String entityNumber) {
        // A blank entity number cannot match any entry, so the configuration is not read at all.
        if (StringUtils.isBlank(entityNumber)) {
            return "";
        }
        // The setting is a JSON array of plugin entries. Anything that is not a String, including
        // an unset key, yields "".
        Object configCenterVal = getConfigCenterVal(FILTERAPPROVALRECORDBYAUTH);
        if (!(configCenterVal instanceof String)) {
            return "";
        }
        List<FilterApprovalRecordPluginData> list = SerializationUtils.fromJsonStringToList((String) configCenterVal,
                FilterApprovalRecordPluginData.class);
        // The first entry whose entity number equals the argument wins, and later duplicates are
        // ignored. No match returns "".
        for (FilterApprovalRecordPluginData item : list) {
            if (entityNumber.equals(item.getEntityNumber())) {
                // The matched item is rewritten before it is serialized. Its type becomes "class"
                // and its entity number is set to null, so the returned JSON describes the plugin
                // rather than the entity it was configured for.
                item.setType("class");
                item.setEntityNumber(null);
                return SerializationUtils.toJsonString(item);
            }
        }
        return "";
    }

    /**
     * 流程管理员界面的语言
     * @return
     */
    public static Lang getWFAdminLang() {
        // An unset key or a non-String value falls back to Lang.defaultLang(). A String is handed
        // to Lang.from, which decides how an unknown code is treated.
        Object configCenterVal = getConfigCenterVal(WF_ADMIN_LANG);
        if(null == configCenterVal){
            return Lang.defaultLang();
        }
        if(configCenterVal instanceof String){
            String lang = (String)configCenterVal;
            return Lang.from(lang);
        }else{
            return Lang.defaultLang();
        }
    }

    public static boolean getNextNodePrecomputation() {
        // Same rule as isHideUnUseControls. Unset, or any text other than a trimmed,
        // case-insensitive "false", keeps next-node precomputation on. A non-String value fails
        // the cast and nothing here catches it.
        Object configCenterVal = getConfigCenterVal(NEXT_NODE_PRECOMPUTATION);
        if(null == configCenterVal){
            return true;
        }
        String trim = ((String)configCenterVal).trim();
        if("false".equalsIgnoreCase(trim)){
            return false;
        }
        return true;
    }

    /**
     * 获取加签名称（多语言）
     * 
     * @return
     */
    public static LocaleString getAddSignNameLocaleString() {
        // The setting is a JSON object keyed by Lang.name(). Each supported language is copied in
        // by name, so a language missing from the JSON gets a null entry rather than the default
        // text.
        LocaleString addsignDefualutName = new LocaleString();
        // fastjson returns null when parsing a null text, so an unset key takes the default
        // branch. A non-String stored value would fail the String cast first.
        JSONObject configCenterValStr =JSONObject.parseObject((String)getConfigCenterVal("addSignName"));
        if(configCenterValStr!= null){
            for(Lang lang : WfUtils.getSupportLangs())
            {
                String key = lang.name();
                addsignDefualutName.put(key,configCenterValStr.getString(key));
            }
        }else{
            // With no configuration, the names come from WFMultiLangConstants, again one entry per
            // supported language.
            ILocaleString defaultAddSignName = WFMultiLangConstants.getAddSignAuditName();
            for(Lang lang : WfUtils.getSupportLangs())
            {
                String key = lang.name();
                addsignDefualutName.put(key, defaultAddSignName.get(key));
            }
        }
        return addsignDefualutName;
    }


    public static boolean getRepeaterApprovalConfig(List<Long> userIds) {
        // A configured exact "true" always allows repeat approval. Otherwise it is allowed only
        // when exactly one user is involved. With the flag unset, the list [7] gives true, while
        // [7, 8] or an empty list give false. When the flag is off, a null list throws
        // NullPointerException.
        boolean repeaterApprovalConfig = getBooleanConfigCenterVal("repeaterApproval");
        return repeaterApprovalConfig ? repeaterApprovalConfig : userIds.size() == 1;
    }

    public static String getCustomApprovalRecordClass() {
        // Returns the raw configured class name, or null when unset. A non-String value fails the
        // cast.
        return (String)getConfigCenterVal("customApprovalRecord");
    }

    /**
     * 获取人力节点校验插件配置
     * 
     * @return 配置原文，其中 value 为插件类全名；类不存在或配置为空时返回 null
     */
    public static String getHRNodeValidatePlugin() {
        // Returns the whole configuration text, not just the class name, so callers also receive
        // any other members of the JSON.
        Object val = getConfigCenterVal("hrNodeValidatePlugin");
        if (val == null) {
            return null;
        }
        String configStr = val.toString().trim();
        if (configStr.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = JSONObject.parseObject(configStr);
            String className = json.getString("value");
            if(WfUtils.isEmpty(className)){
                return null;
            }
            // Class.forName checks that the named class can be loaded from this class loader. A
            // missing class, invalid JSON or an absent value member all end in null, through
            // either the catch or the empty check.
            Class.forName(className.trim());
            return configStr;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean getMBillSummaryIsSupportExtendBtns() {
        // Both this flag and the summary-edit flag below count only the exact String "true". An
        // unset key means false.
        return getBooleanConfigCenterVal("mBillSummaryIsSupportExtendBtns");
    }

    public static boolean getMBillSummaryIsEdit() {
        return getBooleanConfigCenterVal("mBillSummaryIsEdit");
    }

    /**
     * 获取协办名称（根据当前用户语言）
     * 
     * @return
     */
    public static String getCoordinateName() {
        // Reads the JSON text and delegates, so the lookup uses the current request's language.
        return getCoordinateName((String) getConfigCenterVal("coordinateName"));
    }

    /**
     * 获取协办名称（根据配置）
     * 
     * @return
     */
    public static String getCoordinateName(String coordinateNameStr) {
        // The argument is JSON keyed by language. It is matched against RequestContext's current
        // language as text. When the text is null, the language is absent or the entry is empty,
        // the bundled resource "WfConfigurationUtil_5" is returned instead.
        JSONObject configCenterValStr = JSONObject.parseObject(coordinateNameStr);
        String value = "";
        if (configCenterValStr != null) {
            // The entry is cast to String. A non-string JSON value for this language throws
            // ClassCastException to the caller.
            value = (String)configCenterValStr.get(RequestContext.get().getLang().toString());
        }
        return WfUtils.isNotEmpty(value) ? value
            : ResManager.loadKDString("协办", "WfConfigurationUtil_5", "bos-wf-engine");
    }

    public static String getCoordinateNameByLanguage(String language) {
        // Same lookup as getCoordinateName(String), but keyed by the language passed in rather
        // than the request language.
        JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("coordinateName"));
        String value = "";
        if (configCenterValStr != null) {
            value = (String)configCenterValStr.get(language);
        }
        return WfUtils.isNotEmpty(value) ? value
            : ResManager.loadKDString("协办", "WfConfigurationUtil_5", "bos-wf-engine");
    }

    public static ILocaleString getCoordinateNameFromConfig() {
        ILocaleString result = new LocaleString();
        JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("coordinateName"));
        if (configCenterValStr != null) {
            // Converts the whole JSON object into a language map, so every configured language is
            // kept, not only the supported ones. The round trip through a String lets
            // SerializationUtils build a plain Map.
            result = LocaleString
                .fromMap((Map<String, String>)SerializationUtils.fromJsonString(String.valueOf(configCenterValStr), Map.class));
        }
        // An empty result falls back to the prompt-word locale string for the same resource key.
        if (WfUtils.isNotEmpty(result)) {
            return result;
        }
        return WfUtils.getPromptWordLocaleString("协办", "WfConfigurationUtil_5", "bos-wf-engine");
    }

    /**
     * 获取转交名称
     * 
     * @return
     */
    public static String getTransferName() {
        // Same pattern as getCoordinateName, using the transferName key and the
        // "WfConfigurationUtil_6" resource.
        return getTransferName((String) getConfigCenterVal("transferName"));
    }

    /**
     * 获取转交名称
     * 
     * @return
     */
    public static String getTransferName(String transferNameStr) {
        JSONObject configCenterValStr = JSONObject.parseObject(transferNameStr);
        String value = "";
        if (configCenterValStr != null) {
            // The request's current language selects the entry. A missing or empty entry falls
            // back to the resource text, never to another language's configured name.
            value = (String)configCenterValStr.get(RequestContext.get().getLang().toString());
        }
        return WfUtils.isNotEmpty(value) ? value
            : ResManager.loadKDString("转交", "WfConfigurationUtil_6", "bos-wf-engine");
    }

    /**
     * 根据语言获取转交名称
     * 
     * @return
     */
    public static String getTransferNameByLanguage(String language) {
        // Keyed by the given language. Otherwise identical to getTransferName(String).
        JSONObject configCenterValStr =JSONObject.parseObject((String)getConfigCenterVal("transferName"));
        String value = "";
        if (configCenterValStr != null) {
            value = (String)configCenterValStr.get(language);
        }
        return WfUtils.isNotEmpty(value) ? value
            : ResManager.loadKDString("转交", "WfConfigurationUtil_6", "bos-wf-engine");
    }

    /**
     * 多语言转交
     * 
     * @return ILocaleString
     */
    public static ILocaleString getLocaleStringTransferName() {
        ILocaleString transferName = new LocaleString();
        // Builds one entry per supported language, each resolved separately. Every entry is
        // therefore either the configured text or the resource fallback. The setting is read and
        // parsed once per language.
        for (Lang lang : WfUtils.getSupportLangs()) {
            transferName.put(lang.name(), WfConfigurationUtil.getTransferNameByLanguage(lang.name()));
        }
        return transferName;
    }

    /**
     * 获取传阅名称
     * 
     * @return
     */
    public static String getCirculationName() {
        // Falls back to "WfConfigurationUtil_7" when the configured name for the request language
        // is empty or null.
        String value = getCirculationNameFromConfigCenter();
        return WfUtils.isNotEmpty(value) ? value
            : ResManager.loadKDString("传阅", "WfConfigurationUtil_7", "bos-wf-engine");
    }

    /**
     * 获取传阅名称
     * 
     * @return
     */
    public static String getCirculationNameFromConfigCenter() {
        JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("circulationName"));
        // Returns "" when the setting is unset. When the JSON exists but lacks the current
        // language, get returns null and so does this method.
        String value = "";
        if (configCenterValStr != null) {
            value = (String)configCenterValStr.get(RequestContext.get().getLang().toString());
        }
        return value;
    }

    /**
     * 根据语言获取传阅名称
     * 
     * @return
     */
    public static String getCirculationNameByLanguage(String language) {
        JSONObject configCenterValStr =JSONObject.parseObject((String) getConfigCenterVal("circulationName"));
        String value = "";
        if (configCenterValStr != null) {
            value = (String)configCenterValStr.get(language);
        }
        // If the configured name is empty, the resource's item for the same language is used. The
        // result can still be null when neither source has that language.
        if (WfUtils.isEmpty(value)) {
            LocaleString localString = ResManager.getLocaleString("传阅", "WfConfigurationUtil_7", "bos-wf-engine");
            if (null != localString) {
                value = localString.getItem(language);
            }
        }
        return value;
    }

    /**
     * 获取多语言传阅
     * 
     * @return ILocaleString
     */
    public static ILocaleString getLocalCirculationName() {
        JSONObject obj =JSONObject.parseObject((String) getConfigCenterVal("circulationName"));
        ILocaleString circulationName = new LocaleString();
        // Copies every key of the JSON and replaces blank values with "". Only when the copy is
        // empty is the resource locale string returned instead. A non-blank value that is not a
        // String fails the cast.
        if (obj != null) {
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                String value = StringUtils.isNotBlank(entry.getValue()) ? (String)entry.getValue() : "";
                circulationName.setItem(entry.getKey(), value);
            }
        }
        if (WfUtils.isEmpty(circulationName)) {
            return ResManager.getLocaleString("传阅", "WfConfigurationUtil_7", "bos-wf-engine");
        }
        return circulationName;
    }

    public static ILocaleString getLocalTransferName() {
        JSONObject obj =JSONObject.parseObject((String) getConfigCenterVal("transferName"));
        ILocaleString transferName = new LocaleString();
        // Same as getLocalCirculationName, for the transferName key with the
        // "WfConfigurationUtil_6" fallback.
        if (obj != null) {
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                String value = StringUtils.isNotBlank(entry.getValue()) ? (String)entry.getValue() : "";
                transferName.setItem(entry.getKey(), value);
            }
        }
        if (WfUtils.isEmpty(transferName)) {
            return ResManager.getLocaleString("转交", "WfConfigurationUtil_6", "bos-wf-engine");
        }
        return transferName;
    }

    /**
     * 获取催办名称
     * 
     * @return
     */
    public static String getUrgeName() {
        JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("urgeName"));
        String value = "";
        if (configCenterValStr != null) {
            // Looks up the current request language, falling back to "WfConfigurationUtil_8" when
            // the entry is empty or missing.
            value = (String)configCenterValStr.get(RequestContext.get().getLang().toString());
        }
        return WfUtils.isNotEmpty(value) ? value
            : ResManager.loadKDString("催办", "WfConfigurationUtil_8", "bos-wf-engine");
    }

    /**
     * 获取催办名称
     * 
     * @return
     */
    public static String getUrgeName(String language) {
        JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("urgeName"));
        String value = "";
        if (configCenterValStr != null) {
            value = (String)configCenterValStr.get(language);
        }
        // This per-language overload falls back to a different resource,
        // "WFMessageServiceHelper_13", than the no-argument version. The two can return different
        // default texts for the same language.
        if (WfUtils.isEmpty(value)) {
            LocaleString localString =
                ResManager.getLocaleString("催办审批：", "WFMessageServiceHelper_13", "bos-wf-engine");
            if (null != localString) {
                value = localString.getItem(language);
            }
        }
        return value;
    }

    public static boolean isPerformanceTesting() {
        // Exact-String "true" flag. An unset key means false.
        return getBooleanConfigCenterVal(PERFORMANCETEST);
    }

    /**如果全局配置项中有数据，直接以全局配置项为准；如果全局配置中没有ENGINESTART配置项，则以config_center中的数据为准*/
    public static boolean canRunWorkflow() {
        // A global value decides whenever it is present, and only the exact String "true" enables
        // the engine. Without one, an unset configuration-center value means run, and a set value
        // must be exactly "true". So a global "TRUE" gives false, while both values unset gives
        // true.
        Object obj = ConfigServiceHelper.getGlobalConfiguration(ENGINESTART);
        if (obj != null)
            return "true".equals(obj);

        Object val = getConfigCenterVal(ENGINESTART);
        return val == null || "true".equals(val);
    }

    public static boolean isProdEnvironment() {
        Object obj = ConfigServiceHelper.getGlobalConfiguration(PRODENVIRONMENT);
        return "prod".equals(obj);
    }

    /**如果全局配置项中有数据，直接以全局配置项为准；如果全局配置中没有WORKFLOWPROCESSLIMIT配置项，则以config_center中的数据为准*/
    public static int getProcessModelCacheLimit() {
        // The global value is used first, and the configuration-center value only when the global
        // one is null. The value must be a numeric String: a non-String fails the cast and
        // non-digits throw NumberFormatException to the caller. Both unset gives 0.
        Object obj = ConfigServiceHelper.getGlobalConfiguration(WORKFLOWPROCESSLIMIT);
        if (obj == null) {
            obj = getConfigCenterVal(WORKFLOWPROCESSLIMIT);
        }
        if (obj != null) {
            return Integer.parseInt((String)obj);
        }
        return 0;
    }

    public static boolean disableInnerEvent() {
        // 优先以全局配置为准
        Object obj = ConfigServiceHelper.getGlobalConfiguration(EVENTDISABLE);
        if (obj != null) {
            return "true".equals(obj);
        }
        // With no global value, the configuration center must hold the exact String "true".
        // disableBecEventTrigger, disableEventLog and disableOperationLog follow the same two-step
        // rule with their own keys.
        return getBooleanConfigCenterVal(EVENTDISABLE);
    }

    public static boolean disableBecEventTrigger() {
        // 优先以全局配置为准
        Object obj = ConfigServiceHelper.getGlobalConfiguration(BECEVENTDISABLE);
        if (obj != null) {
            return "true".equals(obj);
        }
        return getBooleanConfigCenterVal(BECEVENTDISABLE);
    }

    public static boolean disableEventLog() {
        // 优先以全局配置为准
        Object obj = ConfigServiceHelper.getGlobalConfiguration(JOBLOGDISABLE);
        if (obj != null) {
            return "true".equals(obj);
        }
        return getBooleanConfigCenterVal(JOBLOGDISABLE);
    }

    public static boolean disableOperationLog() {
        // 优先以全局配置为准
        Object obj = ConfigServiceHelper.getGlobalConfiguration(OPERATIONLOGDISABLE);
        if (obj != null) {
            return "true".equals(obj);
        }
        return getBooleanConfigCenterVal(OPERATIONLOGDISABLE);
    }

    /**
     * 获取当前用户的工作圈id
     * 
     * @return
     */
    public static String getEid() {
        // Parses the request user id as a long, so a non-numeric id throws NumberFormatException.
        // The bos_user record is loaded again on every call.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        String eid = user.getString("eid");
        // A blank eid raises WFConfigurationException with the configuration-error code instead of
        // returning an empty value.
        if (WfUtils.isEmpty(eid)) {
            throw new WFConfigurationException(null, WFErrorCode.configurationError(), ResManager.loadKDString("工作圈未配置。",
                "WfConfigurationUtil_1", "bos-wf-engine", new Object[0]));
        }
        return eid;
    }

    /**
     * 获取授权地址
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getAuthURL(String type, String pubaccNumber, String entityNumber) {
        // Each of the channel getters here passes a fixed config name to getMobileAppConfig. That
        // method reads the message service's cached value for the given channel type, public
        // account number and entity number.
        return WfConfigurationUtil.getMobileAppConfig(type, "accrediturl", pubaccNumber, entityNumber);
    }

    /**
     * 生成待办服务器地址
     * 
     * @param type
     * @return
     */
    public static String getGenerateTodoUrl(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "createtodourl", pubaccNumber, entityNumber);
    }

    /**
     * 办理待办服务器地址
     * 
     * @param type
     * @return
     */
    public static String getHandleTodoUrl(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "handletodourl", pubaccNumber, entityNumber);
    }

    /**
     * 校验待办服务器地址
     * 
     * @param type
     * @return
     */
    public static String getCheckTodoUrl(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "checktodourl", pubaccNumber, entityNumber);
    }

    /**
     * 获取轻应用标识
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getLightAppId(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "appid", pubaccNumber, entityNumber);
    }

    /**
     * 获取轻应用秘钥
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getLightAppSecret(String type, String pubaccNumber, String entityNumber) {
        String appKey = WfConfigurationUtil.getMobileAppConfig(type, "appkey", pubaccNumber, entityNumber);
        // A stored secret is decoded with Encrypters.decode. Null or empty values are returned as
        // they are, so decode is never given them.
        return StringUtils.isNotEmpty(appKey) ? Encrypters.decode(appKey) : appKey;
    }

    /**
     * 获取公共号标识
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getPub(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "pubaccid", pubaccNumber, entityNumber);
    }

    /**
     * 获取公共号秘钥
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getPubSercet(String type, String pubaccNumber, String entityNumber) {
        String pubaccKey = WfConfigurationUtil.getMobileAppConfig(type, "pubacckey", pubaccNumber, entityNumber);
        // Same decode rule as the light-app secret, applied to the public-account key.
        return StringUtils.isNotEmpty(pubaccKey) ? Encrypters.decode(pubaccKey) : pubaccKey;
    }

    /**
     * 获取公共号服务器地址
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getPubMessageUrl(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "pubaccapiurl", pubaccNumber, entityNumber);
    }

    /**
     * 获取公共号名称
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getPubAppName(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "pubaccname", pubaccNumber, entityNumber);
    }

    /**
     * 获取公共号图标
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getPubAppIcon(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "pubaccicon", pubaccNumber, entityNumber);
    }

    /**
     * 获取生态秘钥
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getEcoSecret(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "ecologysecret", pubaccNumber, entityNumber);
    }

    /**
     * 获取生态母企id
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getEcoMainEid(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "maineid", pubaccNumber, entityNumber);
    }

    /**
     * 获取轻应用名称
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getLightAppName(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "appname", pubaccNumber, entityNumber);
    }

    /**
     * 获取轻应用所在域名
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getDomainName(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "domainname", pubaccNumber, entityNumber);
    }

    /**
     * 获取轻应用所在工作圈
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getLightAppEid(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "eid", pubaccNumber, entityNumber);
    }

    /**
     * 获取审批轻应用标识
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getLightApprovalAppId(String type, String pubaccNumber, String entityNumber) {
        return WfConfigurationUtil.getMobileAppConfig(type, "approveappid", pubaccNumber, entityNumber);
    }

    /**
     * 获取审批轻应用秘钥
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getLightApprovalAppKey(String type, String pubaccNumber, String entityNumber) {
        String approveAppKey = WfConfigurationUtil.getMobileAppConfig(type, "approveappkey", pubaccNumber, entityNumber);
        // The approval app key goes through the same decode-if-not-empty step as the other stored
        // secrets.
        return StringUtils.isNotEmpty(approveAppKey) ? Encrypters.decode(approveAppKey) : approveAppKey;
    }

    /**
     * 消息渠道是否可用
     * 
     * @param type
     * @return
     */
    public static boolean isEnabled(String type) {
        // No channel counts as enabled while canRunWorkflow is false. The first config whose
        // service key or id matches the type, ignoring case, decides. No match returns false.
        if (WfConfigurationUtil.canRunWorkflow()) {
            List<MessageServiceConfig> configs = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
            if (configs != null && !configs.isEmpty()) {
                for (MessageServiceConfig config : configs) {
                    if (config.getServiceKey().equalsIgnoreCase(type) || config.getId().equalsIgnoreCase(type)) {
                        return config.isAvaliable();
                    }
                }
            }
        }
        return false;
    }

    public static boolean isEnabledStrandardChannel(String type) {
        if (WfConfigurationUtil.canRunWorkflow()) {
            // Types that StandardChannel does not recognise are reported as enabled without
            // checking any config. Only standard channels are checked for availability.
            if(StandardChannel.getStandardChannel(type) == null) {
                return true;
            }
            List<MessageServiceConfig> configs = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
            if (configs != null && !configs.isEmpty()) {
                for (MessageServiceConfig config : configs) {
                    if (config.getServiceKey().equalsIgnoreCase(type) || config.getId().equalsIgnoreCase(type)) {
                        return config.isAvaliable();
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断是否存在任一可用的渠道
     *
     * @return
     */
    public static boolean isEnableAnyMessageChannel() {
        // True as soon as any config is available, whatever its type.
        if (WfConfigurationUtil.canRunWorkflow()) {
            List<MessageServiceConfig> configs = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
            if (configs != null && !configs.isEmpty()) {
                for (MessageServiceConfig config : configs) {
                    if (config.isAvaliable()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static Map<String, Object> getNotifyConfigs(String notifyType) {
        // Returns null when the engine cannot run, no configs exist or none matches. Otherwise it
        // returns a two-entry map: the channel's locale display name under "channelName" and its
        // service class under "serviceClass".
        Map<String, Object> map = null;
        if (WfConfigurationUtil.canRunWorkflow()) {
            List<MessageServiceConfig> configs = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
            if (configs != null && !configs.isEmpty()) {
                MessageServiceConfig targetConfig = null;
                for (MessageServiceConfig config : configs) {
                    if (config.getServiceKey().equalsIgnoreCase(notifyType) || config.getId().equalsIgnoreCase(notifyType)) {
                        targetConfig = config;
                        break;
                    }
                }

                if (targetConfig != null) {
                    map = new HashMap<String, Object>(2);
                    map.put("channelName", targetConfig.getMessageServiceName().getLocaleValue());
                    map.put("serviceClass", targetConfig.getServiceClass());
                }
                return map;
            }
        }
        return map;
    }

    /**
     * 获取云之家渠道状态
     * 
     * @return
     */
    public static boolean isYunzhijiaEnable() {
        // Three channel keys are treated as one family. Each matching config overwrites its key's
        // flag, and the loop stops at the first available one. The result is therefore true
        // exactly when some config with one of the three keys is available.
        boolean yunzhijia = false;
        boolean yunzhijianew = false;
        boolean yunzhijiaeco = false;
        if (WfConfigurationUtil.canRunWorkflow()) {
            List<MessageServiceConfig> configs = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
            if (configs != null && !configs.isEmpty()) {
                for (MessageServiceConfig config : configs) {
                    if (!"yunzhijia".equalsIgnoreCase(config.getServiceKey()) && !"yunzhijia".equalsIgnoreCase(config.getId())) {
                        if ("yunzhijiaeco".equalsIgnoreCase(config.getServiceKey()) || "yunzhijiaeco".equalsIgnoreCase(config.getId())) {
                            yunzhijiaeco = config.isAvaliable();
                            if (yunzhijiaeco) {
                                break;
                            }
                        } else if ("yunzhijiaup".equalsIgnoreCase(config.getServiceKey()) || "yunzhijiaup".equalsIgnoreCase(config.getId())) {
                            yunzhijianew = config.isAvaliable();
                            if (yunzhijianew) {
                                break;
                            }
                        }
                    } else {
                        yunzhijia = config.isAvaliable();
                        if (yunzhijia) {
                            break;
                        }
                    }
                }
            }
        }
        return yunzhijia || yunzhijiaeco || yunzhijianew;
    }

    /**
     * 获取钉钉渠道状态
     * 
     * @return
     */
    public static boolean isDDEnable() {
        // Delegates to isEnabled with a fixed channel type. The sms, email and two channel-variant
        // checks below do the same with their own types.
        return isEnabled("dingding");
    }

    /**
     * 获取短信渠道状态
     * 
     * @return
     */
    public static boolean isSmsEnable() {
        return isEnabled("sms");
    }

    /**
     * 获取邮件渠道状态
     * 
     * @return
     */
    public static boolean isEmailEnable() {
        return isEnabled("email");
    }

    /**
     * 获取云之家生态渠道状态
     * 
     * @return
     */
    public static boolean isYunzhijiaECO() {
        return isEnabled("yunzhijiaeco");
    }

    /**
     * 获取云之家新版渠道状态
     * 
     * @return
     */
    public static boolean isYunzhijiaUP() {
        return isEnabled("yunzhijiaup");
    }

    /**
     * 获取文件服务器地址
     * 
     * @return
     */
    public static String getFileServerUrl() {
        // The global value is cast to String. A missing or empty file server address raises
        // WFConfigurationException rather than returning empty.
        String fileServerUrl = (String)ConfigServiceHelper.getGlobalConfiguration("fileserver");
        if (WfUtils.isEmpty(fileServerUrl)) {
            throw new WFConfigurationException(null, WFErrorCode.configurationError(),
                    ResManager.loadKDString("请配置文件服务器地址。", "WfConfigurationUtil_2", "bos-wf-engine", new Object[0]));
        }
        return fileServerUrl;
    }

    /**
     * 是否启用异步消息机制
     * 
     * @return
     */
    public static boolean isAsyncMsgModel() {
        // Only the global configuration is consulted. Anything other than "false" ignoring case,
        // including an unset key, keeps the asynchronous model on.
        Object obj = ConfigServiceHelper.getGlobalConfiguration(ASYMSGMODEL);
        return (obj == null) || !"false".equalsIgnoreCase(obj.toString());
    }

    public static String getLockTag() {
        // A JVM system property. It is null unless set on the command line or through
        // System.setProperty.
        return System.getProperty("mq.debug.queue.tag");
    }

    private static synchronized void lazyLoadConfigs(){
        return;
    }

    /**
     * 得到配置项的值
     * 
     * @param key
     * @return
     */
    public static String getConfigValue(String key) {
        // The parameter value is cast to String. An empty result is logged at info level and still
        // returned, so callers may receive null or "".
        String value = (String)safeGetValue(key);
        if (WfUtils.isEmpty(value)) {
            logger.info("未找到[" + key + "]所对应的值!");
        }
        return value;
    }

    /**
     * true:降序 false：升序
     * 
     * @return
     */
    public static boolean getRecordSortDesc() {
        try {
            // The parameter is cast to Boolean. A null value fails on unboxing and any other type
            // fails the cast, and both land in the catch and give false. Every
            // (Boolean)safeGetValue getter below follows this pattern.
            return (Boolean)safeGetValue(ISRECORDSORTDESC);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否回写云之家待办
     * 
     * @return
     */
    public static boolean getReturnToYjzTodo() {
        try {
            return (Boolean)safeGetValue(ISRETURNTOYZJTODO);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否支持单据强控
     * 
     * @return
     */
    public static boolean isSupportStrongControl() {
        try {
            return (Boolean)safeGetValue(IFSTRONGCONTROL);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否显示设置页面
     * 
     * @return
     */
    public static boolean isDisplaySetting() {
        try {
            // Works on the value's text, so a Boolean true and the Strings "yes" or "on" all
            // enable it through BooleanUtils.toBoolean. A null value throws on toString and gives
            // false.
            return BooleanUtils.toBoolean(safeGetValue(DISPLAYSETTING).toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 设置页面显示字符
     * 
     * @return
     */
    public static String getDisplayInfo() {
        try {
            // A failed lookup returns a single space rather than null. A null parameter passes the
            // cast and is returned as null.
            return (String)safeGetValue(DISPLAYINFO);
        } catch (Exception e) {
            return " ";
        }
    }

    /**
     * 获取权限规则中对于数据管理员的设置
     * 
     * @return
     */
    public static boolean getQuerySuperWhenOrgManager() {
        try {
            return (Boolean)safeGetValue(ISQUERYSUPER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 查找上级是否使用新规则（取根组织参数）
     * 
     * @return
     */
    public static boolean getQuerySuperUseNewRule() {
        try {
            // Read at the parameter root org, not the user's main org, so one value applies to
            // every user.
            return (Boolean)safeGetRootOrgValue(IS_SUPERIOR_USE_NEW);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否在单据上显示反馈tab
     * 
     * @return
     */
    public static boolean getShowTabFeedback() {
        try {
            return (Boolean)safeGetValue(ISSHOWTABFEEDBACK);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否允许选择下一参与人
     * 
     * @return
     */
    public static boolean isAllowNextParticipant() {
        // The configuration-center flag is read outside the try, so it is still available if the
        // parameter lookup fails. A null parameter throws while unboxing, and the method then
        // returns the configuration flag alone.
        Boolean confVal = getBooleanConfigCenterVal(ALLOWNEXTPARTICIPANT);
        try {
            Boolean value = (Boolean)safeGetValue(ALLOWNEXTPARTICIPANT);
            return value || confVal; // 系统参数或配置参数任一为true，则为true
        } catch (Exception e) {
            return confVal;
        }
    }

    /**
     * 权限校验时是否校验任务的关系人 true：校验； false：不校验
     * 
     * @return
     */
    public static boolean isAuthTaskRelatePersion() {
        // Defaults to true. The parameter overrides the default only when it is not blank. A
        // lookup or cast failure is logged as a warning and the default is kept.
        boolean isAuth = Boolean.TRUE;
        try {
            Object authTaskRelatePerson = safeGetValue("authtaskrelateperson");
            if (StringUtils.isNotBlank(authTaskRelatePerson)) {
                isAuth = (Boolean)authTaskRelatePerson;
            }
        } catch (Exception e) {
            logger.warn(String.format("WfConfigurationUtils-%s-%s","isAuthTaskRelatePersion", e.getMessage()));
        }
        return isAuth;
    }

    /**
     * Uses String.equals, so only the exact String "true" counts. "TRUE", " true", a Boolean
     * object and an unset key all read as false.
     */
    private static boolean getBooleanConfigCenterVal(String key) {
        Object val = getConfigCenterVal(key);
        return val != null ? "true".equals(val) : false;
    }

    public static boolean isSerialJobMqOptimizeEnabled() {
        // Unlike getBooleanConfigCenterVal, an unset key here means enabled.
        Object val = getConfigCenterVal(KEY_SERIAL_JOB_MQ_OPTIMIZE);
        if (val == null)
            return true;
        return "true".equals(val);
    }

    public static boolean getBooleanConfigValue(String key) {
        // Nothing is caught here. A null parameter throws NullPointerException on unboxing and a
        // non-Boolean value throws ClassCastException, both to the caller.
        return (Boolean)safeGetValue(key);
    }

    public static void refresh() {
        lazyLoadConfigs();
    }
    
    /**
     * 是否跳过下一节点
     * @return true：忽略该节点
     */
    public static Boolean ignoreNextNode(String key){
        // The caller chooses the parameter name. Null becomes FALSE, but a non-Boolean value still
        // fails the cast.
        Boolean value = (Boolean)safeGetValue(key);
        if (value == null) {
            value = Boolean.FALSE;
        }
        return value;
    }
    
    /**
     * 是否忽略默认意见，未设置时为true
     * @return
     */
    public static Boolean isIgnoreDefaultAdvice() {
        // Null becomes TRUE here, so an unset parameter means default advice is ignored.
        Boolean value = (Boolean)safeGetValue("ignoredefaultadvice");
        if (value == null) {
            value = Boolean.TRUE;
        }
        return value;
    }
    
    private static Object safeGetValue(String key) {
        // Every parameter getter that names no application id goes through this fixed id.
        return safeGetValue(key, "a479ec06000000ac");
    }

    private static Object safeGetValue(String key, String appId) {
        AppParam param = new AppParam();
        param.setAppId(appId);
        // The org is the request user's main org, or the root org from OrgUnitServiceHelper when
        // the user has none. Results can therefore differ between users of different orgs. A
        // non-numeric user id throws NumberFormatException.
        String userId = RequestContext.get().getUserId();
        Long mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(userId));
        if (WfUtils.isEmpty(mainOrgId)) {
            param.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        } else {
            param.setOrgId(mainOrgId);
        }
        // The view type is passed as the fixed code "01". The value comes from the parameter
        // cache, not a fresh query.
        param.setViewType("01");
        return SystemParamServiceHelper.loadAppParameterFromCache(param, key);

    }

    private static Object safeGetRootOrgValue(String key) {
        return safeGetRootOrgValue(key, "a479ec06000000ac");
    }

    private static Object safeGetRootOrgValue(String key, String appId) {
        AppParam param = new AppParam();
        param.setAppId(appId);
        // Unlike safeGetValue, the org is always the parameter root org, so the answer does not
        // depend on the current user.
        param.setOrgId(ParameterOrgUtils.getParamRootOrgId());
        param.setViewType("01");
        return SystemParamServiceHelper.loadAppParameterFromCache(param, key);
    }

    public static String getMobileAppConfig(String type, String configName, String pubaccNumber, String entityNumber) {
        MessageService service = MessageServiceUtil.getMessageService();
        // Delegates to the message service that MessageServiceUtil provides. Its cache supplies
        // the value.
        return service.getCacheConfigValue(type, configName, pubaccNumber, entityNumber);
    }

    public static void refreshMsgConfig() {
        // Asks the default process engine's configuration to reload its account configuration.
        ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().refreshAccountConfig();
    }

    public static Object getConfigCenterVal(String key) {
        // The single configuration-center read path. Most getters here call it and then interpret
        // the raw Object it returns.
        return WfComConfigurationUtil.getConfigCenterVal(key);
    }

    /**
     * 批量读取配置中心的值
     *
     * @param keys
     * @return key 与 value 的映射，出错时返回已读取的部分
     */
    public static Map<String, Object> getConfigCenterVals(String... keys) {
        Map<String, Object> map = new HashMap<>();
        try {
            // One query covers all keys through an "in" filter on the key column and goes through
            // the entity cache. Keys with no row are absent from the result. If two rows share a
            // key, the one iterated last wins.
            QFilter[] filters = {new QFilter(KEYWORD, "in", keys)};
            Map<Object, DynamicObject> ret = BusinessDataServiceHelper.loadFromCache("wf_confcenter",
                    String.format("%s, %s", VALUE, KEYWORD), filters);
            if (ret != null && !ret.isEmpty()) {
                for (DynamicObject obj : ret.values()) {
                    if (obj != null) {
                        map.put(obj.getString(KEYWORD), obj.get(VALUE));
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged with the stack trace and swallowed, so the caller still gets a
            // map.
            logger.warn(String.format("there is error on getting configcenter value: %s",
                    WfUtils.getExceptionStacktrace(e)));
        }
        return map;
    }

    /**
     * 单据表单允许添加的明细行数上限
     *
     * @param entityNumber
     * @return
     */
    public static int getMaxEntryCount(String entityNumber) {
        return WfComConfigurationUtil.getMaxEntryCount(entityNumber);
    }

    /**
     * 是否显示右侧边栏
     * 
     * @return
     */
    public static boolean isShowRecordSidebar() {
        try {
            return (Boolean)safeGetValue(SHOWRECORDSIDEBAR);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否显示手机审批记录TAB页
     * 
     * @return
     */
    public static boolean isShowMobRecoedTabBar() {
        try {
            return (Boolean)safeGetValue(WfConfigurationUtil.SHOWMOBRECORDTABBAR);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否开启货币格式化功能
     * 
     * @return
     */
    public static boolean isCurrencyFormat() {
        try {
            return (Boolean)safeGetValue(CURRENCYFORMAT);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否对连线表达式进行排重处理
     * 
     * @return 默认 true
     */
    public static boolean isExpressionDistinct() {
        // Calls the common utility directly, which is the same source getConfigCenterVal reads.
        // Boolean.parseBoolean accepts only "true" ignoring case, so a stored "yes" gives false
        // while an unset key gives true.
        Object obj = WfComConfigurationUtil.getConfigCenterVal("expressionDistinct");
        if (obj != null) {
            try {
                return Boolean.parseBoolean(obj.toString()) ? true : false;
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    /**
     * 是否忽略不可跳转节点
     * 
     * @return
     */
    public static boolean isIgnoreNoThroughNode() {
        try {
            return (Boolean)safeGetValue(IGNORENOTHROUGHNODE);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否取消默认决策
     * 
     * @return
     */
    public static boolean isCancelDefaultDecision() {
        try {
            return (Boolean)safeGetValue(CANCELDEFAULTDECISION);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否开启自动化测试,true 能够开启
     * 
     * @return
     */
    public static boolean canUseAutoTesting() {
        // Only the exact String "true" enables automated testing. An unset key leaves it off.
        return WfConfigurationUtil.getBooleanConfigCenterVal(WfConfigurationUtil.KEY_AUTOTEST_ENABLE);
    }

    /**
     * 是否可以在未提交时查看流程图
     * 
     * @return
     */
    public static boolean canViewChartWithoutSubmit() {
        try {
            return (Boolean)safeGetValue(VIEWCHARTWITHOUTSUBMIT);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否独立部署
     * @return
     */
    public static boolean isDeployIdependent() {
        // Same two-step rule as disableInnerEvent, defaulting to false. A global exact "true"
        // decides when the global value is set; otherwise the configuration center must hold
        // exactly "true".
        Object obj = ConfigServiceHelper.getGlobalConfiguration(ENGINEDEPLOYIDEPENDENT);
        if (obj != null) {
            return "true".equals(obj);
        }
        return getBooleanConfigCenterVal(ENGINEDEPLOYIDEPENDENT);
    }
    /**
     * 是否需要发送撤回消息
     * 
     * @return
     */
    public static boolean needWithdrawMsg() {
        try {
            return (Boolean)safeGetValue(NEEDWITHDRAWMSGFIELD);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否需要发送前加签消息
     * 
     * @return
     */
    public static boolean needPreAddSignMsg() {
        try {
            return (Boolean)safeGetValue(NEEDPREADDSIGNMSGFIELD);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否需要发送流程结束消息
     * 
     * @return
     */
    public static boolean needEndProcMsg() {
        try {
            return (Boolean)safeGetValue(NEEDENDPROCMSGFIELD);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否需要发送协办请求消息
     * 
     * @return
     */
    public static boolean needCoordinateReqMsg() {
        try {
            return (Boolean)safeGetValue(NEEDCOORDINATEREQMSGFIELD);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否需要发送协办回复消息
     * 
     * @return
     */
    public static boolean needCoordinateReplyMsg() {
        try {
            return (Boolean)safeGetValue(NEEDCOORDINATEREPLYMSGFIELD);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否需要数据签名
     * 
     * @return
     */
    public static boolean needDataSigned() {
        try {
            return (Boolean)safeGetValue(NEEDDATASIGNED);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否向所有手机号和邮箱发送
     * 
     * @return
     */
    public static boolean needSendAllPhoneAndEmail() {
        try {
            // Read at the parameter root org, so the choice is the same for every sender.
            return (Boolean)safeGetRootOrgValue(NEEDSENDALLPHONEANDEMAIL);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否开启流程管理员强制控制
     * 
     * @return
     */
    public static boolean needForceControlWfAdminData() {
        try {
            // Read at the parameter root org. isFilterDataByOrg reads the same parameter name at
            // the user's main org, so the two can differ.
            return (Boolean)safeGetRootOrgValue(FILTERDATABYORG);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 发送消息时是否取交集
     *
     * @return
     */
    public static boolean getIsIntersectionSendMessage() {
        try {
            // Root-org parameter as well. A null or non-Boolean value gives false through the
            // catch.
            return (Boolean)safeGetRootOrgValue(INTERSECTION_SEND_MESSAGE);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getApprovalViewPageByDeviceType(String deviceType) {
        Object val = getConfigCenterVal(APPROVALVIEWPAGE);
        // Both null and empty text return null before any parsing. The value must be a JSON object
        // keyed by device type.
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return null;
        }
        try {
            // Invalid JSON is logged with its stack trace and gives null. A device type absent
            // from the object also gives null.
            JSONObject valJson =JSONObject.parseObject(val.toString());
            return valJson.getString(deviceType);
        } catch (Exception e) {
            logger.warn("WfConfigurationUtil.getApprovalViewPageByDeviceType -- JSONObject.parseObject:"
                + WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    public static String getJsonValueFromConfCenter(String confCenterKey, String jsonKey) {
        // Converts through toString, so numbers, booleans or nested objects come back as their
        // text.
        Object val = getValueFromConfCenterJSON(confCenterKey, jsonKey);
        return null == val ? null : val.toString();
    }

    public static Object getValueFromConfCenterJSON(String confCenterKey, String jsonKey) {
        // Generic lookup of one member inside a JSON-valued setting. An unset or empty setting, or
        // unparseable JSON, gives null.
        Object val = getConfigCenterVal(confCenterKey);
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return null;
        }
        try {
            JSONObject valJson =JSONObject.parseObject(val.toString());
            return valJson.get(jsonKey);
        } catch (Exception e) {
            logger.warn("WfConfigurationUtil.getJsonValueFromConfCenter -- JSONObject.parseObject:"
                + WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    /**
     * 是否开启基于组织进行流程的查找
     * 
     * @return
     */
    public static boolean isProcessAddressByOrg() {
        try {
            return (Boolean)safeGetValue(PROCESSADDRESSBYORG);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getFilteringPolicy() {
        try {
            // Returns the raw parameter. A non-String value fails the cast and gives null.
            return (String)safeGetValue(FILTERINGPOLICY);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 是否只找唯一流程
     * 
     * @return
     */
    public static boolean isFindTheOnlyProcess() {
        try {
            return (Boolean)safeGetValue(FINDTHEONLYPROCESS);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 启动条件是否为必填
     * 
     * @return
     */
    public static boolean isMustStartupCondition() {
        try {
            return (Boolean)safeGetValue(MUSTSTARTUPCONDITION);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取"下一节点处理人为空时停止流程"配置中指定键的值
     * 
     * @param key
     * @return
     */
    public static String getValueForStopSubmitWhenNextPersonEmpty(String key) {
        // The setting is JSON, and this returns one member as text. It returns null when the
        // setting is empty or cannot be parsed.
        Object val = getConfigCenterVal(STOPPROCESSWHENNEXTPERSONEMPTY);
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return null;
        }
        try {
            JSONObject valJson = JSONObject.parseObject(val.toString());
            return valJson.getString(key);
        } catch (Exception e) {
            logger.warn(
                "WfConfigurationUtil.getApprovalViewPageByDeviceType -- JSONObject.parseObject:" + WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    /**
     * 根据单据标识判断找不到下一节点处理人时是否停止流程提交
     * 
     * @param formId
     * @return
     */
    public static boolean isStopSubmitWhenNextPersonEmpty(String formId) {
        // A null or empty form id never stops submission. With entityNumber set to "all", every
        // form id stops.
        if (WfUtils.isNotEmpty(formId)) {
            String formIdForStopProcess = getValueForStopSubmitWhenNextPersonEmpty(
                STOPPROCESSWHENNEXTPERSONEMPTY_KEY_ENTITYNUMBER);
            // Accepts either "all" or a comma-separated list in which one trimmed entry equals the
            // form id, so form id "ab" does not match a text "abc,xyz".
            if (null != formIdForStopProcess && WfUtils.isNotEmpty(formIdForStopProcess)
                && (STOPPROCESSWHENNEXTPERSONEMPTY_VALUE_ENTITYNUMBER_ALL.equals(formIdForStopProcess)
                || Arrays.stream(formIdForStopProcess.split(",")).map(String::trim).anyMatch(formId::equals))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 启动是否使用微服务模式
     * 
     * @return
     */
    public static boolean isEnableMicroservice() {
        boolean microservice = true;
        // Unset means microservice mode. Once set, only the exact String "true" keeps it.
        Object value = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_MICROSERVICE_EXECUTE);
        if (value != null) {
            return "true".equals(value);
        }
        return microservice;
    }

    /**
     * 是否优先取部门负责人
     * 
     * @return
     */
    public static boolean isDeptPrincipalPrefer() {
        try {
            return (Boolean)safeGetValue(DEPTPRINCIPALPREFER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 上级为空时是否取部门负责人
     * 
     * @return
     */
    public static boolean isUsePrincipalWhenSuperiorEmpty() {
        try {
            return (Boolean)safeGetValue(USEPRINCIPALWHENSUPERIOREMPTY);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否按组织过滤数据
     * 
     * @return
     */
    public static boolean isFilterDataByOrg() {
        try {
            return (Boolean)safeGetValue(FILTERDATABYORG);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否显示交互消息
     * 
     * @return
     */
    public static boolean isShowInteractionMessage() {
        try {
            return (Boolean)safeGetValue(SHOWINTERACTIONMSG);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否是单据名称附带单号
     * 
     * @return
     */
    public static boolean isBillNoWithName() {
        try {
            // Same BooleanUtils text rule as isDisplaySetting. "on" or "yes" also enable it.
            return BooleanUtils.toBoolean(safeGetValue(BILLNOWITHNAME).toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否开启流程网互斥
     * 
     * @return
     */
    public static boolean isNetMutuallyExclusiveOpened() {
        boolean isOpened = false;
        // Unset, or any value other than exact "true", leaves the exclusion off.
        Object value = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.NET_MUTUALLY_EXCLUSIVE);
        if (value != null) {
            return "true".equals(value);
        }
        return isOpened;
    }

    public static String getErrorCodeStrategy() {
        // Returns the raw String, or null when unset. A non-String value fails the cast.
        return (String)WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.ERRORCODESTRATEGY);
    }

    /**
     * 是否开启预计算结果存储
     * 
     * @return
     */
    public static boolean enablePreComputorStorage() {
        Object value = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.ENABLEPRECOMPUTORSTORAGE);
        // The comparison ignores case and goes through toString, so a Boolean TRUE also counts.
        // Unset gives false.
        return (value != null) && "true".equalsIgnoreCase(value.toString());
    }

    /**
     * 是否开启审批后预计算结果存储
     * 
     * @return
     */
    public static boolean enableAfterAuditPreComputorStorage() {
        Object value = WfConfigurationUtil.getConfigCenterVal(ENABLEAFTERAUDITPRECOMPUTORSTORAGE);
        // Here an unset key means true. Once set, only the exact String "true" keeps storage on,
        // so "TRUE" turns it off.
        if (value != null) {
            return "true".equals(value);
        }
        return Boolean.TRUE;
    }

    /**
     * 操作是否不延迟触发
     * 
     * @return
     */
    public static boolean isNotDelayTriggerOperation() {
        // Only presence counts: any stored value, even "false", makes this return false.
        return getConfigCenterVal(OPERATIONDELAYTRIGGER) == null ? true : false;
    }

    public static String getBillRelationGraphStackType() {
        // Same lookup as safeGetValue but under a different application id. The value is cast to
        // String.
        return (String)WfConfigurationUtil.safeGetValue("stacktype", "194JD185SVFC");
    }
    
    public static boolean isBillRelationGraphCrossTenant() {
        // Boolean.TRUE.equals avoids unboxing, so a null or non-Boolean parameter simply reads as
        // false.
        return Boolean.TRUE.equals(WfConfigurationUtil.safeGetValue("crosstenant", "194JD185SVFC"));
    }

    public static String getApprovalFormKey(String entityNumber) {
        // The setting maps entity numbers to approval form keys. A missing entity, an empty
        // setting or invalid JSON all give null.
        Object val = WfConfigurationUtil.getConfigCenterVal(APPROVALFORMKEY);
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return null;
        }
        try {
            JSONObject valJson = JSONObject.parseObject(val.toString());
            return valJson.getString(entityNumber);
        } catch (Exception e) {
            logger.warn(
                "WfConfigurationUtil.getApprovalFormKey -- JSONObject.parseObject:" + WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    public static boolean isEnableUserNameRepeatFormat() {
        Object val = WfConfigurationUtil.getConfigCenterVal(ENABLEUSERNAMEREPEATFORMAT);
        // Unset or empty means enabled. Otherwise Boolean.parseBoolean applies, so only "true"
        // ignoring case keeps it on.
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return true;
        }
        return Boolean.parseBoolean(val.toString());

    }

    /**
     * 是否显示第三方审批记录
     * 
     * @return
     */
    public static boolean showTrdApprovalRecord() {
        // Same combination as isAllowNextParticipant. If the parameter lookup fails or is null,
        // the configuration flag alone decides.
        Boolean confVal = getBooleanConfigCenterVal(SHOWTRDAPPROVALRECORD);
        try {
            Boolean value = (Boolean)safeGetValue(SHOWTRDAPPROVALRECORD);
            return value || confVal; // 系统参数或配置参数任一为true，则为true
        } catch (Exception e) {
            return confVal;
        }
    }

    /**
     * 是否打印第三方审批记录
     * 
     * @return
     */
    public static boolean printTrdApprovalRecord() {
        // Same combination again, for the print flag.
        Boolean confVal = getBooleanConfigCenterVal(PRINTTRDAPPROVALRECORD);
        try {
            Boolean value = (Boolean)safeGetValue(PRINTTRDAPPROVALRECORD);
            return value || confVal; // 系统参数或配置参数任一为true，则为true
        } catch (Exception e) {
            return confVal;
        }
    }

    /**
     * 是否启用业务流程
     * 
     * @return
     */
    public static boolean isStartBizFlow() {
        Object val = WfConfigurationUtil.getConfigCenterVal(STARTBIZFLOW);
        // Defaults to false. A set value follows Boolean.parseBoolean, so "TRUE" enables it.
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return false;
        }
        return Boolean.parseBoolean(val.toString());
    }

    public static String getKeepFieldsInVariable() {
        String presetFields =
            "appnumber,bootNodeId,bootNodePrevNodeIds,pageParameter,businessModel,passPercentage,passFraction,showThroughRules,"
                + "throughRulesType,rulesContent";
        try {
            // A non-String value fails the cast, is logged, and only the preset list is returned.
            String fields = (String)getConfigCenterVal(HIVARINSTKEEPFIELDS);
            if (WfUtils.isEmpty(fields)) {
                return presetFields;
            }
            // Configured names are placed in front of the preset list without removing duplicates.
            // For example "a,b" gives "a,b,appnumber,bootNodeId,..." up to "rulesContent".
            return fields + "," + presetFields;
        } catch (Exception e) {
            logger.warn(String.format("getKeepFieldsInVariable error %s", WfUtils.getExceptionStacktrace(e)));
            return presetFields;
        }
    }

    /**
     * 是否需要控制流程或节点的循环路径数量
     * 
     * @param processKey
     * @param nodeId
     * @return
     */
    public static boolean needControlCirthPathNum(String processKey, String nodeId) {
        // The setting maps process keys and node ids to booleans, and either one being true turns
        // control on. For example {"p1":true} with processKey "p1" gives true for any node id.
        Object val = getConfigCenterVal(CONTROLCIRTHPATHNUM);
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return false;
        }
        try {
            JSONObject valJson =JSONObject.parseObject(val.toString());
            if (valJson == null) {
                return false;
            }
            // getBooleanValue treats a missing key as false, so an id not listed never turns
            // control on.
            return valJson.getBooleanValue(processKey) || valJson.getBooleanValue(nodeId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取单个节点需要控制的敏感字段数量
     * 
     * @return 未配置时为0
     */
    public static Integer getSensitiveFieldsCount() {
        // Returns 0 when the value is unset, empty or not an integer.
        Integer result = 0;
        try {
            Object val = getConfigCenterVal(SENSITIVEFIELDCOUNT);
            if (null == val || !WfUtils.isNotEmptyString(val)) {
                return result;
            }
            return Integer.valueOf(val.toString());
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * 获取流程管理最大批量处理任务数
     * 
     * @return 默认100个，最多1000个
     */
    public static Integer getMaxBatchDealCount() {
        // Default 100, and stored values above 1000 are capped: "5000" gives 1000, "20" gives 20.
        // Zero and negative values pass through unchanged. Non-numeric text gives 100.
        Integer result = 100;
        try {
            Object val = getConfigCenterVal(MAXBATCHDEALCOUNT);
            if (null == val || !WfUtils.isNotEmptyString(val)) {
                return result;
            }
            Integer maxCount = Integer.valueOf(val.toString());
            return maxCount > 1000 ? 1000 : maxCount;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * 获取敏感字段分录阈值
     * 
     * @return 未配置时为 null
     */
    public static Integer getSensitiveFieldsEntrythreshold() {
        // Nothing is caught here. A non-numeric value throws NumberFormatException to the caller,
        // while unset or empty gives null.
        Object val = getConfigCenterVal(SENSITIVEFIELDSENTRYTHRESHOLD);
        if (null != val && WfUtils.isNotEmptyString(val)) {
            return Integer.valueOf(val.toString());
        }
        return null;
    }

    /**
     * 是否显示敏感字段变更
     * 
     * @return
     */
    public static boolean isShowSensitiveChange() {
        try {
            return (Boolean)safeGetValue(SHOWSENSITIVECHANGE);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean sensitiveChangeSwitch() {
        boolean result = Boolean.FALSE;
        try {
            // A non-String value fails the cast and gives false. Text follows
            // Boolean.parseBoolean.
            Object val = getConfigCenterVal(ENABLESENSITIVEFIELD);
            if (null != val && WfUtils.isNotEmptyString(val)) {
                result = Boolean.parseBoolean((String)val);
            }
            return result;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public static String sensitivePermiOperateList() {
        // Unset or empty means only "submit". Otherwise the raw text is returned.
        Object val = getConfigCenterVal(SENSITIVEPERMIOPERATELIST);
        if (null != val && WfUtils.isNotEmptyString(val)) {
            return val.toString();
        }
        return "submit";
    }

    @Deprecated
    public static boolean checkByAdmin() {
        // Returns false without reading any setting.
        return false;
    }

    /**
     * 是否做重复审批校验
     * 
     * @return true 控制，默认不控制
     */
    public static boolean checkRepeaterControl() {
        // Boolean.parseBoolean rule. Unset or empty means no control.
        Object val = getConfigCenterVal(REPEATERCONTROL);
        if (null != val && WfUtils.isNotEmptyString(val)) {
            return Boolean.parseBoolean(val.toString());
        }
        return false;
    }

    /**
     * 是否关闭多维度审批记录
     * 
     * @return
     */
    public static boolean closeDimensionRecord() {
        // Same either-source combination as isAllowNextParticipant.
        Boolean confVal = getBooleanConfigCenterVal(CLOSEDIMENSIONRECORD);
        try {
            Boolean value = (Boolean)safeGetValue(CLOSEDIMENSIONRECORD);
            return value || confVal; // 系统参数或配置参数任一为true，则为true
        } catch (Exception e) {
            return confVal;
        }

    }

    /**
     * 是否选人
     * 
     * @return
     */
    public static boolean getChoosePerson() {
        try {
            // The default here is the opposite of its neighbours. A failed lookup, including a
            // null parameter that fails unboxing, returns true.
            return (Boolean)safeGetValue(CHOOSEPERSON);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 流程挂起配置
     * 
     * @return
     */
    public static Map<String, String> getSuspendConfigInfo() {
        Map<String, String> mapping = new HashMap<>(16);

        // A non-String value throws ClassCastException here, outside the try, to the caller.
        String config = (String)getConfigCenterVal(SUSPEND);
        if (WfUtils.isNotEmpty(config)) {
            try {
                JSONObject ret =JSON.parseObject(config);
                // Each member becomes a String through String.valueOf, so {"a":1,"b":true} maps
                // "a" to "1" and "b" to "true". Invalid JSON is logged and gives an empty map.
                for (Map.Entry<String, Object> entry : ret.entrySet()) {
                    mapping.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            } catch (Exception e) {
                logger.warn(WfUtils.getExceptionStacktrace(e));
                return mapping;
            }
        }
        return mapping;
    }

    /**
     * 不需要进行校验加签的节点类型
     * 
     * @return
     */
    public static Map<String, String> noNeedCheckAddSignNodeTypes() {
        Map<String, String> mapping = new HashMap<>(16);

        // Same conversion as getSuspendConfigInfo, for another key.
        String config = (String)getConfigCenterVal(NONEEDCHECKADDSIGNNODETYPES);
        if (WfUtils.isNotEmpty(config)) {
            try {
                JSONObject ret =JSON.parseObject(config);
                for (Map.Entry<String, Object> entry : ret.entrySet()) {
                    mapping.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            } catch (Exception e) {
                logger.warn(WfUtils.getExceptionStacktrace(e));
                return mapping;
            }
        }
        return mapping;
    }

    /**
     * 获取实体对应的权限校验APPID
     *
     * @return
     */
    public static String getAppIdForEntityNumber(String entityNumber) {
        String appId = "";
        String config = (String)getConfigCenterVal(WfConfigurationUtil.CHECKRIGHTAPPIDS);
        if (WfUtils.isNotEmpty(config)) {
            try {
                JSONObject ret =JSON.parseObject(config);
                // The key-by-key comparison finds the same entry a direct get would. A null entity
                // number matches nothing, so the result stays "". Unparseable JSON is logged and
                // also gives "".
                for (Map.Entry<String, Object> entry : ret.entrySet()) {
                    if (null != entry.getKey() && entry.getKey().equals(entityNumber)) {
                        appId = String.valueOf(entry.getValue());
                        break;
                    }
                }
            } catch (Exception e) {
                logger.warn(WfUtils.getExceptionStacktrace(e));
            }
        }
        return appId;
    }
 
    /**
     * 已办是否单表查询，未配置时为true
     * 
     * @return
     */
    public static Boolean isHiTaskSingleTableQuery() {
        try {
            Object val = getConfigCenterVal(SINGLETABLEQUERY);
            // Blank or exact "true" means single-table query. Any other text, including "TRUE",
            // gives false.
            return StringUtils.isBlank(val)||"true".equals(val) ? true : false;
        } catch (Exception e) {
            return Boolean.TRUE;
        }
    }

    /**
     * 升级数据到评论表是否完成
     * 
     * @return
     */
    public static Boolean isUpdateHiTaskToHiCommentComplete() {
        try {
            // Both upgrade markers must be exactly "true". The second key is not read when the
            // first is false.
            return getBooleanConfigCenterVal(REPAIREHICOMMENTCOMPLETE)
                && getBooleanConfigCenterVal(REPAIREHICOMMENTDISPLAYPROPERTYCOMPLETE);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 升级数据到接收人是否完成
     * 
     * @return
     */
    public static Boolean isRepaireMsgReceiverComplete() {
        try {
            // Exact-String "true" marker. Unset means the upgrade is not finished.
            return  getBooleanConfigCenterVal(REPAIREMSGRECEIVERCOMPLETE);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 升级消息内容摘要是否完成
     * 
     * @return
     */
    public static Boolean isRepaireMsgContentSummaryFinish() {
        try {
            return  getBooleanConfigCenterVal(REPAIREMSGCONTENTSUMMARYFINISH);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 是否启用多语种
     *
     * @return true时启用，false时不启用
     */
    public static Boolean isEnableOtherLang() {
        try {
            return  WfConfigurationUtil.getBooleanConfigCenterVal(WfConfigurationUtil.ISENABLEOTHERLANG);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 是否开启归档服务
     *
     * @return
     */
    public static boolean isEnableArchive() {
        try {
            return (Boolean)safeGetValue(WFARCHIVESERVICE);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否允许扩展任务业务字段
     */
    public static Boolean isAllowExtendTaskFields(){
        try {
            return  getBooleanConfigCenterVal(ALLWOEXTENDTASKBUSINESSFIELD);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 是否已办数据展示任务业务字段
     */
    public static Boolean isEnableHitaskBusinessFieldShow() {
        try {
            return getBooleanConfigCenterVal(ENABLEHITASKINSTBUSINESSFIELD);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 需要更新扩展字段的实体集合
     */
    public static String getNeedUpdateExtFieldEntitynumbers() {
        try {
            return (String)getConfigCenterVal(NEEDUPDATEEXTFIELDENTITYNUMBERS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 是否开启消息额外链接URL
     */
    public static Boolean isOpenUrl() {
        try {
            return getBooleanConfigCenterVal(WfConfigurationUtil.OPENCHANNELEXTRALURLBYOPENURL);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 是否需要展示审批记录
     * 
     * @param pcShow
     *            true pc端 false 移动端
     * @return
     */
    public static boolean isShowBillApprovalRecord(boolean pcShow) {
        // Chooses the JSON member by device: "pc" or "mob".
        String jsonKey = pcShow ? "pc" : "mob";
        Object value = getValueFromConfCenterJSON(SHOWBILLAPPROVALRECORD, jsonKey);
        // The setting looks like {"pc":true,"mob":false}. The member is cast to Boolean with
        // nothing catching the cast, so a quoted "true" in the JSON throws ClassCastException. A
        // missing member or unset setting gives false.
        return null == value ? false : (Boolean)value;
    }

    /**
     * 是否优化发消息逻辑
     *
     * @return
     */
    public static boolean isOptimizeLogicForLinkMessage() {
        Object value = getConfigCenterVal(OPTIMIZELOGICFORLINKMESSAGE);
        // Unset means on. Once set, only the exact String "true" keeps it on.
        return null == value ? true : "true".equals(value);
    }

    /**
     * 是否启用短信携带URL,默认启用
     *
     * @return
     */
    public static boolean isShowUrlInWFSmsMessgae() {
        boolean showUrl = true;
        try {
            // Starts at true and keeps that value when the lookup throws, including a null
            // parameter failing to unbox. The failure is logged as a warning.
            showUrl = (Boolean)safeGetValue(SHOWURLINWFSMSMSG);
        } catch (Exception e) {
            logger.warn(String.format("get isShowUrlInWFSmsMessgae system params is error: %s",
                WfUtils.getExceptionStacktrace(e)));
        }
        return showUrl;
    }

    /**
     * 获取流程变量黑名单
     *
     * @return 未配置时返回null
     */
    public static String getVarsBlackList() {
        try {
            // Raw String or null. A non-String value fails the cast and also gives null.
            return (String)getConfigCenterVal(VARBLACKLIST);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 流程工作日历
     *
     * @param orgId
     *            组织id，为空时取用户主组织
     * @return boolean
     */
    public static boolean getIsOpenWorkCalendarForOrg(final Long orgId) {
        try {
            AppParam param = new AppParam();
            param.setAppId("a479ec06000000ac");
            // An explicit org id replaces the user-based choice. Without one, the same
            // main-org-then-root fallback as safeGetValue applies.
            if (WfUtils.isEmpty(orgId)) {
                String userId = RequestContext.get().getUserId();
                Long mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(userId));
                if (WfUtils.isEmpty(mainOrgId)) {
                    param.setOrgId(OrgUnitServiceHelper.getRootOrgId());
                } else {
                    param.setOrgId(mainOrgId);
                }
            } else {
                param.setOrgId(orgId);
            }
            param.setViewType("01");
            // A null or non-Boolean parameter ends in the catch and gives false.
            return (Boolean)SystemParamServiceHelper.loadAppParameterFromCache(param, ISOPENWORKCALENDAR);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取是否开启工作日历配置项
     * 
     * @return
     */
    public static boolean getIsOpenWorkCalendar() {
        try {
            return (Boolean)safeGetValue(ISOPENWORKCALENDAR);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否自动修复系统异常的流程实例
     * 
     * @return
     */
    public static boolean isAutoRepairSysErrorProcessInstances() {
        try {
            // Unset means repair is on. Any stored value other than exact "true" turns it off.
            Object val = WfConfigurationUtil.getConfigCenterVal(ISAUTOREPAIRSYSERRORPROCESSINSTANCES);
            return val != null ? "true".equals(val) : true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 立即删除定时任务日志
     * 
     * @return
     */
    public static boolean removeTimingLogImmediately() {
        try {
            // Exact-String "true" flag. Unset keeps timing logs.
            return getBooleanConfigCenterVal(REMOVINGTIMEJOBLOG);
        } catch (Exception e) {
            return false;
        }
    }

    @Deprecated
    public static boolean disableCheckV2Api() {
        // Returns false without reading any setting.
        return false;
    }

    /**
     * 是否屏蔽V1接口的权限校验
     * 
     * @return true: 不校验 false: 需要权限校验
     */
    public static boolean disableCheckV1Api() {
        try {
            // Only the exact String "true" disables V1 permission checks. An unset key keeps the
            // checks.
            return getBooleanConfigCenterVal(DISABLEAPIPERMV1);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否关闭 api 的组织权限校验
     * 
     * @return
     */
    public static boolean disableCheckApiOrgPer() {
        try {
            // Exact "true" turns off the org permission check; unset keeps it.
            return getBooleanConfigCenterVal(DISABLEAPIORGPERM);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否关闭服务API的接口权限校验
     * @return
     */
    public static boolean disableServiceApiPer() {
        try {
            // Exact "true" turns off service API permission checks.
            return getBooleanConfigCenterVal(SERVICEAPIDISABLE);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 可修复的最大条数
     * 
     * @return
     */
    public static int getRepairSysErrorProcessInstancesSize() {
        try {
            // Returns 0 when unset, empty, non-String (the cast fails) or not an integer.
            Object obj = getConfigCenterVal(REPAIRSYSERRORPROCESSINSTANCESSIZE);
            if (obj == null || !WfUtils.isNotEmptyString(obj)) {
                return 0;
            }
            return Integer.parseInt((String)obj);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 是否优先寻址指定处理人
     * 
     * @return
     */
    public static boolean firstAddressAssignPersonProcess() {
        try {
            // Exact-String "true" flag. An unset key means false.
            return getBooleanConfigCenterVal(FIRSTADDRESSASSIGNPERSONPROCESS);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否保留未处理任务
     * 
     * @return
     */
    public static boolean getKeepUndealTask() {
        try {
            // Exact-String "true" flag. Failures give false.
            return getBooleanConfigCenterVal(KEEPUNDEALTASK);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 系统异常作业记录自动修复开关
     * 
     * @return true 开启 false 关闭
     */
    public static boolean isAutoRepairSysErrorRecordJob() {
        try {
            return WfConfigurationUtil.getBooleanConfigCenterVal(ISAUTOREPAIRSYSERRORRECORDJOB);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否启用工作日历
     * 
     * @return
     */
    public static boolean enableWorkCalendar() {
        try {
            // Reads a literal key not kept in a constant. Only exact "true" enables it.
            return getBooleanConfigCenterVal("workflow.enable.workCalendar");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否重新寻址
     * 
     * @return
     */
    public static boolean isNeedRestart() {
        try {
            // Exact "true" enables re-addressing.
            return getBooleanConfigCenterVal(RESTART);
        } catch (Exception e) {
            return false;
        }
    }

    @Deprecated
    public static boolean isNeedRestartByRejectBackToNode() {
        try {
            // Reads the same key as isNotNeedRestartByRejectBackToNode and so returns the same
            // value.
            return getBooleanConfigCenterVal(NOTRESTARTBYREJECTBACKTONODE);
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * 驳回到节点时是否不重新寻址
     * @return
     */
    public static boolean isNotNeedRestartByRejectBackToNode() {
        try {
            return getBooleanConfigCenterVal(NOTRESTARTBYREJECTBACKTONODE);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否按时间重新寻址
     * 
     * @return
     */
    public static boolean restartAddressByTime() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(RESTARTADDRESSBYTIME);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取允许HTML标签参与消息发送的消息渠道
     *
     * @return 配置的渠道
     */
    public static String getAllowHtmlATagChannels() {
        try {
            // Raw String or null. A non-String value fails the cast and gives null.
            return (String)getConfigCenterVal(ALLOWHTMLTAGCHANNELS);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 是否开启并发数据行级锁
     */
    public static boolean isEnableLockForUpdateConcurrentData() {
        try {
            // Exact-String "true" flag. Unset leaves row locking off.
            return getBooleanConfigCenterVal(ENABLELOCKFORUPDATECONCURRENTDATA);
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * 人工节点后是否允许单据撤销提交
     * @return
     */
    public static boolean isAllowBillUnsubmitAfterUserNode() {
        try {
            // Parameter pattern: a null or non-Boolean value gives false.
            return (Boolean)safeGetValue(ALLOWBILLUNSUBMITAFTERUSERNODE);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否优先使用历史审批用户
     * @return
     */
    public static boolean isFirstUseHisApprovalUser() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(FIRST_USER_HISTORY_APPROVAL_USER);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 是否使用旧的撤回逻辑
     * @return
     */
    public static boolean userOldWithdraw() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(USEROLDWITHDRAW);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否直接清理作业
     * @return
     */
    public static boolean isDirectlyClearJob() {
        Object val = WfConfigurationUtil.getConfigCenterVal(DIRECTLY_CLEAR_JOB);
        // Unset or empty means false. Otherwise Boolean.parseBoolean applies.
        if(val != null && WfUtils.isNotEmptyString(val)){
            return Boolean.parseBoolean(val.toString());
        }
        return false;
    }

    /**
     * 获取发送事件MQ临界点
     * @return
     */
    public static String getSendEvtMqThreshold() {
        try {
            // The threshold is returned as raw text for the caller to parse. A non-String value
            // fails the cast and gives null.
            return (String)getConfigCenterVal(ENGINESENDEVTTHRESHOLD);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 事件是否需要子应用
     * @return
     */
    public static boolean isEvtNeedSubApp() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(ENGINEIFNEEDSUBAPP);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 驳回后再提交时重新计算参与人
     * @return
     */
    public static boolean rejectToBackAndRecalculationParticipant() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(REJECTTOBACKANDRECALCULATIONPARTICIPANT);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 驳回后再提交时自动处理失败
     * @return
     */
    public static boolean rejectToBackAndAutomaticProcessingFailure() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(REJECTTOBACKANDAUTOMATICPROCESSINGFAILURE);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 单据撤回时是否跳转到人工节点
     * @return
     */
    public static boolean isBillWithdrawJumpToUserNode() {
        Object val = getConfigCenterVal(BILLWITHDRAWJUMPTOUSERNODE);
        // Unset or empty means no jump. Otherwise Boolean.parseBoolean applies.
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return false;
        }
        return Boolean.parseBoolean(val.toString());
    }

    /**
     * 获取可查询流程效能指标的最大数量
     * 
     * @return
     */
    public static int getAllowQueryDevopsIndicatorCount() {
        try {
            // Returns 0 when unset, empty or unparseable. A non-String value fails the cast and
            // also gives 0.
            Object count = getConfigCenterVal(ALLOWSELECTDEVOPSINDICATORCOUNT);
            if (count == null || !WfUtils.isNotEmptyString(count)) {
                return 0;
            }
            return Integer.parseInt((String)count);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 获取一次可查询流程效能指标的最大数量
     * 
     * @return
     */
    public static int getAllowOnceQueryDevopsIndicatorCount() {
        try {
            Object count = getConfigCenterVal(ALLOWONCEQUERYDEVOPSINDICATORCOUNT);
            // There is no separate null check; WfUtils.isNotEmptyString decides for null as well.
            // Anything thrown gives 0.
            if (!WfUtils.isNotEmptyString(count)) {
                return 0;
            }
            return Integer.parseInt((String)count);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 是否关闭审批记录优化
     * @return
     */
    public static boolean disableApprovalRecordOptimization() {
        Object val = getConfigCenterVal(DISABLEAPPROVALRECORDOPTIMIZATION);
        // Unset or empty keeps the optimization. Boolean.parseBoolean otherwise.
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return false;
        }
        return Boolean.parseBoolean(val.toString());
    }
    
    public static boolean ifNeedAddUrgentQueue(Long eventId) {
        try {
            // A null or empty id never goes to the urgent queue.
            if (WfUtils.isEmpty(eventId)) {
                return false;
            }
            Object quickEventQueue = WfConfigurationUtil.getConfigCenterVal("bec.engine.urgentEventQueue");
            if (quickEventQueue == null || !WfUtils.isNotEmptyString(quickEventQueue)) {
                return false;
            }

            // Splits on commas without trimming, so an entry must equal the id text exactly. In
            // "1001,1002" both ids match, but in "1001, 1002" the second entry is " 1002" and does
            // not match 1002.
            List<String> result = Arrays.asList(((String)quickEventQueue).split(","));
            return result.contains(eventId.toString());
        } catch (Exception e) {
            logger.warn(
                String.format("get quickEventQueue system params is error: %s", WfUtils.getExceptionStacktrace(e)));
            return false;
        }
    }

    public static boolean enableGetCommentFromBasedata() {
        Object val = getConfigCenterVal(ENABLEGETCOMMENTFROMBASEDATA);
        // Unset or empty means false. Boolean.parseBoolean otherwise.
        if (val != null && WfUtils.isNotEmptyString(val)) {
            return Boolean.parseBoolean(val.toString());
        }
        return false;
    }

    /**
     * 关闭运行时解析日志收集
     * @return
     */
    public static boolean getDisableParseLogCollect() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(DISABLERUNTIMEPARSELOGCOLLECT);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ifNeedDegrade(Long executionId) {
        try {
            // A null or empty execution id is never degraded.
            if (WfUtils.isEmpty(executionId)) {
                return false;
            }
            Object executionIds = WfConfigurationUtil.getConfigCenterVal("bec.engine.ifNeedDegrade");
            if (executionIds == null || !WfUtils.isNotEmptyString(executionIds)) {
                return false;
            }

            // Same format as ifNeedAddUrgentQueue, the ids trimmed: "1001, 1002" matches both.
            List<String> result = Arrays.asList(((String)executionIds).trim().split("\\s*,\\s*"));
            return result.contains(executionId.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 任务业务字段是否支持大整数字段
     * @return
     */
    public static boolean isTaskBusinessFieldSupportBigIntField() {
        try {
            Object val = getConfigCenterVal(BUSINESSFIELDISSUPPORTBIGINTFIELD);
            // Exact String "true" only. A Boolean object or "TRUE" gives false.
            return "true".equals(val);
        } catch (Exception e) {
            return false;
        }
    }
    
    public static boolean ifMoveToHiJob() {
        try {
            Object ifMoveToHiJob = getConfigCenterVal("bec.engine.ifMoveToHiJob");
            // Unset or whitespace-only means true. Otherwise Boolean.parseBoolean applies, so "no"
            // gives false. A non-String value fails the cast and gives true through the catch.
            if (ifMoveToHiJob == null || ifMoveToHiJob.toString().trim().length() <= 0) {
                return true;
            }
            return Boolean.parseBoolean((String)ifMoveToHiJob);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean ifEvtOpreationCatchAllErr() {
        try {
            Object ifMoveToHiJob = getConfigCenterVal("bec.engine.ifEvtOpreationCatchAllErr");
            // Same shape as ifMoveToHiJob but defaulting to false. Only the local variable name is
            // carried over from it.
            if (ifMoveToHiJob == null || ifMoveToHiJob.toString().trim().length() <= 0) {
                return false;
            }
            return Boolean.parseBoolean((String)ifMoveToHiJob);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否开启效能监控数据采集
     * @return
     */
    public static boolean isEnableDevopsDataCollected() {
        try {
            // Unset means collect. Once set, only the exact String "true" keeps collection on.
            // Errors also give true.
            Object val = getConfigCenterVal(ISENABLEDEVOPSDATACOLLECTED);
            return val == null || "true".equals(val);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isFastFail(Long executionId) {
        try {
            // Looks for an enabled (status "1") evt_rule numbered "failfast" whose shielded
            // subscriptions include this execution id. Finding one returns false. No such rule, or
            // a query error, returns true.
            QFilter qFilter = new QFilter("number", "=", "failfast");
            qFilter.and("status", "=", "1");
            qFilter.and("shieldsubs.subscriptionid.id", "=", executionId);
            return !QueryServiceHelper.exists("evt_rule", qFilter.toArray());
        } catch (Exception e) {
            return true;
        }
    }

    public static Object getAsyncMessageBeginCollectTime() {
        try {
            // Returns the raw Object; the caller decides its format.
            return getConfigCenterVal(WFDEVOPSASYNCMESSAGETIMINGSTARTTIME);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 流程允许的最大循环执行次数
     * 
     * @return 最大循环执行次数，未配置时为-1
     */
    public static int getMaximumOfCyclesNumber() {
        try {
            // Returns -1 when unset, empty or not an integer. A non-String value fails the cast
            // and also gives -1.
            Object maximum = WfConfigurationUtil.getConfigCenterVal(MAXIMUMOFCYCLESNUMBER);
            if (maximum == null || !WfUtils.isNotEmptyString(maximum)) {
                return -1;
            }
            return Integer.parseInt((String)maximum);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 是否开启清理框架，默认不开启
     * @return
     */
    public static boolean useCleanFrame() {
        // Unset or empty means off. Boolean.parseBoolean otherwise.
        Object val = WfConfigurationUtil.getConfigCenterVal(USE_CLEAN_FRAME);
        if(val != null && WfUtils.isNotEmptyString(val)){
            return Boolean.parseBoolean(val.toString());
        }
        return false;
    }

    /**
     * 是否禁用配额汇总，默认不禁用
     * @return
     */
    public static boolean diableUseQuantitySummary() {
        boolean disableUseQuantitySummary = false;
        try {
            // Unset keeps false. A non-String value fails the cast, is logged, and keeps false.
            Object ret = WfConfigurationUtil.getConfigCenterVal(MSG_DISABLEUSEQUANTITYSUMMARY);
            if (ret != null) {
                disableUseQuantitySummary = Boolean.parseBoolean((String)ret);
            }
        } catch (Exception e) {
            logger.warn("diableUseQuantitySummary function has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return disableUseQuantitySummary;
    }

    /**
     * 登录后是否纠正QS信息
     * @return
     */
    public static boolean canCorrectLoginUserQSInfos(){
        // Starts at true. A stored value replaces it through Boolean.parseBoolean, so "yes" gives
        // false.
        boolean canCorrectQSInfos = true;
        try {
            Object ret = WfConfigurationUtil.getConfigCenterVal(MSG_ISCORRECTQSINFOSBYLOGIN);
            if (ret != null) {
                canCorrectQSInfos = Boolean.parseBoolean((String)ret);
            }
        } catch (Exception e) {
            logger.warn("isCorrectQSInfosByLogin has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return canCorrectQSInfos;
    }

    /**
     * 用户登录时纠正QS信息的配置
     *
     * @return 返回配置项的原始值
     */
    public static String getLoginUserCorrectConfig() {
        try {
            // Raw text. A non-String value fails the cast, is logged, and gives null.
            Object ret = WfConfigurationUtil.getConfigCenterVal(MSG_CORRECTUSERQSINF);
            if (ret == null) {
                return null;
            }
            return (String)ret;
        } catch (Exception e) {
            logger.warn("getUserLoginCorrectConfig function has exception:" + WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    /**
     * 是否开启QS已办数据纠正
     * @return
     */
    public static boolean isCorrectHandleQSData(){
        // Starts at false. Only "true" ignoring case turns correction on.
        boolean correctHandledQSData = false;
        try {
            Object ret = WfConfigurationUtil.getConfigCenterVal(MSG_CORRECTHANDLEDQS);
            if (ret != null) {
                correctHandledQSData = Boolean.parseBoolean((String)ret);
            }
        } catch (Exception e) {
            logger.warn("isCorrectHandleQSData has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return correctHandledQSData;
    }

    /**
     * 是否开启异步的补偿消息功能
     * @return
     */
    public static boolean canAsyncCompensationEnable() {
        // Starts at true. Any stored text other than "true" ignoring case turns compensation off.
        boolean isCompensationEnable = true;
        try {
            Object ret = WfConfigurationUtil.getConfigCenterVal(MSG_ISASYNCCOMPENSATIONENABLE);
            if (ret != null) {
                isCompensationEnable = Boolean.parseBoolean((String)ret);
            }
        } catch (Exception e) {
            logger.warn("canAsyncCompensationEnable has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return isCompensationEnable;
    }

    /**
     * 委派和转办时是否补偿发送消息
     * @return
     */
    public static boolean canCompensationOfDelegateAndFile() {
        // Starts at false. A non-String value is logged and keeps false.
        boolean isCompensationOfDelegateAndFile = false;
        try {
            Object ret = WfConfigurationUtil.getConfigCenterVal(MSG_ISCOMPENSATIONDELEGATEANDFILE);
            if (ret != null) {
                isCompensationOfDelegateAndFile = Boolean.parseBoolean((String)ret);
            }
        } catch (Exception e) {
            logger.warn("isCompensationOfDelegateAndFile has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return isCompensationOfDelegateAndFile;
    }

    /**
     * 单次最大处理QS信息数量
     * @return
     */
    public static int getMaxDealQSInfos(){
        // Default 500000. A stored value replaces it with no upper bound; a non-numeric one is
        // logged and the default is kept.
        int max_dealQSInfosCount = 500000;
        try {
            Object ret = WfConfigurationUtil.getConfigCenterVal(MSG_MAXDEALQSINFOSCOUNT);
            if (ret != null) {
                max_dealQSInfosCount = Integer.parseInt((String)ret);
            }
        } catch (Exception e) {
            logger.warn("getMaxDealQSInfos function has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return max_dealQSInfosCount;
    }

    /**
     * 指定流程定义是否开启变量压缩
     * @param processDefinitionId
     * @return
     */
    public static boolean enableZipProcessData(Long processDefinitionId) {
        try {
            // A null or empty id never enables compression.
            if (WfUtils.isEmpty(processDefinitionId)) {
                return false;
            }
            Object procDefIdsObject = WfConfigurationUtil.getConfigCenterVal(ENABLED_ZIP_PROCDEFID);
            if (procDefIdsObject == null) {
                return false;
            }
            // Only the whole string is trimmed, so entries are compared with their inner spaces.
            // With "1, 2" only id 1 matches here, while getEnableZipProcess trims each entry and
            // returns both.
            List<String> enabledZipProcDefIds = Arrays.asList(procDefIdsObject.toString().trim().split(","));
            return enabledZipProcDefIds.contains(String.valueOf(processDefinitionId));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取开启变量压缩的流程定义id
     * @return
     */
    public static List<Long> getEnableZipProcess() {
        List<Long> result = new ArrayList<>(10);
        try {
            Object procDefIdsObject = WfConfigurationUtil.getConfigCenterVal(ENABLED_ZIP_PROCDEFID);
            if (procDefIdsObject != null) {
                // Each entry is trimmed and empty entries are skipped. A non-numeric entry throws
                // inside the loop; the catch logs it and the list keeps the ids parsed before it,
                // so "1,x,3" gives [1].
                List<String> enabledZipProcDefIds = Arrays.asList(procDefIdsObject.toString().trim().split(","));
                for (String procDefId : enabledZipProcDefIds) {
                    if (WfUtils.isNotEmpty(procDefId)) {
                        result.add(Long.valueOf(procDefId.trim()));
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(String.format("get enabledZipProcDefId system params is error: %s",
                WfUtils.getExceptionStacktrace(e)));
        }
        return result;
    }

    /**
     * 获取允许修改值的属性
     * @return
     */
    public static Set<String> getAllowChangeProperties() {
        Set<String> allowChangeProperties = new HashSet<>(10);
        try {
            Object allowChangePropertiesObject = WfConfigurationUtil.getConfigCenterVal(ALLOW_CHANGE_VALUE_PROPERTIES);
            if (allowChangePropertiesObject != null) {
                // Entries keep their inner spaces and empty middle entries: "a,,b" gives {"a", "",
                // "b"}. Only the ends of the whole string are trimmed.
                List<String> allowChangePropertyList = Arrays.asList(allowChangePropertiesObject.toString().trim().split(","));
                for (String property : allowChangePropertyList) {
                    allowChangeProperties.add(property);
                }
            }
        } catch (Exception e) {
            logger.warn(String.format("get allowChangeValueProperties system params is error: %s",
                WfUtils.getExceptionStacktrace(e)));
        }
        return allowChangeProperties;
    }

    /**
     * 多实例的最大数量，默认20
     * @return
     */
    public static int getMaxSizeOfMultiInstances() {
        try {
            // Returns 20 when unset, empty or not an integer. A stored value has no bounds.
            Object maximum = WfConfigurationUtil.getConfigCenterVal(KEY_MULTIINSTMAXSIZE);
            if (maximum == null || !WfUtils.isNotEmptyString(maximum)) {
                return 20;
            }
            return Integer.parseInt((String)maximum);
        } catch (Exception e) {
            return 20;
        }
    }

    /**
     * bec 引擎转换配置，格式为两个以逗号分隔的整数，默认 5,1800
     * @return
     */
    public static int[] getBecTransformConfig() {
        try {
            // The value must be exactly two comma-separated integers. "10,600" gives {10, 600}.
            // "10" or "1,2,3" falls to the default {5, 1800}. "a,600" is logged and also gives the
            // default.
            Object ret = WfConfigurationUtil.getConfigCenterVal(BECENGINETRANSFORM);
            if (ret != null) {
                String config = (String)ret;
                String[] configs = config.split(",");
                if(configs != null && configs.length == 2){
                    return new int[]{Integer.parseInt(configs[0]),Integer.parseInt(configs[1])};
                }
            }
        } catch (Exception e) {
            logger.warn("getBecTransformConfig function has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return new int[]{5,1800};
    }
    /**
     * 页面缓存中主键的最大数量
     * @return
     */
    public static int getMaximumOfPksInPageCache(){
        try {
            // Returns 1000 when unset, empty or not an integer.
            Object maximum = WfConfigurationUtil.getConfigCenterVal(MAXIMUMOFPKSINPAGECACHE);
            if (maximum == null || !WfUtils.isNotEmptyString(maximum)) {
                return 1000;
            }
            return Integer.parseInt((String)maximum);
        } catch (Exception e) {
            return 1000;
        }
    }

    /**
     * 分离存储总开关，默认开启
     * @return
     */
    public static boolean enableSeparateStorage(){
        Object val = getConfigCenterVal(SEPARATESTORAGEMASTERSWITCH);
        // Unset or empty means on. Otherwise Boolean.parseBoolean decides.
        if(val != null && WfUtils.isNotEmptyString(val)){
            return Boolean.parseBoolean(val.toString());
        }
        return true;
    }
    
    /**
     * 指定处理人时是否判断业务流程
     */
    public static boolean judgeBizFlowWhenAssignPerson() {
        // Exact-String "true" flag. Unset means false.
        return getBooleanConfigCenterVal(JUDGEBIZFLOWWHENASSIGNPERSON);
    }

    /**
     * 需要重试的错误码
     * @return
     */
    public static String getRetryErrorCodes(){
        Object val = getConfigCenterVal(RETRYERRORCODES);
        // Returns "" when unset. The retry-message and always-retry getters below do the same;
        // each casts its value to String.
        return val ==null ? "" : (String)val;
    }

    public static String getRetryErrorMsgs(){
        Object val = getConfigCenterVal(RETRYERRORMSG);
        return val ==null ? "" : (String)val;
    }

    /**
     * 始终重试的错误码
     * @return
     */
    public static String getAlwaysRetryErrorCode(){
        Object val = getConfigCenterVal(ALWAYSRETRYERRORCODE);
        return val ==null ? "" : (String)val;
    }

    /**
     * 始终重试的次数阈值
     * @return
     */
    public static int getAlwaysRetryCount(){
        Object val = getConfigCenterVal(ALWAYSRETRYCOUNT);
        // Returns 0 when unset. A non-numeric or non-String value is logged at error level and
        // also gives 0.
        if(val == null){
            return 0;
        }
        try{
            return Integer.parseInt((String)val);
        }catch (Exception e){
            logger.error(e.getMessage());
            return 0;
        }

    }
    
    /**
     * 获取流程效能数据保留天数
     *
     * @return
     */
    public static int getDevopsIndicatorRetentionDays() {
        // Default of one day. A stored value has no lower or upper bound, and a parse failure is
        // logged and keeps 1.
        int retentionDays = 1;
        try {
            Object ret = WfConfigurationUtil.getConfigCenterVal(WFDEVOPSINDICATORRETENTIONDAYS);
            if (ret != null) {
                retentionDays = Integer.parseInt((String)ret);
            }
        } catch (Exception e) {
            logger.warn("getDevopsIndicatorRetentionDays function has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return retentionDays;
    }

    /**
     * 是否启用消息业务事件
     *
     * @return
     */
    public static Boolean isEnableMsgBecEvent() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(ENABLEMSGBECEVENT);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 是否关闭预计算参与人岗位
     * @return
     */
    public static boolean disablePreComputeParticipantPosition() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(DISABLEPRECOMPUTEPARTICIPANTPOSITION);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 效能指标分组配置
     * @return
     */
    public static Object getDevopsEnbleIndicatorGroupsModel() {
        try {
            // Returns the raw Object; the caller decides its format.
            return WfConfigurationUtil.getConfigCenterVal(WFDEVOPSENABLEGROUPSMODEL);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取是否启动业务事件的开关配置
     * @return
     */
    public static boolean canRunBusinessEvent() {
        // Same two-step rule as canRunWorkflow: a global value decides when present, by exact
        // "true". The configuration-center value is read with Boolean.parseBoolean instead, so
        // "TRUE" counts there. Unset or empty means true.
        Object obj = ConfigServiceHelper.getGlobalConfiguration(BUSINESSEVENTSTART);
        if(obj != null){
            return "true".equals(obj);
        }

        Object val = getConfigCenterVal(BUSINESSEVENTSTART);
        if(val != null && WfUtils.isNotEmptyString(val)){
            return Boolean.parseBoolean(val.toString());
        }
        return Boolean.TRUE;
    }
    

    /**
     * 是否直接发送MQ
     * @return
     */
    public static Boolean ifSendMqDirect() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(IFSENDMQDIRECT);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }


    public static boolean ifShowFormOperation() {
        try {
            // Unset or whitespace-only gives false. A non-String value fails the cast and also
            // gives false.
            Object ifShowFormOperation = getConfigCenterVal("workflow.engine.ifShowFormOperation");
            if (ifShowFormOperation == null || ifShowFormOperation.toString().trim().length() <= 0) {
                return false;
            }
            return Boolean.parseBoolean((String)ifShowFormOperation);
        } catch (Exception e) {
            return false;
        }
    }


    public static boolean isNotQueryByNewSql() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(ISNOTQUERYDATABYNEWSQL);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public static boolean isEnableNewPartRelationForm() {
        try {
            // Unset or exact "true" gives true, but a lookup failure gives false, the opposite of
            // the unset default.
            Object val = getConfigCenterVal(ENABLENEWRARTRELATIONFORM);
            return val == null || "true".equals(val);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean ifNeedAddSlowQueue(Long eventId) {
        try {
            if (WfUtils.isEmpty(eventId)) {
                return false;
            }
            // Same untrimmed comma-list format as the urgent queue, so entries must match the id
            // text exactly.
            Object slowEventQueue =WfConfigurationUtil.getConfigCenterVal("bec.engine.slowEventQueue");
            if (slowEventQueue == null || !WfUtils.isNotEmptyString(slowEventQueue)) {
                return false;
            }

            List<String> result = Arrays.asList(((String)slowEventQueue).split(","));
            return result.contains(eventId.toString());
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 基于事件降级，配置参数格式：开始小时,结束小时,事件Id1,事件Id2...
     * @param eventId
     * @return
     */
    public static boolean ifNeedDownGrade(Long eventId) {
        try {
            if (WfUtils.isEmpty(eventId)) {
                return false;
            }
            // Format is start hour, end hour, then event ids. Fewer than three entries, or
            // non-numeric hours, give false.
            Object downGradeQueue = getConfigCenterVal("bec.engine.downGradeQueue");
            if (downGradeQueue == null || !WfUtils.isNotEmptyString(downGradeQueue)) {
                return false;
            }

            List<String> result = Arrays.asList(((String)downGradeQueue).split(","));
            if(result.size()<3){
                return false;
            }
            // Uses the server's local hour, and both bounds are exclusive. With "8,20,1001", event
            // 1001 gives true at 12:00 but false during hour 8 or hour 20.
            int hour=LocalDateTime.now().getHour();
            int low=Integer.parseInt(result.get(0));
            int high=Integer.parseInt(result.get(1));
            if(hour<=low||hour>=high){
                return false;
            }
            return result.contains(eventId.toString());
        } catch (Exception e) {
            return false;
        }
    }

    public static Boolean isUpdateTaskToParticipantComplete() {
        try {
            // Exact-String "true" upgrade marker.
            return getBooleanConfigCenterVal(REPAIREIDENTITYLINKCOMPLETE);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public static Boolean isUpdateTaskHandleLogComplete() {
        try {
            // Exact-String "true" upgrade marker.
            return getBooleanConfigCenterVal(REPAIRETASKHANDLELOGCOMPLETE);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }


    public static boolean isRepairWorkflowRoleIncludeAdminSubComplete(){
        try {
            // Unset gives false. Set text follows Boolean.parseBoolean, and failures are logged.
            Object val = getConfigCenterVal(ISREPAIRWORKFLOWROLEINCLUDEADMINSUBCOMPLETE);
            if(val == null) {
                return false;
            }
            return Boolean.parseBoolean(val.toString());
        } catch (Exception e) {
            logger.warn(String.format("isRepairWorkflowRoleIncludeAdminSubComplete_error : %s", WfUtils.getExceptionStacktrace(e)));
            return false;
        }
    }

    /**
     * 委托是否信任处理
     * @return
     */
    public static boolean isTrustHandle() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(ISTRUSTHANDLE);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * @return 失效状态的待办是否需要发送携带URL的消息，默认为true
     */
    public static boolean expireSendMsgCarryUrl() {
        try {
            // Only a trimmed, case-insensitive "false" stops URLs being carried. Unset, any other
            // text and errors keep them.
            Object configCenterVal = getConfigCenterVal(EXPIRESENDMSGCARRYURL);
            if(null == configCenterVal){
                return true;
            }
            String trim=((String)configCenterVal).trim();
            if("false".equalsIgnoreCase(trim)){
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }
    
    /*
     *  设计器中补偿任务设置项是否隐藏，true是隐藏（默认），false是不隐藏
     */
    public static boolean isHideCompensateTaskConfig() {
        // Unset or empty means hidden. Otherwise Boolean.parseBoolean decides.
        Object val = getConfigCenterVal(HIDECOMPENSATETASKCONFIG);
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return true;
        }
        return Boolean.parseBoolean(val.toString());
    }
    /**
     * 驳回到人工节点后是否允许撤回
     * @return
     */
    public static boolean canWithdrawWhenRejectToUserTask() {
        try {
            // The configuration flag short-circuits the check. Only when it is false is the
            // parameter read, and a null parameter then fails unboxing and gives false.
            return getBooleanConfigCenterVal(CANWITHDRAWWHENREJECTTOUSERTASK) || (Boolean)safeGetValue(ALLOWWITHDRAWUSERTASK);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 是否允许撤回共享任务
     * @return
     */
    public static boolean allowWithdrawSSCTask() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(ALLOWWITHDRAWSSCTASK);
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * 是否按单据类型跳转嵌入页面
     * @return
     */
    public static boolean isJumpEmbeddedPageByBillType(){
       Object value= getConfigCenterVal(JUMPEMBEDDEDPAGEBYBILLTYPE);
       // Exact String "true" only; unset gives false.
       return null==value?false:"true".equals(value);
    }

    /**
     * 是否重置审批记录的分组名称
     * @return
     */
    public static boolean isResetGroupName(){
        try {
            // Only the presence of a value, as judged by WfUtils.isNotNullObject, matters here.
            // Its content is not read.
            Object configCenterVal=WfConfigurationUtil.getConfigCenterVal(GROUPNAMEFORAPPROVALRECORD);
            if(!WfUtils.isNotNullObject(configCenterVal)){
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 执行作业时是否不通过校验SQL保存
     * @return
     */
    public static boolean notSaveByVerifySql() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(BYVERIFYSQL);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * @return 是否计算跨租户数据
     * 默认为false
     */
    public static boolean isCalculateCrossTenant() {
        // Unset or empty gives false. Boolean.parseBoolean otherwise.
        Object val = getConfigCenterVal(ISCALCULATECROSSTENANT);
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return false;
        }
        return Boolean.parseBoolean(val.toString());
    }

    /**
     * 是否开启汇聚条件补充规则
     * @return
     */
    public static boolean enableForkJoinMeetingSupplementaryRules() {
        try {
            // Unset or exact "true" gives true, and so do errors.
            Object val = getConfigCenterVal(FORKJOINMEETINGSUPPLEMENTARYRULES);
            return val == null || "true".equals(val);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 跨租户数据调用的白名单
     * @return
     */
    public static String getCrossTenantEntityNumberWhiteList() {
        try {
            // String.valueOf turns an unset value into the text "null", so callers receive "null"
            // rather than null in that case.
            return String.valueOf(getConfigCenterVal(CROSSTENANTENTITYNUMBERWHITELIST));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 更新跨租户数据调用的白名单
     */
    public static void updateCrossTenantEntityNumberWhiteList(String entityNumber) {
        String entityNumberWhiteList = CROSSTENANTENTITYNUMBERWHITELIST;
        QFilter selectValueFilter = new QFilter("key", "=", entityNumberWhiteList);
        QFilter[] selectValueFilters = new QFilter[] { selectValueFilter };
        // Loads the existing row by key, reading only id and value. When no row exists, a new
        // wf_confcenter object is created with the key set, and the save below stores it.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "id,value", selectValueFilters);
        if (dynamicObject == null) {
            dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
            dynamicObject.set("key", entityNumberWhiteList);
        }

        String value = dynamicObject.getString(VALUE);
        if (StringUtils.isBlank(value)) {
            value = entityNumber;
        }else{
            // Entries are compared as split, without trimming. "a,b" plus "c" becomes "a,b,c",
            // while "a,b" plus "b" stays the same but the row is still saved.
            Collection<String> whiteList = Arrays.asList(value.split(","));
            if(!whiteList.contains(entityNumber)){
                value = String.format("%s,%s",value,entityNumber);
            }
        }
        dynamicObject.set("value", value);

        DynamicObject[] dynObjs = new DynamicObject[] { dynamicObject };
        // No cache refresh is requested after the save.
        SaveServiceHelper.save(dynObjs);
    }
    
    /**
     * 慢队列是否重试
     *
     * @return
     */
    public static boolean retryIfSlowQueue() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(RETRYSLOWQUEUE);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 动态表单返回值是否允许超过指定长度
     */
    public static boolean isAllowLengthThanSpecified() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(ALLOWDYNAMICFORMVALUETHANSPECIFIED);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取流程管理员按组织类型管理的设置
     *
     * @return 返回配置项原始值
     */
    public static String getWFAdminGovernintOrgSetting() {
        try {
            // Raw String or null. A non-String value fails the cast and gives null.
            return (String)getConfigCenterVal(ADMIN_MANAGE_TYPE_SETTING);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 获取流程数据管理员树形结构可以展开的最大层级数，默认5，最大10
     *
     */
    public static Integer getAdminGroupMaxLevel(){
        // Default 5 with a ceiling of 10. "0" or "-3" gives 5, "12" gives 10 and "7" gives 7. A
        // non-numeric value is logged at error level and gives 5.
        int defaultMaxLevel=5;
        int sysMaxLevel=10;
        try{
            Object val = getConfigCenterVal(WORKFLOW_ADMIN_GROUP_MAX_LEVEL);
            if(val != null){
                int configLevel = Integer.parseInt(val.toString());
                if(configLevel<=0){
                    return defaultMaxLevel;
                }
                if(configLevel>sysMaxLevel){
                    return sysMaxLevel;
                }
                return configLevel;
            }else{
                return defaultMaxLevel;
            }
        }catch (Exception e){
            logger.error("getAdminGroupMaxLevel_获取流程数据管理员参数发生异常, e = ",e);
            return defaultMaxLevel;
        }
    }


    /**
     * 是否强制走流程管理员
     * 控制中心-全局配置参数：workflow.processdata.filter=false，如果参数缺失或者等于true则走流程管理员
     *
     * @return
     */
    public static boolean needFilterData() {
        Object needFilter = WfConfigurationUtil.getConfigCenterVal(KEY_FILTER_PROCESSDATA);
        // Blank or exact "true" means filtering applies. "false" or any other text turns it off.
        return StringUtils.isBlank(needFilter) || "true".equals(needFilter);
    }
    
    /**
     * 是否开启单据列表审批
     *
     * @return
     */
    public static boolean isOpenApprovalForDocumentList() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(APPROVALFORDOCUMENTLIST);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否存在委托且未转交的数据
     *
     * @return
     */
    public static boolean existsDelegateAndNotTransfer() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(EXISTSDELEGATEANDNOTTRANSFER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 子流程是否显示终止决策场景
     * @return
     */
    public static boolean subProcDisplayTerminateDecisionScene() {
        Object val = getConfigCenterVal(SUBPROCDISPLAYTERMINATEDECISIONSCENE);
        // Unset or empty gives false. Boolean.parseBoolean otherwise.
        if (null == val || !WfUtils.isNotEmptyString(val)) {
            return false;
        }
        return Boolean.parseBoolean(val.toString());
    }
    
    /**
     * 委托时是否非递归查找目标参与人
     * @return
     */
    public static boolean isNonRecursionFindTargetParticipant() {
        try {
            // Exact-String "true" flag.
            return getBooleanConfigCenterVal(ISNONRECURSIONFINDTARGETPARTICIPANT);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 选人数量上限，默认50，最大200
     * @return
     */
    public static int getConfigChoosePersonSize() {
        // Default 50 with a ceiling of 200 through Math.min. "300" gives 200 and "80" gives 80.
        // There is no floor, so "0" or "-1" pass through. Non-numeric text gives 50.
        int resultSize = 50;
        int sysMaxSize = 200;
        try {
            Object val = getConfigCenterVal(KEY_CHOOSEPERSONLIMIT);
            if (null != val) {
                int intVal = Integer.parseInt(val.toString());
                resultSize = Math.min(intVal, sysMaxSize);
            }
            return resultSize;
        } catch (Exception e) {
            return resultSize;
        }
    }

    /**
     * 传阅数量上限，默认50，最大200
     * @return
     */
    public static int getConfigCirculateLimit() {
        // Same default, ceiling and missing floor as getConfigChoosePersonSize.
        int resultSize = 50;
        int sysMaxSize = 200;
        try {

            Object val = getConfigCenterVal(KEY_CIRCULATE_LIMIT);
            if (null != val) {
                int intVal = Integer.parseInt(val.toString());
                resultSize = Math.min(intVal, sysMaxSize);
            }
            return resultSize;
        } catch (Exception e) {
            return resultSize;
        }
    }

    /**
     * 一次性转交任务的最大数量，默认500，最大800
     */
    public static int getWorkflowTransferMaxSize() {
        // Default 500 with a ceiling of 800. "1000" gives 800 and "600" gives 600. Non-numeric
        // text gives 500, and negative values pass through.
        int defalutMaxSize = 500;
        try {
            Object val = getConfigCenterVal(WORKFLOW_TRANSFER_TASK_MAXSIZE);
            if(null == val){
                return defalutMaxSize;
            }
            int configLimit = Integer.parseInt(val.toString());
            if(configLimit <= 800){
                return configLimit;
            }else{
                return 800;
            }
        } catch (Exception e) {
            return defalutMaxSize;
        }
    }

    /**
     * 重新激活的最大数量，默认1000
     */
    public static int getWorkflowReactiveMaxSize() {
        // No ceiling: any integer is returned as stored. Non-numeric text gives 1000.
        int maxSize = 1000;
        try {
            Object val = getConfigCenterVal(WORKFLOW_REACTIVE_MAXSIZE);
            if(null == val){
                return maxSize;
            }
            return Integer.parseInt(val.toString());
        } catch (Exception e) {
            return maxSize;
        }
    }

    /**
     * 计算上一处理人时的最大层级数，默认20级，最大100级
     */
    public static int getLastAssigneeCalculateMaxLevel() {
        // Ceiling of 100: "150" gives 100 and "30" gives 30. maxLevel is only overwritten after a
        // successful parse, so the catch still returns 20.
        int maxLevel = 20;
        try {
            Object val = getConfigCenterVal(LASTASSIGNEECALCULATEMAXLEVEL);
            if(null == val || !WfUtils.isNotEmptyString(val)){
                return maxLevel;
            }
            maxLevel = Integer.parseInt(val.toString());
            return maxLevel>100 ? 100:maxLevel;
        } catch (Exception e) {
            return maxLevel;
        }
    }
    /**
     * 流程定义key的最大长度，默认50
     */
    public static int getWorkflowProcessKeyMaxLength() {
        int maxKeyLength = 50;
        try {
            // Text rejected by StringUtils.isNumeric keeps 50. A numeric text too large for an int
            // throws in parseInt and also gives 50.
            Object val = WfConfigurationUtil.getConfigCenterVal(WORKFLOW_PROCESSKEY_MAXLENGTH);
            if(val == null || !StringUtils.isNumeric(val.toString())){
                return maxKeyLength;
            }
            return Integer.parseInt(val.toString());
        }catch (Exception e){
            return maxKeyLength;
        }
    }

    /**
     * 流程单据关系图计算层级时是否使用旧逻辑
     * @return true :旧逻辑 false：新逻辑
     */
    public static boolean getCountLevelUseOld() {
        boolean ifUseOld = false;
        try {
            // Unset gives false. A non-String value fails the cast, is logged, and gives false.
            Object val = WfConfigurationUtil.getConfigCenterVal(WORKFLOW_RELATIONGRAPH_COUNTLEVELUSEOLD);
            if(val == null){
               return ifUseOld;
            }
            return Boolean.parseBoolean((String)val);
        } catch (Exception e) {
            logger.error("getCountLevelUseOld_获取计算层级参数发生异常, e = ",e);
            return ifUseOld;
        }
    }

    /**
     * 移动端指派页面的表单标识
     *
     * @return
     */
    public static String getAssignFormIdForMob() {
        // Raw String or null. A non-String value fails the cast.
        return (String)WfConfigurationUtil.getConfigCenterVal("assignFormIdForMob");
    }


    /**
     * 角色代理类型默认值是否为空，未配置时为false
     * @return
     */
    public static boolean wfRoleAlternateTypeNullValue() {
        Object needFilter = WfConfigurationUtil.getConfigCenterVal(WORKFLOW_ROLE_ALTERNATETYPE_NULLVALUE);
        // Exact String "true" only.
        return "true".equals(needFilter);
    }

    public static boolean isEnableShowMutiLangLog() {
        // Exact String "true" only; unset gives false.
        Object value = WfConfigurationUtil.getConfigCenterVal(KEY_ISENABLESHOWMUTILANGLOG);
        if (value != null)
            return "true".equals(value);
        return false;
    }

    public static boolean enableCallActivityMultiInstances() {
        Object val = WfConfigurationUtil.getConfigCenterVal(CALLACTIVITY_ENABLE_MULTIINSTANCES);
        // Empty or unset, as judged by WfUtils.isNotEmptyString, gives false. Otherwise
        // Boolean.parseBoolean decides.
        if (WfUtils.isNotEmptyString(val)){
            return Boolean.parseBoolean(val.toString());
        }
        return false;
    }

    /**
     * 作业记录是否迁移，默认true
     */
    public static boolean getJobRecordMoveMark() {
        // Empty or unset means move. Otherwise Boolean.parseBoolean decides.
        Object val = WfConfigurationUtil.getConfigCenterVal(WORKFLOW_JOBRECORD_MOVE);
        if (WfUtils.isNotEmptyString(val)){
            return Boolean.parseBoolean(val.toString());
        }
        return true;
    }

    public static boolean getClosePageAfterSubmitTask() {
        boolean closePage = true;
        try {
            // Unset means close. A non-String value fails the cast, is logged, and keeps true.
            Object val = WfConfigurationUtil.getConfigCenterVal(CLOSEPAGE_AFTER_SUBMITTASK);
            if(val == null){
                return closePage;
            }
            return Boolean.parseBoolean((String)val);
        } catch (Exception e) {
            logger.error(e);
            return closePage;
        }
    }

    /**
     * 流程引擎可以识别的变量白名单
     * @return
     */
    public static Set<String> getVariableWhiteList(){
        // A non-String value fails this cast with nothing catching it. Empty returns the immutable
        // Collections.emptySet(). Otherwise a new set of comma entries is built with only the ends
        // of the whole string trimmed, so "a, b" holds "a" and " b".
        String inValidVars = (String)WfConfigurationUtil.getConfigCenterVal(WORKFLOW_VARIABLE_WHITELIST);
        if(WfUtils.isEmpty(inValidVars)){
            return Collections.emptySet();
        }
        Set<String> set = new HashSet<>();
        try {
            String[] split = inValidVars.trim().split(",");
            set = Arrays.stream(split).collect(Collectors.toSet());
        }catch (Exception e){
            logger.error(e);
        }
        return set;
    }


    /***
     * 业务事件批量作业条件开关
     * @return
     */
    public static boolean getEventBatchCondition() {
        // Exact String "true" only.
        Object value = WfConfigurationUtil.getConfigCenterVal(BEC_EVNET_BATCH_JOB_CONDITION);
        if (value != null)
            return "true".equals(value);
        return false;
    }

    /**
     * 获取参与人限制的白名单
     *
     * @return
     */
    public static List<Long> getParticipantLimitWhiteList() {
        // Nothing is caught here. Each entry goes through Long.parseLong, so "1,2" gives [1, 2],
        // while "1, 2" or "1,,2" throws NumberFormatException to the caller. Unset gives an empty
        // list.
        List<Long> writeIdList = new ArrayList<>();
        Object value = WfConfigurationUtil.getConfigCenterVal(WORKFLOW_PARTICIPANT_LIMIT_WHITE_LIST);
        if (value != null) {
            String[] idStrArr = String.valueOf(value).split(",");
            writeIdList = Arrays.stream(idStrArr).map(Long::parseLong).collect(Collectors.toList());
        }
        return writeIdList;
    }

    /**
     * 单据关系图统计符号是否使用新样式
     * @return true 新样式 false 旧样式
     */
    public static boolean getBillGraphStackedUniKeyUseNew() {
        try {
            // Unset gives false. Boolean.parseBoolean otherwise.
            Object val = WfConfigurationUtil.getConfigCenterVal(WORKFLOW_BILL_GRAPH_STACKED_UNIKEY_USE_NEW);
            if(null == val){
                return false;
            }
            return Boolean.parseBoolean(val.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否仅向主组织内用户发送消息
     * @return
     */
    public static boolean getSendMessageOnlyMainOrgUser() {
        boolean isOnlyMainRogUser = false;
        try {
            // Unset gives false. A non-String value fails the cast, is logged, and gives false.
            Object val = WfConfigurationUtil.getConfigCenterVal(WORKFLOW_SEND_MESSAGE_ONLY_MAIN_ORG_USER);
            if(val == null){
                return isOnlyMainRogUser;
            }
            return Boolean.parseBoolean((String)val);
        } catch (Exception e) {
            logger.error(e);
            return isOnlyMainRogUser;
        }
    }

    /**
     * 消息中心链接白名单
     * @return
     */
    public static List<String> getMessageCenterLinkWhiteList(){
        List<String> whiteList = new ArrayList<>();
        try {
            // Unset gives a new ArrayList. A configured value gives the fixed-size list from
            // Arrays.asList, on which add or remove throws UnsupportedOperationException. Entries
            // are not trimmed.
            Object whiteListObj = WfConfigurationUtil.getConfigCenterVal(MESSAGECENTER_LINK_WHITELIST);
            if(whiteListObj == null){
                return whiteList;
            }
            String whiteListStr = String.valueOf(whiteListObj);
            String[] whileLists = whiteListStr.split(",");
            return Arrays.asList(whileLists);
        } catch (Exception e) {
            logger.error(e);
            return whiteList;
        }
    }

    public static Set<String> getWorkflowExtPropertyAddIdSet() {
        Set<String> itemSet = new HashSet<>();
        try {
            // Entries are kept as split, with no trimming. Duplicates collapse because the result
            // is a set.
            Object dataObject = WfConfigurationUtil.getConfigCenterVal(WORKFLOW_EXT_PROPERTY_ADD_ID_SET);
            if (null == dataObject) {
                return itemSet;
            }
            String dataStr = String.valueOf(dataObject);
            if(WfUtils.isEmpty(dataStr)){
                return itemSet;
            }
            String[] dataArr = dataStr.split(",");
            itemSet.addAll(Arrays.asList(dataArr));
            return itemSet;
        } catch (Exception e) {
            logger.error(e);
            return itemSet;
        }
    }

    public static boolean isMonitorLogEnable() {
        try {
            // Unset gives false, and failures are logged.
            Object val = WfConfigurationUtil.getConfigCenterVal(WORKFLOW_MONITORLOG_ENABLE);
            if(val == null){
                return false;
            }
            return Boolean.parseBoolean(val.toString());
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    public static boolean getSuspectRepeatWorkFlowCtrl() {
        boolean suspectRepeatWorkFlowCtrl = false;
        try {
            // Unset gives false. A non-String value fails the cast, is logged, and gives false.
            Object val = WfConfigurationUtil.getConfigCenterVal(SUSPECT_REPEAT_WORKFLOWCTRL);
            if(val == null){
                return suspectRepeatWorkFlowCtrl;
            }
            return Boolean.parseBoolean((String)val);
        } catch (Exception e) {
            logger.error(e);
            return suspectRepeatWorkFlowCtrl;
        }
    }

    public static boolean isRunDealToDoByThread() {
        try {
            // Unset means handling runs in a thread. Boolean.parseBoolean otherwise.
            Object val = WfConfigurationUtil.getConfigCenterVal(WORKFLOW_DEAL_TODO_THREAD);
            if(val == null){
                return true;
            }
            return Boolean.parseBoolean(val.toString());
        } catch (Exception e) {
            logger.error(e);
            return true;
        }
    }

    /**
     * 手机端审批记录排序
     *
     * @return
     */
    public static boolean getMobApprovalRecordOrder() {
        try {
            // Parameter pattern: a null or non-Boolean value gives false.
            return (Boolean)safeGetValue(WfConfigurationUtil.MOB_APPROVALRECOED_ORDER);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 单据关系图注册目标单据数量的限制，默认500
     */
    public static int getBillRelationGraphRegisterTargetNumberLimit() {
        int defaultLimit = 500;
        try {
            // Default 500 with no ceiling. Non-numeric text gives 500.
            Object val = WfConfigurationUtil.getConfigCenterVal(KEY_BILLRELATIONGRAPH_REGIStER_TARGET_NUMBER_LIMIT);
            if(val == null){
                return defaultLimit;
            }
            return Integer.parseInt(val.toString());
        } catch (Exception e) {
            return defaultLimit;
        }
    }
    

    /**
     * 单据关系图是否关闭环路
     */
    public static boolean isBillRelationGraphCloseCycle() {
        try {
            // Unset gives false. Boolean.parseBoolean otherwise.
            Object val = WfConfigurationUtil.getConfigCenterVal(KEY_BILLRELATIONGRAPH_CLOSE_CYCLE);
            if(val == null){
                return false;
            }
            return Boolean.parseBoolean(val.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否允许立即执行命令，默认true
     */
    public static boolean isAllowCmdImmediately() {
        try {
            // Unset means allowed. Otherwise Boolean.parseBoolean applies, so "no" disallows.
            Object val = WfConfigurationUtil.getConfigCenterVal(ALLOW_CMD_IMMEDIATELY);
            return val == null || Boolean.parseBoolean(val.toString());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 获取ISC任务管理器线程池大小
     * @return 线程数量
     */
    public static int getIscTaskManagerThreadCount() {
        try {
            Object val = WfConfigurationUtil.getConfigCenterVal(KEY_ISC_TASK_MANAGER_THREAD_COUNT);
            // Unset or empty gives 64. A stored value has no bounds, and a parse failure is logged
            // and gives 64.
            if(!WfUtils.isNotEmptyString(val)){
                // 默认值
                return 64;
            }
            return Integer.parseInt(val.toString());
        } catch (Exception e) {
            logger.warn("getIscTaskManagerThreadCount error: "+e.getMessage());
            return 64;
        }
    }
    public static int getIscTaskManagerQueueSize() {
        try {
            Object val = WfConfigurationUtil.getConfigCenterVal(KEY_ISC_TASK_MANAGER_QUEUE_SIZE);
            // Unset or empty gives 100000. Parse failures are logged and give the same value.
            if(!WfUtils.isNotEmptyString(val)){
                // 默认值
                return 100000;
            }
            return Integer.parseInt(val.toString());
        } catch (Exception e) {
            logger.warn("getIscTaskManagerQueueSize error: "+e.getMessage());
            return 100000;
        }
    }

    public static int getBatchRemindLimit() {
        try {
            Object val = WfConfigurationUtil.getConfigCenterVal(KEY_MSG_BATCH_REMIND_LIMIT);
            // Unset or empty gives 30. Parse failures are logged and give 30.
            if(!WfUtils.isNotEmptyString(val)){
                // 默认值
                return 30;
            }
            return Integer.parseInt(val.toString());
        } catch (Exception e) {
            logger.warn("getIscTaskManagerQueueSize error: "+e.getMessage());
            return 30;
        }
    }

    public static boolean isMsgCenterShowProcName() {
        try {
            Object val = WfConfigurationUtil.getConfigCenterVal(KEY_MSG_TASK_PROCDEFNAME);
            // Unset or empty gives false. Boolean.parseBoolean otherwise.
            if(!WfUtils.isNotEmptyString(val)){
                // 默认值
                return false;
            }
            return Boolean.parseBoolean(val.toString());
        } catch (Exception e) {
            logger.warn("getIscTaskManagerQueueSize error: "+e.getMessage());
            return false;
        }
    }

    /**
     * 单据列表页最大同步处理任务数量，最大50
     * @return
     */
    public static Integer getMaxSyncCompleteTaskCount() {
        // Ceiling of 50: "80" gives 50 and "10" gives 10. Non-numeric text gives 50.
        Integer result = 50;
        try {
            Object val = getConfigCenterVal(SYNCCOMPLETETASKBATCHCOUNT);
            if (null == val || !WfUtils.isNotEmptyString(val)) {
                return result;
            }
            Integer maxCount = Integer.valueOf(val.toString());
            return maxCount > 50 ? 50 : maxCount;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * 单据列表页是否同步处理任务
     * @return
     */
    public static boolean isSyncCompleteTask() {
        try {
            // Three outcomes. Unset gives true, set but empty gives false, and anything else goes
            // through Boolean.parseBoolean. Errors give false.
            Object val = getConfigCenterVal(SYNCCOMPLETETASK);
            if(val == null){
                return true;
            }
            if (!WfUtils.isNotEmptyString(val)) {
                return false;
            }
            return Boolean.parseBoolean(val.toString());
        } catch (Exception e) {
            logger.warn("isSyncCompleteTask error: "+e.getMessage());
            return false;
        }
    }

	//流程图默认展示模式，未设置为粗略模式时展示全部
	public static String getDefaultViewMode() {
		try {
			// Reads the cached public parameters of "wf_sys_paramconfig". Only the exact text
			// "rough" selects rough mode. A missing map or member, any other text, or an exception
			// gives "all".
			Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache("wf_sys_paramconfig");
			if (params == null || params.get("flowchart_default_mode") == null) {
				return "all";
			}
			
			String viewMode = params.get("flowchart_default_mode").toString();
			if (!"rough".equals(viewMode)) {
				return "all";
			}
			
			return "rough";
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		return "all";
	}
	
    /**
     * 是否显示无组织的用户（默认true）
     */
    public static boolean isShowUserWithoutOrg() {
        try {
            // Unset, or "true" ignoring case, gives true. Errors also give true.
            Object val = getConfigCenterVal(SHOWUSERWITHOUTORG);
            return val == null || "true".equalsIgnoreCase(val.toString());
        } catch (Exception e) {
            return true;
        }
    }
    
    /**
     * 内部用户是否查询出所有人数据（默认false）
     */
    public static boolean isShowAllUserForInternal() {
        try {
            // Only "true" ignoring case gives true. Unset and errors give false.
            Object val = getConfigCenterVal(SHOWALLUSERFORINTERNAL);
            return val != null && "true".equalsIgnoreCase(val.toString());
        } catch (Exception e) {
            return false;
        }
    }
}
