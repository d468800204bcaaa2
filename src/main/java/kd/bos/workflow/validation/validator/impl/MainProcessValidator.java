/*
 * Validates a workflow main process definition. It also gathers the bill, org, listener,
 * start-condition and start-item references that are checked elsewhere. validate runs a fixed
 * series of checks and appends a ValidationError for each problem instead of throwing, so one call
 * can report many problems. The checks cover start and end events, control-intensity order,
 * business id, fork/join pairing, compensation wiring, entry bill, participant assignment, plugins
 * and variables. All checks share one working keyMap copied from the caller's map. Each check
 * overwrites keys such as info, objName and objType before building its error, so a later error
 * inherits any key it does not reset. validateSequence walks the flow graph depth-first from the
 * start event, and isPreviousNode decides whether an out-of-order pair it finds counts as an
 * error.
 */
package kd.bos.workflow.validation.validator.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CompensateBackSet;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NodeControlIntensity;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ExecBaseElementValidatorImpl;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.BaseElementValidatorSet;
import kd.bos.workflow.validation.validator.MainProcessValidatorImpl;
import kd.bos.workflow.validation.validator.ValidatorRegistCenter;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 主流程校验器
 *
 */
public class MainProcessValidator extends MainProcessValidatorImpl {

    /**
     * Shared by all instances; used only to record exceptions that are swallowed while process
     * variables are checked.
     */
    protected static Log logger = LogFactory.getLog(MainProcessValidator.class);

