/*
 * Chooses which process definition a business bill should start ("addressing") and attaches a bill
 * to a business flow that is already running ("mounting"). Addressing enters through address,
 * which uses either the organization-hierarchy search findProcdefByOrg or the flat search
 * findAppropriateProcessDefinitionInfo, depending on configuration. Both searches skip definitions
 * held by unfinished instances of the same bill and test start conditions in one shared
 * BusinessModelVariableScope. Mounting enters through mountBizFlow, which tries in turn the bill's
 * own business-flow executions, the executions of its direct source bills and an instance with the
 * same batch number, and plans the follow-up work on the engine agenda. Every path needs a
 * CommandContext, passed in or taken from Context, so calls must run inside an engine command.
 */
package kd.bos.workflow.engine.impl.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitCloseOperation;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.BillRelationHelper;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.monitor.RecoverProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.builder.AddressLogger;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMountException;

/**
 * @Description Process address utilities
 */
public class AddressProcessUtils {
    /**
     * Receives the full addressing trace when address fails, plus info-level notes on the mount
     * decisions taken below.
     */
    private static final Log logger = LogFactory.getLog(AddressProcessUtils.class);

    /**
     * Find the appropriate process definition info on basic data and conditions
     */
    public static ProcessDefinitionStartInfo address(CommandContext commandContext, DynamicObject businessModel, String operation, Long parentProcDefId) {
        // Passes null as the current definition id. Since no definition id equals null, the
        // definition of every unfinished instance of the bill is excluded from the search.
        return address(commandContext, businessModel, operation, parentProcDefId, null);
    }

