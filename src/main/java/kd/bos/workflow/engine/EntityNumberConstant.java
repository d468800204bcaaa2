/*
 * Collects the entity numbers the workflow engine uses to name its stored entities, as string
 * constants, plus static helpers that turn a number into the one used at run time. Every helper
 * fetches the converter from EntityMappingConvertFactory.get() on each call and delegates to
 * convertEntityNumber, adding a separate-storage key when the overload takes one. Nine history and
 * task-job numbers get named getters, and they are the same nine that have NOCODE_ twin constants
 * further down. The constants are compile-time literals, so code that switches on them, such as
 * EntityUtil, depends on them staying final.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.persistence.separatestorage.EntityMappingConvertFactory;

public class EntityNumberConstant {

	/**
	 * Each value is passed or compared verbatim as an entity name, for example through equals and
	 * a switch in EntityUtil. Changing a string therefore changes every place that uses the
	 * constant, while renaming the constant does not.
	 */
	public static final String MODEL = "wf_model";
	public static final String PROCESSCATEGORY = "wf_processcagetory";
	public static final String RESOURCE = "wf_resource";
	public static final String RESOURCERELATION = "wf_resourcerelation";
	public static final String ROLE = "wf_role";
	public static final String APPMODELRELATION = "wf_appmodelrelation";
	public static final String MOBILEFORMCONFIG = "bos_mobileformconfig";
	public static final String MBILLSUMMARY_CFG = "wf_mbillsummary_cfg";// 移动单据详情分录摘要设置
	public static final String COMMONAUDITCOMMENTTREE = "wf_commonauditcommenttree";
	public static final String AUDITCOMMENTGROUP = "wf_auditcommentgroup";
	public static final String KEYAUDITOR = "wf_keyauditor";
	public static final String DELEGATETASK = "wf_delegatetask";
	public static final String PROCESSINFO = "wf_processinfo";
	public static final String NODETEMPLATE = "wf_nodetemplate";
	public static final String NODETOOLBOX = "wf_nodetoolbox";
	public static final String NODETEMPLATEGROUP = "wf_nodetemplategroup";
	public static final String NODECOPYBASICINFO = "wf_nodecopybasicinfo";
	public static final String PROCANALYSIS = "wf_procanalysis";
	public static final String NODEANALYSIS = "wf_nodeanalysis";
	public static final String PERSONANALYSIS = "wf_personanalysis";
	public static final String PROCESSDEFINITION = "wf_processdefinition";
	public static final String PROCESSDEFINITIONINFO = "wf_processdefinitioninfo";
	/**
	 * Holds the same string as EVENTSUBSCRIPTION, so both constants name one entity; changing one
	 * without the other would make them refer to different entities.
	 */
	public static final String EVENTSCRIPTION = "wf_eventsubscription";
	public static final String DEPLOYMENT = "wf_deployment";
	public static final String PROCESSCONFIG = "wf_processconfig";
	public static final String CONDITIONALRULE = "wf_conditionalrule";
	public static final String BILLDYNINFO = "wf_billdyninfomodel";
	public static final String BILLPAGEATTRCFG = "wf_billpageattrcfgmodel";
	public static final String BILLSUBJECTMODEL = "wf_billsubjectmodel";
	public static final String DYN_MODEL_CONF_ENTITY = "wf_dynmodelconfig"; // 流程配置编号
	public static final String DYNAMIC_CONFIG_SCHEME = "wf_processdynamicconfig";
	public static final String DELEGATESETTING = "wf_delegatesetting";
	public static final String DELEGATE_SETTING_EXT = "wf_delegatesetting_ext";
	public static final String HIDELEGATESETTING = "wf_hidelegatesetting";
	public static final String DYNAMICFORMMAPPING = "wf_dynamicformmapping";
	public static final String JOB = "wf_job"; // 作业
	/**
	 * The evt_ numbers here and in the event block below are a separate family from the wf_ ones.
	 * EVENTJOB is also on EntityUtil's list of entities whose create and modify fields are left
	 * untouched.
	 */
	public static final String EVENTJOB = "evt_job"; // 事件异步作业
	public static final String EVT_DEADLETTERJOB = "evt_deadletterjob"; // 事件高可用作业
	public static final String DEADLETTERJOB = "wf_deadletterjob"; // 死信作业
	public static final String TIMERJOB = "wf_timerjob"; // 定时器作业
	public static final String SUSPENDJOB = "wf_suspendedjob"; // 挂起的异步作业
	public static final String JOBLOG = "wf_joblog"; // 作业结果（成功或失败）
	public static final String FAILEDJOB = "wf_failedjob";
	public static final String IDENTITYLINK = "wf_participant";
	public static final String PARTICIPANTMODEL = "wf_participantmodel";
	public static final String EVENTLOGENTRY = "wf_eventlogentry";
	public static final String WFEVENTLOGENTRYES = "wf_eventlogentryes";
	public static final String EVENTSUBSCRIPTION = "wf_eventsubscription";
	/**
	 * When stamping, EntityUtil keeps an existing creatorId on objects of this entity instead of
	 * replacing it with the current user.
	 */
	public static final String EXECUTION = "wf_execution";
	public static final String HIPROCINSTVIEWBILLS = "wf_hiprocinst_viewbills";
	public static final String DURATIONDETAIL = "wf_durationdetail";
	public static final String HISTORICALPROCESSES = "wf_historicalprocesses";
	public static final String TASKMONITORING = "wf_taskmonitoring";
	public static final String VARIABLEINST = "wf_variableinstance";
	public static final String DYNAMICRESOURCE = "wf_dynamicresource";
	public static final String OPERATIONLOG = "wf_operationlog";
	public static final String DETAILLOG = "wf_detaillog";

	public static final String WORKSTRANSFERLOG = "wf_workstransferlog";
	public static final String EXECUTION_TREE = "wf_execution_tree";
	public static final String USAPPROVALCOMM = "wf_usapprovalcomm";

	// 任务-属性授予规则
	public static final String TASK_ATTRIBUTERULE = "wf_taskattributerule";
	// 任务-导航到规则
	public static final String TASK_NAVIGATION = "wf_tasknavigation";
	// 任务-规则任务关联
	public static final String TASK_RTRELATION = "wf_ruletaskrelation";
	// 任务-标记
	public static final String TASK_MARK = "wf_taskmark";
	// 任务-转办群组
	public static final String TASK_TOHANDLEGROUP = "wf_tohandlegroup";

	public static final String ORGTYPE = "wf_orgtype";

	// 历史数据
	public static final String HISCONDITIONALRULE = "wf_hiconditionalrulemodel";
	public static final String HIIDENTITYLINK = "wf_hiparticipant";
	public static final String HIACTINST = "wf_hiactinst";
	public static final String HIDETAIL = "wf_hidetail";
	public static final String HICONDITIONINST = "wf_hiconditioninst";
	// 表达式异常日志记录
	public static final String LOG_CONDITION_PARSE = "wf_conditionparselog";
	/**
	 * Also on EntityUtil's skip list, so addCreateAndModifyInfo returns objects of this entity
	 * unchanged.
	 */
	public static final String HICOMMENT = "wf_hicomment";
	public static final String TRDHICOMMENT = "wf_trdhicomment";
	/**
	 * EntityUtil keeps an existing creatorId for this entity, as it does for EXECUTION and
	 * MYINITIATEPROCESS.
	 */
	public static final String HIPROCINST = "wf_hiprocinst";
	public static final String HITASKINST = "wf_hitaskinst";
	public static final String HIVARIABLEINST = "wf_hivarinst";
	public static final String HIDYNAMICRESOURCE = "wf_hidynamicresource";
	/**
	 * Its name has no HI prefix, yet it sits with the history numbers and has both a converting
	 * getter and a NOCODE_ twin.
	 */
	public static final String TASKJOB = "wf_taskjob";
	public static final String HIFEEDBACK = "wf_hifeedback";
	public static final String HIATTACHMENT = "wf_hiattachment";
	public static final String MODELDATACHANGELOG = "wf_modeldatachangelog";
	/**
	 * First case in EntityUtil's skip list; objects of this entity keep their create and modify
	 * values as loaded.
	 */
	public static final String HIJOBRECORD = "wf_historicjobrecord";
	public static final String HISTORICPROCCOMPACT = "wf_historicproccompact";
	public static final String HISTORICCOMPACTRELA = "wf_historiccompactrela";
	public static final String HIOPERATIONLOG = "wf_hioperationlog";

	// 基础-待办任务
	public static final String TASK = "wf_task";
	public static final String TASKHANDLELOG = "wf_taskhandlelog";

	// 基础-沟通表
	public static final String FEEDBACK = "wf_feedback";

	public static final String ADMINISTRATOR = "wf_administrator";

	// 动态参与者配置
	public static final String PARTICIPANTMODELCONFIG = "wf_participantmodelconfig";
	public static final String BASECHANGELOGS = "wf_basechangelogs";
	// 管理员组
	public static final String ADMIN_GROUP = "wf_admin_group";
	public static final String ADMIN_USER = "wf_admin_user";
	public static final String ADMIN_GROUP_DETAIL = "wf_admin_group_detail";
	public static final String EXPRESSIONEXT = "wf_expressionext";

	// 流程测试
	public static final String TESTINGCASE = "wf_cases";
	public static final String TESTINGPLAN = "wf_testingplan";
	public static final String TESTINGPATH = "wf_testingpath";
	public static final String TESTINGDECISION = "wf_testingdecision";

	// 幂等表
	public static final String IDEMPOTENT = "wf_idempotent";

	public static final String MSG_YZJTODO = "msg_yzjtodo";

	// 发送消息日志
	public static final String WF_SENDMSGOPERATION = "wf_sendmsgoperation";

	public static final String WF_PLUGINEXPIRE = "wf_pluginexpire";

	public static final String WF_AUTOAUDITOPERATION = "wf_autoauditoperation";

	public static final String WF_TRANSFEROPERATION = "wf_transferoperation";

	public static final String WF_HIUSERACTINST = "wf_hiuseractinst";

	public static final String AUDITPOINTINSTANCE = "wf_auditpointinstance";
	// 流程模板
	public static final String PROCTEMPLATE = "wf_proctemplate";
	public static final String PROCTEMPLATE_CATEGORY = "wf_proctemplatecategory";
	public static final String PROCTEMPLATE_RELEASELOG = "wf_proctemplatereleaselog";
	// 流程SQL脚本
	public static final String DEPLOYSQL = "wf_deploysql";
	// 配置中心
	public static final String CONFCENTER = "wf_confcenter";
	// 流程事件监听消息表
	public static final String EVENT_SERVICE = "evt_service";
	/**
	 * Distinct from EVENTSUBSCRIPTION: this one uses the evt_ prefix and names a different entity.
	 */
	public static final String EVENT_SUBSCRIPTION = "evt_subscription";
	public static final String EVENT_EVENT = "evt_event";
	public static final String EVT_LOG = "evt_log";
	public static final String EVT_LOGES = "evt_loges";
	// 预处理人表
	public static final String PRECOMPUTOR = "wf_precomputorinstance";
	// 基础数据引用记录表
	public static final String BASE_DATA_REF_RECORD = "wf_basedatarefrecord";
	public static final String BPM_EXECONVERSION = "bpm_execonversion";
	public static final String BPM_EXT_REGISTER = "bpm_ext_register";
	// 流程传阅
	public static final String BILLCIRCULATERELATION = "wf_circulaterelation";
	public static final String BPM_PROCESSMANAGE = "bpm_processmanage";

	/**
	 * Unlike the other constants, SOURCE and TASKMONITOR carry no prefix in their values.
	 */
	public static final String SOURCE = "source";
	// 待办概览
	public static final String TASKMONITOR = "taskmonitor";

	public static final String BPM_BILLRELATIONMODEL = "bpm_billrelationmodel";

	public static final String BPM_BILLRELATIONTYPE = "bpm_billrelationtype";
	public static final String BPM_HISTORICALPROCESS = "bpm_historicalprocess";
	// 审批历史视图
	public static final String APPROVALRECORD = "wf_viewapprovalrecord";
	// 消息通知
	public static final String MSGRECEIVER = "wf_msg_receiver";
	public static final String MSG_MESSAGE = "wf_msg_message";
	public static final String WF_NODETEMPLATECHANGELOG = "wf_nodetemplatelog";
	// 运行时解析表达式异常
	public static final String WF_RUNTIMEPARSELOG = "wf_runtimeparselog";

	public static final String WF_PROCESSEVENTF7 = "wf_processevent";

	/**
	 * These nine NOCODE_ numbers match, one for one, the nine entities that have converting
	 * getters below; nothing in this class refers to them directly.
	 */
	public static final String NOCODE_HIPROCINST = "wf_nocode_hiprocinst"; // 无代码的历史流程表
	public static final String NOCODE_HITASKINST = "wf_nocode_hitaskinst"; // 无代码的历史待办表
	public static final String NOCODE_HIACTINST = "wf_nocode_hiactinst";
	public static final String NOCODE_HIIDENTITYLINK = "wf_nocode_hiparticipant";
	public static final String NOCODE_HIVARIABLEINST = "wf_nocode_hivarinst";
	public static final String NOCODE_HIUSERACTINST = "wf_nocode_hiuseractinst";
	public static final String NOCODE_HICOMMENT = "wf_nocode_hicomment";
	/**
	 * The value shortens dynamicresource to dynresource, so it is not just the HIDYNAMICRESOURCE
	 * value with nocode_ inserted.
	 */
	public static final String NOCODE_HIDYNAMICRESOURCE = "wf_nocode_hidynresource";
	public static final String NOCODE_TASKJOB = "wf_nocode_taskjob";

	/**
	 * The value reverses the word order of the name (taskjobrecord), and HISTORICTASKJOB likewise
	 * maps to wf_hitaskjobrecord.
	 */
	public static final String TASKRECORDJOB = "wf_taskjobrecord";
	public static final String TASKTIMERJOB = "wf_tasktimerjob";
	public static final String TASKDEADLETTERJOB = "wf_taskdeadletterjob";
	public static final String HISTORICTASKJOB = "wf_hitaskjobrecord";

	/**
	 * EntityUtil also keeps an existing creatorId on this entity.
	 */
	public static final String MYINITIATEPROCESS = "wf_myinitiateprocess"; // 我的发起表
	public static final String TOAPPLYPROCESS = "wf_toapplyprocess"; // 我的待办申请表
	public static final String APPLYEDPROCESS = "wf_applyedprocess"; // 我的已办申请表

	public static final String WF_TRDDATASOURCERECORD = "wf_trddatasourcerecord";

	/**
	 * 根据运行中的模式获取对应的历史流程实例表名称
	 * 
	 * @return
	 */
	public static final String getHiProcInstEntityNumber() {
		// The factory is fetched again on every call and nothing is cached, so the result follows
		// whichever converter the factory returns at that moment.
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HIPROCINST);
	}

	/**
	 * 根据运行中的模式获取对应的历史待办表名称
	 * 
	 * @return
	 */
	public static final String getHiTaskInstEntityNumber() {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HITASKINST);
	}

	/**
	 * This getter and the ones below follow the same pattern, each for one fixed constant. None
	 * takes input, so the only thing that varies is what the converter returns.
	 */
	public static final String getHiActInstEntityNumber() {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HIACTINST);
	}

	public static final String getHiIdentityLinkEntityNumber() {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HIIDENTITYLINK);
	}

	public static final String getHiVariableInstEntityNumber() {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HIVARIABLEINST);
	}

	public static final String getHiUserActInstEntityNumber() {
		// Passes WF_HIUSERACTINST, the only constant in this group whose name carries the WF_
		// prefix.
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.WF_HIUSERACTINST);
	}

	public static final String getHiCommentEntityNumber() {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HICOMMENT);
	}

	public static final String getHiDynamicResourceEntityNumber() {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HIDYNAMICRESOURCE);
	}

	public static final String getTaskJobEntityNumber() {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.TASKJOB);
	}

	/**
	 * 根据运行中的模式获取对应的历史流程实例表名称
	 *
	 * @param separateStorageKey
	 * @return
	 */
	public static final String getHiProcInstEntityNumber(String separateStorageKey) {
		// Works like the no-argument getter but forwards separateStorageKey as the converter's
		// second argument. The key is not checked here, so null or empty values reach the
		// converter as given.
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HIPROCINST,
				separateStorageKey);
	}

	/**
	 * 根据运行中的模式获取对应的历史待办表名称
	 *
	 * @param separateStorageKey
	 * @return
	 */
	public static final String getHiTaskInstEntityNumber(String separateStorageKey) {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HITASKINST,
				separateStorageKey);
	}

	/**
	 * Each keyed getter mirrors its no-argument twin above, passing the key straight through.
	 */
	public static final String getHiActInstEntityNumber(String separateStorageKey) {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HIACTINST,
				separateStorageKey);
	}

	public static final String getHiIdentityLinkEntityNumber(String separateStorageKey) {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HIIDENTITYLINK,
				separateStorageKey);
	}

	public static final String getHiVariableInstEntityNumber(String separateStorageKey) {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HIVARIABLEINST,
				separateStorageKey);
	}

	public static final String getHiUserActInstEntityNumber(String separateStorageKey) {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.WF_HIUSERACTINST,
				separateStorageKey);
	}

	public static final String getHiCommentEntityNumber(String separateStorageKey) {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HICOMMENT,
				separateStorageKey);
	}

	public static final String getHiDynamicResourceEntityNumber(String separateStorageKey) {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.HIDYNAMICRESOURCE,
				separateStorageKey);
	}

	public static final String getTaskJobEntityNumber(String separateStorageKey) {
		return EntityMappingConvertFactory.get().convertEntityNumber(EntityNumberConstant.TASKJOB, separateStorageKey);
	}

	/**
	 * 获取实体对应真实实体编号
	 *
	 * @param entityNumber
	 * @return
	 */
	public static final String getRealEntityNumber(String entityNumber) {
		// General form of the getters above: any entity number, including one without a named
		// getter, goes to the same converter unchanged. Example: getRealEntityNumber(HIPROCINST)
		// makes the same call as getHiProcInstEntityNumber().
		return EntityMappingConvertFactory.get().convertEntityNumber(entityNumber);
	}

	/**
	 * Keyed form; getRealEntityNumber(TASKJOB, key) makes the same call as
	 * getTaskJobEntityNumber(key).
	 */
	public static final String getRealEntityNumber(String entityNumber, String separateStorageKey) {
		return EntityMappingConvertFactory.get().convertEntityNumber(entityNumber, separateStorageKey);
	}

}
