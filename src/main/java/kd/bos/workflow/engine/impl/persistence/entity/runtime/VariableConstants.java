package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class VariableConstants {

    public static final String NUMBER_OF_INSTANCES = "nrOfInstances";
    public static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";
    public static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";
    public static final String BUSINESSKEY = "_businessKey_";
    public static final String INITIATOR = "_initiator_";
    // the user who sent latest opertaion with a task of current execution
    public static final String LATEST = "_LAST_";
    public static final String FROMOPERATION = "_fromOperation_";
    public static final String ENTNUM = "_entityNumber_";
    public static final String ENTITYNUMBER = "entityNumber";
    public static final String OPERATION = "_operation_";
    public static final String OPERATIONS = "_operations_";
    public static final String EVENTNUMBER = "_eventNumber_";
    // the number of business data
    public static final String BILLNO = "_billno_";
    // if this variable is true, auto create source relation
    public static final String AUTOCREATESOURCERELATION = "autoCreateSourceRelation";
    public static final String WORKFLOWPACKAGE = "kd.bos.workflow";
    public static final String SCHEMEID = "SCHEMEID";
    public static final String TESTINGPLANID = "testingPlanId";
    public static final String TESTING = "testing";
    public static final String AUTOTEST = "autotest";
    // processType : normal procdefinition, parent process procdef, subprocess procdef
    public static final String PROCESSTYPE = "processType";
    // biz apply
    public static final String BIZAPP = "_bizapp_";
    // bizapp callback orgunits
    public static final String ORGUNIT = "_orgunit_";
    public static final String BOOTNODEID = "bootNodeId";
    public static final String BOOTNODEPREVNODEIDS = "bootNodePrevNodeIds";
    public static final String ORIGINALEXPRESSION = "originalExpression";
    public static final String TARGETENTITYNUMBER = "bizTargetEntity";
    public static final String LASTUSERDEALNODE = "lastUserDealNode";
    public static final String START = "start";
    // start process instance by invoke service or api
    public static final String STARTPROCESSINSTANCE = "startProcessInstance";
    public static final String STARTSTRONGCONTROL = "startStrongControl";
    public static final String STARTUSERID = "startUserId";

    // userassign setting in parameters
    public static final String WFASSIGNPERSONS = "wfAssignPersons";
    public static final String ALLOWNEXTPERSONSETTINGMODEL = "allowNextPersonSettingModel";

    // userassign setting
    public static final String PARTICIPANTSCENE = "participantscene";
    public static final String PARTICIPANTWAY = "participantway";
    public static final String NODEASSIGNVALUES = "nodeassignvalues";
    public static final String PROCESSDEFINITIONID = "processdefinitionid";
    public static final String PROCESSINSTANCEID = "processinstanceid";
    public static final String TASKDEFINITIONKEY = "taskdefinitionkey";
    public static final String FORMNUM = "formnum";
    public static final String FORMID = "formid";

    // wfassign 
    public static final String BYHAND = "byHand";
    public static final String BYAUTO = "byAuto";
    public static final String PERSONSCENCE = "personscence";
    public static final String PERSONWAY = "personway";
    public static final String NODEASSIGNVALUE = "nodeassignvalue";
    public static final String BUSINESSKEYVARIABLE = "businesskey";
    public static final String PROCINSTID = "procinstid";

    // dismiss
    public static final String DISMISSED = "dismissed";

    // submit
    public static final String HANDLESTATE = "handlestate";
    public static final String NEXTNODEID = "nextNodeId";
    public static final String NEXTNODENAME = "nextnodename";

    // multiple outgoing case, store all next nodeid.
    public static final String NEXTNODES = "nextNodes";
    public static final String NODETYPE = "nodetype";
    public static final String DYNPARTICIPANT = "dynParticipant";
    public static final String LOWERDYNPARTICIPANT = "dynparticipant";
    public static final String DYNPARTICIPANT_DYNJUMP = "dynparticipantdynjump";
    public static final String REJECTPARTICIPANT = "rejectParticipant";
    public static final String ASSIGNPARTICIPANT = "assignparticipant";
    public static final String COMPOSITEDYNPARTICIPANT = "CompositeDynParticipant";
    public static final String TRUEVARIABLE = "TRUE";

    // execution type :normal, join after parallelgateway, justAbandon, skip...
    public static final String EXECUTIONTYPE = "executionType";
    public static final String SKIPREASON = "skipReason";
    public static final String TERMINATENAME = "terminateName";
    // attach the task names of current team member to variables
    public static final String TEAMMEMBERNAMESFORMAT = "teamMemberNamesFormat";
    // non-visible task
    public static final String TASKCOMPENSATION = "taskCompensation";
    // startappid
    public static final String STARTAPPID = "appnumber";

    public static final String EXCEPTIONEVENT = "exceptionEvent";

    // bizTask id
    public static final String TASKID = "taskid";
    // external user type
    public static final String EXTERNALUSERTYPE = "externalUserType";

    public static final String NEXTNODEDEALPERSON = "nextnodedealperson";

    public static final String SUBPROCESSRESULT = "subProcessResult";
    public static final String SUBPROCESSAUDITNUMBER = "subProcessAuditNumber";
    // subprocessinstanceid, when subprocess end auditnumber=rejected, save the subprocessinstanceid var to parent execution
    // then take into reject or reject to parent process
    public static final String SUBPROCESSINSTANCEID = "subProcessInstanceId";

    public static final String SCHEMEIDVARIABLE = "schemeid";

    /** for io mapping parameters, "AFTERNODES" means that the next process model is awaitBehavior and needs to wait
     * service task finish.*/
    public static final String AFTERNODES = "afternodes";
    /** active richtext, active backlog, active agree or reject*/
    public static final String EVENTPARAMS = "eventParams";

    //join note unsatisfy   enter branch which without wait step
    public static final String JOINNODETHROUGHTSTATE = "joinNoteEnterState";
    // dynamic jump,reject, backtorejectnode
    public static final String DYNTYPENAME = "dynName";
    public static final String DYNTYPE = "dynType";
    public static final String DYNTYPE_REJECTTOFORKINNER = "rejectToForkInner";
    public static final String DYNTYPE_REJECT = "dynReject";
    public static final String DYNTYPE_JUMP = "dynJump";
    public static final String DYNTYPE_BACKTOREJECTNODE = "dynBackToRejectNode";
    public static final String DYNTYPE_FORCEABORT = "forceAbort";
    public static final String DYNTYPE_FORCEABORTALL = "forceAbortAll";
    public static final String DYNTYPE_COMPENSATIONABORT = "compensationAbort";
    //parent process jump
    public static final String DYNTYPE_ABORTBYPARENTPROCJUMP = "abortByParentProcessJump";
    //parent process abort
    public static final String DYNTYPE_ABORTBYPARENTPROCABORT = "abortByParentProcessAbort";
    //parent process abort and withdraw
    public static final String DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW = "abortByParentProcessWithdraw";
    // when terminate event occur, terminate current process, terminate all its related process 
    // after terminate current process
    public static final String DYNTYPE_TERMINATEPROCWHENEXCEPTIONOCCURS = "terminateProcWhenExceptionOccurs";
    // exception abort, verify fail, delete task, withdraw task, add abort reason 
    public static final String DYNTYPE_BILLEXCEPABORT = "billExcepAbort";
    // void bill
    public static final String DYNTYPE_BILLABORT = "billAbort";
    public static final String DYNTYPE_BILLWITHDRAWJUMP = "billWithdrawJump";
    // abort and reject to parent process
    public static final String DYNTYPE_ABORTBYREJECTTOPARENTPROCESS = "abortByRejectToParentProcess";
    // abort and close bills after meet some condition
    public static final String DYNTYPE_MEETBILLCLOSE = "meetBillClose";
    /**
     * dynamic type in workflow, executionTypes open for users.
     */
    /** after abort tasks, continue run or not*/
    public static final String DYNTYPE_TERMINATEEVENT = "terminateEvent";
    public static final String DYNTYPE_SEQUENCEFLOW = "sequenceFlow";
    // audit:abort, means abort and close process
    public static final String DYNTYPE_AUDITABORT = "auditAbort";
    public static final String DYNTYPE_EXPIRESKIP = "expireSkip";
    public static final String DYNTYPE_ADDSIGNBEFORE = "addsignbefore";
    public static final String DYNTYPE_ADDSIGNBEFOREBYADMIN = "addsignbeforebyadmin";
    public static final String DYNTYPE_ADDSIGNAFTER = "addsignafter";
    public static final String DYNTYPE_ADDSIGNAFTERBYADMIN = "addsignafterbyadmin";
    public static final String DYNTYPE_FREEFLOW = "freeflow";
    // 自由流程 选择后结构
    public static final String DYNTYPE_FREEFLOW_AFTERNODE = "freeflowafternode";
    // freeflow's procdef model xml
    public static final String FREEFLOWMODELSTR = "freeflowmodelstr";
    public static final String FREEFLOWTPL = "886006942529487872";
    public static final String FREEFLOWTPLNUMBER = "freeflowtpl";
    public static final String PROCDEFID = "procdefid";
    public static final String FREEFLOWSOURCE = "freeflowsource";
    public static final String FREEFLOWSOURCE_PLUGIN = "freeflowsourceplugin";
    public static final String FREEFLOWSOURCE_ADDRESS = "freeflowsourceaddress";
    public static final String FREEFLOWNODEID = "freeflownodeid";
    // dynamic participant
    public static final String PARTICIPANT = "participant";
    // d.audit
    public static final String AUDITNUMBER = "auditNumber";
    public static final String AUDITNAME = "auditName";
    public static final String AUDITTYPE = "auditType";
    public static final String AUDITMESSAGE = "auditMessage";
    public static final String AUTOAUDITREASON = "autoAuditReason";
    public static final String RICHTEXTMESSAGE = "richTextMessage";
    public static final String AUDITUSERID = "auditUserId";
    public static final String BATCHOPTYPE = "batchOpType";
    public static final String VERIFY = "verify";
    public static final String AUDITTIME = "auditTime";
    // audit complete save into bill
    public static final String SAVEDLOGMARK = "savedLogMark";
    // queue task will update quantity-summary
    public static final String UPDATEQSDONE = "updateQuantitySummaryDone";
    // sync task
    public static final String SYNCTASKCOMPLATE = "syncTaskComplete";
    public static final String ISWORKSBATCHTRANSFER = "isWorksBatchTransfer";
    public static final String ISREPEATERMODEL = "isRepeaterModel";
    // workflow attach infomations, just for recording infos 
    public static final String PROCATTACHINFOS = "procAttachInfos";
    // allow where reject go back to formbill or not, reject to prev node or start fail policy,exist running task in after rejectnode 
    public static final String ALLOWREJECTANDGOBACK = "allowRejectAndGoBack";
    // reject_back_procbill
    public static final String REJECTBACKTONODE = "rejectBackToNode";
    public static final String OPVAR_REJECTBACKTONODE = "wfop_rejectbacktonode";
    // bizmodel json
    public static final String BUSINESSMODEL = "businessModel";

    //scheme count threshold  and scheme count percentage
    public static final String PASSPERCENTAGE = "passPercentage";
    public static final String PASSFRACTION = "passFraction";
    public static final String PASSTYPE = "passType";

    // add show through rules switch
    public static final String SHOWTHROUGHRULES = "showThroughRules";
    // condition through rules type
    public static final String THROUGHRULESTYPE = "throughRulesType";
    // rules content
    public static final String RULESCONTENT = "rulesContent";

    // 中间事件条件是否已满足
    public static final String SATISFIESWAITACTIONSCONDITION = "satisfiesWaitActionsCondition";

    // move through reject/task/branchention to gloabl variables
    public static final String DYNTONODE = "dynToNode";
    public static final String SRCNODE = "srcNode";
    public static final String NODEID = "nodeId";
    public static final String USERIDS = "userIds";
    public static final String AUTOAUDIT = "autoAudit";
    public static final String ASSIGNEE = "assignee";
    public static final String ASSIGNEEFORMAT = "assigneeFormat";

    public static final String CURRENTPARTICIPANT = "currentParticipant";
    // execution global variable, map type, use link mark when build enumMarcos of formula
    public static final String BUILDENUMMARCOMARK = "buildEnumMarcoMark";
    public static final String ENUMMARCOCOMBOS = "enumMarcoCombos";
    // auto audit when expire timeout
    public static final String EXPIREAUTOAUDIT = "expireAutoAudit";
    // subscribe sign
    public static final String SUBSCRIBESIGN = "subscribeSign";
    // dynamic reject
    public static final String DYNAMICREJECT = "dynamicReject";

    // bizapplier
    public static final String BIZAPPLIER = "bizApplier";
    public static final String BIZAPPLIERNAME = "bizApplierName";

    //group by field of taskgroup in billList
    public static final String GROUPBY = "taskGroupBy";

    /**
     * the orgId of first singing clause,that it's designated candidateStarter.
     *
     */
    public static final String CUSTOMER_FLOW_ORG = "workflowOrg";

    /** node not in for currentNode or current node be in termination mode or not */
    public static final String NODETERMINATIONORNOTIN = "nodeTerminationOrNotIn";

    /** fork out node join should survive execution count*/
    public static final String JOIN_NOOFSHOULDSURVIVE = "noOfShouldSurvive_forkOut";
    /** arrived execution of join number , when having mulitple parallelgateway at same join strut, that only one join should save*/
    public static final String JOIN_NOOFARRIVED = "noOfArrived";
    public static final String JOIN_FIRSTEXECUTIONID = "firstEnterJoinNodeExecution";
    /**
     * 进入循环，出循环一次+1
     */
    public static final String FORK_NODEENTERCYCLE = "forkNodeEnterCycle";
    /**
     * forkout节点内当前的驳回驳回策略KEY，每遇到一次驳回，+1
     */
    public static final String FORK_REJECTKEY = "forkRejectKey";
    /** 值类型 ：Map<String,String>。key=fork节点KEY，value=复杂网关条件结果, default值,emptyVal*/
    public static final String FORK_RESULT = "forkResult";
    public static final String FORK_RESULT_EMPTYVAL = "emptyVal";
    public static final String FORK_RESULT_NOTIN = "forkResult_notIn";
    public static final String FORK_RESULT_APPROVAL = "forkResult_approval";
    public static final String FORK_RESULT_REJECT = "forkResult_reject";
    public static final String FORK_RESULT_TERMINATE = "forkResult_terminate";
    /** 异常事件的边界事件的异常节点ID*/
    public static final String ENTER_BOUNDARYERROR_NODEID = "enterBoundaryErrorNodeId";

    // come from boundary event has something to do with usertask, when usertask not decide an taskId only generate an BoundaryTaskId until complete usertask
    public static final String COMEFROM_BOUNDARY = "comeFromBoundary";

    // cannot withdraw tasks(taskId series)
    public static final String CANNOTWITHDRAWTASKS = "canNotWithdrawTasks";
    // source task which user agreed or transfered into taskgroup 
    public static final String COMINGINWAY = "comingInWay";

    // dynamic modify : create dynamic task handle cases , when it be rejected or boundary event operation etc. 
    // next just add into process instance connection list withn next model;
    public static final String DYNTYPE_NORMAL = "normal";

    // countsign team, usermodel into the variable :string,
    public static final String TEAMMEMBERIDS = "teamMembers";
    public static final String TEAMMEMBERNAMES = "teamMemberNames";

    // 退回到指定节点， modify ,jump
    public static final String BACKREJECTEDNODE = "backRejectedNode";
    // the end type of parent process is normal or skip?
    public static final String ENDTYPE = "endType";
    // generate addressbar , value of user format
    public static final String USERFORMAT = "userFormat";

    // record getNextNodePrimary calculation parameters for checking recalculation or not.
    public static final String GETNEXTNODE_VARIABLE = "getnextnode_variable";
    // 公式形式的条件规则; 简单条件和复杂条件中， 占位符填充对应的上条件条件值
    public static final String CONDITIONRULE_KEYENTRY = "conditionRule_keyEntry";
    // 并且连接的条件内容
    public static final String CONDITIONRULE_UNIONRULE = "conditionRule_unionrule";
    // currentnodeinfo map contain per type
    public static final String LEAVETYPE = "leaveType";

    // pre-computation
    public static final String PERCOMPUTATION_VARIABLE = "percomputation_ctx";
    public static final String PERCOMPUTATION_CNODE = "percomputation_currentnode";

    /** 流程模型含人工节点，流程启动是否记录无人工执行节点KEY */
    public static final String SKIPNODEWITHOUTPART = "skipNodeWithoutPart";
    /** dynamic suspend or active: when trigger dynamic modify, current node is(boundary Event), next node is(manual task,and ignoring its visibleOnTodoTask). */
    public static final String DYNNODEINFO = "dynNodeInfo";
    // page parameter
    public static final String PAGEPARAMETER = "pageParameter";
    /** input value of attachements being completed taskid series.*/
    public static final String COMPLETETASKPARAMFORATTACHMENTS = "attachments";
    public static final String TASKPRIORITY = "priority";
    /** execution with conversionScene action*/
    public static final String EXECUTION_CONVERSION_SCENE = "conversionScene";
    /** terminal, all processes handled by terminal.*/
    public static final String TERMINAL = "terminal";
    public static final String TERMIAL_PC = "pc";
    public static final String TERMIAL_MOBILE = "mobile";
    public static final String TERMIAL_API = "api";
    /** conversion usertask with same name, disserent bill. */
    public static final String BILLTASK_CONVERSION_TASK = "conversionTask";
    // variable of current call activity user task KEY, when start call activity, identification
    // call activity with startUpWay:serviceTask/WorkflowProcess, when start usertask(hang up status)
    public static final String BIZFLOWCALLACTIVITYKEY = "bizFlowCallActivityKey";
    public static final String BIZFLOWSTARTUPWAY = "bizFlowStartUpWay";
    public static final String MEETCLOSINGCONDITIONS = "meetClosingConditions";
    public static final String BIZFLOWSTARTUPEVENTWAY = "event";
    // start up by operation
    public static final String BIZFLOWSTARTUPOPWAY = "operation";
    public static final String EXECUTERESULT_FETCHTYPE = "fetchType";
    public static final String EXECUTERESULT_VALUE = "value";

    // aggregation task : record all aggregation pks of all continue round trip task ;
    public static final String AGGREGATIONPKS = "aggregationPks";
    // operatio/event mount , opreaton size and events of start node or current node are not customized
    // , and operation size and events of remove mound node were viewes as special task type.
    // for existing event+operation exist, mark variable error notification
    public static final String MOUNTOPERATIONNOTMATCH = "MountOperationNotMatch";

    /** where conversion, the new bill category number  for filtering.*/
    public static final String BILLCONVERTYPE = "convertType";

    /** excptionevent mount (event,op) to task of boundary point, there are some case no execution passed, 
     * that it filtered by execution node for bizflow seting information */
    public static final String MOUNTBYSRCEXC_FILTEREDFLAG = "mountBySrcExc_filteredFlag";

    //yunzhijia parent approval
    public static final String YUNZHIJIA_PARENTAPPROVL = "yzjParentApprovl";
    
    //parent process entryBoundaryEvent
    public static final String VAR_ENTER_BOUDNRAY_ERRORMESSAGE="enterBdyErrorMessage";
    public static final String VAR_ENTER_BOUDNRAY_ERRORCODE="enterBdyErrorCode";
    public static final String VAR_ENTER_BOUDNRAYCOMPENSATE_ERRORCODE="enterBdyCompensateErrorCode";
    
    //compensationEvent
    //java.lang.RuntimeException.errorCode
    public static final String VAR_COMPENSATION_ERRORCODE="compensationErrorCode";
    //java.lang.RuntimeException.errorMessage
    public static final String VAR_COMPENSATION_ERRORMESSAGE="compensationErrorMessage";
    //the node of who throw compensation event
    public static final String VAR_COMPENSATION_BACKNODE="BACKSETNODE";
    
    //endevent end the branch,please note delay memory process
    public static final String VAR_ENDOTHERBRANCH="endOtherBranch";
    
    //endevent contain recover redeploy's callActivity businessKey
    public static final String VAR_BATCHCOMPENSATEBUSINESSKEY="batchCompensateBusinesskey";
    //endevent contain recover redeploy's callActivity eventProcSubsription id
    public static final String VAR_BATCHCOMPENSATEEVENTSUBSID="batchCompensateEventSubsId";
    
    //triggerCompensationNode 
    public static final String VAR_TRIGGERCOMPENSATIONNODE="triggerCompensationNode";
    public static final String VAR_TRIGGERCOMPENSATIONEXECUTEEXE="triggerCompensationExecuteExe";
    
    /** upexecutions list*/
    public static final String VAR_UPEXCEUTIONS="upExecutions";
    
    /** selfexecution*/
    public static final String VAR_SELFEXCEUTIONS="selfExecutions";
    
    //when stepConfig's businessCheck==false ,user close billform window install of char or event cycle has 'eventExceptionScense'
    //mark execution, and billForm invoke : billexceptiondelayhandle api
    //the variable is in some flowNode's execution,such as gatewayExecution
    public static final String VAR_BILLEXCEPTIONDELAYHANDLE="billExceptionDelayHandle";
    public static final String VAR_EXCEPTIONSENCE="exceptionScense";
    
    //cancel task the execution.variable is used to judge whether current execution of 
    //abandon operation
    public static final String JUSTABANDONCURRENTEXECUTION = "justAbandonCurrentExecution";
    
    //consts
    public static final String DEFAULT = "default";
    public static final String DESC = "desc";
    public static final String ASC = "asc";
    
    //concts of workflow_bizdata
    public static final String WFTASK="wftask";
    public static final String AGGREGATIONPOINTER="aggregationPointer";
    public static final String SRCPKS="srcPks";
    public static final String EXPECTENTITYNUMBER="expectEntityNumber";
    
    //流程废弃开关
    public static final String PROCESSABANDON="processAbandon";

    //yunzhijia task receiver users
    public static final String YZJRECEIVEDTASKUSERS="yzjReceivedTaskUsers";
    public static final String TASKRECEIVERS="taskReceivers";

    /**
     * 可用用于会签、扩展BPMN2.0循环
     */
    public static final String NROFINSTANCES="nrOfInstances";
    public static final String YZJSUBINSTNUM="yzjSubInstNum";
    /**
     * 会签通过数量
     */
    public static final String YZJCONSENTVOTENUM="yzjConsentVoteNum";
    /**
     * 控制敏感变化
     */
    public static final String SENSITIVEFIELDINFOCHANGE="sensitivefieldinfochange";
    /**
     * 敏感字段值
     */
    public static final String SENSITIVEFIELDINFO="sensitivefieldinfo";
    /**
     * 控制是否允许推送工单接收消息
     */
    public static final String ALLOWSENDTASKRECEIVEDMSG="allowSendTaskReceivedMsg";

    /**
     * 控制是否允许推送待办消息
     */
    public static final String ISNOTALLOWSENDTODO="isNotAllowSendTodo";

    // fork等待节点驳回到fork内节点及SKIP_NODE的解决方案  启动参数，记录前端是否勾选启用 
    public static final String NODE_REJECTTOFORKINNERANDSKIP = "rejectToForkInnerAndSkip";
    /** 值类型：set<String>，跳过驳回收敛网关驳回的解决方案 */
    public static final String REJECTTOFORKINNERSKIPNODE = "skipNode";
    
    /**
     * 处理方式
     */
    public static final String HANDLEWAY = "handleWay";
    
    
    public static final String BATCHAGREE = "batchagree";
    public static final String BATCHREJECT = "batchreject";
    public static final String AGREEAPI="agreeapi";
    public static final String REJECTAPI="rejectapi";
    public static final String TERMINATEAPI="terminateapi";
    /** in billform loading, confirm task open or not. */
    public static final String BILLLOADINGNOTENDED = "billLoadingNotEnded";
    /** 微服务变量ID */
    public static final String MICROSERVICE_VARIABLESKEY = "microservice_variablesid";
    /** dynamic type: restart process */
    public static final String DYNTYPE_RESTART = "processrestart";
    /** the returnBack type just back step by step not skip.   */
    public static final String YUNZHIJIA_REJECTBACKNOTSKIP = "yunZhiJiaNodeRejectBackNotSkip";
    /** 决策场景*/
    public static final String DECISIONSCENE="decisionscene";
    /** url address loading parameters, the key of current process context, same as workflow attribute*/
    public static final String ADDRESS_CURPROCINSID = "curprocessinstanceid";
    public static final String ADDRESS_NEWPROCDEFID = "newprocessdefinitionid";
    public static final String ADDRESS_BUSINESSKEY = "addressbusinesskey";
    public static final String ADDRESS_CURPROCDEFID = "curprocessdefinitionid";
    public static final String ADDRESS_NEWSCHEMEID = "newschmeid";
    public static final String ISPRECOMPUTATOR = "isPreComputator" ;

    /** autoCoordinate 参数控制云之家完成工单信息返回*/
    public static final String YUNZHIJIARESULTNUMBER = "yunzhijiaResultNumber";

    /** job id*/
    public static final String JOBID="jobId";

    /* autoCoordinate  */
    public static final String AUTOCOORDINATEISPUBLIC = "autoCoordinateIsPublic";
    public static final String AUTOCOORDINATEOWNERID = "autoCoordinateOwnerId";

    /*trusteeId */
    public static final String YUNZHIJIA_TRUSTEEIDS="trusteeIds";

    /*assignorIdAndDelegate */
    public static final String YUNZHIJIA_ASSIGNORIDANDDELEGATE="assignorIdAndDelegate";
    // 不允许重启标识
    public static final String NOTRESTARTADDRESS ="notrestartaddress";
    
    /** 云之家流程转派 是否允许待办转派生成的目标工单和源工单有关联，允许则在关联侧边栏中显示 */
    public static final String ENABLEGENERATETARGET="enableGenerateTarget";
    /** 云之家电子签名 */
    public static final String SIGNATURE="signature";
    
    /** genernal step property for including property inside of its own dynNode */
    public static final String DYNNODEPROPERTY = "dynNodeProperty";
    /** 退回到父流程ID：驳回到父流程启动参数， 使用KEY = execution
     * 父流程集合：使用KEY = rejectToParentProcessVariablesMap */
    public static final String REJECTTOPARENTPROCESS_VARIABLESMAP = "rejectToParentProcess_variablesMap";
    /** 父流程集合驳回到父流程开始节点的 后续节点 */
    public static final String REJECTTOPARENTPROCESS_NEXTNODEID = "rejectToParentProcess_nextNodeId";
    public static final String REJECTTOPARENTPROCESS_NEXTNODEDEALPERSON = "rejectToParentProcess_nextNodeDealPerson"; 
    /** 父流程集合驳回到父流程开始节点的 父流程修改的 驳回节点 */
    public static final String REJECTTOPARENTPROCESS_REJECTPARTICIPANT = "rejectToParentProcess_rejectParticipant";
    /** 用于记录一次 子流程废弃动作子流程原待办并行网关分发生成的子网关的网关总数，用来标志所有 子网关并行分支的check是已经结束 */
    public static final String ABANDONCALLACTIVITY_TOTALNUM = "abandonCallActivity_totalNum";
    /** 用于记录一次 子流程废弃动作子流程原待办并行网关分发生成的子网关分支对应的子流程检测以及状态更新完成的网关总数 */
    public static final String ABANDONCALLACTIVITY_COMPLETEDNUM = "abandonCallActivity_completedNum";
    /** 存放子流程废弃动作中未完成的子流程的KEY列表 */
    public static final String ABANDONCALLACTIVITY_NOTCOMPLETEDKEYLIST = "abandonCallActivity_notCompletedKeyList";
    /** 记录触发流程废弃的执行Id，如果为跳转，则记录主待办现在所在的jumpNode，便于处理最后总的子网关聚合结束后的推进；
     * 如果为结束流程，则记录主流程，便于结束所有流程 */
    public static final String ABANDONCALLACTIVITY_TRIGGEREXECUTIONID = "abandonCallActivity_triggerExecutionId";
    /** 流程废弃的源流程实例ID*/
    public static final String AUDITABORT_SOURCEPROCESSINSTANCEID = "auditAbort_sourceProcessInstanceId";
    /** 触发流程废弃的执行ID*/
    public static final String AUDITABORT_PROCINSTID_TRIGGEREXECUTIONID = "triggerExecutionId";
    /** 父流程废弃引起的中止*/
    public static final String ABORTBYPARENTPROCESSABORT = "abortByParentProcessAbort";

    /** 子流程待办发起人可配置参数：记录维度类型*/
    public static final String DIMENSIONTYPE = "dimensionType";
    /** 子流程待办发起人可配置参数：BOS内置插件使用：记录维度实体编码*/
    public static final String DIMENSIONENTITYNUMBER = "dimensionEntityNumber";
    /** 子流程待办发起人可配置参数：插件类形式：记录维度插件接口名字*/
    public static final String DIMENSIONEXTITF = "dimensionExtItf";
    /** 子流程待办发起人可配置参数：记录维度名称*/
    public static final String DIMENSIONNAME = "dimensionName";
    /** 子流程待办发起人可配置参数：记录具体维度*/
    public static final String DIMENSIONVALUE = "dimensionValue";
    /** 枚举类型值：BOS_ORG*/
    public static final String DIMENSIONTYPE_BOS_ORG = "bos_org";
    /** 枚举类型值：BOS_USER*/
    public static final String DIMENSIONTYPE_BOS_USER = "bos_user";
    /** 枚举类型值：PLUGIN*/
    public static final String DIMENSIONTYPE_PLUGIN = "plugin";
    /** 子流程待办发起人可配置参数：多实例子流程使用，因为发起人维度属性会被覆盖，也不能拆分，需要声明空间变量对维度属性做占位，等发起人设置阶段之前赋值*/
    public static final String CALLACTIVITY_MULTIINST_DIMENSIONTYPE = "multiInst_dimensionType";
    /** 子流程待办发起人可配置参数：多实例子流程使用，因为发起人维度属性会被覆盖，也不能拆分，需要声明空间变量对维度属性做占位，等发起人设置阶段之前赋值*/
    public static final String CALLACTIVITY_MULTIINST_DIMENSIONVALUE = "multiInst_dimensionValue";
    /** 子流程待办发起人可配置参数：多实例子流程使用，因为发起人维度属性会被覆盖，也不能拆分，需要声明空间变量对维度属性做占位，等发起人设置阶段之前赋值*/
    public static final String CALLACTIVITY_MULTIINST_DIMENSIONNAME = "multiInst_dimensionName";
    /** 子流程待办发起人可配置参数：多实例子流程使用，因为发起人维度属性会被覆盖，也不能拆分，需要声明空间变量对维度属性做占位，等发起人设置阶段之前赋值*/
    public static final String CALLACTIVITY_MULTIINST_DIMENSIONENTITYNUMBER = "multiInst_dimensionEntityNumber";
    /** 子流程待办发起人可配置参数：多实例子流程使用，组织维度*/
    public static final String CALLACTIVITY_MULTIINST_MATCHDIMENSION_ORG = "multiInstDimension_org";
    /** 子流程待办发起人可配置参数：多实例子流程使用，人员维度*/
    public static final String CALLACTIVITY_MULTIINST_MATCHDIMENSION_USER = "multiInstDimension_user";
    /** 标识是否来自新增实例 */
    public static final String FROMADDINSTANCE = "fromAddInstance";
    /** 原因 */
    public static final String REASON = "reason";
    /** 定时器中的作业动作 */
    public static final String JOB_ACTION = "jobAction";
    /** 业务追踪号 */
    public static final String BIZ_TRACE_NO = "biztraceno";

    public static final String ADDRESS_KEY = "addressKey";
    /** 调用方式标识*/
    public static final String CALLED_WAY = "calledWay";
    /** 工作流使用的模型类型*/
    public static final String MODEL_TYPE_FOR_WF="modeltypeforwf";
    public static final String WF_ASSIGN_CALLBACK_FLAG = "wfassigncallbackflag";
    /** 子流程的流程定义KEY*/
    public static final String CALL_ACTIVITY_PROC_DEF_KEY = "callActivityProcDefKey";
    /** 当前子流程的父执行ID*/
    public static final String SUPER_EXECUTION_ID = "superExecutionId";
    /** 父流程定义ID*/
    public static final String PARENT_PROC_DEF_ID = "parentProcDefId";
    /** 根流程实例ID*/
    public static final String ROOT_PROCESS_INSTANCE_ID = "rootProcessInstanceId";
    /** 流程方案ID*/
    public static final String WF_SCHEME_ID = "wfSchemeId";


    /*
    启动审核意见开关,字符型
     */
    public static final String SUBMIT_REMARK_ON_START = "submitRemarkOnStart";
    /*
    启动审核意见是否必填,字符型
     */
    public static final String SUBMIT_REMARK_ON_START_REQUIRED = "submitRemarkOnStartRequired";
    /*
    其他节点审批意见开关,布尔型
     */
    public static final String SUBMIT_REMARK_ON_NODE = "submitRemarkOnNode";
    /*
    其他节点审批意见是否必填,布尔型
     */
    public static final String SUBMIT_REMARK_ON_NODE_REQUIRED = "submitRemarkOnNodeRequired";

    /** 流程定义ID*/
    public static final String WF_PROCESSDEFINE_ID = "wfProcessDefineId";
}