    /**
     * Find the appropriate process definition info on basic data and conditions
     */
    public static ProcessDefinitionStartInfo address(CommandContext commandContext, DynamicObject businessModel, String operation, Long parentProcDefId, Long processDefinitionId) {
        // Collects a readable decision trail from all the search helpers. It reaches the log only
        // through the catch block below; on a normal return it is discarded.
        StringBuilder sb = new StringBuilder();
        ProcessDefinitionStartInfo processDefinitionInfo = null;
        AddressLogger addressLogger = AddressLogger.get(commandContext);
        try {
            // Records the entity name, bill key, operation, parent definition and the "only one
            // process" setting, so a failure trace shows the inputs the search ran with.
            sb.append(String.format("AddressProcess-start:args[%s,%s,%s,%s,%s];", businessModel.getDataEntityType().getName(), businessModel.getPkValue(), operation, parentProcDefId, WfConfigurationUtil.isFindTheOnlyProcess()));

            // Whether to filter the process definition by organization
            boolean processAddressByOrg = WfConfigurationUtil.isProcessAddressByOrg();
            addressLogger.logAddressByOrgStatus(processAddressByOrg);

            // The organization search can still fall back to the flat search. It does so when the
            // entity is not a bill type, has no main-org field, or the bill's main org is empty.
            if (processAddressByOrg) {
                sb.append(String.format(ResManager.loadKDString("寻址类型：%s;", "AddressProcessUtils_1", "bos-wf-engine", new Object[0]), "PROCESSADDRESSBYORG"));
                processDefinitionInfo = findProcdefByOrg(commandContext, businessModel, operation, parentProcDefId, sb, processDefinitionId);
            } else {
                sb.append(String.format(ResManager.loadKDString("寻址类型：%s;", "AddressProcessUtils_1", "bos-wf-engine", new Object[0]), "normal"));
                processDefinitionInfo = findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb, processDefinitionId);
            }

            return processDefinitionInfo;
        } catch (Exception e) {
            // The stack trace is appended so that one error entry holds both the decision trail
            // and its cause. The same exception object is then rethrown, so callers see the
            // original type.
            sb.append("\r\n").append(WfUtils.getExceptionStacktrace(e));
            logger.error(sb.toString());
            throw e;
        }
    }

    /**
     * Re-runs addressing for a bill whose process is running, for example after a rejection. It
     * tells the caller to switch process by putting newprocessdefinitionid and newschmeid into
     * variables. When it returns without writing those keys, the current process stays.
     */
    public static void restartAddress(CommandContext commandContext, String businessKey, String operation, String entityNumber, Map<String, Object> variables, Long processDefinitionId, Long procInstId, DynamicObject businessModel) {
        AddressLogger addressLogger = AddressLogger.get(commandContext);

        //驳回到驳回节点时，按配置不重新寻址
        if (variables.get("nextNodeId") != null && "dynBackToRejectNode".equals(variables.get("dynType")) && WfConfigurationUtil.isNotNeedRestartByRejectBackToNode()) {
            // Reached only when nextNodeId is set, dynType is dynBackToRejectNode and
            // configuration disables re-addressing for that path. In that case variables is left
            // unchanged.
            return;
        }
        // Passes the running definition id so that its own unfinished instance is not excluded and
        // it can be chosen again.
        ProcessDefinitionStartInfo processDefinition = address(commandContext, businessModel, operation, (Long) variables.get("parentProcDefId"), processDefinitionId);
        addressLogger.logEnteredProcess(processDefinition);
        // A null result means no definition qualified. The caller then keeps the running process
        // unchanged.
        if (processDefinition == null) {
            return;
        }
        // Describes the chosen definition by id, number, version and type, so that BpmnModelUtil
        // can pick a scheme of that definition whose conditions hold for the bill.
        Map<String, Object> target = new HashMap<>();
        target.put("id", processDefinition.getId());
        target.put("number", processDefinition.getNumber());
        target.put("version", processDefinition.getVersion());
        target.put("processType", processDefinition.getProcessType());
        BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessModel);
        Long schemeId = BpmnModelUtil.filterSchemeByCondition(commandContext, target, bizScope);

        // The same definition came back. A switch is then written only if restartAddressByTime is
        // on and a different, non-empty scheme was found. Example: instance on scheme 7 and
        // filtering now yields 9, so definition and scheme 9 are written; if filtering yields 7
        // again, nothing is written.
        if (processDefinition.getId().equals(processDefinitionId)) {
            if (!WfConfigurationUtil.restartAddressByTime()) {
                return;
            }
            ExecutionEntity procinst = commandContext.getExecutionEntityManager().findProcessInstanceById(procInstId);
            if (procinst == null || WfUtils.isEmpty(schemeId) || schemeId.equals(procinst.getSchemeId())) {
                logger.info("驳回重新寻址没有找到方案id或者与之前的方案id相同：" + schemeId);
                return;
            }
        }
        variables.put("newprocessdefinitionid", processDefinition.getId());
        variables.put("newschmeid", schemeId);
    }

    /**
     * Flat search with no running definition to spare. Used by the organization search when the
     * bill's main org is empty.
     */
    private static ProcessDefinitionStartInfo findAppropriateProcessDefinitionInfo(CommandContext commandContext, DynamicObject businessModel,
                                                                                   String operation, Long parentProcDefId, StringBuilder sb) {
        return findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb, null);
    }

    /**
     * Flat search. It excludes busy definitions and may keep the running one. It then loads the
     * latest enabled definitions for the entity and operation, reorders them by the cache and
     * scans them once. A business flow whose condition holds wins at once. Audit flows are
     * collected into satisfied and unconditional lists, and the uniqueness setting decides among
     * them at the end.
     */
    private static ProcessDefinitionStartInfo findAppropriateProcessDefinitionInfo(CommandContext commandContext, DynamicObject businessModel, String operation,
                                                                                   Long parentProcDefId, StringBuilder sb, Long processDefinitionId) {
        AddressLogger addressLogger = AddressLogger.get(commandContext);
        String entityNumber = businessModel.getDataEntityType().getName();
        String businessKey = String.valueOf(businessModel.getPkValue());

        // 排除业务数据未结束的其他流程实例所用的流程定义
        QFilter[] filters = new QFilter[]{new QFilter("businessKey", "=", businessKey), new QFilter("endTime", "is null", null)};
        // Finds unfinished process instances (no end time) of this bill. Their definitions must
        // not be started a second time for the same bill.
        List<HistoricProcessInstanceEntity> hiPorcInsts = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters);
        Set<Long> procDefIds = new HashSet<>(hiPorcInsts.size());
        for (HistoricProcessInstanceEntity h : hiPorcInsts) {
            // The running definition is spared so a restart can pick it again. Example: unfinished
            // instances on definitions 10 and 20 while restarting 10 leaves procDefIds = {20}.
            if (!h.getProcessDefinitionId().equals(processDefinitionId)) {
                procDefIds.add(h.getProcessDefinitionId());
            }
        }

        // One scope is reused for every condition test. processDefinitionId and processName are
        // overwritten before each test, so a condition always sees the definition that is being
        // tested.
        BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessModel);
        // 针对当前流程，先判断此流程定义的开始条件是否同样满足
        if (!WfConfigurationUtil.restartAddressByTime() && WfUtils.isNotEmpty(processDefinitionId)) {
            // Only when restartAddressByTime is off and a running definition is given. The running
            // definition is returned if it has no start condition or if its condition still holds;
            // otherwise the normal search below runs.
            ProcessDefinitionStartInfo curProcess = commandContext.getProcessDefinitionEntityManager().findStartInfoByDefinitionId(processDefinitionId);
            if (curProcess != null) {
                String startCondition = curProcess.getStartCondition();
                if (WfUtils.isEmpty(startCondition)) {
                    addressLogger.logAlternativeProcesses(curProcess);
                    return curProcess;
                } else {
                    // The key identifies this evaluation to ConditionUtil by entity, bill and
                    // operation.
                    String key = String.format("BizFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                    String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                    // With the config-center switch workflow.address.log.write set to "true", the
                    // two values are also stored as ordinary variables. The transient locals below
                    // are set in every case.
                    if ("true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.address.log.write"))) {
                        bizScope.setVariable("processDefinitionId", curProcess.getId());
                        bizScope.setVariable("processName", billNo + '/' + curProcess.getNumber() + '/' + curProcess.getVersion());
                    }
                    bizScope.setTransientVariableLocal("processDefinitionId", curProcess.getId());
                    bizScope.setTransientVariableLocal("processName", billNo + '/' + curProcess.getNumber() + '/' + curProcess.getVersion());

                    boolean ret = ConditionUtil.hasTrueCondition(startCondition, bizScope, key);
                    addressLogger.logAlternativeProcesses(curProcess, ret, bizScope);
                    if (ret) {
                        return curProcess;
                    }
                }
            }
        }

        // Find the enabled process definition of the corresponding entityNumber and operation
        List<ProcessDefinitionStartInfo> infos = commandContext.getProcessDefinitionEntityManager().findLatestEnabledProcessDefinitions(entityNumber, operation, parentProcDefId);
        // infos holds the latest enabled definitions bound to this entity and operation, scoped by
        // parentProcDefId. If it is empty, the search ends with null before the uniqueness setting
        // is read.
        sb.append(String.format(ResManager.loadKDString("工作流按照单据和操作过滤出流程[%s]个：", "AddressProcessUtils_31", "bos-wf-engine", new Object[0]), infos.size()));
        addressLogger.logFilteredProcessCount(infos.size());
        if (infos.isEmpty()) {
            return null;
        }
        // The flag is true, indicating that only one process is selected.
        // If the flag is false, as long as a process that satisfies the conditions is found, the search will end
        boolean onlyOne = WfConfigurationUtil.isFindTheOnlyProcess();
        addressLogger.logFindTheOnlyProcessStatus(onlyOne);

        //Non Condition of the first process
        ProcessDefinitionStartInfo startInfo = null;
        //Eligible conditions of the first process
        ProcessDefinitionStartInfo startInfoWithCondition = null;

        // startInfos and startInfoWithConditions keep every unconditional and every satisfied
        // audit flow seen. Only their sizes and first entries matter, for the uniqueness decision.
        List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>(infos.size());
        List<ProcessDefinitionStartInfo> startInfoWithConditions = new ArrayList<>(infos.size());
        // The first business flow without a start condition. It outranks every audit flow when the
        // scan ends without an earlier return.
        ProcessDefinitionStartInfo bizStartInfo = null;

        //按缓存顺序排序流程定义
        List<ProcessDefinitionStartInfo> orderedInfos = orderProcInfos(infos, entityNumber);

        for (ProcessDefinitionStartInfo info : orderedInfos) {
            // Skips definitions already running unfinished for this bill.
            if (procDefIds.contains(info.getId()))
                continue;

            // Business flows are decided here and never reach the audit-flow lists. A business
            // flow whose condition holds returns at once, even if an unconditional business flow
            // was seen before it.
            if (ModelType.BizFlow.name().equals(info.getProcessType())) {
                sb.append(String.format(ResManager.loadKDString("业务流程[%1$s]的启动条件为[%2$s]，", "AddressProcessUtils_2", "bos-wf-engine", new Object[0]), info.getNumber(), info.getStartCondition()));

                if (WfUtils.isEmpty(info.getStartCondition())) {
                    //Keep only the first business process without condition
                    if (bizStartInfo == null) {
                        sb.append(String.format(ResManager.loadKDString("无条件启动的业务流程为[%s] ！", "AddressProcessUtils_3", "bos-wf-engine", new Object[0]), info.getNumber()));
                        bizStartInfo = info;
                    }
                    addressLogger.logAlternativeProcesses(info);
                    continue;
                } else {
                    // There is a start condition, calculate it
                    String key = String.format("BizFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                    String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                    if ("true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.address.log.write"))) {
                        bizScope.setVariable("processDefinitionId", info.getId());
                        bizScope.setVariable("processName", billNo + '/' + info.getNumber() + '/' + info.getVersion());
                    }
                    bizScope.setTransientVariableLocal("processDefinitionId", info.getId());
                    bizScope.setTransientVariableLocal("processName", billNo + '/' + info.getNumber() + '/' + info.getVersion());

                    boolean ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
                    addressLogger.logAlternativeProcesses(info, ret, bizScope);
                    if (ret) {
                        sb.append(String.format(ResManager.loadKDString("满足启动条件的业务流程为[%s] ！", "AddressProcessUtils_4", "bos-wf-engine", new Object[0]), info.getNumber()));
                        return info;
                    }
                }
                continue;
            }
            // For an audit flow: if not unique and a conditional process is already found, skip the rest
            else if (startInfoWithCondition == null || onlyOne) {
                //There is no pre stored process with conditions or the pattern is unique. If there is an unconditional one, it won't jump out because we want to find the one with conditions

                sb.append(String.format(ResManager.loadKDString("审批流程[%1$s]的启动条件为[%2$s]，", "AddressProcessUtils_5", "bos-wf-engine", new Object[0]), info.getNumber(), info.getStartCondition()));
                if (WfUtils.isEmpty(info.getStartCondition())) {
                    //Start calculation without conditions
                    addressLogger.logAlternativeProcesses(info);
                    // Only the first unconditional audit flow is kept as the non-unique fallback.
                    // Every unconditional one is still counted in startInfos for uniqueness mode.
                    if (startInfo == null) {
                        startInfo = info;
                    }
                    sb.append(String.format(ResManager.loadKDString("无条件启动的审批流程加入[%s] ！", "AddressProcessUtils_6", "bos-wf-engine", new Object[0]), info.getNumber()));
                    startInfos.add(info);
                    continue;
                } else {
                    //calculation
                    String key = String.format("AuditFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                    boolean ret = false;
                    // A WFEngineException from the condition is tagged with the definition id
                    // before it is rethrown, so the failure names the definition whose condition
                    // broke.
                    try {
                        String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                        if ("true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.address.log.write"))) {
                            bizScope.setVariable("processDefinitionId", info.getId());
                            bizScope.setVariable("processName", billNo + '/' + info.getNumber() + '/' + info.getVersion());
                        }
                        bizScope.setTransientVariableLocal("processDefinitionId", info.getId());
                        bizScope.setTransientVariableLocal("processName", billNo + '/' + info.getNumber() + '/' + info.getVersion());

                        ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
                        addressLogger.logAlternativeProcesses(info, ret, bizScope);
                    } catch (WFEngineException e) {
                        e.setProcessDefId(info.getId());
                        throw e;
                    }
                    if (ret) {
                        // The first satisfied audit flow is the non-unique answer. Once it is set
                        // in non-unique mode, the guard above skips all later audit flows without
                        // testing them.
                        if (startInfoWithCondition == null) {
                            startInfoWithCondition = info;
                        }
                        sb.append(String.format(ResManager.loadKDString("该流程满足条件,记录流程计算结果%s。", "AddressProcessUtils_7", "bos-wf-engine", new Object[0]), info.getNumber()));
                        startInfoWithConditions.add(info);
                    } else {
                        sb.append(ResManager.loadKDString("不满足条件！", "AddressProcessUtils_9", "bos-wf-engine", new Object[0]));
                    }
                }
            }
        }

        // 存在无条件的业务流程时直接返回
        if (bizStartInfo != null) {
            // An unconditional business flow outranks every audit flow, conditional or not. A
            // business flow whose condition held has already returned inside the loop.
            sb.append(ResManager.loadKDString("存在无条件的业务流程，返回流程结果", "AddressProcessUtils_10", "bos-wf-engine", new Object[0])).append("[").append(bizStartInfo.getNumber()).append("]！");
            return bizStartInfo;
        }

        // Uniqueness mode: one satisfied flow wins, and otherwise a single unconditional flow wins
        // only if none are satisfied. Examples: 1 satisfied and 3 unconditional gives the
        // satisfied one; 0 and 1 gives the unconditional one; 2 and 0, or 0 and 2, gives null.
        // Non-unique mode returns the first satisfied flow, else the first unconditional one, else
        // null.
        if (onlyOne) {
            // Indicates the only process
            sb.append(String.format(ResManager.loadKDString("现在寻址模式为“唯一流程”，满足条件的流程有[%1$s]个，没有条件的流程[%2$s]个；", "AddressProcessUtils_11", "bos-wf-engine", new Object[0]), startInfoWithConditions.size(), startInfos.size()));
            // There is only one process that satisfies the conditions, or no such process and only one process without conditions
            if (startInfoWithConditions.size() == 1) {
                return startInfoWithConditions.get(0);
            } else if (startInfoWithConditions.isEmpty() && startInfos.size() == 1) {
                return startInfos.get(0);
            }
            //No unique process found
            sb.append(ResManager.loadKDString("没有找到流程 ！", "AddressProcessUtils_13", "bos-wf-engine", new Object[0]));
            return null;
        } else {
            // Not unique, returns the first process found, unconditional or conditional
            sb.append(String.format(ResManager.loadKDString("现在寻址模式不是“唯一流程”，满足条件的流程有[%1$s]个，没有条件的流程[%2$s]个；", "AddressProcessUtils_12", "bos-wf-engine", new Object[0]), startInfoWithConditions.size(), startInfos.size()));
            //Prefer the process with satisfied conditions
            return startInfoWithCondition != null ? startInfoWithCondition : startInfo;
        }
    }

    /**
     * 按照主组织及其上级组织寻址流程
     */
    private static ProcessDefinitionStartInfo findProcdefByOrg(CommandContext commandContext, DynamicObject businessModel, String operation, Long parentProcDefId, StringBuilder sb) {
        // Organization search with no running definition to spare.
        return findProcdefByOrg(commandContext, businessModel, operation, parentProcDefId, sb, null);
    }

    /**
     * 按照主组织及其上级组织寻址流程
     */
    private static ProcessDefinitionStartInfo findProcdefByOrg(CommandContext commandContext, DynamicObject businessModel, String operation, Long parentProcDefId, StringBuilder sb, Long processDefinitionId) {
        // Organization search. Candidate definitions are grouped by owning organization: the
        // bill's main org first, then its superiors. Groups are searched in that order, for
        // business flows first and then, only if none was chosen, for audit flows. Definitions
        // owned by organizations outside this chain are never considered.
        AddressLogger addressLogger = AddressLogger.get(commandContext);
        ProcessDefinitionStartInfo processDefinition = null;
        IDataEntityType dt = businessModel.getDataEntityType();
        String businessKey = String.valueOf(businessModel.getPkValue());

        // 排除业务数据未结束的其他流程实例所用的流程定义
        QFilter[] filters = new QFilter[]{new QFilter("businessKey", "=", businessKey), new QFilter("endTime", "is null", null)};
        List<HistoricProcessInstanceEntity> hiPorcInsts = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters);
        Set<Long> procDefIds = new HashSet<>(hiPorcInsts.size());
        for (HistoricProcessInstanceEntity h : hiPorcInsts) {
            if (!h.getProcessDefinitionId().equals(processDefinitionId)) {
                procDefIds.add(h.getProcessDefinitionId());
            }
        }

        String entityNumber = dt.getName();
        String mainOrgFieldNumber = "";
        // Entities that are not BillEntityType, or whose main-org field name is empty, skip to the
        // flat search at the end of the method.
        if (dt instanceof BillEntityType && WfUtils.isNotEmpty(mainOrgFieldNumber = ((BillEntityType) dt).getMainOrg())) {
            BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessModel);
            //The main organization data
            MainOrgProp orgProp = (MainOrgProp) ((BillEntityType) dt).getProperty(mainOrgFieldNumber);
            String orgFunc = orgProp.getOrgFunc();
            if (WfUtils.isEmpty(orgFunc)) {
                // The org function passed to the superior-org lookup falls back to the literal
                // "15" when the main-org property declares none.
                orgFunc = "15";
            }

            DynamicObject billMainOrg = businessModel.getDynamicObject(orgProp);
            if (billMainOrg == null) {
                logger.info(String.format("billMainOrg is null! BusinessKey: %s, Operation: %s", businessKey, operation));
                // An empty main org falls back to the flat search. This overload passes no running
                // definition, so even a restart's own definition is excluded there.
                return findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb);
            }
            Long billMainOrgId = (Long) billMainOrg.getPkValue();
            sb.append(String.format(ResManager.loadKDString("主组织字段[%1$s]id[%2$s]；", "AddressProcessUtils_14", "bos-wf-engine", new Object[0]), mainOrgFieldNumber, orgFunc));
            addressLogger.logBillMainOrgId(billMainOrgId);
            // Superior organizations of the bill's main org under the chosen org function. They
            // make up the group keys after the bill's own org.
            List<Long> parentIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, billMainOrgId);
            addressLogger.logParentOrgIds(parentIds);
            sb.append(String.format(ResManager.loadKDString("获取上级组织[%s]；", "AddressProcessUtils_15", "bos-wf-engine", new Object[0]), WfUtils.listToString(parentIds, ",")));
            List<ProcessDefinitionStartInfo> startInfos = commandContext.getProcessDefinitionEntityManager().findLatestEnabledProcessDefinitions(entityNumber, operation, parentProcDefId);
            addressLogger.logFilteredProcessCount(startInfos.size());
            // Insertion order is the search order. Keys are the bill org followed by the superiors
            // in reverse of the returned list. Example: bill org 5 with superiors [1, 2, 3] gives
            // groups 5, 3, 2, 1.
            LinkedHashMap<Long, List<ProcessDefinitionStartInfo>> orgGroupProcdefs = new LinkedHashMap<>(startInfos.size() + 1);
            orgGroupProcdefs.put(billMainOrgId, new ArrayList<>());
            for (int i = parentIds.size() - 1; i >= 0; i--) {
                Long parentOrgId = parentIds.get(i);
                orgGroupProcdefs.put(parentOrgId, new ArrayList<>());
            }
            sb.append(String.format(ResManager.loadKDString("工作流按照单据和操作过滤出流程[%s]个：", "AddressProcessUtils_16", "bos-wf-engine", new Object[0]), startInfos.size()));
            ProcessDefinitionStartInfo curProcessDefinition = null;
            for (ProcessDefinitionStartInfo psi : startInfos) {
                if (procDefIds.contains(psi.getId()))
                    continue;

                Long orgId = psi.getOrgId();
                sb.append(String.format(ResManager.loadKDString("{组织id[%1$s]-流程定义[%2$s]}，", "AddressProcessUtils_17", "bos-wf-engine", new Object[0]), orgId, psi.getNumber()));

                // A null list means the definition's org is not in the chain, so the definition is
                // dropped.
                List<ProcessDefinitionStartInfo> procdefs = orgGroupProcdefs.get(orgId);
                if (procdefs != null) {
                    procdefs.add(psi);
                    // The running definition is recognized only if its org is in the chain. It is
                    // never in procDefIds, because it was spared above.
                    if (psi.getId().equals(processDefinitionId)) {
                        // 原流程定义
                        curProcessDefinition = psi;
                    }
                }
            }

            // 优先判断原流程定义的开始条件是否满足
            if (curProcessDefinition != null && !WfConfigurationUtil.restartAddressByTime()) {
                // Same shortcut as in the flat search: the running definition wins if it is
                // unconditional or its condition still holds.
                sb.append(ResManager.loadKDString("优先寻原流程开关打开", "AddressProcessUtils_18", "bos-wf-engine", new Object[0]));
                String startCondition = curProcessDefinition.getStartCondition();
                if (WfUtils.isEmpty(startCondition)) {
                    addressLogger.logAlternativeProcesses(curProcessDefinition, curProcessDefinition.getOrgId());
                    return curProcessDefinition;
                } else {
                    String key = String.format("AuditFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                    String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                    if ("true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.address.log.write"))) {
                        bizScope.setVariable("processDefinitionId", curProcessDefinition.getId());
                        bizScope.setVariable("processName", billNo + '/' + curProcessDefinition.getNumber() + '/' + curProcessDefinition.getVersion());
                    }
                    bizScope.setTransientVariableLocal("processDefinitionId", curProcessDefinition.getId());
                    bizScope.setTransientVariableLocal("processName", billNo + '/' + curProcessDefinition.getNumber() + '/' + curProcessDefinition.getVersion());

                    boolean ret = ConditionUtil.hasTrueCondition(startCondition, bizScope, key);
                    addressLogger.logAlternativeProcesses(curProcessDefinition, curProcessDefinition.getOrgId(), ret, bizScope);
                    if (ret) {
                        return curProcessDefinition;
                    }
                }
            }

            // With policy "super", a group that has candidates of the type but no match passes the
            // search on to the next group. Any other value stops at the first group that has
            // candidates of the type, even if none matched. Example: org 5 has an unmatched
            // business flow and org 3 has a matched one; "super" yields org 3's flow, any other
            // value yields null for business flows.
            String filteringPolicy = WfConfigurationUtil.getFilteringPolicy();
            for (Map.Entry<Long, List<ProcessDefinitionStartInfo>> procdefsEntry : orgGroupProcdefs.entrySet()) {
                List<ProcessDefinitionStartInfo> procdefs = procdefsEntry.getValue();
                //先找业务流程再找审批流程
                sb.append(String.format(ResManager.loadKDString("计算[%s]组：", "AddressProcessUtils_19", "bos-wf-engine", new Object[0]), procdefsEntry.getKey()));
                List<ProcessDefinitionStartInfo> bizFlowProcdefs = filterProcByType(procdefs, ModelType.BizFlow.name());
                // Groups without business flows are skipped without ending the search under either
                // policy.
                if (bizFlowProcdefs.isEmpty()) {
                    continue;
                }
                processDefinition = matchProcess(businessModel, operation, sb, procdefsEntry, bizFlowProcdefs, addressLogger, entityNumber, businessKey, bizScope);
                if ("super".equals(filteringPolicy) && null == processDefinition) {
                    continue;
                } else {
                    break;
                }
            }
            // Audit flows are searched only when no group produced a business flow. The org groups
            // are walked again in the same order.
            if (null == processDefinition) {
                for (Map.Entry<Long, List<ProcessDefinitionStartInfo>> procdefsEntry : orgGroupProcdefs.entrySet()) {
                    List<ProcessDefinitionStartInfo> procdefs = procdefsEntry.getValue();
                    sb.append(String.format(ResManager.loadKDString("计算[%s]组：", "AddressProcessUtils_19", "bos-wf-engine", new Object[0]), procdefsEntry.getKey()));
                    List<ProcessDefinitionStartInfo> auditFlowProcdefs = filterProcByType(procdefs, ModelType.AuditFlow.name());
                    if (auditFlowProcdefs.isEmpty()) {
                        continue;
                    } else {
                        processDefinition = matchProcess(businessModel, operation, sb, procdefsEntry, auditFlowProcdefs, addressLogger, entityNumber, businessKey, bizScope);
                        if ("super".equals(filteringPolicy) && null == processDefinition) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }
            }
            sb.append(String.format(ResManager.loadKDString("最终得到流程[%s]!", "AddressProcessUtils_26", "bos-wf-engine", new Object[0]), processDefinition == null ? ResManager.loadKDString("空", "AddressProcessUtils_27", "bos-wf-engine", new Object[0]) : processDefinition.getNumber()));
            return processDefinition;
        }
        sb.append(String.format(ResManager.loadKDString("当前实体[%s]中没有主组织字段，按照以前方法寻址！", "AddressProcessUtils_28", "bos-wf-engine", new Object[0]), dt.getName()));
        return findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb, processDefinitionId);
    }

    /**
     * 匹配流程
     */
    private static ProcessDefinitionStartInfo matchProcess(DynamicObject businessModel, String operation, StringBuilder sb, Map.Entry<Long, List<ProcessDefinitionStartInfo>> procdefsEntry, List<ProcessDefinitionStartInfo> procdefs, AddressLogger addressLogger, String entityNumber, String businessKey, BusinessModelVariableScope bizScope) {
        // Tests one group's definitions in list order and splits them into unconditional ones and
        // ones whose condition holds. The loop stops early once the result cannot change: at the
        // first satisfied flow in non-unique mode, or at the second one in uniqueness mode.
        // getProcessDefinitionStartInfo then picks the result.
        ProcessDefinitionStartInfo processDefinition;
        List<ProcessDefinitionStartInfo> meetStartConditionProcdefs = new ArrayList<>();
        List<ProcessDefinitionStartInfo> noStartConditionProcdefs = new ArrayList<>();
        //calculation start
        for (ProcessDefinitionStartInfo info : procdefs) {
            String startCondition = info.getStartCondition();
            sb.append(String.format(ResManager.loadKDString("流程[%1$s]的启动条件为[%2$s]，", "AddressProcessUtils_20", "bos-wf-engine", new Object[0]), info.getNumber(), startCondition));
            if (WfUtils.isEmpty(startCondition)) {
                // There is no start condition process, grouping
                noStartConditionProcdefs.add(info);
                sb.append(ResManager.loadKDString("添加到无启动条件流程聚合中；", "AddressProcessUtils_21", "bos-wf-engine", new Object[0]));
                addressLogger.logAlternativeProcesses(info, procdefsEntry.getKey());
            } else {
                //calculation
                String key = String.format("AuditFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                if ("true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.address.log.write"))) {
                    bizScope.setVariable("processDefinitionId", info.getId());
                    bizScope.setVariable("processName", billNo + '/' + info.getNumber() + '/' + info.getVersion());
                }
                bizScope.setTransientVariableLocal("processDefinitionId", info.getId());
                bizScope.setTransientVariableLocal("processName", billNo + '/' + info.getNumber() + '/' + info.getVersion());

                boolean ret = ConditionUtil.hasTrueCondition(startCondition, bizScope, key);
                addressLogger.logAlternativeProcesses(info, procdefsEntry.getKey(), ret, bizScope);
                if (!ret) {
                    sb.append(ResManager.loadKDString("不满足条件！", "AddressProcessUtils_9", "bos-wf-engine", new Object[0]));
                } else {
                    sb.append(ResManager.loadKDString("条件正确，", "AddressProcessUtils_22", "bos-wf-engine", new Object[0]));
                    // A second satisfied flow makes the group ambiguous under uniqueness. The loop
                    // stops with two entries, and the group then yields null.
                    if (!meetStartConditionProcdefs.isEmpty()) {//已有满足条件的流程，添加后跳出
                        meetStartConditionProcdefs.add(info);
                        sb.append(String.format(ResManager.loadKDString("满足条件的流程成现在不为空，流程[%s]添加进来；直接跳出循环！", "AddressProcessUtils_25", "bos-wf-engine", new Object[0]), info.getNumber()));
                        break;
                    }
                    meetStartConditionProcdefs.add(info);
                    sb.append(String.format(ResManager.loadKDString("满足条件的流程成现在为空，流程[%s]添加进来；", "AddressProcessUtils_23", "bos-wf-engine", new Object[0]), info.getNumber()));
                    // The uniqueness setting is read again for each satisfied flow, not passed in
                    // from the caller.
                    if (!WfConfigurationUtil.isFindTheOnlyProcess()) {//非唯一，跳出
                        sb.append(ResManager.loadKDString("不是“唯一流程”，直接跳出循环！", "AddressProcessUtils_24", "bos-wf-engine", new Object[0]));
                        break;
                    }
                }
            }
        }
        processDefinition = getProcessDefinitionStartInfo(sb, addressLogger, meetStartConditionProcdefs, noStartConditionProcdefs);
        return processDefinition;
    }

    /**
     * 寻址流程返回
     */
    private static ProcessDefinitionStartInfo getProcessDefinitionStartInfo(StringBuilder sb, AddressLogger addressLogger, List<ProcessDefinitionStartInfo> meetStartConditionProcdefs, List<ProcessDefinitionStartInfo> noStartConditionProcdefs) {
        // Same rules as the end of the flat search. Uniqueness mode: exactly one satisfied flow,
        // else exactly one unconditional flow when none are satisfied, else null. Non-unique mode:
        // the first satisfied flow, else the first unconditional flow, else null. Example: 0
        // satisfied and 2 unconditional gives null in uniqueness mode but the first unconditional
        // one otherwise.
        ProcessDefinitionStartInfo processDefinition = null;
        boolean only = WfConfigurationUtil.isFindTheOnlyProcess();
        addressLogger.logFindTheOnlyProcessStatus(only);
        if (only) {//唯一
            sb.append(String.format(ResManager.loadKDString("现在寻址模式为“唯一流程”，满足条件的流程有[%1$s]个，没有条件的流程[%2$s]个；", "AddressProcessUtils_11", "bos-wf-engine", new Object[0]), meetStartConditionProcdefs.size(), noStartConditionProcdefs.size()));
            if (meetStartConditionProcdefs.size() == 1) {
                processDefinition = meetStartConditionProcdefs.get(0);
            } else if (meetStartConditionProcdefs.isEmpty()) {
                if (noStartConditionProcdefs.size() == 1) {
                    processDefinition = noStartConditionProcdefs.get(0);
                }
            }
        } else {
            sb.append(String.format(ResManager.loadKDString("现在寻址模式不是“唯一流程”，满足条件的流程有[%1$s]个，没有条件的流程[%2$s]个；", "AddressProcessUtils_12", "bos-wf-engine", new Object[0]), meetStartConditionProcdefs.size(), noStartConditionProcdefs.size()));
            if (!meetStartConditionProcdefs.isEmpty()) {
                processDefinition = meetStartConditionProcdefs.get(0);
            } else if (!noStartConditionProcdefs.isEmpty()) {
                processDefinition = noStartConditionProcdefs.get(0);
            }
        }
        return processDefinition;
    }

    /**
     * Tries to attach the bill to a running business flow. TRUE means a mount was planned and
     * FALSE means none. null, which comes only from the source-bill path, means a related flow
     * exists but is not yet at a node for this bill. Any exception, engine ones included, is
     * wrapped in WFMountException with entity, key, operation and stack trace.
     */
    public static Boolean mountBizFlow(CommandContext commandContext, String entityNumber, String businessKey, String operation, Map<String, Object> variables) {
        try {
            //Check business data exists
            if (!WfUtils.exist(entityNumber, businessKey)) {
                return false;
            }

            // Definitions that declare a mount point for this entity and operation. Every later
            // path accepts only these.
            List<Long> procdefIds = commandContext.getProcessDefinitionEntityManager().getMountOperationProcdefIds(entityNumber, operation);

            QFilter[] filters = {new QFilter("businessKey", "=", businessKey),
                    new QFilter("scope", "=", Boolean.FALSE),
                    new QFilter("processtype", "=", ModelType.BizFlow.name())};
            // Non-scope business-flow executions already created for this bill, newest first. The
            // first bill execution found below is therefore the most recent one.
            List<ExecutionEntity> execs = commandContext.getExecutionEntityManager().findByQueryFilters(filters, null, "createDate desc");
            // 本单已有业务流程执行
            if (execs != null && !execs.isEmpty()) {
                // Executions of definitions that are neither configured for this entity and
                // operation nor mountable are ignored. If both sources are empty, the method stops
                // with FALSE.
                Set<Long> processDefinitionIds = commandContext.getProcessDefinitionInfoEntityManager().findProcDefIdsByEntityAndOperation(entityNumber, operation);
                processDefinitionIds.addAll(procdefIds);
                if (processDefinitionIds.isEmpty()) {
                    return false;
                }
                //createDate desc
                ExecutionEntity last = null;
                List<ExecutionEntity> childExecs = new ArrayList<>(4);
                boolean existActive = false;
                // A single pass collects three things: whether any relevant execution is active,
                // all active ones as childExecs, and the newest bill execution as last.
                for (ExecutionEntity exec : execs) {
                    if (!processDefinitionIds.contains(exec.getProcessDefinitionId())) {
                        continue;
                    }
                    if (exec.isActive() && !existActive) {
                        existActive = true;
                    }
                    if (exec.isActive()) {
                        // Recording the current process running active node
                        childExecs.add(exec);
                    }

                    if (last == null) {
                        // Get the latest bill execution
                        if (exec.isBillExecution()) {
                            last = exec;
                        }
                    }
                }

                if (last != null) {
                    //上个流程不是这次挂载的流程，不允许挂载
                    if (!procdefIds.contains(last.getProcessDefinitionId())) {
                        logger.info(String.format("procdefIds[%s] don't contain founded definitionid[%s].", WfUtils.listToString(procdefIds, ","), last.getProcessDefinitionId()));
                        return false;
                    }

                    // 业务流程还有活动的执行
                    if (existActive) {
                        // Process will be triggered to these operations
                        resetOperation(operation, last);
                        // Records the operation on last and then lets waiting nodes react to it.
                        // The method still returns false even when triggers or conversions were
                        // planned.
                        triggerWaitActionsOperation(commandContext, last, childExecs, entityNumber, businessKey, operation, variables);
                        return false;
                    } else {
                        resetOperation(operation, last);
                        // No execution is active any more, so the bill converts again from its own
                        // latest bill execution. This returns TRUE.
                        return mountBizFlowBySelf(entityNumber, businessKey, operation, variables, last);
                    }
                } else {
                    // Bill executions exist but none is a bill execution of a relevant definition.
                    // The method falls through to the source-bill and batch-number paths.
                    logger.info(String.format("last is null: entityNumber:_%s_ businessKey:_%s_ .", entityNumber, businessKey));
                }
            }

            if (procdefIds.isEmpty()) {
                return false;
            }
            List<String> pks = new ArrayList<>(1);
            pks.add(businessKey);
            // 原单据由上游单据转单生成
            Map<String, Set<String>> srcBillIds = BillRelationHelper.get().getDirectSourceBill(entityNumber, pks);
            // A bill generated from upstream bills mounts onto the business flows of those bills.
            // Only bills without direct sources use batch-number matching.
            if (srcBillIds != null && !srcBillIds.isEmpty()) {
                logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ mountBySrcBill:_%s_" +
                                "procdefids:_%s", entityNumber, businessKey, srcBillIds,
                        WfUtils.listToString(procdefIds, ",")));

                return mountBizFlowBySrcBill(commandContext, entityNumber, businessKey, operation, variables, srcBillIds, procdefIds);
            }
            logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ " +
                    "mountByBatchNumber operation:_%s_", entityNumber, businessKey, operation));
            return mountBizFlowByBatchNumber(commandContext, entityNumber, businessKey, operation);
        } catch (Exception e) {
            throw new WFMountException(WFErrorCode.getMountException(), new String[]{entityNumber, businessKey, operation, WfUtils.getExceptionStacktrace(e)});
        }
    }

    /**
     * Adds the operation to the comma-separated list _operations_ on last. The list is seeded from
     * _operation_ when empty, and an existing entry is not repeated. Example: _operation_
     * "submit", no list, operation "audit" gives "submit,audit"; operation "submit" gives
     * "submit".
     */
    private static void resetOperation(String operation, ExecutionEntity last) {
        if (WfUtils.isNotEmpty(operation) && last != null) {
            String op = (String) last.getVariableLocal("_operation_");
            String ops = (String) last.getVariableLocal("_operations_");
            if (WfUtils.isEmpty(ops)) {
                ops = op;
            }
            if (WfUtils.isNotEmpty(ops)) {
                String separator = ",";
                StringBuilder operations = new StringBuilder();
                String[] os = ops.split(separator);
                int length = os.length;
                boolean exist = false;
                for (int i = 0; i < length; i++) {
                    String o = os[i];
                    if (o.equals(operation)) {
                        exist = true;
                    }
                    operations.append(o);
                    if (i < length - 1) {
                        operations.append(separator);
                    }
                }
                if (!exist) {
                    operations.append(separator).append(operation);
                    ops = operations.toString();
                }
                last.setVariableLocal("_operations_", ops);
            } else {
                // Neither variable is set, so the list starts with the current operation alone.
                last.setVariableLocal("_operations_", operation);
            }
        }
    }

    // Mount yourself to the process instance
    private static Boolean mountBizFlowBySelf(String entityNumber, String businessKey, String operation, Map<String, Object> variables, ExecutionEntity lastBillExec) {
        // Returns TRUE whenever there is a bill execution to convert from. It only plans the
        // conversion; the outcome is not checked here.
        boolean ret = false;
        if (lastBillExec != null) {
            planExecutionConvertOperationBySelfExec(entityNumber, businessKey, operation, variables, lastBillExec);
            ret = true;
        }
        return ret;
    }

    // Mount the process instance of the source bill
    private static Boolean mountBizFlowBySrcBill(CommandContext commandContext, String entityNumber, String businessKey, String operation, Map<String, Object> variables, Map<String, Set<String>> srcBillIds, List<Long> procdefIds) {
        // Mounts the bill onto current business-flow executions of its source bills. The result is
        // three-valued: TRUE if at least one conversion was planned, null if no plan was made but
        // a waiting instance's definition is mountable, FALSE otherwise.
        if (srcBillIds.isEmpty()) {
            logger.info(String.format("no source bill exist %s %s", entityNumber, businessKey));
            return false;
        }
        Set<String> sourcePks = new HashSet<>();
        for (Set<String> srcPks : srcBillIds.values()) {
            sourcePks.addAll(srcPks);
        }
        ExecutionEntityManager execMgr = commandContext.getExecutionEntityManager();

        Set<String> params = new HashSet<>(sourcePks);
        QFilter[] filters = new QFilter[]{new QFilter("businessKey", "in", params),
                new QFilter("scope", "=", Boolean.FALSE),
                new QFilter("billexecution", "=", Boolean.FALSE),//当前活动节点
                new QFilter("multiInstanceRoot", "=", Boolean.FALSE),
                new QFilter("processtype", "=", ModelType.BizFlow.name())
        };
        // 获取上游单据的业务流程执行数据
        List<ExecutionEntity> execs = execMgr.findByQueryFilters(filters);
        if (execs.isEmpty()) {
            logger.info(String.format("no current execution is related to srcBill[%s] for current and dest bill[ %s %s]!", WfUtils.listToString(sourcePks, ","), entityNumber, businessKey));
            return false;
        }

        // The operation is put into the caller's variables map, which every conversion planned
        // below shares.
        variables.put("_operation_", operation);

        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();

        StringBuilder sourceEntitys = new StringBuilder();
        // Keyed by process instance, so several source executions of one instance are judged
        // together.
        Map<Long, MountResult> mountExecutionIds = new HashMap<>(8);//流程实例id-挂载结果
        for (ExecutionEntity entity : execs) {
            sourceEntitys.append(entity.getEntityNumber()).append(",");
            TaskEntity task = taskEntityManager.findById(entity.getCurrentTaskId());
            // A live manual-push bill task is a task-style mount only if its node targets this
            // entity and lists this operation. Every other execution goes to the execution-style
            // check in collectToMountResult.
            if (task != null && !task.isDeleted() && "manualpush".equals(task.getExecutionType())) {
                BpmnModel bpmn = ProcessDefinitionUtil.getBpmnModel(entity.getProcessDefinitionId(), entity.getProcessInstanceId());
                BillTask elem = (BillTask) bpmn.getFlowElement(task.getTaskDefinitionKey());
                boolean sameEntity = elem != null && entityNumber.equalsIgnoreCase(elem.getEntityNumber());
                boolean continueFlow = sameEntity && elem.getOperationStr() != null && Arrays.asList(elem.getOperationStr().split(",")).contains(operation);

                if (elem != null && !continueFlow) {
                    collectToMountResult(mountExecutionIds, entity, null, entityNumber, businessKey, sourcePks, operation);
                } else if (continueFlow) {
                    collectToMountResult(mountExecutionIds, entity, task.getId(), entityNumber, businessKey, sourcePks, operation);
                } else {
                    logger.info(String.format("it cannot reach here:%s %s", entity.getEntityNumber(), entity.getBusinessKey()));
                }
            } else {
                collectToMountResult(mountExecutionIds, entity, null, entityNumber, businessKey, sourcePks, operation);
                continue;
            }
        }
        Boolean ret = Boolean.FALSE;
        Set<Map.Entry<Long, MountResult>> set = mountExecutionIds.entrySet();
        Set<Long> existDefs = new HashSet<>();
        for (Map.Entry<Long, MountResult> entry : set) {
            MountResult result = entry.getValue();
            existDefs.addAll(result.getProcDefs());

            // Nothing mountable in this instance. ret becomes null ("waiting") only while no other
            // instance has succeeded, so an earlier TRUE is never lost.
            if (WfUtils.isEmptyForCollection(result.getCurTaskExecutions()) && WfUtils.isEmptyForCollection(result.getCurExecutions())) {//不匹配
                logger.info(String.format("wait for target bill node: entityNumber:_%s_ businessKey:_%s_ operation:_%s_ ", entityNumber, businessKey, operation));
                if (ret != null && !ret) {// 尚未挂载成功时标记为等待
                    ret = null;
                }
            } else {
                if (WfUtils.isNotEmptyForCollection(result.getCurTaskExecutions())) {
                    // A candidate is kept only if its own bill still exists, its definition is
                    // mountable and the target-bill filter on its incoming flow accepts this bill.
                    Set<ExecutionEntity> taskExecutions = result.getCurTaskExecutions().stream()
                            // trim filtrate result which belongs to current pair
                            .filter(execution -> WfUtils.exist(execution.getEntityNumber(), execution.getBusinessKey())
                                    && procdefIds.contains(execution.getProcessDefinitionId())
                                    && getTargetBillFilterResult(commandContext, execution, entityNumber, businessKey)
                            ).collect(Collectors.toSet());
                    if (WfUtils.isNotEmptyForCollection(taskExecutions)) {
                        ret = Boolean.TRUE;

                        // Each kept execution is flagged and a conversion to this bill is planned
                        // from it. One bill can therefore be mounted from several source
                        // executions.
                        for (ExecutionEntity execution : taskExecutions) {
                            execution.setTransientVariableLocal("mountBySrcExc_filteredFlag", Boolean.TRUE);
                            planExecutionConvertOperationBySourceExec(entityNumber, businessKey, operation, variables, execution);
                        }
                    } else {
                        logger.info(String.format("cannot get suitable execution by task execution: entityNumber:_%s_ businessKey:_%s_ operation:_%s_ ",
                                entityNumber, businessKey, operation));
                    }
                }

                if (WfUtils.isNotEmptyForCollection(result.getCurExecutions())) {
                    Set<ExecutionEntity> executions = result.getCurExecutions().stream()
                            // trim filtrate result which belongs to current pair
                            .filter(execution -> WfUtils.exist(execution.getEntityNumber(), execution.getBusinessKey())
                                    && procdefIds.contains(execution.getProcessDefinitionId())
                                    && getTargetBillFilterResult(commandContext, execution, entityNumber, businessKey)
                            )
                            .collect(Collectors.toSet());
                    if (WfUtils.isNotEmptyForCollection(executions)) {
                        ret = Boolean.TRUE;
                        for (ExecutionEntity execution : executions) {
                            execution.setTransientVariableLocal("mountBySrcExc_filteredFlag", Boolean.TRUE);
                            planExecutionConvertOperationBySourceExec(entityNumber, businessKey, operation, variables, execution);
                        }
                    } else {
                        logger.info(String.format("cannot get suitable execution by current execution: entityNumber:_%s_ businessKey:_%s_ operation:_%s_ ",
                                entityNumber, businessKey, operation));
                    }
                }
            }
        }

        if ((ret == null || !ret)) {// 未挂载成功时，存在相关流程定义则返回空
            // Example: nothing planned, and a waiting instance recorded definition 42, which is in
            // procdefIds, gives null; if 42 is not mountable, or nothing waited, it gives FALSE.
            ret = WfUtils.isNotEmptyForCollection(existDefs) && existDefs.stream().anyMatch(procdefIds::contains) ? null : Boolean.FALSE;
        }

        return ret;
    }

    /**
     * Finds the flow that led into the execution's node and applies that flow's target-bill
     * filter. If the filter is not supported there, the bill is accepted.
     */
    private static boolean getTargetBillFilterResult(CommandContext commandContext, ExecutionEntity execution, String entityNumber, String businessKey) {
        BillCalculatorExecutor billConversionCalculator = commandContext.getBillConversionCalculator();
        SequenceFlow incomingFlow = billConversionCalculator.tryGetIncomingFlowByExec(commandContext, execution);
        if (billConversionCalculator.isSupportTargetBillsFilter(commandContext, execution, incomingFlow)) {
            return billConversionCalculator.doFilter(incomingFlow, entityNumber, businessKey);
        }

        return true;
    }

    /**
     * Same test for a flow already known, with no execution, as used when the mount node is
     * located by graph search.
     */
    private static boolean getTargetBillFilterResult(CommandContext commandContext, SequenceFlow incomingFlow, String entityNumber, String businessKey) {
        BillCalculatorExecutor billConversionCalculator = commandContext.getBillConversionCalculator();
        if (billConversionCalculator.isSupportTargetBillsFilter(commandContext, null, incomingFlow)) {
            return billConversionCalculator.doFilter(incomingFlow, entityNumber, businessKey);
        }
        return true;
    }

    /**
     * 转单操作上层已获取执行数据，挂载的本单
     */
    private static void planExecutionConvertOperationBySelfExec(String entityNumber, String businessKey, String operation, Map<String, Object> variables, ExecutionEntity execution) {
        // Marks the execution with its own id under selfExecutions and stores the operation in the
        // shared variables. It then plans a conversion from that execution to this single bill.
        if (execution != null) {
            execution.setTransientVariable("selfExecutions", String.valueOf(execution.getId()));
            Set<String> businessKeys = new HashSet<>(1);
            businessKeys.add(businessKey);
            variables.put("_operation_", operation);
            Context.getAgenda().planExecutionConvertOperation(execution, entityNumber, businessKeys, variables);
        }
    }

    /**
     * Marks the execution as the upstream source under upExecutions and plans the conversion to
     * this bill.
     */
    private static void planExecutionConvertOperationBySourceExec(String entityNumber, String businessKey, String operation, Map<String, Object> variables, ExecutionEntity execution) {
        if (execution != null) {
            execution.setTransientVariable("upExecutions", String.valueOf(execution.getId()));
            Set<String> businessKeys = new HashSet<>(1);
            businessKeys.add(businessKey);
            Context.getAgenda().planExecutionConvertOperation(execution, entityNumber, businessKeys, variables);

            // 删除该执行在当前节点上的死信作业
            QFilter procFilter = new QFilter("executionId", "=", execution.getId());
            QFilter pkFilter = new QFilter("businessKey", "=", execution.getBusinessKey());
            QFilter typeFilter = new QFilter("jobHandlerType", "in", new String[]{"async-continuation", "async-executionConversion"});
            QFilter eleFilter = new QFilter("elementId", "=", execution.getActivityId());
            CommandContext commandContext = Context.getCommandContext();
            List<DeadLetterJobEntity> dJobs = commandContext.getDeadLetterJobEntityManager().findByQueryFilters(new QFilter[]{procFilter, pkFilter, typeFilter, eleFilter});
            // Only the first matching dead-letter job is deleted: one for this execution, bill and
            // current activity with either continuation handler type.
            if (!dJobs.isEmpty()) {
                commandContext.getDeadLetterJobEntityManager().delete(dJobs.get(0));
            }
        }
    }

    /**
     * Files one source execution under its process instance. With a task id it is a task mount.
     * Otherwise it is an execution mount if existPatch allows one. Otherwise its definition id is
     * only noted as waiting.
     */
    private static void collectToMountResult(Map<Long, MountResult> mountExecutionIds, ExecutionEntity entity, Long taskId, String tagEntityNumber, String tagBusinessKey, Set<String> sourcePks, String operation) {
        if (entity == null) {
            return;
        }
        // The result object is created on first use and stored back at the end, so later
        // executions of the same instance add to it.
        MountResult ret = mountExecutionIds.get(entity.getProcessInstanceId());
        if (ret == null) {
            ret = new MountResult();
        }
        if (WfUtils.isNotEmpty(taskId)) {//任务挂载
            ret.addTaskExecution(entity);
            logger.info(String.format("mount by task[%s],procdefid[%s]", taskId, entity.getProcessDefinitionId()));
        } else if (existPatch(entity, tagEntityNumber, tagBusinessKey, operation)) {//执行式挂载
            logger.info(String.format("mount by execution[%s],procdefid[%s]", entity.getId(), entity.getProcessDefinitionId()));
            ret.addExecution(entity);
        } else {
            logger.info(String.format("srcBill[%s] is in bizflow,wait a moment for targetBill[%s][%s] or execution[%s] activity entitynumber is not target.", WfUtils.listToString(sourcePks, ","), tagEntityNumber, tagBusinessKey, entity.getId()));
            ret.addExistProcDefId(entity.getProcessDefinitionId());
        }
        mountExecutionIds.put(entity.getProcessInstanceId(), ret);
    }

    /**
     * 触发等待动作的操作
     */
    private static void triggerWaitActionsOperation(CommandContext commandContext, ExecutionEntity last, List<ExecutionEntity> childExecs, String entityNumber, String businessKey, String operation, Map<String, Object> variables) {
        // Reacts to an operation on a bill whose business flow still has active executions. It
        // first checks whether the operation closes a wait-close node where the bill execution
        // stands, or one just before it. It then checks whether an active action task continues on
        // this operation. Finally it triggers, converts or recovers each active child execution.
        if (last == null) {
            logger.info(String.format("triggerWaitActionsOperation: entityNumber: %s, businessKey: %s, operation: %s,last:%s",
                    entityNumber, businessKey, operation, last == null ? null : last.getId()));
            return;
        }
        if (childExecs == null || childExecs.isEmpty()) {//没有存在的执行
            return;
        }
        // The newest bill execution must belong to the same entity as the operation; otherwise
        // nothing is triggered.
        if (entityNumber != null && !entityNumber.equalsIgnoreCase(last.getEntityNumber())) {
            logger.info(String.format("entity must be equals: entityNumber: %s, businessKey: %s ,last-entitynumber:%s",
                    entityNumber, businessKey, last == null ? null : last.getEntityNumber()));
            return;
        }

        //获取流程定义配置，标记动作式节点，等待关闭动作
        QFilter[] filters = new QFilter[]{new QFilter("processDefinitionId", "=", last.getProcessDefinitionId()),
                new QFilter("operation", "=", operation)};

        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(last.getProcessDefinitionId(), last.getSchemeId(), last.getProcessInstanceId());

        // Definition info records with the bill execution's definition and this operation. Without
        // any, the method stops before touching the executions.
        List<ProcessDefinitionInfoEntity> procDefInfos = commandContext.getProcessDefinitionInfoEntityManager().findByQueryFilters(filters);
        if (procDefInfos == null || procDefInfos.isEmpty()) {
            return;
        }
        //先找到配置了等待关闭操作的节点
        String willActionactId = null;
        boolean find = false;
        boolean leaveNode = false;
        // Maps each bill-task id to the operations its wait-close settings list. A record counts
        // only if its operation appears there.
        Map<String, Set<String>> nodeOpersMap = getBillTaskWaitActionsOperation(bpmnModel);
        BillTask billTask;
        FlowElement element;
        for (ProcessDefinitionInfoEntity procDefInfo : procDefInfos) {
            // willActionactId keeps the activity id of the last record checked, matched or not. It
            // is later passed on as the wait node.
            willActionactId = procDefInfo.getActId();//挂载点
            element = bpmnModel.getFlowElement(willActionactId);
            if (!(element instanceof BillTask)) {
                continue;
            }
            billTask = (BillTask) element;
            if (billTask.getBillCloseConfig() == null || billTask.getBillCloseConfig().getBillCloseCondition() == null) {
                continue;
            }
            if (!entityNumber.equalsIgnoreCase(procDefInfo.getEntityNumber())) {
                continue;
            }
            Set<String> operations = nodeOpersMap.get(willActionactId);
            if (operations != null && operations.contains(procDefInfo.getOperation())) {//配置了对应的操作
                if (last.getActivityId().equalsIgnoreCase(willActionactId)) {//节点相同
                    find = true;
                    leaveNode = true;
                    break;
                } else if (bpmnModel.getPreviousNodeIds(willActionactId).contains(last.getActivityId())) {//单据执行在等待节点的前置节点上
                    find = true;
                    leaveNode = true;
                    break;
                } else {
                    logger.info(String.format("billexecution actid is not equals def.info wait operation, " +
                            "billActid:%s waitActId: %s Operation: %s", last.getActivityId(), willActionactId, procDefInfo.getOperation()));
                }
            }
        }

        boolean continueFlow = false;
        CallActivity callActivity;
        if (!find) {//判断是否是动作任务的继续挂载
            for (ExecutionEntity exec : childExecs) {
                Boolean ret = (Boolean) exec.getVariableLocal("MountOperationNotMatch");
                // Any active execution flagged MountOperationNotMatch switches the later handling
                // from mounting to leaving nodes.
                if (ret != null && ret && !leaveNode) {
                    leaveNode = true;
                }

                String executionActId = exec.getActivityId();
                element = bpmnModel.getFlowElement(executionActId);
                if (element instanceof BillTask) {
                    BillTask ut = (BillTask) element;
                    continueFlow = ut.getOperationStr() != null && Arrays.asList(ut.getOperationStr().split(",")).contains(operation);
                    if (continueFlow) {
                        callActivity = ((BillTask) element).getCallActivity();
                        // A call activity counts only when it is addressed by process lookup, or
                        // bound by definition id with a non-empty process number.
                        boolean enableCallActivity = callActivity != null && ("processAddress".equals(callActivity.getCalledWay()) || ("bindByProdefId".equals(callActivity.getCalledWay()) && WfUtils.isNotEmpty(callActivity.getCallProcessNumber())));
                        if (!enableCallActivity) {//继续流程不需要启动动作调用
                            find = true;
                            break;
                        }
                        QFilter[] qs = {new QFilter("businessKey", "=", exec.getBusinessKey()),
                                new QFilter("processInstanceId", "!=", exec.getProcessInstanceId())
                        };
                        // With a call activity enabled, continuation counts only if the bill has
                        // no execution in another process instance. Otherwise the scan goes on.
                        if (!commandContext.getExecutionEntityManager().exist(qs)) {
                            find = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!find) {
            return;
        }

        String billExecutionActId = last.getActivityId();
        Object obj;
        // tmp is keyed by the single bill-execution activity id, so leaveBizExectionNode runs at
        // most once per call. Later flagged executions are skipped.
        Map<String, Boolean> tmp = new HashMap<>();

        for (ExecutionEntity exec : childExecs) {
            String executionActId = exec.getActivityId();
            element = bpmnModel.getFlowElement(executionActId);
            if (!(element instanceof FlowNode)) {
                continue;
            }

            // Binds the in-memory parent to last, the same execution instance the operation was
            // recorded on.
            if (exec.getParentId().equals(last.getId())) {
                exec.setParent(last);
            }

            if (leaveNode) {
                obj = exec.getVariable("leaveFromBillExecElem");
                if (obj != null && "true".equalsIgnoreCase(obj.toString())) {
                    if (tmp.containsKey(billExecutionActId)) {
                        continue;
                    }
                    leaveBizExectionNode(entityNumber, businessKey, operation, willActionactId, billExecutionActId, bpmnModel, exec, element);
                    tmp.put(billExecutionActId, Boolean.TRUE);
                } else {
                    leaveCurrentNode(entityNumber, businessKey, operation, willActionactId, billExecutionActId, bpmnModel, exec, element);
                }
            } else {
                // 存在死信作业时恢复执行
                List<DeadLetterJobEntity> dJobs = getCurrentNodeByCompensationError(commandContext, exec, element);
                // An execution stuck in a dead-letter continuation job at its node is recovered
                // from the first such job instead of being mounted.
                if (!dJobs.isEmpty()) {
                    new RecoverProcessInstanceCmd(dJobs.get(0).getId(), null).execute(commandContext);
                    continue;
                }
                // Runs once for each active non-bill child without a dead-letter job. Several such
                // children plan several conversions from last.
                if (!exec.isBillExecution()) {
                    mountBizFlowBySelf(entityNumber, businessKey, operation, variables, last);
                }
            }
        }
    }

    /**
     * Does nothing at all. The active overload with variables handles this work.
     */
    @Deprecated
    public static void triggerWaitActionsOperation(CommandContext commandContext, ExecutionEntity last, List<ExecutionEntity> childExecs, String entityNumber, String businessKey, String operation) {
    }

    /**
     * Dead-letter jobs of both continuation handler types for this execution and bill, restricted
     * to the given node.
     */
    private static List<DeadLetterJobEntity> getCurrentNodeByCompensationError(CommandContext commandContext, ExecutionEntity exec, FlowElement element) {
        QFilter procFilter = new QFilter("executionId", "=", exec.getId());
        QFilter pkFilter = new QFilter("businessKey", "=", exec.getBusinessKey());
        QFilter typeFilter = new QFilter("jobHandlerType", "in", new String[]{"async-continuation", "async-executionConversion"});
        QFilter eleFilter = new QFilter("elementId", "=", element.getId());
        return commandContext.getDeadLetterJobEntityManager().findByQueryFilters(new QFilter[]{procFilter, pkFilter, typeFilter, eleFilter});
    }

    /**
     * 从单据执行所在节点继续流转
     */
    private static void leaveBizExectionNode(String entityNumber, String businessKey, String operation, String actId, String billExecutionActId, BpmnModel bpmnModel, ExecutionEntity exec, FlowElement element) {
        // Triggers the execution so it leaves the bill execution's node. If it stands elsewhere,
        // its current element is first moved to that node, so the trigger continues from the
        // bill's position.
        String executionActId = exec.getActivityId();
        FlowElement billExecutionElement = bpmnModel.getFlowElement(billExecutionActId);

        if (executionActId.equals(billExecutionActId)) { //当前节点就是单据执行所在节点，直接触发
            logger.info(String.format("Activity consistency, trigger. " +
                    " executionId: %s, businessKey: %s, operation: %s", exec.getId(), businessKey, operation));
            Context.getAgenda().planTriggerExecutionOperation(exec);
        } else {
            exec.setCurrentFlowElement(billExecutionElement);
            logger.info(String.format("Force leave from bill execution Activity, trigger. " +
                    " executionId: %s, businessKey: %s, operation: %s", exec.getId(), businessKey, operation));
            Context.getAgenda().planTriggerExecutionOperation(exec);
        }
    }

    /**
     * When the execution is not on the bill execution's node, it compares the target entities of
     * both nodes. If the execution's set has no entity outside the bill's set, it triggers only at
     * the wait node and otherwise discards. If the sets differ, it plans conversions along
     * qualifying incoming flows. Example: {A} against {A,B} counts as the same; {A,C} converts.
     */
    private static void leaveCurrentNode(String entityNumber, String businessKey, String operation, String actId, String billExecutionActId, BpmnModel bpmnModel, ExecutionEntity exec, FlowElement element) {
        String executionActId = exec.getActivityId();
        FlowElement billExecutionElement = bpmnModel.getFlowElement(billExecutionActId);
        Set<String> billExecutionEntities = BpmnModelUtil.getTargetEntityNumber(billExecutionElement);

        if (executionActId.equals(billExecutionActId)) { //当前节点就是单据执行所在节点，直接触发
            logger.info(String.format("Activity consistency, trigger. " +
                    " executionId: %s, businessKey: %s, operation: %s", exec.getId(), businessKey, operation));
            Context.getAgenda().planTriggerExecutionOperation(exec);
        } else {
            Set<String> executionEntities = BpmnModelUtil.getTargetEntityNumber(element);
            if (Sets.difference(executionEntities, billExecutionEntities).isEmpty()) { //correspond to a set of the same entities
                if (executionActId.equals(actId)) {
                    logger.info(String.format("trigger. procDefActId: %s, execActId: %s, billExecActId: %s, executionId: %s, businessKey: %s, operation: %s",
                            actId, executionActId, billExecutionActId, exec.getId(), businessKey, operation));
                    Context.getAgenda().planTriggerExecutionOperation(exec);
                } else {
                    logger.info(String.format("Entity consistency, discard. " +
                            " executionId: %s, businessKey: %s, operation: %s", exec.getId(), businessKey, operation));
                }
            } else { //Covert bill when different entity
                logger.info(String.format("Entity not consistency, convert. " +
                        " executionId: %s, businessKey: %s, operation: %s", exec.getId(), businessKey, operation));
                // element is a FlowNode here, because the caller skips every other element type.
                FlowNode node = (FlowNode) element;
                for (SequenceFlow sf : node.getIncomingFlows()) {
                    if (sf.getSourceFlowElement() instanceof IEntitySupport) {
                        String entity = ((IEntitySupport) sf.getSourceFlowElement()).getEntityNumber();
                        if (!entityNumber.equalsIgnoreCase(entity)) {
                            continue;
                        }
                        BillRelationshipModel bm = sf.getBillRelationshipModel();
                        if (bm == null) {
                            continue;
                        }
                        // Only flows from a node of this entity qualify, and their relation must
                        // be automatic BOTP conversion or sameWithPreNode. Each qualifying flow
                        // gets its own planned conversion.
                        boolean isBotpAutoConvert = "botpTargetBills".equalsIgnoreCase(bm.getRelationType()) && "auto".equalsIgnoreCase(bm.getConversionMode());
                        if (!isBotpAutoConvert && !"sameWithPreNode".equals(bm.getRelationType())) {
                            // Non automatic or entityNumber inconformity
                            logger.info(String.format("Non automatic or entityNumber inconformity. " +
                                    "executionId: %s, businessKey: %s, relationType: %s, conversionMode: %s", exec.getId(), businessKey, bm.getRelationType(), bm.getConversionMode()));
                            continue;
                        }
                        Context.getAgenda().planExecutionConvertOperation(exec, sf.getId());
                    }
                }
            }
        }
    }

    /**
     * Looks only at bill tasks of the main process. Tasks without wait-close operations are left
     * out of the map. Example: task "t1" waiting on submit and audit maps to t1 -> {submit,
     * audit}.
     */
    private static Map<String, Set<String>> getBillTaskWaitActionsOperation(BpmnModel bpmnModel) {
        List<BillTask> billTasks = bpmnModel.getMainProcess().findFlowElementsOfType(BillTask.class);
        if (billTasks == null || billTasks.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Set<String>> map = new HashMap<>(billTasks.size());
        BillCloseConfig config = null;
        Set<String> operations = null;
        for (BillTask billTask : billTasks) {
            config = billTask.getBillCloseConfig();
            if (config == null || config.getWaitActions() == null || config.getWaitActions().getOperations() == null) {
                continue;
            }
            operations = map.get(billTask.getId());
            if (operations == null) {
                operations = new HashSet<>(config.getWaitActions().getOperations().size());
                map.put(billTask.getId(), operations);
            }
            for (WaitCloseOperation operation : config.getWaitActions().getOperations()) {
                operations.add(operation.getNumber());
            }
        }
        return map;
    }

    /**
     * 判断是否可以按执行挂载
     */
    private static boolean existPatch(ExecutionEntity entity, String entityNumber, String tagBusinessKey, String operation) {
        // Execution-style mounting is allowed when the current node targets the mounting entity
        // but not the execution's own entity. It is refused when the node does not target the
        // mounting entity. In the remaining cases (both entities targeted, or no model or target
        // set), it is allowed only if the instance already has activity history for the target
        // bill.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, entity.getProcessInstanceId());

        if (bpmnModel != null) {
            FlowElement elem = bpmnModel.getFlowElement(entity.getActivityId());
            Set<String> fmEntitys = BpmnModelUtil.getTargetEntityNumber(elem);
            if (fmEntitys != null && !fmEntitys.contains(entityNumber)) {
                return false;
            }
            if (fmEntitys != null && !fmEntitys.contains(entity.getEntityNumber())) {
                return true;
            }
        }

        QFilter[] filters = {new QFilter("processInstanceId", "=", entity.getProcessInstanceId()),
                new QFilter("businessKey", "=", tagBusinessKey)
        };
        logger.info(String.format("why it can reach here[%s][%s][%s]", entityNumber, tagBusinessKey, entity.getId()));
        return Context.getCommandContext().getHistoricActivityInstanceEntityManager().exist(filters);
    }


    /**
     * Mounts onto an instance that shares a batch number with the bill. Satisfied conditional
     * definitions are tried first, then unconditional ones. The first definition with a non-empty
     * batch number and a matching instance wins; the bill then gets a new bill execution at the
     * first node reached for its entity.
     */
    private static boolean mountBizFlowByBatchNumber(CommandContext commandContext, String entityNumber, String businessKey, String operation) {
        if (entityNumber == null || operation == null) {
            return false;
        }
        List<ProcessDefinitionStartInfo> infos = findAppropriateBizFlowProcDefInfos(commandContext, entityNumber, businessKey, operation);
        if (infos.isEmpty()) {
            return false;
        }

        // 寻找同一批号的流程实例
        ExecutionEntity processInstance = null;
        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
        BusinessModelVariableScope bizScope = new BusinessModelVariableScope(dynamicObject);

        for (ProcessDefinitionStartInfo info : infos) {
            // The batch number is computed from the bill through each definition's own
            // batch-number setting, so it can differ between definitions.
            String batchNumber = BizFlowUtil.parseBatchNumberValue(bizScope, info.getBatchNumber());
            if (!WfUtils.isNotEmpty(batchNumber)) {
                continue;
            }
            logger.info(String.format("mountBizFlow: findSameBatchNumberProcessInstance: entityNumber:_%s_ businessKey:_%s_ operation:_%s_" +
                    ", batchNumber:_%s_", entityNumber, businessKey, operation, batchNumber));
            // Newest scope execution with this definition, entity and batch number.
            processInstance = getSameBatchNumberProcessInstance(commandContext, batchNumber, entityNumber, info.getId());
            if (processInstance != null) {
                break;
            }
        }

        if (processInstance != null) {
            // 直接寻址同一单据的节点
            FlowNode target = findMountNode(entityNumber, businessKey, processInstance);
            // No node of the instance's model targets this entity under its flow filters, so
            // nothing is created.
            if (target == null) {
                logger.info(String.format("%s & %s can not found!", entityNumber, operation));
                return false;
            }

            // 创建一个执行链接到这个流程实例
            ExecutionEntity brachExec = BizFlowUtil.createBillExecutionAndContinue(commandContext, processInstance, target, entityNumber, businessKey);
            // The operation is stored on the parent only when the new execution's parent is a bill
            // execution.
            if (brachExec != null && brachExec.getParent() != null && brachExec.getParent().isBillExecution()) {
                brachExec.getParent().setVariableLocal("_operation_", operation);
            }
            return true;
        }

        return false;

    }

    /**
     * 查找挂载的节点
     */
    private static FlowNode findMountNode(String entityNumber, String businessKey, ExecutionEntity processInstance) {
        // Breadth-first search from the start event, so the matching node reached through the
        // fewest flows wins. A node matches when its entity equals the bill's and the target-bill
        // filter of the flow into it accepts the bill. A matching node is returned at once; every
        // other node is queued once.
        CommandContext commandContext = Context.getCommandContext();
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processInstance.getProcessDefinitionId(), processInstance.getSchemeId(), processInstance.getProcessInstanceId());
        // 以实体为维度的广度优先遍历
        Queue<FlowNode> queue = new LinkedList<>();
        Set<FlowNode> visited = new HashSet<>();

        // The main process must contain a start event, since the first one found is the sole root.
        // The start event itself is never tested as a match.
        StartEvent startEvent = bpmnModel.getMainProcess().findFlowElementsOfType(StartEvent.class).get(0);
        queue.offer(startEvent);
        while (!queue.isEmpty()) {
            FlowNode flowNode = queue.poll();
            List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
            for (SequenceFlow flow : outgoingFlows) {
                FlowElement targetElement = flow.getTargetFlowElement();
                if (targetElement instanceof FlowNode) {
                    FlowNode node = (FlowNode) targetElement;
                    String nodeEntityNumber = getEntityNumber(node);
                    // 找到第一个实体符合且过滤规则符合的节点
                    if (entityNumber.equals(nodeEntityNumber)
                            && getTargetBillFilterResult(commandContext, flow, entityNumber, businessKey)
                    ) {
                        return node;
                    } else {
                        // The visited check stops cycles in the graph from queueing a node twice.
                        if (visited.add(node)) {
                            queue.add(node);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Nodes of other types yield null, so they never match an entity number and are only passed
     * through.
     */
    private static String getEntityNumber(FlowElement element) {
        if (element instanceof UserTask) {
            return ((UserTask) element).getEntityNumber();
        }
        if (element instanceof CallActivity) {
            return ((CallActivity) element).getEntityNumber();
        }
        if (element instanceof AutoTask) {
            AutoTask autoTask = (AutoTask) element;
            MainEntityType entity = EntityMetadataCache.getDataEntityTypeById(autoTask.getEntityId());
            return entity != null ? entity.getName() : null;
        }
        return null;
    }

    /**
     * Newest first, so the most recent matching instance is returned.
     */
    private static ExecutionEntity getSameBatchNumberProcessInstance(CommandContext commandContext, String batchNumber,
                                                                     String entityNumber, Long procDefId) {
        ExecutionEntityManager entityManager = commandContext.getExecutionEntityManager();
        EntityQueryBuilder<ExecutionEntity> queryBuilder = entityManager.createQueryBuilder();
        queryBuilder.addFilter("processDefinitionId", procDefId);
        queryBuilder.addFilter("entityNumber", entityNumber);
        queryBuilder.addFilter("batchnumber", batchNumber);
        queryBuilder.addFilter("scope", Boolean.TRUE);
        queryBuilder.orderBy(String.format("%s desc", "createDate"));
        List<ExecutionEntity> result = entityManager.findByQueryBuilder(queryBuilder);
        if (result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }


    /**
     * Returns satisfied conditional definitions first and unconditional ones after, each group in
     * query order. Definitions whose condition fails are dropped, and an empty query gives an
     * empty list.
     */
    private static List<ProcessDefinitionStartInfo> findAppropriateBizFlowProcDefInfos(CommandContext commandContext, String entityNumber, String businessKey, String operation) {
        List<ProcessDefinitionStartInfo> conditionStartInfos = new ArrayList<>();
        List<ProcessDefinitionStartInfo> infos = commandContext.getProcessDefinitionEntityManager().findEnabledHadBatchNumberBizFlowProcDefinitions(entityNumber, operation);
        if (infos.isEmpty()) {
            return conditionStartInfos;
        }
        List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>();
        // Unlike addressing, the scope here is built from the bill key and entity number rather
        // than from a loaded bill object.
        BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);
        for (ProcessDefinitionStartInfo info : infos) {
            if (WfUtils.isEmpty(info.getStartCondition())) {
                startInfos.add(info);
            } else {
                String key = String.format("BizFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                boolean ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
                if (ret) {
                    conditionStartInfos.add(info);
                }
            }
        }
        conditionStartInfos.addAll(startInfos);
        return conditionStartInfos;
    }


    /**
     * 同一流程实例下可挂载的执行、任务执行及流程定义ID
     */
    private static class MountResult {
        /**
         * Executions for execution-style mounts, executions for task-style mounts, and ids of
         * definitions whose instances are waiting for the target bill. The source-bill path treats
         * the last set as grounds for null.
         */
        private final Set<ExecutionEntity> curExecutions = new HashSet<>(16);
        private final Set<ExecutionEntity> curTaskExecutions = new HashSet<>(16);
        private final Set<Long> procDefs = new HashSet<>(16);

        public void addExecution(ExecutionEntity entity) {
            curExecutions.add(entity);
        }

        public void addTaskExecution(ExecutionEntity entity) {
            curTaskExecutions.add(entity);
        }

        public Set<ExecutionEntity> getCurExecutions() {
            return curExecutions;
        }

        public Set<ExecutionEntity> getCurTaskExecutions() {
            return curTaskExecutions;
        }

        /**
         * Ids that WfUtils considers empty are not recorded.
         */
        public void addExistProcDefId(Long procDefId) {
            if (WfUtils.isNotEmpty(procDefId)) {
                procDefs.add(procDefId);
            }
        }

        public Set<Long> getProcDefs() {
            return procDefs;
        }
    }

    /**
     * 按流程类型过滤
     */
    private static List<ProcessDefinitionStartInfo> filterProcByType(List<ProcessDefinitionStartInfo> procdefs, String procType) {
        // Keeps the input order. A null or empty list, or a null type, gives an empty list.
        List<ProcessDefinitionStartInfo> ret = new ArrayList<>();
        if (WfUtils.isNotEmptyForCollection(procdefs) && null != procType) {
            for (ProcessDefinitionStartInfo pd : procdefs) {
                if (procType.equals(pd.getProcessType())) {
                    ret.add(pd);
                }
            }
        }
        return ret;
    }

    /**
     * Ids listed in the entity's cached comma-separated string come first, in cache order. Cached
     * ids that are not among the candidates are ignored. The remaining candidates follow in
     * original order, with no duplicates because the LinkedHashSet holds the same instances.
     * Example: candidates 1, 2, 3 and cache "3,1,9" give 3, 1, 2. A parse failure returns the
     * input order.
     */
    private static List<ProcessDefinitionStartInfo> orderProcInfos(List<ProcessDefinitionStartInfo> procdefs, String entityNumber) {
        String cache = WfCacheHelper.getMajorityDefIdsByEntityNumber(entityNumber);
        if (WfUtils.isEmpty(cache)) {
            return procdefs;
        }
        logger.debug(String.format("orderProcInfos entityNumber %s, cache:%s", entityNumber, cache));
        try {
            List<ProcessDefinitionStartInfo> orderedResult = new ArrayList<>();
            Map<Long, ProcessDefinitionStartInfo> allData = new HashMap<>(procdefs.size());
            for (ProcessDefinitionStartInfo pd : procdefs) {
                allData.put(pd.getId(), pd);
            }
            String[] cacheList = cache.split(",");
            for (String id : cacheList) {
                ProcessDefinitionStartInfo defInfo = allData.get(Long.valueOf(id));
                if (null != defInfo) {
                    orderedResult.add(defInfo);
                }
            }
            Set<ProcessDefinitionStartInfo> mergedSet = new LinkedHashSet<>();
            mergedSet.addAll(orderedResult);
            mergedSet.addAll(procdefs);
            return new ArrayList<>(mergedSet);
        } catch (Exception e) {
            logger.debug("orderProcInfos error" + e.getMessage(), e);
            return procdefs;
        }
    }
}
