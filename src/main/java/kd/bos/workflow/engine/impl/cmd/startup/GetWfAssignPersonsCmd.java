/*
 * Decides whether the client must be shown a window to choose participants for the next workflow
 * node when an operation runs on a business record, and returns the decision with the process and
 * node data the client needs. execute runs a basic check and may reload the record. It then asks
 * firstProcStart whether a process already runs for the record, which fills procdefId, procInstId
 * and nodeIdType from active user tasks. If none runs, addressing finds a process definition; if
 * one runs, it may re-address a process rejected back to its first node.
 * getAllowNextPersonSettingModel then picks a setting and sets nodeIdForCurrent and isInsideTask,
 * and showFinalResult reads that shared state, so the calls must happen in this order.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.engine.impl.participant.ParticipantSceneContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 为客户端判断当前节点的下一个节点是否配置参与人
 */
public class GetWfAssignPersonsCmd implements Command<Map<String, Object>> {
    /**
     * Attribute key set to "TRUE" on the command context only while execute runs addressing for a
     * record with no process yet; a finally block removes it again, even when addressing throws.
     */
    public static final String ADDRESSSCENSE = "ADDRESSSCENSE";
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Key in param naming the client model type; isMob compares its value against mobileType.
     */
    private static final String MODELTYPE = "modeltype";
    private static final String MOBILEBASE = "mobilebase";
    private static final String MOBILEBILL = "mobilebill";
    private static final String MOBILEFORM = "mobileform";
    private static final String MOBILELIST = "mobilelist";
    /**
     * Column and value names used to read the wf_task rows in firstProcStart: only rows whose
     * active flag is set and whose category equals USERTASK are kept.
     */
    private static final String ACTIVE = "active";
    private static final String USERTASK = "UserTask";
    private static final String CATEGORY = "category";
    /**
     * 按ID实体（ById）
     */
    private static final String BYIDS = "byIds";
    /**
     * Entity queried for the record's existing tasks.
     */
    private static final String WF_TASK = "wf_task";
    private static final String REJECT = "reject";
    private String formId;
    private String opKey;
    private DynamicObject dataEntity;
    /**
     * Process definition in use: taken from param, else from the first active user task, else from
     * addressing or re-addressing; execute returns early when it is still empty.
     */
    private Long procdefId;
    /**
     * Instance of the running process, taken from the first active user task; cleared after a
     * successful re-address so later lookups treat the new definition as not yet started.
     */
    private Long procInstId;
    /**
     * Task definition key of each active user task mapped to true when that task's handlestate is
     * "dismissed"; being a HashMap, its iteration order in getAllowNextPersonSettingModel is not
     * the insertion order.
     */
    private Map<String, Boolean> nodeIdType = new HashMap<String, Boolean>();
    /**
     * Node whose participant settings were chosen; set by getAllowNextPersonSettingModel and read
     * by every later step and written into the result as nodeId.
     */
    private String nodeIdForCurrent = null;
    private CommandContext commandContext;
    /**
     * Extra request values; execute and isFirstNodeAndRestartAddress tolerate null, but
     * showFinalResult and isMob call get and put on it directly, so the paths reaching them need a
     * non-null, writable map.
     */
    private Map<String, Object> param;
    /**
     * Takes the reAssignPerson flag of the matched node setting; when true inside a running
     * instance, a rejected or re-entered node does not get the window again.
     */
    private Boolean isInsideTask = Boolean.FALSE;

    /**
     * Model types treated as mobile clients.
     */
    private static final String[] mobileType = new String[]{MOBILEBASE, MOBILEBILL, MOBILEFORM, MOBILELIST};

    /**
     * Leaves param null, so execute skips the by-id reload and the procdefid lookup.
     */
    public GetWfAssignPersonsCmd(String formId, String opKey, DynamicObject dataEntity) {

        this.formId = formId;
        this.opKey = opKey;
        this.dataEntity = dataEntity;
    }

    /**
     * Same as the other constructor, but keeps param for the by-id reload, a given procdefid, the
     * rejection target and the client model type.
     */
    public GetWfAssignPersonsCmd(String formId, String opKey, DynamicObject dataEntity, Map<String, Object> param) {

        this.formId = formId;
        this.opKey = opKey;
        this.dataEntity = dataEntity;
        this.param = param;
    }

    /**
     * Produces the result map: wfAssignPersons is false on every early return, and when a setting
     * is found showFinalResult adds the final flag with process, node, scheme and scene values.
     */
    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        logger.debug("GetWfAssignPersonsCmd.execute formId: " + formId + ";opKey: " + opKey + ";param: " + param);
        this.commandContext = commandContext;
        // Default answer returned unchanged whenever a check or lookup below ends early.
        Map<String, Object> taskInfo = new HashMap<>();
        taskInfo.put("wfAssignPersons", Boolean.FALSE);

