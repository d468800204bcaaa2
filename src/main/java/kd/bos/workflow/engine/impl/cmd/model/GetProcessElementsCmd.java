/*
 * Lists the flow nodes of a process's main process, each linked to the nodes its outgoing sequence
 * flows lead to. getModel works out the process definition id from the parameter map and loads the
 * BPMN model through ProcessDefinitionUtil. execute then builds the node list in two passes over
 * the same elements.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * 流程的节点及各节点的下一节点：流程由单据与操作寻址（bill、operation），或由流程编码与版本（number、version），或由流程定义id（procDefId）确定。
 */
public class GetProcessElementsCmd implements Command<List<WFFlowElement>>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The keys that are read are bill with operation, number with version, and procDefId. The
     * field and getModel are protected, so subclasses can change how the model is found.
     */
    protected Map<String, Object> param;

    public GetProcessElementsCmd(Map<String, Object> param) {
        this.param = param;
    }

    protected BpmnModel getModel(CommandContext commandContext) {
        Long procDefId = null;
        // Keys are tried in a fixed order and the first one present wins: a map holding both a
        // bill object and procDefId 5 finds the process from the bill and ignores 5. A bill value
        // that is not a DynamicObject falls through to the number check.
        if (param.get("bill") instanceof DynamicObject) {
            procDefId = new AddressProcessCmd((String) param.get("operation"), (DynamicObject) param.get("bill"))
                .execute(commandContext);
        } else if (param.get("number") != null) {
            ProcessDefinition def = commandContext.getProcessDefinitionEntityManager()
                .findProcessDefinitionByKeyAndVersion((String) param.get("number"), (String) param.get("version"));
            procDefId = def == null ? null : def.getId();
        } else if (param.get("procDefId") != null) {
            // Going through toString and then Long.valueOf accepts a Long, an Integer or a numeric
            // string such as "5"; any other text throws NumberFormatException.
            procDefId = Long.valueOf(param.get("procDefId").toString());
        }
        return procDefId == null ? null : ProcessDefinitionUtil.getBpmnModelByProcDefId(procDefId);
    }

    @Override
    public List<WFFlowElement> execute(CommandContext commandContext) {
        List<WFFlowElement> ret = new ArrayList<>();
        // A null map, a definition that cannot be resolved, or a missing main process all give an
        // empty list, never null.
        BpmnModel model = param == null ? null : getModel(commandContext);
        if (model == null || model.getMainProcess() == null) {
            return ret;
        }
        Map<String, WFFlowElement> byId = new HashMap<>();
        // The first pass creates an entry for every FlowNode, so the second pass can link to a
        // target that appears later in the element list.
        for (FlowElement element : model.getMainProcess().getFlowElements()) {
            if (element instanceof FlowNode) {
                WFFlowElement wf = new WFFlowElement();
                wf.setId(element.getId());
                wf.setType(element.getType());
                LocaleString name = new LocaleString();
                name.setLocaleValue(element.getName());
                wf.setName(name);
                wf.setNextNodes(new ArrayList<>());
                byId.put(element.getId(), wf);
                ret.add(wf);
            }
        }
        for (FlowElement element : model.getMainProcess().getFlowElements()) {
            if (element instanceof FlowNode) {
                for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                    // Targets that are not FlowNodes have no entry, so a flow into such an element
                    // adds no next node.
                    WFFlowElement next = byId.get(flow.getTargetRef());
                    if (next != null) {
                        byId.get(element.getId()).getNextNodes().add(next);
                    }
                }
            }
        }
        return ret;
    }
}