    /**
     * Every check runs even when an earlier one has failed. keyMapIn is read but only written by
     * copyMetadataCache at the end. When control-intensity checking runs, it must hold the
     * BpmnModel under "bpmnModel".
     */
    @Override
    public void validate(kd.bos.workflow.bpmn.model.Process mainProcess, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // Works on a copy so that the info, objName and objType values overwritten below do not
        // leak into the caller's map.
        Map<String, Object> keyMap = new HashMap<>(16);
        keyMap.putAll(keyMapIn);
        // Structural errors default to systemError. The variable checks later switch the shared
        // map to error for the rest of the call.
        keyMap.put("infoType","systemError");
        // Points errors at the process itself rather than at a node, until a check sets its own
        // object details.
        keyMap.put("activityId", mainProcess.getResourceId());


        // validate starteventCount
        List<StartEvent> startEvents = mainProcess.findFlowElementsOfType(StartEvent.class);
        // Null, zero, or two or more start events all take the else branch. The sequence check
        // therefore runs only when there is exactly one start event.
        if (startEvents != null && startEvents.size() == 1) {
            /*校验节点控制强度顺序*/
            Set<String> nodeIds = new HashSet<>();
            Set<String> sequenceFlowIds = new HashSet<>();
            StartEvent startEvent = startEvents.get(0);
            // Compared with the literal "true", so an absent or any other config value turns the
            // control-intensity check off.
            boolean enableControlIntensity = "true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.procTemplate.controlIntensity"));
            // The walk needs a sequence on the start event, because validateSequence stops
            // descending at the first node that has none.
            if (enableControlIntensity && startEvent.getControlIntensity() != null && startEvent.getControlIntensity().getSequence() != null) {
                // isPreviousNode asks this model for predecessors, so the caller's map must supply
                // it whenever this branch runs.
                BpmnModel bpmnModel = (BpmnModel)keyMapIn.get("bpmnModel");
                FlowNode[] errorNodes = validateSequence(bpmnModel, nodeIds, sequenceFlowIds, startEvent, null);
                // Both sets only mark what the single walk has visited, so they are emptied once
                // it returns.
                nodeIds.clear();
                sequenceFlowIds.clear();
                // validateSequence returns null when every path keeps increasing order, otherwise
                // the pair {previous node, offending node}.
                if(errorNodes != null && errorNodes.length == 2){
                    FlowNode node = errorNodes[0];
                    // The guard keeps the message format from failing when a node has no control
                    // intensity; the sequence then prints as null.
                    Integer nodeSeq = node.getControlIntensity() != null ? node.getControlIntensity().getSequence() : null;
                    FlowNode nextNode = errorNodes[1];
                    Integer nextNodeSeq = nextNode.getControlIntensity() != null ? nextNode.getControlIntensity().getSequence() : null;
                    // Positional arguments are name, number and sequence of each node. For
                    // example, nodes "Approve"(N1) with 3 and "Review"(N2) with 2 give one message
                    // naming both with their sequences.
                    String info = String.format(ResManager.loadKDString("%1$s(%2$s) 节点顺序(%3$s) 与 %4$s(%5$s) 节点顺序(%6$s)设置有误，请检查。", "MainProcessValidator_28", "bos-wf-engine", new Object[0]), node.getName(), node.getNumber(), nodeSeq, nextNode.getName(), nextNode.getNumber(), nextNodeSeq);
                    keyMap.put("info", info);
                    // Both node names are joined with an enumeration comma so the error lists the
                    // pair.
                    keyMap.put("objName", String.format("%s、%s", node.getName(), nextNode.getName()));
                    keyMap.put("objType", ResManager.loadKDString("控制强度信息", "MainProcessValidator_29", "bos-wf-engine", new Object[0]));
                    errors.add(ValidatorUtil.getValidationError(keyMap));
                }
            }
        } else {
            // Reported once however many start events there are beyond one, or when there are
            // none.
            String info = ResManager.loadKDString("流程必须有且仅有一个开始节点", "MainProcessValidator_0", "bos-wf-engine", new Object[0]);
            keyMap.put("info", info);
            errors.add(ValidatorUtil.getValidationError(keyMap));
        }

        // 校验结束节点
        List<EndEvent> endEvents = mainProcess.findFlowElementsOfType(EndEvent.class);
        // The same exactly-one rule for end events, checked independently of the start-event
        // result.
        if (endEvents == null || endEvents.size() != 1) {
            String info = ResManager.loadKDString("流程必须有且仅有一个结束节点", "MainProcessValidator_1", "bos-wf-engine", new Object[0]);
            keyMap.put("info",info);
            errors.add(ValidatorUtil.getValidationError(keyMap));
        }

        // businessId
        String businessId = mainProcess.getBusinessId();
        String number = mainProcess.getNumber();
        // A blank business id falls back to the newest stored definition whose key equals the
        // process number (only businessid selected, modifydate descending). If that stored id is
        // blank, the number itself is used. With no stored definition, businessId stays blank and
        // is judged as such below.
        if (StringUtils.isBlank(businessId)) {
            RepositoryService repositoryService = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
            QFilter[] filters = new QFilter[]{new QFilter("key", "=", number)};
            List<ProcessDefinitionEntity> procDefs = repositoryService.findEntitiesByFilters("wf_processdefinition", filters, "businessid", "modifydate desc");
            if (CollectionUtils.isNotEmpty(procDefs) && procDefs.get(0) != null) {
                String procdefBusinessId = procDefs.get(0).getBusinessId();
                businessId = StringUtils.isBlank(procdefBusinessId) ? number : procdefBusinessId;
            }
        }

        // A blank return means the id passed; any text is the error message shown to the user.
        String errorMsg = WfUtils.validateBusinessId(businessId);
        if (StringUtils.isNotBlank(errorMsg)) {
            keyMap.put("info", errorMsg);
            keyMap.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
            keyMap.put("objType", ResManager.loadKDString("流程信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            // The property name lets the error be tied to the business id field of the process
            // settings.
            validationError.setProperty("businessId");
            errors.add(validationError);
        }

        List<FlowElement> elements = mainProcess.getFlowElementList();
        // 校验拆分汇聚
        if (ProcessType.AuditFlow.name().equals(mainProcess.getProcessType())) {
            // Counts forks minus joins without regard to order or nesting. Two counted forks and
            // one counted join leave pair at 1 and produce the pairing error.
            int pair = 0;

            for (FlowElement e : elements) {
                boolean isFork = false;
                boolean isJoin = false;
                if (e instanceof FlowNode) {
                    FlowNode node = (FlowNode)e;
                    // getFork is a Boolean and may be null. A node counts as a fork only with one
                    // of the two listed out modes; other out modes are not counted.
                    if (node.getFork() != null && node.getFork() && ("leavewhenallmeet".equals(node.getOutSet()) || "leavewhenfristone".equals(node.getOutSet()))) {
                        ++pair;
                        isFork = true;
                        // Signature consistency is checked once per counted fork node, and may
                        // leave warning details in the shared keyMap.
                        handleCompositeSignatureNode(node, keyMap, errors);
                    }

                    // A join counts only when its in mode is enterwhenallarrive.
                    if (node.getJoin() != null && node.getJoin() && "enterwhenallarrive".equals(node.getInSet())) {
                        --pair;
                        isJoin = true;
                    }

                    // A node that is both fork and join still yields only one error. The message
                    // calls this node type a joint-review node.
                    if (e instanceof YunzhijiaTask && (isJoin || isFork)) {
                        String info = ResManager.loadKDString("会审节点不能作为拆分或汇聚节点", "MainProcessValidator_104", "bos-wf-engine", new Object[0]);
                        keyMap.put("info", info);
                        errors.add(ValidatorUtil.getValidationError(keyMap));
                    }
                }
            }

            // Equivalent to pair != 0; any imbalance gives a single error.
            if (pair > 0 || pair < 0) {
                String info = ResManager.loadKDString("流程中拆分和汇聚必须成对出现", "MainProcessValidator_2", "bos-wf-engine", new Object[0]);
                keyMap.put("info",info);
                errors.add(ValidatorUtil.getValidationError(keyMap));
            }

            try {
                // Both calls are made only for what they raise; their results are discarded, and
                // any exception is reported by the catch below.
                mainProcess.getForkJoinModels();
                mainProcess.getNodeAffectJoinNodeComeFlow();
                // Each entry lists the nodes inside one boundary group; only flows leaving the
                // group are examined.
                Map<String, List<FlowNode>> inBoundaryNodes = mainProcess.getBoundaryNodes();
                boolean boundaryToJoin = false;
                for (Map.Entry<String, List<FlowNode>> boundaryEntry : inBoundaryNodes.entrySet()) {
                    List<FlowNode> inCurrBoundaryNodes = boundaryEntry.getValue();
                    for (FlowNode f : inCurrBoundaryNodes) {
                        List<SequenceFlow> outgoingFlows = f.getOutgoingFlows();
                        for (SequenceFlow of : outgoingFlows) {
                            FlowNode otNode = (FlowNode) of.getTargetFlowElement();
                            // Flows between two nodes of the same group are ignored, since they do
                            // not enter the main process.
                            if (!inCurrBoundaryNodes.contains(otNode)) {
                                // 边界事件走到汇聚节点需要拦截
                                if ((boundaryToJoin = ForkJoinUtils.isJoinNode(otNode))) {
                                    // Stops at the first exit into a join node; the flag checks
                                    // after each loop carry the break out of all three loops.
                                    break;
                                }
                            }
                        }
                        if (boundaryToJoin) {
                            break;
                        }
                    }
                    if (boundaryToJoin) {
                        break;
                    }
                }

                // 边界事件开始走汇聚前置，需要进行拦截
                if (boundaryToJoin) {
                    // One error however many boundary exits lead into join nodes.
                    String info = ResManager.loadKDString("边界事件不能从汇聚节点进入主流程", "MainProcessValidator_13", "bos-wf-engine", new Object[0]);
                    keyMap.put("info",info);
                    errors.add(ValidatorUtil.getValidationError(keyMap));
                }

            } catch (Exception e) {
                // Any exception from the fork/join analysis or from the boundary scan becomes one
                // error that carries the exception message.
                String info = String.format(ResManager.loadKDString("流程分支汇聚模型解析错误，请修改分支汇聚相关节点连线，信息：%1$s", "MainProcessValidator_103", "bos-wf-engine", new Object[0]), e.getMessage());
                keyMap.put("info", info);
                errors.add(ValidatorUtil.getValidationError(keyMap));
            }

        }

        // 校验补偿服务节点与补偿事件
        if (ProcessType.BizFlow.name().equals(mainProcess.getProcessType())) {
            // In business flows every compensation task must be entered only from boundary events
            // whose definitions are all compensation definitions.
            List<CompensateTask> compensateTasks = mainProcess.findFlowElementsOfType(CompensateTask.class);
            for (CompensateTask task : compensateTasks) {
                String activityName = task.getName();
                List<SequenceFlow> flows = task.getIncomingFlows();
                // A task with no incoming flow gets one error.
                if (!flows.isEmpty()) {
                    for (SequenceFlow flow : flows) {
                        // A flow from a boundary event yields one error per non-compensation
                        // definition. Any other source flow yields one error, so a task with two
                        // plain incoming flows gets two errors.
                        if (flow.getSourceFlowElement() instanceof BoundaryEvent) {
                            BoundaryEvent boundaryEvent = (BoundaryEvent)flow.getSourceFlowElement();
                            for (EventDefinition es : boundaryEvent.getEventDefinitions()) {
                                if (!(es instanceof CompensateEventDefinition)) {
                                    // 补偿服务节点只能同补偿事件连在一起
                                    String info = ResManager.loadKDString("补偿服务节点只能同补偿事件连在一起", "MainProcessValidator_30", "bos-wf-engine", new Object[0]);
                                    keyMap.put("info", info);
                                    ValidationError error = ValidatorUtil.getValidationError(keyMap);
                                    // The object name is set on the error itself, leaving the
                                    // objName in keyMap unchanged for later checks.
                                    error.setObjName(activityName);
                                    errors.add(error);
                                }
                            }
                            // Skips the generic error below, which is meant only for flows that do
                            // not come from a boundary event.
                            continue;
                        }
                        // 补偿服务节点只能同补偿事件连在一起
                        String info = ResManager.loadKDString("补偿服务节点只能同补偿事件连在一起", "MainProcessValidator_30", "bos-wf-engine", new Object[0]);
                        keyMap.put("info", info);
                        ValidationError error = ValidatorUtil.getValidationError(keyMap);
                        error.setObjName(activityName);
                        errors.add(error);
                    }
                } else {
                    // 补偿服务节点只能同补偿事件连在一起
                    String info = ResManager.loadKDString("补偿服务节点只能同补偿事件连在一起", "MainProcessValidator_30", "bos-wf-engine", new Object[0]);
                    keyMap.put("info", info);
                    ValidationError error = ValidatorUtil.getValidationError(keyMap);
                    error.setObjName(activityName);
                    errors.add(error);
                }
            }
            // 边界补偿事件检验
            List<BoundaryEvent> boundaryEvents = mainProcess.findFlowElementsOfType(BoundaryEvent.class);
            for (BoundaryEvent event : boundaryEvents) {
                // Only compensation boundary events are checked; other boundary types are skipped
                // entirely.
                if ("BoundaryCompensateEvent".equals(event.getType())) {
                    String activityName =  event.getName();
                    List<SequenceFlow> outFlows = event.getOutgoingFlows();
                    // More than one outgoing flow is an error, and a single flow must lead to a
                    // compensation task. An event with no outgoing flow passes both of these
                    // checks.
                    if (outFlows.size() > 1) {
                        // 一个补偿事件节点最多添加一个补偿服务节点
                        String info = ResManager.loadKDString("一个补偿事件节点最多添加一个补偿服务节点", "MainProcessValidator_31", "bos-wf-engine", new Object[0]);
                        keyMap.put("info", info);
                        ValidationError error = ValidatorUtil.getValidationError(keyMap);
                        error.setObjName(activityName);
                        errors.add(error);
                    } else if (!outFlows.isEmpty() && !(outFlows.get(0).getTargetFlowElement() instanceof CompensateTask)) {
                        // 补偿事件节点上只能添加补偿服务节点
                        String info = ResManager.loadKDString("补偿事件节点上只能添加补偿服务节点", "MainProcessValidator_32", "bos-wf-engine", new Object[0]);
                        keyMap.put("info", info);
                        ValidationError error = ValidatorUtil.getValidationError(keyMap);
                        error.setObjName(activityName);
                        errors.add(error);
                    } else if (!outFlows.isEmpty() && outFlows.get(0).getTargetFlowElement() instanceof CompensateTask) {
                        // Finds the bill of the activity the event is attached to. UserTask and
                        // CallActivity hold the number directly, and AutoTask holds an id resolved
                        // through MetadataDao. Other types leave it null, so only the empty-entity
                        // test applies.
                        Activity AttachedActivity = event.getAttachedToRef();
                        String entityNumber = null;
                        if (AttachedActivity instanceof UserTask) {
                            entityNumber = ((UserTask) AttachedActivity).getEntityNumber();
                        } else if (AttachedActivity instanceof CallActivity) {
                            entityNumber = ((CallActivity) AttachedActivity).getEntityNumber();
                        } else if (AttachedActivity instanceof AutoTask) {
                            String entityId = ((AutoTask) AttachedActivity).getEntityId();
                            if (WfUtils.isNotEmpty(entityId)) {
                                entityNumber = MetadataDao.getNumberById(entityId);
                            }
                        }
                        CompensateTask task = ((CompensateTask) outFlows.get(0).getTargetFlowElement());
                        // Fails when the task has no entity id, or when the attached bill is known
                        // and differs from the number resolved from the task's entity id. For
                        // example, attached bill A and task entity resolving to B give an error.
                        if ((task != null && WfUtils.isEmpty(task.getEntityId())) ||
                                (entityNumber != null && !entityNumber.equals(MetadataDao.getNumberById(task.getEntityId())))) {
                            // 补偿服务节点的单据必须与相对应的补偿事件所在节点的单据相同
                            String info = ResManager.loadKDString("补偿服务节点的单据必须与相对应的补偿事件所在节点的单据相同", "MainProcessValidator_38", "bos-wf-engine", new Object[0]);
                            keyMap.put("info", info);
                            ValidationError error = ValidatorUtil.getValidationError(keyMap);
                            error.setObjName(activityName);
                            errors.add(error);
                        }
                    }

                    // Back settings are validated for every compensation definition, whatever the
                    // outgoing-flow checks above found.
                    List<EventDefinition> eventDefinitions = event.getEventDefinitions();
                    for (EventDefinition e : eventDefinitions) {
                        if (e instanceof CompensateEventDefinition) {
                            validateCompensateBoundary(errors, keyMap, activityName, e);
                        }
                    }
                }
            }
        }

        // 校验单据
        String entraBill = mainProcess.getEntraBill();
        // The process must name its entry bill; the objName and objType set here stay in keyMap
        // for later checks that do not reset them.
        if (StringUtils.isEmpty(entraBill)) {
            String info = ResManager.loadKDString("单据 不能为空", "MainProcessValidator_4", "bos-wf-engine", new Object[0]);
            keyMap.put("objName", ResManager.loadKDString("流程设置","MainProcessValidator_5", "bos-wf-engine", new Object[0]));
            keyMap.put("objType", ResManager.loadKDString("流程信息","MainProcessValidator_6", "bos-wf-engine", new Object[0]));
            keyMap.put("info", info);
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            validationError.setProperty("entraBill");
            errors.add(validationError);
        }

        // 流程启动时指定参与人
        AllowNextPersonSettingModel allowNextPersonSettingModel = mainProcess.getAllowNextPersonSettingModel();
        // Checked only when assigning participants at start is enabled and the scene is "assign";
        // other scenes are not validated.
        if (allowNextPersonSettingModel != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()){
            AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
            if (allowNextPersonSetting != null){
                String personScene = allowNextPersonSetting.getAllowNextPersonScene();
                if ("assign".equals(personScene)){
                    String nextNodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
                    if (StringUtils.isBlank(nextNodeAssignValue)){
                        // Fields are overwritten on the error object, not in keyMap, and infoType
                        // is set to error instead of the systemError default.
                        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                        String info = ResManager.loadKDString("后续节点不能为空","MainProcessValidator_24", "bos-wf-engine", new Object[0]);
                        validationError.setInfo(info);
                        validationError.setObjName(ResManager.loadKDString("流程设置","MainProcessValidator_5", "bos-wf-engine", new Object[0]));
                        validationError.setObjType(ResManager.loadKDString("流程启动时指定参与人","MainProcessValidator_26", "bos-wf-engine", new Object[0]));
                        validationError.setInfoType("error");
                        errors.add(validationError);
                    }
                }
            }
        }
        
        // 流程插件
        List<ActivitiListener> executeListeners = mainProcess.getExecutionListeners();
        // Counts listeners bound to the calculate_participant event; more than one gives a single
        // error however many there are.
        if (WfUtils.isNotEmptyForCollection(executeListeners)){
            int num = 0;
            for (ActivitiListener eventListener : executeListeners) {
                if ("calculate_participant".equals(eventListener.getEvent())){
                    num++;
                }
            }
            if (num > 1){
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                String info = ResManager.loadKDString("计算任务参与人时，只能设置一个流程插件","MainProcessValidator_27", "bos-wf-engine", new Object[0]);
                validationError.setInfo(info);
                validationError.setObjName(ResManager.loadKDString("流程设置","MainProcessValidator_5", "bos-wf-engine", new Object[0]));
                validationError.setObjType(ResManager.loadKDString("流程插件 ","MainProcessValidator_10", "bos-wf-engine", new Object[0]));
                validationError.setInfoType("error");
                errors.add(validationError);
            }
        }

        // 1.启动条件
        ConditionalRuleEntity startupcondrule = mainProcess.getStartupcondrule();

        // The start condition goes to the collector under "ConditionRule". ruleType is added to
        // keyMap only, and isStartCondition only to params.
        if (startupcondrule != null) {
            keyMap.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
            keyMap.put("objType", ResManager.loadKDString("流程信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
            keyMap.put("info", ResManager.loadKDString("启动条件 ", "MainProcessValidator_12", "bos-wf-engine", new Object[0]));
            Map<String, Object> params = new HashMap<>(3);
            params.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
            params.put("objType", ResManager.loadKDString("流程信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
            params.put("info", ResManager.loadKDString("启动条件 ", "MainProcessValidator_12", "bos-wf-engine", new Object[0]));
            keyMap.put("ruleType", startupcondrule.getType());
            params.put("isStartCondition", "true");
            BillInfoCollectorStrategy.doCollect("ConditionRule", startupcondrule, errors, keyMap, mainProcess.getEntraBill(), mainProcess.getEntraBillId(), params);
        }

        // 2.流程插件列表
        if (executeListeners != null) {
            Map<String, Object> params = new HashMap<>(3);
            params.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
            params.put("objType", ResManager.loadKDString("流程控制", "MainProcessValidator_9", "bos-wf-engine", new Object[0]));
            params.put("info", ResManager.loadKDString("流程插件 ", "MainProcessValidator_10", "bos-wf-engine", new Object[0]));
            params.put("isProcessListener", "true");
            BillInfoCollectorStrategy.doCollect("ActivitiListener", executeListeners, errors, keyMap, mainProcess.getEntraBill(), mainProcess.getEntraBillId(), params);
        }

        // 3.流程异常处理
        BillInfoCollectorStrategy.doCollect("BillExceptionOp", mainProcess.getBillExceptionOp(), errors, keyMap, mainProcess.getEntraBill(), mainProcess.getEntraBillId(), null);

        // 流程变量
        List<Variable> variables = mainProcess.getVariables();
        // Variables are checked in list order; null entries are skipped by both checks below.
        if (WfUtils.isNotEmptyForCollection(variables)) {
            for (Variable variable : variables) {
                // The first variable with an empty type reports an error and ends the loop. Later
                // variables, including their default values, are then not checked.
                if (variable != null && WfUtils.isEmpty(variable.getType())) {
                    String info = ResManager.loadKDString("变量类型 不能为空", "MainProcessValidator_39", "bos-wf-engine", new Object[0]);
                    keyMap.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
                    keyMap.put("objType", ResManager.loadKDString("流程变量", "MainProcessValidator_40", "bos-wf-engine", new Object[0]));
                    keyMap.put("info", info);
                    ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                    validationError.setProperty("entraBill");
                    errors.add(validationError);
                    break;
                }

                // Each variable has its own try, so an exception is logged and the loop moves on
                // to the next variable.
                try {

                    if (variable != null) {
                        keyMap.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
                        keyMap.put("objType", ResManager.loadKDString("流程变量", "MainProcessValidator_40", "bos-wf-engine", new Object[0]));
                        // From here on, errors in this call default to error instead of
                        // systemError, since keyMap is shared.
                        keyMap.put("infoType", "error");

                        String name = variable.getName();
                        Object defaultValue = variable.getDefaultValue();
                        // The default value's string form is validated as an expression against
                        // the entry bill's fields.
                        if (defaultValue != null) {
                            // The placeholder is filled with a single space, so the label reads as
                            // the variable default value followed by a space.
                            keyMap.put("info", String.format(ResManager.loadKDString("变量默认值%s", "MainProcessValidator_41", "bos-wf-engine", new Object[0]), " "));
                            ValidatorUtil.validateBillFieldFromExpressionContent(mainProcess.getEntraBillId(), mainProcess.getEntraBill(), errors, keyMap, "", defaultValue.toString());
                        }

                        // Only the variable named taskGroupBy carries JSON in its real value. Its
                        // showinfo and settinginfo entries are each validated as expressions.
                        if ("taskGroupBy".equals(name)) {
                            String realValue = variable.getRealValue();
                            if (StringUtils.isNotEmpty(realValue)) {
                                // Malformed JSON throws here and is caught below, skipping both
                                // expression checks for this variable.
                                JSONObject realValueJson = JSONObject.parseObject(realValue);
                                if (realValueJson != null) {
                                    keyMap.put("info", String.format(ResManager.loadKDString("待办任务分组信息显示设置%s", "MainProcessValidator_42", "bos-wf-engine", new Object[0]), " "));
                                    ValidatorUtil.validateBillFieldFromExpressionContent(mainProcess.getEntraBillId(), mainProcess.getEntraBill(), errors, keyMap, "", realValueJson.getString("showinfo"));

                                    keyMap.put("info", String.format(ResManager.loadKDString("待办任务分组信息设置%s", "MainProcessValidator_43", "bos-wf-engine", new Object[0]), " "));
                                    ValidatorUtil.validateBillFieldFromExpressionContent(mainProcess.getEntraBillId(), mainProcess.getEntraBill(), errors, keyMap, "", realValueJson.getString("settinginfo"));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("validate process variable error" + e.getMessage());
                }
            }
        }

        // 复制操作元数据
        ValidatorUtil.copyMetadataCache(keyMap, keyMapIn);
    }

    /**
     * Adds one warning per AuditTask that SignatureUtils.filterOutCompositeSignatureNode returns
     * for a fork node; an empty result adds nothing. The info, objType and property values set
     * here stay in the shared keyMap. Errors built later in validate carry them unless those
     * checks overwrite the keys.
     */
    private void handleCompositeSignatureNode(FlowNode node, Map<String, Object> keyMap, List<ValidationError> errors) {
        List<AuditTask> typeAndNames = SignatureUtils.filterOutCompositeSignatureNode(node);
        if (WfUtils.isEmptyForCollection(typeAndNames)) {
            return;
        }
        keyMap.put("info", ResManager.loadKDString("并行分支中开启“聚合并行分支的待办任务”的节点，需统一开启或关闭“允许签名”属性","MainProcessValidator_105",
                "bos-wf-engine", new Object[0]));
        keyMap.put("objType", ResManager.loadKDString("节点控制", "MainProcessValidator_106", "bos-wf-engine", new Object[0]));
        keyMap.put("property", "signature");
        // Object details are written into keyMap for each task before its error is built, so each
        // warning names its own node when a validator is found.
        typeAndNames.forEach(t -> {
            getObjNameByType(t, keyMap);
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            // Overrides the default info type so these findings show as warnings.
            validationError.setInfoType("warning");
            errors.add(validationError);
        });
    }

    /**
     * 根据类型 添加objName
     * @param auditTask
     * @param keyMap
     */
    private void getObjNameByType(AuditTask auditTask, Map<String, Object> keyMap) {
        // Only ExecBaseElementValidatorImpl instances can describe the task. On any missing piece
        // the method returns without touching keyMap, so the previous task's object details
        // remain.
        Object validatorByType = ValidatorRegistCenter.getValidatorByType(auditTask.getType());
        if (!(validatorByType instanceof ExecBaseElementValidatorImpl)) {
            return;
        }
        ExecBaseElementValidatorImpl elementValidator = (ExecBaseElementValidatorImpl) validatorByType;
        List<BaseElementValidatorSet> validatorSets = elementValidator.getValidatorSets();
        if (WfUtils.isEmptyForCollection(validatorSets)) {
            return;
        }
        // 从集合中得到第一个
        BaseElementValidatorSet baseElementValidatorSet = validatorSets.get(0);
        if(WfUtils.isNullObject(baseElementValidatorSet)) {return;}

        Collection<BaseElementValidatorImpl> validators = baseElementValidatorSet.getValidators();
        if (WfUtils.isEmptyForCollection(validators)) {return;}
        // Uses the first validator of the first set; its buildObjectInfo fills the object fields
        // for this task.
        Optional<BaseElementValidatorImpl> first = validators.stream().findFirst();
        first.ifPresent(t -> t.buildObjectInfo(auditTask,keyMap));
    }

    /**
     * Each back setting needs both an error code and a back node, and error codes must be unique
     * within one compensation definition; null entries are skipped. Two entries with empty codes
     * give two missing-value errors plus a duplicate error on the second. The objType it sets
     * stays in keyMap.
     */
    private void validateCompensateBoundary(List<ValidationError> errors, Map<String, Object> keyMap,
                                            String activityName, EventDefinition es) {
        CompensateEventDefinition ces = (CompensateEventDefinition)es;
        List<CompensateBackSet> bcs = ces.getBackSet();
        Set<String> errorCodes = new HashSet<>(16);
        String objType = ResManager.loadKDString("异常回退节点设置", "MainProcessValidator_35", "bos-wf-engine", new Object[0]);
        for (CompensateBackSet bc : bcs) {
            if (bc != null) {
                String errorCode = bc.getErrorCode();
                if (WfUtils.isEmpty(errorCode) || WfUtils.isEmpty(bc.getBackNode())) {
                    String info = ResManager.loadKDString("当异常发生时和回退到此节点均不能为空", "MainProcessValidator_33", "bos-wf-engine", new Object[0]);
                    keyMap.put("info", info);
                    keyMap.put("objType", objType);
                    ValidationError error = ValidatorUtil.getValidationError(keyMap);
                    error.setObjName(activityName);
                    errors.add(error);
                }
                if (errorCodes.contains(errorCode)) {
                    String info = ResManager.loadKDString("当异常发生时不能重复", "MainProcessValidator_34", "bos-wf-engine", new Object[0]);
                    keyMap.put("info", info);
                    keyMap.put("objType", objType);
                    ValidationError error = ValidatorUtil.getValidationError(keyMap);
                    error.setObjName(activityName);
                    errors.add(error);
                }
                // The code is recorded even when empty, so repeated empty codes also count as
                // duplicates.
                errorCodes.add(errorCode);
            }
        }
    }

    /**
     * @description: 校验流程节点顺序与已设置控制强度的节点顺序是否一致。
     * @param bpmnModel BpmnModel
     * @param nodeIds 缓存节点id
     * @param sequenceFlowIds 已访问的连线id
     * @param element 当前节点
     * @param prevNode 上一个节点
     * @return kd.bos.workflow.bpmn.model.FlowNode[]
     **/
    private FlowNode[] validateSequence(BpmnModel bpmnModel, Set<String> nodeIds, Set<String> sequenceFlowIds, FlowNode element, FlowNode prevNode) {
        // The node is marked visited before its outgoing flows are explored.
        nodeIds.add(element.getId());
        // Without a previous node, or when it has no sequence, index stays -1 and only a negative
        // sequence fails.
        int index = -1;
        if (prevNode != null) {
            NodeControlIntensity prevControlIntensity = prevNode.getControlIntensity();
            if (prevControlIntensity != null && prevControlIntensity.getSequence() != null) {
                index = prevControlIntensity.getSequence();
            }
        }
        NodeControlIntensity controlIntensity = element.getControlIntensity();
        // A node without a sequence ends the walk on that path; its successors are not compared
        // with anything.
        if (controlIntensity != null && controlIntensity.getSequence() != null) {
            int sequence = controlIntensity.getSequence();
            // Sequences must strictly increase along each flow; previous 2 and current 2 already
            // return the pair {prev, element}.
            if (sequence <= index) {

                return new FlowNode[] {prevNode, element};
            }
            List<SequenceFlow> flows = element.getOutgoingFlows();
            if (flows != null && !flows.isEmpty()) {
                for (SequenceFlow flow : flows) {
                    if (flow.getTargetFlowElement() instanceof FlowNode) {
                        FlowNode flowNode = (FlowNode) flow.getTargetFlowElement();
                        // 非判断网关，获取奇怪的条件分支可能出现循环递归错误
                        if (nodeIds.contains(flowNode.getId()) && sequenceFlowIds.contains(flow.getId())) {
                            continue;
                        }
                        sequenceFlowIds.add(flow.getId());
                        // The flow is recorded before the recursion, so a later cycle back over it
                        // is skipped by the check above.
                        FlowNode[] result = validateSequence(bpmnModel, nodeIds, sequenceFlowIds, flowNode, element);
                        if (result == null) {
                            continue;
                        } else if (!isPreviousNode(bpmnModel, flowNode, element)) {
                            return result;
                        }
                    }
                }
            }
        }
        // Null means every followed path kept increasing order, or the node had no sequence to
        // compare.
        return null;
    }

    /**
     * 判断目标节点是否为当前节点的上一个节点
     * @param bpmnModel
     * @param flowNode
     * @param element
     * @return
     */
    private boolean isPreviousNode(BpmnModel bpmnModel, FlowElement flowNode, FlowElement element) {
        // Compares ids, not object identity, against the nodes the model lists as predecessors of
        // element.
        List<FlowElement> prevNodes = bpmnModel.getPreviousNodes(element.getId());
        for (FlowElement node : prevNodes) {
            if (node.getId().equals(flowNode.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects references to check later instead of errors, defaulting to infoType error and the
     * process-settings labels. The org reference is always added. Without an entry bill the method
     * returns early, so listeners, start condition and start items are not collected.
     */
    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process mainProcess, List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
        Map<String,Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType","error");
        keyMap.put("objName",ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
        keyMap.put("objType",ResManager.loadKDString("流程信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
        keyMap.put("activityId", mainProcess.getResourceId());


        String entraBill = mainProcess.getEntraBill();
        // 所属组织
        String infoOrg = ResManager.loadKDString("所属组织 ", "MainProcessValidator_7", "bos-wf-engine", new Object[0]);
        // The org id is passed as text to the org-type validation data.
        String orgId = String.valueOf(mainProcess.getOrgUnitId());
        ValidationInfo vInfo = ValidatorUtil.buildValidationInfo(keyMap);
        vInfo.setInfo(infoOrg);
        vInfo.setProperty("orgUnitId");
        validationDatas.add(ValidatorUtil.getValidationDataByOrg("org",orgId,vInfo));

        // Everything below needs the entry bill as context, so nothing more is collected without
        // one.
        if (StringUtils.isEmpty(entraBill)) {
            return;
        }

        // 单据
        String info = ResManager.loadKDString("单据", "MainProcessValidator_8", "bos-wf-engine", new Object[0]);
        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
        validationInfo.setProperty("entraBill");
        validationInfo.setInfo(info);
        validationDatas.add(ValidatorUtil.getValidationDataByBill("bill",entraBill,validationInfo));

        // 流程插件列表
        List<ActivitiListener> executionListeners = mainProcess.getExecutionListeners();

        // Only objType and info change for the listener data; objName still names the process
        // settings.
        keyMap.put("objType", ResManager.loadKDString("流程控制", "MainProcessValidator_9", "bos-wf-engine", new Object[0]));
        keyMap.put("info", ResManager.loadKDString("流程插件 ", "MainProcessValidator_10", "bos-wf-engine", new Object[0]));
        ValidatorUtil.collectValidationDatasFromActivitiListener(executionListeners,validationDatas,entraBill,keyMap);


        // 收集启动条件标识 1.启动条件
        ConditionalRuleEntity startupcondrule = mainProcess.getStartupcondrule();
        if (startupcondrule != null) {
            // The rule's entry rows hold the conditions whose field references are collected; the
            // trailing null passes no extra argument.
            List<ConditionalEntity> conditionRules = startupcondrule.getEntryentity();
            keyMap.put("objName", ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
            keyMap.put("objType", ResManager.loadKDString("流程信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
            keyMap.put("info", ResManager.loadKDString("启动条件 ", "MainProcessValidator_12", "bos-wf-engine", new Object[0]));
            keyMap.put("ruleType", startupcondrule.getType());
            ValidatorUtil.collectValidationDatasFromConditionRules(mainProcess,conditionRules,validationDatas,keyMap,null);
        }

        // 收集流程级别启动项的业务单据信息 - 单据
        List<StartItem> startItems = mainProcess.getStartItems();
        // Start items are collected only for business flows. An item missing its entity number,
        // entity name or node id is skipped.
        if (ProcessType.BizFlow.name().equals(mainProcess.getProcessType()) && WfUtils.isNotEmptyForCollection(startItems)) {
            for (StartItem startItem : startItems) {
                String entityNumber = startItem.getEntitynumber();
                String entityName = startItem.getEntityname();
                String nodeIdStr = startItem.getNodeid();
                if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(entityName) || StringUtils.isEmpty(nodeIdStr)) {
                    continue;
                }
                addSingleBizEntityValidData(keyMap, validationDatas, entityNumber, entityName, nodeIdStr);
            }
        }
    }

    /**
     * Builds one bill reference per start item, as a systemError whose info names the entity. The
     * general map carries the item's node id and a flag marking it as a business-flow entity
     * check.
     */
    private void addSingleBizEntityValidData(Map<String, Object> keyMap, List<ValidationData> validationDatas, String entityNumber, String entityName, String nodeId) {
        ValidationInfo startItemsValidInfo = ValidatorUtil.buildValidationInfo(keyMap);
        startItemsValidInfo.setObjType(ResManager.loadKDString("流程信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
        startItemsValidInfo.setInfoType("systemError");
        // The entity name fills the placeholder, so entity "Order" gives a message naming the
        // start item's bill entity (Order).
        startItemsValidInfo.setInfo(String.format(ResManager.loadKDString("启动项中的单据实体(%s) ", "MainProcessValidator_36", "bos-wf-engine", new Object[0]), entityName));
        ValidationData startItemsValidData = ValidatorUtil.getValidationDataByBill("bill", entityNumber, startItemsValidInfo);
        // 项目信息放入在generalMap中
        Map<String, Object> generalMap = new HashMap<>(2);
        generalMap.put("nodeId", nodeId);
        generalMap.put("isBizFlowEntityValid", Boolean.TRUE);
        startItemsValidData.setGeneralMap(generalMap);
        validationDatas.add(startItemsValidData);
    }

}