        // When the form and operation fail this check, only the default wfAssignPersons false goes
        // back.
        boolean isThroughBasicCheck = AssignPersonUtil.basicCheck(formId, opKey);
        if (!isThroughBasicCheck) {
            return taskInfo;
        }

        // 如果是按ID操作，则重新获取单据体，为了更新流程相关数据
        if (param != null && param.get(BYIDS) != null && dataEntity != null && dataEntity.getPkValue() != null) {
            // Re-reads the record by its key and entity name; any failure is logged and the
            // caller's object is kept.
            try {
                String entityId = dataEntity.getDataEntityType().getName();
                DynamicObject businessObject = WfUtils.findBusinessObject(dataEntity.getPkValue().toString(), entityId);
                if (businessObject != null) {
                    dataEntity = businessObject;
                }
            } catch (Exception ex) {
                logger.info("GetWfAssignPersonsCmd.execute get exception wfmsg:" + WfUtils.getExceptionStacktrace(ex));
            }
        }

        // Stays null without a record or primary key, and firstProcStart treats a blank key as a
        // first start.
        String businessKey = null;
        if (null != dataEntity && dataEntity.getPkValue() != null) {
            businessKey = String.valueOf(dataEntity.getPkValue());
        }

        // firstProcStart reads this entry back as the entity number for its instance lookup.
        taskInfo.put("formId", formId);//后面其他代码使用到formId

        // Read before firstProcStart, which fills procdefId only while it is empty, so a given
        // procdefid wins over the one on the running task.
        Object procdefIdStr = null != param ? param.get("procdefid") : null;
        if (WfUtils.isNotEmptyString(procdefIdStr)) {
            procdefId = Long.parseLong(procdefIdStr.toString());
        }
        boolean isFirstProcStart = firstProcStart(businessKey, taskInfo);
        boolean isRestartAddress = false; //驳回清理了任务，需要重新寻址的标识。
        if (isFirstProcStart) {// 流程未启动时，先进行寻址
            // Addressing runs only when no definition was given; its result becomes procdefId and
            // may still be empty.
            if (WfUtils.isEmpty(procdefId)) {
                try {
                    commandContext.addAttribute(ADDRESSSCENSE, "TRUE");
                    String pk = String.valueOf(dataEntity.getPkValue());//提交时请求的业务单据标识
                    String entityNumber = dataEntity.getDataEntityType().getName();
                    // The address log is opened before addressing and written in the finally
                    // block, so it is recorded even when addressing throws.
                    AddressProcedure addressProcedure = AddressProcessJobHandler.intiAddressLog(commandContext, pk, opKey, dataEntity, entityNumber);
                    try {
                        AddressProcessCmd addressProcessCmd = new AddressProcessCmd(opKey, dataEntity);
                        procdefId = addressProcessCmd.execute(commandContext);//这里返回的就是没启动流程时，寻址到的流程定义id
                    } finally {
                        AddressProcessJobHandler.writeNormalAddressLog(commandContext, addressProcedure, dataEntity, false);
                    }
                } finally {
                    commandContext.removeAttribute(ADDRESSSCENSE);
                }
            }
        } else { //第一个节点被驳回时判断是否需要重新寻址
            // True only when re-addressing produced a new definition; otherwise the current
            // procdefId is reported as newprocessdefinitionid.
            isRestartAddress = isFirstNodeAndRestartAddress(taskInfo, businessKey);
            if (!isRestartAddress) {
                taskInfo.put("newprocessdefinitionid", procdefId);
            }
            taskInfo.put("addressbusinesskey", businessKey);
        }


        // No definition from param, tasks or addressing means no process applies, so the default
        // answer is returned.
        if (WfUtils.isEmpty(procdefId)) {
            return taskInfo;
        }
        // A fresh start or a re-addressed process reads settings from the process and its first
        // user task; otherwise they come from an active user task bound to opKey.
        AllowNextPersonSettingModel allowNextPersonSettingModel = getAllowNextPersonSettingModel((isFirstProcStart || isRestartAddress));
        // With no setting found the map carries no schemeid, nodeId or scene values.
        if (allowNextPersonSettingModel != null) {
            showFinalResult(allowNextPersonSettingModel, taskInfo);
        }

        logger.debug(String.format("GetWfAssignPersonsCmd.execute [taskInfo] [taskInfo wfAssignPersons] [formId] [opKey] is [%s][%s][%s][%s]", WfUtils.mapToString(taskInfo), taskInfo.get("wfAssignPersons"), formId, opKey));

