/*
 * Builds a dynamic sequence flow from a given node to a next node, names it by the execution's
 * dynamic type, and copies it into each per-language model. The next node id comes from the
 * "nextnodeid" parameter, or else from the current task's "nextNodeId" variable. The name falls
 * back to the "name" parameter when the dynamic type gives none.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * 动态连线处理器
 */
public class DynFlowProcessor extends DynProcessAbstractProcessor {

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel,
            Map<String, Object> params) {
        String nextNodeId = null;
        if (params != null && params.get("nextnodeid") != null) {
            nextNodeId = (String) params.get("nextnodeid");
        }
        // The task variable is read only when the parameter is empty and a current task exists, so
        // nextNodeId can remain null.
        if (WfUtils.isEmpty(nextNodeId) && execution.getCurrentTask() != null) {
            nextNodeId = (String) execution.getCurrentTask().getVariable("nextNodeId");
        }
        ILocaleString nameLocale = getSequenceFlowName(execution);
        // The parameter name is used only when the type-derived name is empty, and it must be a
        // LocaleString instance.
        if (nameLocale.isEmpty() && params != null && params.get("name") != null) {
            nameLocale = (LocaleString) params.get("name");
        }
        // The base flow's name is the default string form of the locale name.
        SequenceFlow flow = DynProcessProcessorUtil.createSequenceFlow(flowNodeId, nextNodeId, nameLocale.toString(),
                newBpmnModel, dynProcess);
        // 处理国际化信息
        handleMulBpmnModel(flow, nameLocale, mulBpmnModel);
        return flow;
    }

    /**
     * 为每种语言的模型添加一条带本地化名称的连线副本
     */
    private void handleMulBpmnModel(SequenceFlow flow, ILocaleString nameLocale, Map<String, BpmnModel> mulBpmnModel) {
        // Each language key gets a clone named in that language, wrapped in a new Process added to
        // that language's model.
        for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
            String lang = entry.getKey();
            SequenceFlow cloneSequenceFlow = flow.clone();
            cloneSequenceFlow.setName(nameLocale.get(lang));
            Process process = new Process();
            process.addFlowElement(cloneSequenceFlow);
            entry.getValue().addProcess(process);
        }
    }

    /**
     * 获取动态连线的名称
     */
    private ILocaleString getSequenceFlowName(ExecutionEntity execution) {

        // Stays empty for a null type, "expireSkip" and unknown types, which lets the caller fall
        // back to the "name" parameter.
        ILocaleString nameLocale = new LocaleString();
        FlowElement flowElement = execution.getCurrentFlowElement();
        String type = DynamicFlowUtil.getDynamicType(execution);
        if (type == null) {
            return nameLocale;
        }
        switch (type) {
            case "dynReject":
                nameLocale = WfUtils.getPromptWordLocaleString("驳回", "DynamicFlowUtil_4", "bos-wf-engine");
                break;
            case "expireSkip":
                break;
            case "dynJump":
                nameLocale = WfUtils.getPromptWordLocaleString("跳转", "DynamicFlowUtil_3", "bos-wf-engine");
                break;
            case "billWithdrawJump":
                nameLocale = WfUtils.getPromptWordLocaleString("整单撤回", "DynFlowProcessor_3", "bos-wf-engine");
                break;
            case "dynBackToRejectNode":
                // Returning to a rejected node is labelled as a submit when the current element is
                // a plain user task, and as re-approval otherwise.
                if (flowElement != null && BpmnModelUtil.instanceofUserTaskOnly(flowElement.getType())) {
                    nameLocale = WfUtils.getPromptWordLocaleString("提交", "UserTaskActivityBehavior_1", "bos-wf-engine");
                } else {
                    nameLocale = WfUtils.getPromptWordLocaleString("重新审批", "DynFlowProcessor_0", "bos-wf-engine");
                }
                break;
            default:
                break;
        }
        return nameLocale;
    }

}
