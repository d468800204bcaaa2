/*
 * Inserts add-sign nodes in front of a target node of the runtime BPMN model, and merges a
 * serialized dynamic model back into a freshly built one. createDynProcess reads the add-sign
 * settings from the execution's "addsigninfo" dynamic variable and picks a builder by mode and
 * deal type. Each builder adds its new nodes to both the main process and the dynamic process. It
 * then moves the target's join settings and non-dynamic incoming flows onto the first new node,
 * and links the last new node to the target. Finally it narrows the target's incoming list to that
 * single link and returns an "addSign" flow from the target to the first new node.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 前加签处理
 */
public class AddSignBeforeProcessor extends AddSignAbstractProcessor {

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel,
            Map<String, Object> params) {
        // The add-sign settings are stored as a JSON string in a dynamic variable and deserialized
        // into AddSignInfo on every call.
        String addSignInfoStr = DynamicFlowUtil.getDynamicVariableValue(execution, "addsigninfo");
        AddSignInfo addSignInfo = SerializationUtils.fromJsonString(addSignInfoStr, AddSignInfo.class);
        // The cast assumes flowNodeId names a FlowNode in the new model.
        FlowNode flowNode = (FlowNode) newBpmnModel.getFlowElement(flowNodeId);

        // 1.创建前加签节点, 把前加签中指定的用户动态添加当前节点之前。
        SequenceFlow sequenceFlow = createAddSignBeforeElements(execution, flowNode, newBpmnModel, dynProcess,
                addSignInfo);

        // 2.处理国际化信息
        handleMulBpmnModel(dynProcess, mulBpmnModel, addSignInfo, execution);

        return sequenceFlow;
    }

    private SequenceFlow createAddSignBeforeElements(ExecutionEntity execution, FlowNode flowNode,
            BpmnModel newBpmnModel, Process dynProcess, AddSignInfo addSignInfo) {
        // Mode "node" is checked before the deal type, so a call activity is built whatever the
        // deal type is.
        if ("node".equals(addSignInfo.getAddSignMod())) {
            return createAddSignBeforeInfoForCallActuvity(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
        }

        String addSignDealType = addSignInfo.getAddSignDealType();
        // "one" and "anyone" both give a single task shared by all users, and "yzj" gives a
        // Yunzhijia task. Any other value, including null, falls through to one task per user.
        if ("one".equals(addSignDealType)
                || "anyone".equals(addSignDealType)) {
            // （or 或签）  任何人处理完该任务，该任务就结束。默认方式审批任务添加一个节点
            return createAddSignBeforeInfoForOneAuditTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);

        } else if ("yzj".equals(addSignDealType)) {
            //  云之家模式下面，添加一个云之家节点
            return createAddSignBeforeInfoForOneYunzhijiaTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);

        } else {
            // (and 会签)  任务为待办状态，所有待办人都处理完之后，该任务才结束。
            return createAddSignBeforeInfoForManyAuditTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
        }
    }

    /**
     * 模式为选择模式，将被加签的节点引用改为指定子流程节点
     **/
    private SequenceFlow createAddSignBeforeInfoForCallActuvity(ExecutionEntity execution, FlowNode flowNode,
            BpmnModel bpmnModel, Process dynProcess, AddSignInfo addSignInfo) {
        CallActivity callActivity = createDynamicCallEvent(execution, flowNode, bpmnModel, addSignInfo,
                addSignInfo.getUserIds(), dynProcess);
        // The new node must be in the main process before adjustIncomingFlows, which looks it up
        // there by id and appends to its incoming list; without it that lookup yields null.
        bpmnModel.getMainProcess().addFlowElement(callActivity);
        dynProcess.addFlowElement(callActivity);
        transferJoinSemantics(flowNode, callActivity, dynProcess);
        adjustIncomingFlows(callActivity, flowNode, bpmnModel, dynProcess);
        // 建立子流程与被加签节点之间的连线
        SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(callActivity.getId(),
                flowNode.getId(), "", bpmnModel, dynProcess);
        // This runs after adjustIncomingFlows because it replaces the target's incoming list,
        // which adjustIncomingFlows iterates to find the flows to move.
        saveFlowNodeInfoToNewBmpnModel(staticSequenceFlow, flowNode, bpmnModel, dynProcess);

        // The returned flow runs from the target to the inserted node and is labelled "addSign".
        return DynProcessProcessorUtil.createSequenceFlow(flowNode.getId(), callActivity.getId(), "addSign", bpmnModel,
                dynProcess);
    }

    @Override
    public void mergeDynBpmnModel(BpmnModel newBpmnModel, String content) {
        // A null content leaves the model untouched, and the fork/join models are not invalidated
        // either.
        if (content == null) {
            return;
        }
        try (TraceSpan ts = Tracer.create("ProcessDefinitionUtil", "mergeBpmnModel")) {
            ts.addTag("content", content);
            // If parsing yields null, the loop is skipped but the fork/join models are still
            // invalidated below.
            BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
            if (dynBpmnModel != null) {
                Process newProcess = newBpmnModel.getMainProcess();
                for (FlowElement dynFlowElement : dynBpmnModel.getMainProcess().getFlowElementList()) {
                    // Elements already in the new model are only rewired; elements found only in
                    // the dynamic model are added.
                    if (newProcess.getFlowElement(dynFlowElement.getId()) != null) {
                        if (dynFlowElement instanceof SequenceFlow) {
                            // 此SequenceFlow在当前的process里面存在，需要处理它的引用关系，其他信息不需要改变。
                            SequenceFlow dynSequenceFlow = (SequenceFlow) dynFlowElement;
                            SequenceFlow dyn = (SequenceFlow) newProcess.getFlowElement(dynSequenceFlow.getId());
                            // 处理SequenceFlow的targetRef
                            dyn.setTargetRef(dynSequenceFlow.getTargetRef());
                            // The target element is taken from the dynamic model, so the shared
                            // flow now points at the dynamic model's instance.
                            dyn.setTargetFlowElement(dynBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef()));
                        } else if (dynFlowElement instanceof AuditTask) {
                            FlowNode dynFlowNode = (FlowNode) dynBpmnModel.getFlowElement(dynFlowElement.getId());
                            List<SequenceFlow> incomingFlows = dynFlowNode.getIncomingFlows();
                            FlowNode mainFlowNode = (FlowNode) newBpmnModel.getFlowElement(dynFlowElement.getId());
                            // The main node receives the dynamic node's own incoming list
                            // instance.
                            mainFlowNode.setIncomingFlows(incomingFlows);
                            dynFlowNode = (FlowNode) dynBpmnModel.getFlowElement(dynFlowElement.getId());
                            mainFlowNode = (FlowNode) newBpmnModel.getFlowElement(dynFlowElement.getId());
                            // Join flag and inSet are copied only when the dynamic node has a join
                            // value set, so a null join keeps the main node's settings.
                            if (dynFlowNode.getJoin() != null) {
                                mainFlowNode.setJoin(dynFlowNode.getJoin());
                                mainFlowNode.setInSet(dynFlowNode.getInSet());
                            }
                        }
                    } else {
                        // 处理DynamicSequenceFlow
                        if (dynFlowElement instanceof SequenceFlow) {
                            SequenceFlow dynSequenceFlow = (SequenceFlow) dynFlowElement;
                            // Missing endpoints are resolved by id, first in the dynamic model and
                            // then in the new model.
                            if (dynSequenceFlow.getTargetFlowElement() == null) {
                                FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
                                if (flowElement == null) {
                                    flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
                                }
                                dynSequenceFlow.setTargetFlowElement(flowElement);
                            }
                            if (dynSequenceFlow.getSourceFlowElement() == null) {
                                FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
                                if (flowElement == null) {
                                    flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
                                }
                                dynSequenceFlow.setSourceFlowElement(flowElement);
                            }
                            // The flow's line geometry comes from the dynamic model's flow
                            // location map under the same id.
                            newBpmnModel.addFlowGraphicInfoList(dynFlowElement.getId(),
                                    dynBpmnModel.getFlowLocationMap().get(dynFlowElement.getId()));
                            newProcess.addFlowElement(dynFlowElement);
                        } else if (dynFlowElement instanceof FlowNode) {
                            FlowNode dynFlowNode = (FlowNode) dynFlowElement;
                            List<SequenceFlow> outgoingFlows = dynFlowNode.getOutgoingFlows();
                            for (SequenceFlow outgoingFlow : outgoingFlows) {
                                // For each outgoing flow, the new node takes a copy of the next
                                // element's graphic info (new model first, dynamic model as
                                // fallback), and that element is pushed down.
                                FlowElement flowElement = getNextFlowElement(newBpmnModel, dynBpmnModel, outgoingFlow);
                                if (flowElement != null) {
                                    GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowElement.getId());
                                    if (graphicInfo == null) {
                                        graphicInfo = dynBpmnModel.getGraphicInfo(flowElement.getId());
                                    }
                                    GraphicInfo graphicInfoClone = graphicInfo.clone();
                                    newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);

                                    // The shift is twice the next element's height; for example, a
                                    // height of 60 moves it by 120.
                                    double moveHeight = graphicInfo.getHeight() * 2;
                                    JSONArray movedNodeIds = new JSONArray();
                                    // The ids of the next element's incoming flows are passed
                                    // along with the shift to adjustElementPosition.
                                    List<SequenceFlow> incomingFlows = ((FlowNode) flowElement).getIncomingFlows();
                                    for (SequenceFlow sequenceFlow : incomingFlows) {
                                        movedNodeIds.add(sequenceFlow.getId());
                                    }
                                    adjustElementPosition(flowElement, newBpmnModel, dynBpmnModel, moveHeight,
                                            movedNodeIds);
                                }
                            }
                            List<SequenceFlow> incomingFlows = dynFlowNode.getIncomingFlows();
                            for (SequenceFlow sequenceFlow : incomingFlows) {
                                // Dynamic flows are skipped. A non-dynamic flow gets its source
                                // rebound to the element of the same id in the new model's main
                                // process.
                                if (sequenceFlow.isDynamic()) {
                                    continue;
                                }
                                sequenceFlow.setSourceFlowElement(
                                        newBpmnModel.getMainProcess().getFlowElement(sequenceFlow.getSourceRef()));
                            }
                            List<SequenceFlow> outcomingFlows = dynFlowNode.getOutgoingFlows();
                            for (SequenceFlow sequence : outcomingFlows) {
                                // Non-dynamic outgoing flows likewise get their target rebound to
                                // the new model's element.
                                if (sequence.isDynamic()) {
                                    continue;
                                }
                                sequence.setTargetFlowElement(
                                        newBpmnModel.getMainProcess().getFlowElement(sequence.getTargetRef()));
                            }
                            newProcess.addFlowElement(dynFlowNode);
                        }
                    }
                }
            }
            // Runs after all joins and flows have been changed, so cached fork/join models are
            // dropped and rebuilt from the merged state.
            newBpmnModel.getMainProcess().invalidateForkJoinModels();
        }
    }

    /**
     * 为每个加签人创建一个审批节点，并依次串联到被加签节点之前
     */
    private SequenceFlow createAddSignBeforeInfoForManyAuditTask(ExecutionEntity execution, FlowNode flowNode,
            BpmnModel newBpmnModel, Process dynProcess, AddSignInfo addSignInfo) {
        // Stays null until the loop below reaches the last task. An empty user list makes
        // auditTasks.get(0) throw before that.
        SequenceFlow lastSequence = null;
        List<Long> userIds = addSignInfo.getUserIds();
        List<AuditTask> auditTasks = new ArrayList<>(userIds.size());
        // Each user gets a task of their own holding only that user's id, added to both processes.
        for (int i = 0; i < userIds.size(); i++) {
            List<Long> list = new ArrayList<>();
            list.add(userIds.get(i));
            AuditTask auditTask = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo, list,
                    dynProcess);
            auditTasks.add(auditTask);
            newBpmnModel.getMainProcess().addFlowElement(auditTask);
            dynProcess.addFlowElement(auditTask);

        }
        // Join semantics and incoming flows go to the first task only, because it is the chain's
        // entry point.
        transferJoinSemantics(flowNode, auditTasks.get(0), dynProcess);
        adjustIncomingFlows(auditTasks.get(0), flowNode, newBpmnModel, dynProcess);
        // 建立加签人之间的连线
        for (int i = 0; i < auditTasks.size(); i++) {
            if (i == auditTasks.size() - 1) {
                lastSequence = DynProcessProcessorUtil.createStaticSequenceFlow(
                        auditTasks.get(auditTasks.size() - 1).getId(), flowNode.getId(), "", newBpmnModel,
                        dynProcess);
            } else {
                DynProcessProcessorUtil.createStaticSequenceFlow(auditTasks.get(i).getId(),
                        auditTasks.get(i + 1).getId(), "", newBpmnModel, dynProcess);
            }
        }
        // 建立被加签节点与最后一步加签节点之间的连线（利用这个连线来引用被加签节点）
        saveFlowNodeInfoToNewBmpnModel(lastSequence, flowNode, newBpmnModel, dynProcess);
        // The returned "addSign" flow points from the target back to the first task of the chain.
        return DynProcessProcessorUtil.createSequenceFlow(flowNode.getId(), auditTasks.get(0).getId(), "addSign",
                newBpmnModel, dynProcess);
    }

    /**
     * 云之家模式：在被加签节点前添加一个云之家节点
     */
    private SequenceFlow createAddSignBeforeInfoForOneYunzhijiaTask(ExecutionEntity execution, FlowNode flowNode,
            BpmnModel newBpmnModel, Process dynProcess, AddSignInfo addSignInfo) {
        // No user ids are passed here, unlike the audit-task and call-activity builders.
        YunzhijiaTask yunzhijiaTask = createDynamicYunzhijiaEvent(execution, flowNode, newBpmnModel, addSignInfo,
                dynProcess);

        newBpmnModel.getMainProcess().addFlowElement(yunzhijiaTask);
        dynProcess.addFlowElement(yunzhijiaTask);
        transferJoinSemantics(flowNode, yunzhijiaTask, dynProcess);
        adjustIncomingFlows(yunzhijiaTask, flowNode, newBpmnModel, dynProcess);
        // 建立加签人结束节点和原节点间的联系
        SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(yunzhijiaTask.getId(),
                flowNode.getId(), "", newBpmnModel, dynProcess);
        saveFlowNodeInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel, dynProcess);

        return DynProcessProcessorUtil.createSequenceFlow(flowNode.getId(), yunzhijiaTask.getId(), "addSign",
                newBpmnModel, dynProcess);
    }

    /**
     * 处理or模式只有一个审批，可能有多个加签人的情况
     */
    private SequenceFlow createAddSignBeforeInfoForOneAuditTask(ExecutionEntity execution, FlowNode flowNode,
            BpmnModel newBpmnModel, Process dynProcess, AddSignInfo addSignInfo) {
        // Unlike the chained case, all user ids share this one task.
        AuditTask auditTask = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo,
                addSignInfo.getUserIds(), dynProcess);

        newBpmnModel.getMainProcess().addFlowElement(auditTask);
        dynProcess.addFlowElement(auditTask);
        transferJoinSemantics(flowNode, auditTask, dynProcess);
        adjustIncomingFlows(auditTask, flowNode, newBpmnModel, dynProcess);
        // 建立加签人结束节点和原节点间的联系
        SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(auditTask.getId(),
                flowNode.getId(), "", newBpmnModel, dynProcess);
        saveFlowNodeInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel, dynProcess);

        return DynProcessProcessorUtil.createSequenceFlow(flowNode.getId(), auditTask.getId(), "addSign", newBpmnModel,
                dynProcess);
    }

    /**
     * 前加签是需要将原节点的会签信息及相关属性添加在第一个加签人这个节点上
     */
    private void transferJoinSemantics(FlowNode originalNode, FlowNode addSignNode, Process dynProcess) {
        // getJoin is a Boolean, so null is treated like false and leaves both nodes unchanged.
        // Otherwise the join flag and inSet move to the new node and are cleared on the original,
        // because the original now has a single incoming link.
        if (originalNode.getJoin() != null && originalNode.getJoin()) {
            addSignNode.setJoin(true);
            addSignNode.setInSet(originalNode.getInSet());
            originalNode.setJoin(false);
            originalNode.setInSet(null);
        }

    }

    /**
     * 将连接被加签节点信息的连接线保存到主流程中
     */
    private void saveFlowNodeInfoToNewBmpnModel(SequenceFlow staticSequenceFlow, FlowNode flowNode,
            BpmnModel newBpmnModel, Process dynProcess) {
        // A fresh single-element list replaces the target's incoming flows. The target is then
        // added again to both processes so they carry the updated node.
        List<SequenceFlow> incomingFlows = new ArrayList<>();
        incomingFlows.add(staticSequenceFlow);
        flowNode.setIncomingFlows(incomingFlows);
        newBpmnModel.getMainProcess().addFlowElement(flowNode);
        dynProcess.addFlowElement(flowNode);
    }


    /**
     * 将原节点所有非动态的进入连线，转接到新节点上
     */
    private void adjustIncomingFlows(FlowNode newFlowNode, FlowNode flowNode, BpmnModel bpmnModel, Process dynProcess) {
        List<SequenceFlow> incomingFlows = flowNode.getIncomingFlows();
        for (SequenceFlow sequenceFlow : incomingFlows) {
            // Dynamic incoming flows are skipped and keep pointing at the original node.
            if (sequenceFlow.isDynamic()) {
                continue;
            }
            sequenceFlow.setTargetRef(newFlowNode.getId());
            sequenceFlow.setTargetFlowElement(newFlowNode);
            Process mainProcess = bpmnModel.getMainProcess();
            ((FlowNode) mainProcess.getFlowElement(newFlowNode.getId())).getIncomingFlows().add(sequenceFlow);
            mainProcess.addFlowElement(sequenceFlow);
            dynProcess.addFlowElement(sequenceFlow);
        }
    }

}