        return taskInfo;
    }


    /**
     * 重新寻址处理
     *
     * @param taskInfo    返回信息
     * @param businessKey 业务单据标识
     * @return 是否已重新寻址
     */
    private boolean isFirstNodeAndRestartAddress(Map<String, Object> taskInfo, String businessKey) {
        // Removing the list put by firstProcStart keeps task ids out of the returned map whatever
        // this method returns.
        Object taskIdList = taskInfo.remove("taskids");
        if (taskIdList == null || ((List<Long>) taskIdList).size() == 0) {
            logger.debug("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress no task no need address.");
            return false;
        }

        List<TaskEntity> taskEntities = commandContext.getTaskEntityManager().findByTaskIds((List<Long>) taskIdList);
        // Keeps only tasks whose execution has no super execution, that is tasks of the top-level
        // process, not of called sub-processes.
        List<TaskEntity> tasks = taskEntities.stream().filter(taskEntity -> {
            return WfUtils.isEmpty(taskEntity.getExecution().getSuperExecutionId());
        }).collect(Collectors.toList());

        // When every active task belongs to a sub-process, nothing is re-addressed.
        if (tasks == null || tasks.size() == 0) {//只包含子流程相关的任务.
            logger.debug("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress have task - subprocesstask.");
            return false;
        }

        // The model of the first kept task is used to inspect all kept tasks.
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(tasks.get(0).getProcessDefinitionId(), (tasks.get(0).getProcessInstanceId()));
        if (model == null) {
            return false;
        }
        TaskEntity task = null;
        FlowElement flowElement = null;
        // Finds the first kept task sitting on the model's first node; after the break flowElement
        // still holds that node and is passed on as a UserTask below.
        for (TaskEntity taskEntity : tasks) {
            flowElement = model.getFlowElement(taskEntity.getTaskDefinitionKey());
            if (BpmnModelUtil.isFirstNodeByModel((FlowNode) flowElement)) {
                task = taskEntity;
                break;
            }
        }
        if (task == null) {//没有第一个节点的任务，不重新寻址
            logger.debug("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress find top parent task, but not the first usertask.");
            return false;
        }

        ProcessEngineConfigurationImpl procEngineCfg = commandContext.getProcessEngineConfiguration();
        TaskHelper taskHelper = procEngineCfg.getTaskHelper();
        Map<String, Object> variables = new HashMap<String, Object>();
        // Copies the rejection, comment and sensitive-field variables of the instance so
        // wrapBackToRejectVariables can work out where a rejection goes.
        variables.put("backrejectednode", task.getProcessInstance().getVariable("backrejectednode"));//驳回相关变量，用于后面判断
        Object opRejectBackToNode = null != param ? param.get("wfop_rejectbacktonode") : null;
        if (opRejectBackToNode != null) {
            variables.put("wfop_rejectbacktonode", opRejectBackToNode);//驳回到指定节点的变量
        }
        variables.put("auditName", task.getProcessInstance().getVariable("auditName"));//批注
        String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(), task.getTaskDefinitionKey());
        variables.put(buildSensitiveFieldKey, task.getProcessInstance().getVariable(buildSensitiveFieldKey)); //敏感变量
        // This call may fill nextNodeId and dynType, which decide the SSC case below.
        taskHelper.wrapBackToRejectVariables(commandContext, task, variables, model, (UserTask) flowElement);

        // For a rejection back to a named node, records whether the target is an SSCApprove node;
        // showFinalResult then suppresses the window in the "only" scene.
        if (variables.get("nextNodeId") != null && "dynBackToRejectNode".equals(variables.get("dynType"))) {//驳回到指定节点
            FlowElement flowNode = model.getFlowElement((String) variables.get("nextNodeId"));//动态驳回到SSC审批节点则不用提示选人
            boolean isSSCApproval = flowNode != null && "SSCApprove".equalsIgnoreCase(flowNode.getType());
            logger.info("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress RejectBackToSSCApprove is " + isSSCApproval);
            taskInfo.put("RejectBackToSSCApprove", isSSCApproval);
        }

        // Re-addressing happens only when the engine configuration allows it and the current run
        // is not synchronous.
        if (WfConfigurationUtil.isNeedRestart() && !WfUtils.isSyncRun()) {
            // 判断当前流程是否配置了不重新寻址的变量
            List<Variable> processVariables = model.getMainProcess().getVariables();
            for (Variable variable : processVariables) {
                // A process variable notrestartaddress whose default value parses as true, in any
                // letter case, turns re-addressing off for this process.
                if ("notrestartaddress".equals(variable.getName()) && Boolean.parseBoolean((String) variable.getDefaultValue())) {
                    logger.debug("当前流程存在变量，且不需要重新寻址");
                    return false;
                }
            }

            // restartAddress writes newprocessdefinitionid and newschmeid into variables when a
            // new process applies.
            AddressProcessUtils.restartAddress(commandContext, businessKey, opKey, task.getEntityNumber(), variables, task.getProcessDefinitionId(), task.getProcessInstanceId(), dataEntity);
            Object procDefinitionId = variables.get("newprocessdefinitionid");
            if (procDefinitionId != null) {
                // From here the command treats the new definition like a fresh start, so execute
                // reads settings from its first user task.
                procdefId = (Long) procDefinitionId;
                procInstId = null;//重新寻址后按新流程定义处理，流程实例id置空
                taskInfo.put("newprocessdefinitionid", procDefinitionId);
                taskInfo.put("newschmeid", variables.get("newschmeid"));
                // The SSC flag described the old instance and no longer applies after switching
                // definitions.
                taskInfo.remove("RejectBackToSSCApprove");
                logger.info("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress need address.");
                return true;
            } else {
                logger.debug("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress not the first usertask no need address.");
            }
        } else {
            logger.debug("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress WfConfigurationUtil.isNeedRestart() is false");
        }
        return false;
    }

    /**
     * 移动端选人场景下未设置移动端选人页面时，不弹出选人窗口
     */
    private Boolean whetherOpenWindow(final String personScene) {
        String modelType = (String) param.get(MODELTYPE);
        List<String> mobileTypeList = Arrays.asList(mobileType);
        if (mobileTypeList.contains(modelType) && "assign".equals(personScene)) {
            if (WfUtils.isEmpty(WfConfigurationUtil.getAssignFormIdForMob())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 是否移动端
     */
    private Boolean isMob() {
        // A missing or unknown modeltype counts as not mobile.
        String modelType = (String) param.get(MODELTYPE);
        List<String> mobileTypeList = Arrays.asList(mobileType);
        if (mobileTypeList.contains(modelType)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Turns the chosen setting into the answer: scenes "assign" and "only" can open the window,
     * subject to rejection, re-entry and node checks. When the window stays closed, submit rules
     * are checked and may throw. Without an enabled setting, only the
     * stop-submit-on-empty-participants check runs. The returned boolean is the same value stored
     * under wfAssignPersons.
     */
    private boolean showFinalResult(AllowNextPersonSettingModel allowNextPersonSettingModel, Map<String, Object> taskInfo) {
        // True when the active task on the chosen node was rejected; stays false on a first start,
        // where nodeIdType has no entry for the node.
        Boolean dismissed = Boolean.FALSE;
        if (nodeIdType != null && nodeIdType.get(nodeIdForCurrent) != null) {
            logger.debug("GetWfAssignPersonsCmd.showFinalResult nodeIdType: " + nodeIdType);
            dismissed = nodeIdType.get(nodeIdForCurrent);
        }
        Boolean isWfAssignPersons = Boolean.FALSE;
        String allowNextPersonScene = null;
        String allowNextPersonWayAssign = null;
        String sceneNextNodeAssignValue = null;
        AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();

        /*2 判断是否开启了  弹窗设置
         * 3 判断是否有配置参与方案和参与身份*/
        Boolean whetherOpenWindow = Boolean.FALSE;
        // Only a setting present and enabled for the match leads into scene handling; anything
        // else goes to the stop-submit branch below.
        if (allowNextPersonSetting != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
            ParticipantSceneContext participantSceneContext = new ParticipantSceneContext(allowNextPersonSetting);
            allowNextPersonScene = participantSceneContext.getParticipantScene();
            if ("assign".equalsIgnoreCase(allowNextPersonScene) || "only".equalsIgnoreCase(allowNextPersonScene)) {
                whetherOpenWindow = Boolean.TRUE;
            }
            logger.debug("GetWfAssignPersonsCmd.showFinalResult whetherOpenWindow: " + whetherOpenWindow + "allowNextPersonScene：" + allowNextPersonScene);
            if (whetherOpenWindow) {
                sceneNextNodeAssignValue = participantSceneContext.getSceneNextNodeAssignValue();
                logger.debug("GetWfAssignPersonsCmd.showFinalResult sceneNextNodeAssignValue：" + sceneNextNodeAssignValue);
                // Evaluated before the check below so a re-entered node can also suppress the
                // window.
                boolean isReEnter = isReEnter();
                // Inside a running instance with reAssignPerson on, a rejected or already-passed
                // node is not offered the window again.
                if (procInstId != null && isInsideTask != null && isInsideTask && (dismissed || isReEnter)) {//任务被驳回 或者是再次进入重新选人
                    whetherOpenWindow = Boolean.FALSE;
                } else {
                    // Set before getIsAllowOpenWinow so that call sees the request as a
                    // participant assignment.
                    param.put("isAssignPerson", "true");
                    whetherOpenWindow = participantSceneContext.getIsAllowOpenWinow(procInstId, procdefId, nodeIdForCurrent, dataEntity, commandContext, param);//判断节点配置
                }
                if (whetherOpenWindow) {
                    allowNextPersonWayAssign = participantSceneContext.getParticipantWay();
                    logger.debug("GetWfAssignPersonsCmd.showFinalResult allowNextPersonWayAssign：" + allowNextPersonWayAssign);
                    if("assign".equals(allowNextPersonScene)){
                        // 将可选的下一节点返回给客户端渲染页面
                        if (StringUtils.isBlank(sceneNextNodeAssignValue)) {
                            // The "assign" scene must list selectable next nodes; a blank value
                            // stops the operation with an error.
                            throw new KDBizException(WFErrorCode.stopProcessWhenAfterPersonStrategyNotNodes(), new Object[]{});
                        }
                        Map<String, String> selectNodeInfo = new LinkedHashMap<String, String>();
                        if (StringUtils.isNotBlank(sceneNextNodeAssignValue)) {
                            // The value is a JSON object of node id to node name copied in order
                            // into nodeassignvalues; for example {"n1":"Review","n2":"Approve"}
                            // comes back as the same two pairs.
                            Map<String, String> nextNodeObject = (Map<String, String>) SerializationUtils.fromJsonString(sceneNextNodeAssignValue, Map.class);
                            for (Map.Entry<String, String> entry : nextNodeObject.entrySet()) {
                                String selectNodeId = entry.getKey();
                                String selectNodeName = entry.getValue();
                                selectNodeInfo.put(selectNodeId, selectNodeName);
                            }
                            String keyListValue = SerializationUtils.toJsonString(selectNodeInfo);
                            taskInfo.put("nodeassignvalues", keyListValue);
                        }
                    }else if("only".equals(allowNextPersonScene)){
                        // The flag set by isFirstNodeAndRestartAddress is consumed here and
                        // removed so it does not reach the client.
                        if(taskInfo.get("RejectBackToSSCApprove") != null && (Boolean)taskInfo.get("RejectBackToSSCApprove")){
                            whetherOpenWindow = Boolean.FALSE;//驳回到SSC审批节点时不弹窗
                            taskInfo.remove("RejectBackToSSCApprove");
                            logger.info("GetWfAssignPersonsCmd.showFinalResult whetherOpenWindow false because RejectBackToSSCApprove.");
                        }else{
                            List<IPreComputorRecordItem>  preComputorRecordItemList = participantSceneContext.getPreComputorRecordItemList();
                            if(preComputorRecordItemList.size() > 0){//智能选人有结果
                                // The first computed item gives nextNodeId, while every item is
                                // serialized into nextNodes.
                                IPreComputorRecordItem iPreComputorRecordItem = preComputorRecordItemList.get(0);
                                taskInfo.put("nextNodeId",iPreComputorRecordItem.getNodeId());
                                taskInfo.put("nextNodes",SerializationUtils.toJsonString(preComputorRecordItemList));
                                String nextNodeName = iPreComputorRecordItem.getNodeName().getLocaleValue();
                                // 移动端有多个节点或只有一个节点时，返回下一节点名称
                                if ((preComputorRecordItemList.size() > 1 && isMob()) || preComputorRecordItemList.size() == 1) {
                                    taskInfo.put("nextnodename", nextNodeName);//下一节点名称
                                }
                            }else{
                                whetherOpenWindow = Boolean.FALSE;//智能选人没有结果时不弹窗
                                logger.info("GetWfAssignPersonsCmd.showFinalResult whetherOpenWindow false because of preComputorRecordItemList is empty.");
                            }
                        }
                    }
                } else {
                    // Computes the next-node items only when the context has none, then checks
                    // submit rules, which can throw and stop the operation.
                    if (participantSceneContext.getPreComputorRecordItemList().size() == 0) {//避免重复计算
                        participantSceneContext.setPreComputorRecordItemList(procInstId, procdefId, nodeIdForCurrent, dataEntity, commandContext, null);
                    }

                    checkSubmitRuls(participantSceneContext, allowNextPersonScene);
                }
            }

            // For "assign" the list of nodes after the current one is fetched and sent as
            // nextNodes for the client to render.
            if (whetherOpenWindow && "assign".equalsIgnoreCase(allowNextPersonScene)) {
                param.put("isAssignPerson", "true");
                Map<String, Object> afterPreComputorRecordItem = PreComputorHelper.getAfterPreComputorRecordItem(procInstId, procdefId, dataEntity, commandContext, nodeIdForCurrent, null, param);
                List<IPreComputorRecordItem> filterPreComputorRecordItemList = (List<IPreComputorRecordItem>) afterPreComputorRecordItem.get("afternodes");
                taskInfo.put("nextNodes", SerializationUtils.toJsonString(filterPreComputorRecordItemList));
            }
            isWfAssignPersons = whetherOpenWindow;
        } else {
            // 未开启选人时，按配置在下一节点无参与人时终止提交
            boolean isStopSubmit = WfConfigurationUtil.isStopSubmitWhenNextPersonEmpty(formId);
            if (isStopSubmit) {
                try {
                    // Failures are logged and rethrown unchanged, so the operation stops with the
                    // original error.
                    stopProcessWhenNextPersonEmpty();
                } catch (Exception exception) {
                    logger.warn("GetWfAssignPersonsCmd.showFinalResult Exception :" + exception.getMessage());
                    throw exception;
                }
            }
        }
        // 根据procdefId过滤掉不满足条件的流程方案
        VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
        // 返回schemeid字段
        Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, procdefId, variableScope);
        taskInfo.put("schemeid", schemeId);

        // These entries are written on every path that returns normally from this method.
        taskInfo.put("wfAssignPersons", isWfAssignPersons);
        taskInfo.put("procdefid", procdefId);
        taskInfo.put("nodeId", nodeIdForCurrent);
        taskInfo.put("procinstid", procInstId);
        taskInfo.put("participantscene", allowNextPersonScene);
        taskInfo.put("participantway", allowNextPersonWayAssign);
        return whetherOpenWindow;
    }

    /**
     * 是否再次进入(重新选人)
     */
    private boolean isReEnter() {
        // True only inside a running instance with reAssignPerson on, when the current node has a
        // finished historic activity or is the process's first user task.
        boolean isReEnter = false;
        if (WfUtils.isNotEmpty(procInstId) && WfUtils.isNotEmpty(nodeIdForCurrent) && isInsideTask != null && isInsideTask) {
            HistoricActivityInstanceEntityManager hiActInstEntityManager = commandContext.getHistoricActivityInstanceEntityManager();
            QFilter q1 = new QFilter("processInstanceId", "=", procInstId);
            QFilter q2 = new QFilter("activityId", "=", nodeIdForCurrent);
            // The null end-time filter excludes the activity still in progress, so only an earlier
            // completed pass counts.
            QFilter q3 = new QFilter("endTime", "is not null", null);
            List<HistoricActivityInstanceEntity> hiActInstEntities = hiActInstEntityManager.findByQueryFilters(new QFilter[]{q1, q2, q3});
            if (hiActInstEntities != null && hiActInstEntities.size() > 0) {
                isReEnter = true;
            }

            // 当前节点是流程的第一个用户任务时，也视为再次进入
            if (!isReEnter) {
                // A node that is the first user task is treated as re-entered even if it has no
                // finished pass.
                Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
                UserTask firstUserTask = BpmnModelUtil.getFirstUserTask(process);
                if (firstUserTask != null && WfUtils.isNotEmpty(nodeIdForCurrent) && nodeIdForCurrent.equals(firstUserTask.getId())) {
                    isReEnter = true;
                }
            }
        }
        return isReEnter;
    }

    private void stopProcessWhenNextPersonEmpty() {
        // Checks each next node: items with assignees are skipped, and the first audit-type node
        // with no assignee throws the stop-submit error naming that node.
        Map<String, Object> afterPreComputorRecordItem = PreComputorHelper.getNextPreComputorRecordItem(procInstId, procdefId, dataEntity, commandContext, nodeIdForCurrent);
        List<IPreComputorRecordItem> preComputorRecordItemList = (List<IPreComputorRecordItem>) afterPreComputorRecordItem.get("afternodes");
        if (preComputorRecordItemList != null && preComputorRecordItemList.size() > 0) {
            for (IPreComputorRecordItem preComputorRecordItem : preComputorRecordItemList) {
                List<Long> assigneeList = preComputorRecordItem.getAssignee();
                if (assigneeList.size() > 0){//存在参与人
                    continue;
                }

                String nodeType = preComputorRecordItem.getNodeType();
                String nodeName = preComputorRecordItem.getNodeName().getLocaleValue();
                if (WfUtils.isEmptyForCollection(assigneeList) && WfUtils.isAuditTypeNode(nodeType)) {//人工活动
                    throwEmptyException(nodeName);//终止提交
                }
            }
        }
    }

    private void throwEmptyException(String nodeName) {
        // The process number goes into the error with the node name; it stays null when the model
        // or its main process cannot be loaded.
        String procDefKey = null;
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procdefId, procInstId);
        if (null != bpmnModel) {
            Process process = bpmnModel.getMainProcess();
            if (null != process) {
                procDefKey = process.getNumber();
            }
        }
        throw new KDBizException(WFErrorCode.stopProcessWhenNextPersonEmptyError(), new Object[]{procDefKey, nodeName});
    }

    /**
     * Overload that passes null so the items come from the scene context.
     */
    public void checkSubmitRuls(ParticipantSceneContext participantSceneContext, String allowNextPersonScene) {
        checkSubmitRuls(participantSceneContext, allowNextPersonScene, null);
    }

    /**
     * Only the first next-node item is checked against the form's stop-submit configuration, and
     * then against that node's participant strategy.
     */
    public void checkSubmitRuls(ParticipantSceneContext participantSceneContext, String allowNextPersonScene, List<IPreComputorRecordItem> preComputorRecordItemList) {
        if (preComputorRecordItemList == null) {
            preComputorRecordItemList = participantSceneContext.getPreComputorRecordItemList();
        }

        if (preComputorRecordItemList.size() > 0) {
            IPreComputorRecordItem iPreComputorRecordItem = preComputorRecordItemList.get(0);
            String nextNodeName = iPreComputorRecordItem.getNodeName().getLocaleValue();
            String nextNodeType = iPreComputorRecordItem.getNodeType();
            List<Long> nextAssignList = iPreComputorRecordItem.getAssignee();
            if (nextAssignList.size() == 0) {
                checkWFConfigRul(allowNextPersonScene, nextNodeType, nextNodeName);
            }
        }
        checkAssignPersonRul(preComputorRecordItemList);
    }

    private void checkWFConfigRul(String allowNextPersonScene, String nextNodeType, String emptyParticipantNodeName) {
        // Throws only when the next node is an audit-type node and the form is configured to stop
        // when it has no participant.
        boolean isStopSubmit = WfConfigurationUtil.isStopSubmitWhenNextPersonEmpty(this.formId);
        if (WfUtils.isAuditTypeNode(nextNodeType) && isStopSubmit) {
            throwEmptyException(emptyParticipantNodeName);
        }
    }

    /**
     * 按实际返回的审批人员个数校验参与人策略
     */
    private void checkAssignPersonRul(List<IPreComputorRecordItem> preComputorRecordItemList) {
        // With no items the node id stays empty and the assignee list empty.
        String nextNodeId = "";
        List<Long> assignList = new ArrayList<Long>();
        if (preComputorRecordItemList != null && preComputorRecordItemList.size() > 0) {
            IPreComputorRecordItem iPreComputorRecordItem = preComputorRecordItemList.get(0);
            assignList = iPreComputorRecordItem.getAssignee();
            nextNodeId = iPreComputorRecordItem.getNodeId();
        }

        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procdefId, procInstId);
        FlowElement flowElement = bpmnModel.getFlowElement(nextNodeId);

        // Only AuditTask nodes carry a participant strategy to enforce; other node types pass
        // without checks.
        if (flowElement instanceof AuditTask) {
            AuditTask auditTask = (AuditTask) flowElement;
            ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
            if (participantStrategy != null) {
                Boolean isSinglePersonAssign = participantStrategy.isSingleParticipant();
                Boolean isEmptyparticipant = participantStrategy.isEmptyParticipant();
                // 配置了单人或无参与人策略时校验实际人员个数
                if ((isSinglePersonAssign != null && isSinglePersonAssign) || (isEmptyparticipant != null && isEmptyparticipant)) {
                    if (isSinglePersonAssign != null && isSinglePersonAssign // 配置了单人
                            && assignList != null && assignList.size() > 1) {
                        throw new KDBizException(WFErrorCode.stopProcessWhenAfterPersonStrategyNotSingle(), new Object[]{});
                    }
                    if (isEmptyparticipant != null && isEmptyparticipant && assignList != null && assignList.size() == 0) {
                        throw new KDBizException(WFErrorCode.stopProcessWhenAfterPersonStrategyIsEmpty(), new Object[]{});//没有人员 而且选项是无时
                    }
                }
            }
        }
    }

    /**
     * 获取当前节点（首次启动时取流程）的选人设置
     */
    private AllowNextPersonSettingModel getAllowNextPersonSettingModel(boolean isFirstProcStart) {
        // On a first start returns the process-level setting and uses the first user task as the
        // current node. Otherwise walks the active nodes and returns the setting of the first user
        // task bound to opKey whose setting is enabled for the match.
        AllowNextPersonSettingModel allowNextPersonSettingModel = null;
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procdefId, procInstId);
        if (null != bpmnModel) {
            Process process = bpmnModel.getMainProcess();
            //第一个节点判断流程设置
            if (isFirstProcStart && null != process) {
                // Settings come from the process, while nodeIdForCurrent stays null when the
                // process has no first user task.
                allowNextPersonSettingModel = process.getAllowNextPersonSettingModel();//触发首节点的话，参与方案取流程
                UserTask userTask = BpmnModelUtil.getFirstUserTask(bpmnModel.getMainProcess());
                if (userTask != null) {
                    nodeIdForCurrent = userTask.getId();
                }
            } else {
                // No active user tasks means no setting applies.
                if (WfUtils.isEmptyForMap(nodeIdType)) {
                    return allowNextPersonSettingModel;
                }
                Set<String> set = nodeIdType.keySet();
                Iterator<String> ite = set.iterator();
                FlowElement element;
                while (ite.hasNext()) {
                    // nodeIdForCurrent keeps the last visited node when nothing matches.
                    nodeIdForCurrent = ite.next();
                    element = bpmnModel.getFlowElement(nodeIdForCurrent);
                    //如果是userTask
                    if (element instanceof UserTask && null != element) {
                        UserTask userTask = (UserTask) element;
                        String operation = userTask.getOperationStr();//可以是多个操作

                        List<String> operationList = new ArrayList<String>(4);
                        // Operations are split on commas; for example "submit,audit" matches opKey
                        // "audit".
                        if (operation != null && operation.contains(",")) {//多个操作以逗号分隔
                            String[] operations = operation.split(",");
                            operationList = Arrays.asList(operations);
                        } else {
                            // A null operation is added as is; the emptiness check below keeps it
                            // from matching.
                            operationList.add(operation);
                        }
                        if (WfUtils.isNotEmpty(operation) && operationList.contains(opKey)) {
                            allowNextPersonSettingModel = userTask.getAllowNextPersonSettingModel();
                            // A node bound to opKey whose setting is off still leaves its model in
                            // the variable, so if no later node qualifies it is returned and
                            // showFinalResult takes its stop-submit branch.
                            if (null != allowNextPersonSettingModel && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
                                AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
                                if (allowNextPersonSetting != null) {
                                    Boolean reAssignPerson = allowNextPersonSetting.getReAssignPerson();
                                    this.isInsideTask = reAssignPerson == null ? Boolean.FALSE : reAssignPerson;
                                }
                                return allowNextPersonSettingModel;
                            }
                        }
                    }
                }
            }

        }
        return allowNextPersonSettingModel;
    }

    /**
     * 判断流程是否第一次启动，已启动时记录活动的用户任务
     */
    private boolean firstProcStart(String businessKey, Map<String, Object> rt) {
        // Returns true when no process runs for the record. Otherwise it records, for each active
        // user task, its node and whether it was rejected, and stores the task ids under "taskids"
        // for isFirstNodeAndRestartAddress.
        boolean isProcStart = true;
        // A blank key or "0" marks a record that is not yet saved, so it is always a first start.
        if (StringUtils.isBlank(businessKey) || "0".equalsIgnoreCase(businessKey)) {
            return isProcStart;
        }
        QFilter q1 = new QFilter("businesskey", "=", businessKey);
        QFilter[] filters = new QFilter[]{q1};
        DynamicObjectCollection tasks = QueryServiceHelper.query(WF_TASK, "id,handlestate,taskdefinitionkey,processinstanceid,processdefinitionid,category,active", filters);

        // With no task rows, an unfinished instance in history still means a process runs; then
        // nodeIdType stays empty and no setting is found.
        if (null == tasks || 0 == tasks.size()) {//为空时，说明没有业务任务，未启动
            String entityNumber = (String) rt.get("formId");
            // 查询是否存在未结束的流程实例
            if (!checkIsFirstStartProc(businessKey, entityNumber)) {
                return false;
            }
            return isProcStart;
        }

        // Tasks exist, so the process has started even if a rejection sent it back to its first
        // node.
        isProcStart = false;//启动了,但也可能被驳回啦。

        String taskKey = null;
        List<Long> taskIds = new ArrayList<>();
        // Only active user-task rows count; an instance whose tasks are all inactive still reports
        // false with an empty task list.
        for (DynamicObject task : tasks) {//遍历活动的用户任务
            if (null == task) {
                continue;
            }
            if (!task.getBoolean(ACTIVE)) {
                continue;
            }
            if (!USERTASK.equals(task.get(CATEGORY))) {
                continue;
            }

            // Definition and instance come from the first qualifying row; a definition given in
            // param is kept.
            if (WfUtils.isEmpty(procdefId)) {
                procdefId = task.getLong("processdefinitionid");
            }
            if (WfUtils.isEmpty(procInstId)) {
                procInstId = task.getLong("processinstanceid");
                rt.put("procinstid", procInstId);
            }
            taskKey = task.getString("taskdefinitionkey");
            taskIds.add(task.getLong("id"));
            nodeIdType.put(taskKey, "dismissed".equals(task.getString("handlestate")));//任务是否被驳回
        }
        rt.put("taskids", taskIds);

        logger.debug("GetWfAssignPersonsCmd.firstProcStart isProcStart:" + isProcStart + "; nodeIdType:" + nodeIdType);
        return isProcStart;
    }

    /**
     * 查询是否存在未结束的流程实例，存在则不是第一次启动
     */
    private boolean checkIsFirstStartProc(String businessKey, String formId) {
        // Looks for an unfinished history instance with this key and entity; only the first row's
        // instance id is checked, and a non-zero id means the process is not starting for the
        // first time.
        boolean flag = true;
        QFilter qBusinessKey = new QFilter("businesskey", "=", businessKey);
        QFilter qEndTime = new QFilter("endtime", "is null", null);
        QFilter qEntityNumber = new QFilter("entitynumber", "=", formId);
        QFilter[] qFilters = new QFilter[]{qBusinessKey, qEndTime, qEntityNumber};
        DynamicObjectCollection procInstInfo = QueryServiceHelper.query("wf_hiprocinst", "processinstanceid", qFilters);
        if (procInstInfo != null && procInstInfo.size() > 0) {
            if (procInstInfo.get(0).getLong("processinstanceid") != 0) {
                logger.info("GetWfAssignPersonsCmd.checkIsFirstStartProc judge firstProcStart:{}", procInstInfo);
                flag = false;
            }
        }
        return flag;
    }
}
