/*
 * Base for validators of single workflow-model elements: subclasses implement validate and
 * collectValidationDatas, and call the shared helpers here. buildObjectInfo writes the element's
 * display label, id and type into the caller's keyMap. That map is later passed to
 * ValidatorUtil.getValidationError, so errors built afterwards are made from it. validateBaseInfo
 * checks a node's incoming and outgoing sequence flows, and validateParticipantValue flags
 * participant values that are too long. The subclasses shown call buildObjectInfo first, because
 * the errors the other helpers create are built from the keys it writes.
 */
package kd.bos.workflow.validation.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public abstract class BaseElementValidatorImpl extends ValidatorImpl {
    /**
     * Implementations append the problems they find to errors. The keyMap comes from the caller,
     * and the subclasses shown write into it through buildObjectInfo.
     */
    @Override
    abstract public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap);

    /**
     * Chooses the label by the element's type string, not its Java class, and then casts. For
     * YunzhijiaTask and SSCApprove the object must be an AuditTask, and for both image-upload
     * types a UserTask; otherwise the cast throws ClassCastException. For a type the switch does
     * not list, or an InclusiveGateway type whose object is not an InclusiveGateway, no objName is
     * written, so any objName already in keyMap stays.
     */
    public void buildObjectInfo(FlowElement flowElement, Map<String, Object> keyMap) {
        switch (flowElement.getType()) {
            case "UserTask": // 人工节点
                UserTask userTask = (UserTask) flowElement;
                // Example: a user task named Approve gets objName 人工节点（Approve）, the loaded
                // resource text with the name put in place of %s.
                keyMap.put("objName", String.format(ResManager.loadKDString("人工节点（%s）", "BaseElementValidatorImpl_17", "bos-wf-engine", new Object[0]), userTask.getName()));
                break;
            case "RPATask":// RPA节点(机器人)
                keyMap.put("objName", String.format(ResManager.loadKDString("RPA节点（%1$s）", "BaseElementValidatorImpl_16", "bos-wf-engine", new Object[0]), flowElement.getName()));
                break;
            case "AutoTask": // 自动节点
                AutoTask autoTask = (AutoTask) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("自动节点（%s）", "BaseElementValidatorImpl_18", "bos-wf-engine", new Object[0]), autoTask.getName()));
                break;
            case "BroadcastTask": // 广播节点
                BroadcastTask broadCastTask = (BroadcastTask) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("广播节点（%s）", "BaseElementValidatorImpl_31", "bos-wf-engine", new Object[0]), broadCastTask.getName()));
                break;
            case "WaitTask": // 等待节点
                WaitTask waitTask = (WaitTask) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("等待节点（%s）", "BaseElementValidatorImpl_19", "bos-wf-engine", new Object[0]), waitTask.getName()));
                break;
            case "AuditTask":// 审批节点
                AuditTask auditTask1 = (AuditTask) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("审批节点（%s）", "BaseElementValidatorImpl_20", "bos-wf-engine", new Object[0]), auditTask1.getName()));
                break;
            case "YunzhijiaTask":// 会审节点
                AuditTask auditTask2 = (AuditTask) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("会审节点（%s）", "BaseElementValidatorImpl_21", "bos-wf-engine", new Object[0]), auditTask2.getName()));
                break;
            case "SSCApprove":// 共享节点
                AuditTask auditTask3 = (AuditTask) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("共享节点（%s）", "BaseElementValidatorImpl_22", "bos-wf-engine", new Object[0]), auditTask3.getName()));
                break;
            case "SSCImageUpload":// 影像节点
            case "SSCImageUploadNew":// 影像节点（新）
                UserTask uploadTask = (UserTask) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("影像节点（%s）", "BaseElementValidatorImpl_23", "bos-wf-engine", new Object[0]), uploadTask.getName()));
                break;
            case "BoundaryErrorEvent":// 边界节点
                BoundaryEvent boundary = (BoundaryEvent) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("边界节点（%s）", "BaseElementValidatorImpl_24", "bos-wf-engine", new Object[0]), boundary.getName()));
                break;
            case "CallActivity":// 子流程
                CallActivity callActivity = (CallActivity) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("子流程（%s）", "BaseElementValidatorImpl_25", "bos-wf-engine", new Object[0]), callActivity.getName()));
                break;
            case "BillTask":// 单据节点
                BillTask billTask = (BillTask) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("单据节点（%s）", "BaseElementValidatorImpl_26", "bos-wf-engine", new Object[0]), billTask.getName()));
                break;
            case "SequenceFlow":// 线
                SequenceFlow flow = (SequenceFlow) flowElement;
                // Sequence flows are labelled by their number, not their name.
                keyMap.put("objName", String.format(ResManager.loadKDString("线（%s）", "BaseElementValidatorImpl_27", "bos-wf-engine", new Object[0]), flow.getNumber()));
                break;
            case "AutoMicroServiceTask":// 自动微服务节点
                keyMap.put("objName", String.format(ResManager.loadKDString("自动微服务节点（%1$s）", "BaseElementValidatorImpl_28", "bos-wf-engine", new Object[0]), flowElement.getName()));
                break;
            case "NotifyTask":// 消息节点
                NotifyTask notifyTask = (NotifyTask) flowElement;
                keyMap.put("objName", String.format(ResManager.loadKDString("消息节点（%s）", "BaseElementValidatorImpl_29", "bos-wf-engine", new Object[0]), notifyTask.getName()));
                break;
            case "StartSignalEvent":
                // Start and end events get a fixed label that leaves out the element's name.
                keyMap.put("objName", ResManager.loadKDString("开始节点", "BaseElementValidatorImpl_0", "bos-wf-engine", new Object[0]));
                break;
            case "EndNoneEvent":
                keyMap.put("objName", ResManager.loadKDString("结束节点", "BaseElementValidatorImpl_10", "bos-wf-engine", new Object[0]));
                break;
            case "InclusiveGateway":
                // Only this case checks the class before casting, so a mismatched object leaves
                // objName untouched instead of throwing.
                if (flowElement instanceof InclusiveGateway) {
                    InclusiveGateway inclusiveGateway = (InclusiveGateway) flowElement;
                    keyMap.put("objName", String.format(ResManager.loadKDString("网关节点（%s）", "BaseElementValidatorImpl_30", "bos-wf-engine", new Object[0]), inclusiveGateway.getName()));
                }
                break;
            default:
                break;
        }
        // These three keys are written for every type, including the default case. infoType is
        // reset to error here, so a caller that wants another level has to overwrite it after this
        // call, as the subclasses do on their private copy.
        keyMap.put("infoType", "error");
        keyMap.put("activityId", flowElement.getId());
        keyMap.put("elementType", flowElement.getType());
    }

    /**
     * The three branches are exclusive and checked in order: no incoming flow, no outgoing flow,
     * then faulty outgoing flows. An earlier hit skips the later checks, so a node with neither
     * incoming nor outgoing flows gets only the missing-incoming error. flowElement must be a
     * FlowNode, or the cast throws ClassCastException.
     */
    public void validateBaseInfo(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
        FlowNode flowNode = (FlowNode) flowElement;
        if (flowNode.getIncomingFlows().isEmpty()) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            String info = ResManager.loadKDString("必须有入口线", "BaseElementValidatorImpl_12", "bos-wf-engine", new Object[0]);
            validationError.setInfo(info);
            errors.add(validationError);
        } else if (flowNode.getOutgoingFlows().isEmpty()) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            // Only the source of the first incoming flow is examined. get(0) cannot fail here,
            // because the first branch already caught an empty incoming list.
            FlowElement sourceEle = flowNode.getIncomingFlows().get(0).getSourceFlowElement();
            // A node fed by a compensation boundary event may have no outgoing flow. Any other
            // source, including an element that is not a boundary event, produces the
            // missing-outgoing error.
            if (!(sourceEle instanceof BoundaryEvent)
                    || !"BoundaryCompensateEvent".equals(((BoundaryEvent) sourceEle).getType())) {
                String info = ResManager.loadKDString("必须有出口线", "BaseElementValidatorImpl_13", "bos-wf-engine", new Object[0]);
                validationError.setInfo(info);
                errors.add(validationError);
            }
        } else {
            // Each message returned for duplicate sequence flows becomes its own error. When any
            // exist, the method returns early, so the fork check below is skipped for that node.
            List<String> sameSeqInfo = ValidatorUtil.getSameSequneceFlowInfo(flowNode);
            if (null != sameSeqInfo && !sameSeqInfo.isEmpty()) {
                for (String s : sameSeqInfo) {
                    ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                    validationError.setInfo(s);
                    errors.add(validationError);
                }
                return;
            }
            // Tests the outgoing flows against the node's fork setting; the rule itself is in
            // ValidatorUtil.
            if (ValidatorUtil.hasIllegalSequenceFlowOrNot(flowNode.getFork(), flowNode.getOutgoingFlows())) {
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                String info = ResManager.loadKDString("出口线设置有误", "BaseElementValidatorImpl_14", "bos-wf-engine", new Object[0]);
                validationError.setInfo(info);
                errors.add(validationError);
            }
        }
    }

    /**
     * Does nothing for a null or empty list, and skips participants whose value is null. Each
     * participant whose value has more than 3000 characters yields one systemError. A value of
     * 3001 characters is reported, and one of exactly 3000 is not.
     */
    protected void validateParticipantValue(List<ParticipantModelEntityImpl> participants, List<ValidationError> errors, Map<String, Object> keyMap) {
        if (participants == null || participants.isEmpty()) {
            return;
        }
        for (ParticipantModelEntityImpl participantModel : participants) {
            String value = participantModel.getValue();
            if (value != null && value.length() > 3000) {
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                // The display value names the participant in the message; if it is null, the
                // placeholder gets an empty string.
                String showValue = participantModel.getShowValue();
                String info = String.format(ResManager.loadKDString("参与人%1$s设置过多，超过最大限制。", "BaseElementValidatorImpl_15", "bos-wf-engine",
                        new Object[0]), showValue != null ? showValue : "");
                validationError.setInfo(info);
                // A caller can put a property key in keyMap first, as NotifyTaskValidator does
                // with receiver, to tie the error to that field. Without it, no property is set.
                String property = (String) keyMap.get("property");
                if (property != null) {
                    validationError.setProperty(property);
                }
                validationError.setInfoType("systemError");
                errors.add(validationError);
            }
        }
    }

    /**
     * @param validationDatas 引用变化数据集合
     * @param keyMap          key map
     */
    @Override
    public abstract void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas, Map<String, Object> keyMap);
}
