/*
 * Decides whether an add-sign request on a workflow task may go ahead: each check returns a
 * localized message that blocks the request, and null means it may proceed. The six-argument
 * validate first runs the general checks. These confirm the task id, that the task exists and that
 * the caller takes part in it, then the process instance state and the execution, and reject
 * after-sign on Yunzhijia-category tasks. Only when all of these pass does it apply the "yzj"
 * flow-count rule. Every check reads entities fresh through the CommandContext, and the class
 * keeps no fields. A separate helper writes an operation log entry for add-sign or
 * clear-after-sign.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;

/**
 * 加签校验类
 */
public class TaskAddSignValidate {

    /**
     * 加签校验：先执行<code>validate(CommandContext,Long,Long,String,Long)</code>，通过后再校验会审加签。
     *
     * @param commandContext 关联的命令上下文
     * @param processInstanceId 流程实例ID
     * @param taskId 当前任务ID
     * @param addSignType 加签类型
     * @param addSignDealType 加签处理类型
     * @param ownerId 处理人，该参数为空时，所有者为当前用户
     * @return 提示信息 提示信息为空则表示加签可以进行，否则将不继续执行加签逻辑，并将提示信息反馈给用户
     */
    public String validate(CommandContext commandContext, Long processInstanceId, Long taskId, String addSignType,
        String addSignDealType, Long ownerId) {

        // The general checks run first, and any non-empty message ends validation at once, so the
        // flow-count rule is only reached for an existing task that the caller may act on.
        String ret = validate(commandContext, processInstanceId, taskId, addSignType, ownerId);
        if (WfUtils.isNotEmpty(ret)) {
            return ret;
        }
        return validateForkJoinYzj(commandContext, processInstanceId, taskId, addSignType, addSignDealType);
    }

    /**
     * 校验：加签处理类型为会审（yzj）时，节点的出口线、入口线数量
     *
     * @param commandContext 关联的命令上下文
     * @param processInstanceId 流程实例ID
     * @param taskId 当前任务ID
     * @param addSignType 加签类型
     * @param addSignDealType 加签处理类型
     * @return 提示信息
     */
    protected String validateForkJoinYzj(CommandContext commandContext, Long processInstanceId, Long taskId, String addSignType,
        String addSignDealType) {

        // Only the "yzj" deal type is restricted here; any other value, including null, passes
        // with null.
        if (!StringUtils.equals("yzj", addSignDealType)) {
            return null;
        }
        // These early returns mean that a missing id, task, model or node does not block the
        // request in this check; the five-argument validate has already reported a missing task.
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(processInstanceId)) {
            return null;
        }
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        if (taskEntity == null) {
            return null;
        }
        String activityId = taskEntity.getTaskDefinitionKey();
        // The model is resolved from the process instance id alone, and the task's definition key
        // selects the node in the main process.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
        if (bpmnModel == null) {
            return null;
        }
        FlowElement flowElement = bpmnModel.getMainProcess().getFlowElement(activityId);
        // An unknown activity id, or an element that is not a node, gives null and the check
        // passes.
        if (!(flowElement instanceof FlowNode)) {
            return null;
        }
        FlowNode currentNode = (FlowNode)flowElement;

        // After-sign is rejected only when getFork is TRUE (null counts as false) and at least two
        // static outgoing flows exist. For example, a fork node with two static and one dynamic
        // outgoing flow counts 2 and is rejected, while a non-fork node with three outgoing flows
        // passes.
        if (StringUtils.equals("addsignafter", addSignType) && Boolean.TRUE.equals(((FlowNode)flowElement).getFork()) && countStaticFlows(currentNode.getOutgoingFlows()) >= 2) {
            return ResManager.loadKDString("当前节点有多条出口线，不支持后加签会审节点。", "TaskAddSignValidate_8", "bos-wf-engine", new Object[0]);
        }
        // Before-sign is rejected when the node has two or more static incoming flows, whatever
        // its fork flag.
        if (StringUtils.equals("addsignbefore", addSignType) && countStaticFlows(currentNode.getIncomingFlows()) >= 2 ) {
            return ResManager.loadKDString("当前节点有多条入口线，不支持前加签会审节点。", "TaskAddSignValidate_9", "bos-wf-engine", new Object[0]);
        }
        return null;
    }

    /**
     * 计算流程连接中静态线的数量
     *
     * @param flows List
     * @return  int
     */
    private int countStaticFlows(List<SequenceFlow> flows) {
        // A null list counts as zero, and only flows whose isDynamic is false are counted, so a
        // node with one static and several dynamic flows counts 1.
        if (flows == null) {
            return 0;
        }
        int count = 0;
        for (SequenceFlow flow: flows) {
            if (!flow.isDynamic()) {
                count++;
            }
        }
        return count;
    }

    /**
     * <h1>加签校验，规则：</h1><br>
     * <li>任务ID不能为空，任务必须存在 <br>
     * <li>当前用户必须是任务的参与人（SSCApprove 类任务除外） <br>
     * <li>会审节点不支持后加签
     * <br/>
     *
     * @param commandContext 关联的命令上下文
     * @param processInstanceId 流程实例ID
     * @param taskId 当前任务ID
     * @param addSignType 加签类型
     * @param ownerId 处理人，该参数为空时，所有者为当前用户
     * @return 提示信息 提示信息为空则表示加签可以进行，否则将不继续执行加签逻辑，并将提示信息反馈给用户
     */
    public String validate(CommandContext commandContext, Long processInstanceId, Long taskId, String addSignType,
        Long ownerId) {
        // The activity id is set only from a found task and is then passed on to
        // validateByProcinstId.
        String activityId = null;
        String ret;

        if (WfUtils.isNotEmpty(taskId)) {
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task != null) {
                Set<Long> participants = task.getParticipants();
                activityId = task.getTaskDefinitionKey();
                // When no owner is given, the current request user id is converted to a Long so it
                // can be matched against the task's participant ids.
                Long id = ownerId == null ? Long.valueOf(RequestContext.get().getUserId()) : ownerId;
                // The category comparison ignores case, so an SSCApprove-category task skips the
                // participant test entirely.
                if (participants.contains(id) || "SSCApprove".equalsIgnoreCase(task.getCategory())) {
                    // 校验流程实例是否存在、是否结束、数据是否准备好
                    ret = validateByProcinstId(commandContext, processInstanceId, activityId, addSignType);
                    if (WfUtils.isNotEmpty(ret)) {
                        return ret;
                    }
                    // 校验执行实例是否存在
                    ExecutionEntity execution = getExecutionEntity(commandContext, taskId);
                    if (execution == null) {
                        return ResManager.loadKDString("无法找到可加签的执行实例。", "TaskAddSignValidate_6",
                            "bos-wf-engine", new Object[0]);
                    }
                    TaskEntity currentTask = execution.getCurrentTask();
                    // The after-sign ban is based on the category of the execution's current task,
                    // not on the addSignDealType argument.
                    if (BpmnModelUtil.instanceofYunzhijiaTask(currentTask.getCategory())
                        && "addsignafter".equals(addSignType)) {
                        return ResManager.loadKDString("会审节点不支持后加签。", "TaskAddSignValidate_7", "bos-wf-engine", new Object[0]);
                    }
                } else {
                    return ResManager.loadKDString("您已不是该任务的参与人，任务可能已处理。", "TaskAddSignValidate_1",
                        "bos-wf-engine", new Object[0]);
                }
            } else {
                return ResManager.loadKDString("当前任务不存在，可能已处理。", "TaskAddSignValidate_0", "bos-wf-engine", new Object[0]);
            }
        } else {
            // Messages are returned in a fixed order: empty task id, then missing task, then
            // non-participant, then any failure from the later checks.
            return ResManager.loadKDString("加签的“任务ID”不能为空。", "TaskAddSignValidate_10", "bos-wf-engine", new Object[0]);
        }
        return null;
    }

    /**
     * 校验流程实例是否存在、是否结束、数据是否准备好
     *
     * @param commandContext 关联的命令上下文
     * @param processInstanceId 流程实例ID
     * @param activityId 节点ID
     * @param addSignType 加签类型
     * @return 提示信息
     */
    protected String validateByProcinstId(CommandContext commandContext, Long processInstanceId, String activityId,
        String addSignType) {
        // The process instance id is checked only after the task checks succeed, because this
        // method is reached only from inside the participant branch.
        if (WfUtils.isEmpty(processInstanceId)) {
            // 加签的“流程实例ID”不能为空
            return ResManager.loadKDString("加签的“流程实例ID”不能为空。", "TaskAddSignValidate_11", "bos-wf-engine", new Object[0]);
        }
        // 校验流程是否结束
        HistoricProcessInstanceEntity hiProInstEntity = commandContext.getHistoricProcessInstanceEntityManager()
            .findById(processInstanceId);
        // The instance id is inserted into the localized text through the %s placeholder.
        if (hiProInstEntity == null) {
            // 流程实例“%s”不存在，请检查参数是否正确。TaskAddSignValidate_13
            return String
                .format(ResManager.loadKDString("流程实例“%s”不存在，请检查参数是否正确。", "TaskAddSignValidate_13", "bos-wf-engine", new Object[0]),
                    processInstanceId);
        }

        // Any non-null end time blocks the request, for before-sign as well as after-sign, even
        // though the message names after-sign.
        if (hiProInstEntity.getEndTime() != null) {
            // 流程已结束，不能后加签。
            return ResManager.loadKDString("流程已结束，不能后加签。", "TaskAddSignValidate_12", "bos-wf-engine", new Object[0]);
        }
        // 流程数据是否准备好
        ProcessInstanceHandleState state = commandContext.getProcessEngineConfiguration().getRepositoryService()
            .isProcessInstanceHandled(processInstanceId);
        // A null state, or any state other than NOTEXIST and ISRUNNING, lets validation continue.
        if (state != null) {
            if (ProcessInstanceHandleState.NOTEXIST == state) { // 流程不存在
                return ResManager.loadKDString("该流程实例已删除，请刷新。", "TaskAddSignValidate_3", "bos-wf-engine", new Object[0]);
            } else if (ProcessInstanceHandleState.ISRUNNING == state) { // 流程正在运行
                return ResManager.loadKDString("该流程实例正在运行，请稍后再试。", "TaskAddSignValidate_4", "bos-wf-engine", new Object[0]);
            }
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
        FlowElement flowElement = bpmnModel.getMainProcess().getFlowElement(activityId);
        if (flowElement instanceof AuditTask) {
            AuditTask currentNode = (AuditTask)flowElement;
            int staticOutgoingFlows = 0;
            List<SequenceFlow> outgoingFlows = currentNode.getOutgoingFlows();
            for (SequenceFlow sequenceFlow: outgoingFlows) {
                if (!sequenceFlow.isDynamic()) {
                    staticOutgoingFlows++;
                }
            }
        }
        return null;
    }

    /**
     * 获取当前执行实例
     *
     * @param commandContext 关联的命令上下文
     * @param taskId 任务ID
     * @return 执行实例
     */
    public ExecutionEntity getExecutionEntity(CommandContext commandContext, Long taskId) {
        // The execution is read from the task entity found by id; the caller treats a null
        // execution as "no execution to add-sign on".
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        return taskEntity.getExecution();
    }

    /**
     * 增加平台日志<br>
     * 如果传递的是带%s等格式化的描述信息，则args参数必须与描述信息中的%s等个数一致
     *
     * @param isClear    是否是清除后加签操作
     * @param desc       操作描述信息，可为空
     * @param args       描述中%s等参数，可为空
     */
    protected void addPlantformLog(boolean isClear, MultiLangEnumBridge desc, Object... args) {
        // The default label is the add-sign text; isClear replaces it with the clear-after-sign
        // text. The label is then logged under entity "wf_task" and operation key "addSign",
        // together with desc and its arguments.
        String op = ResManager.loadKDString("加签", "TaskAddSignValidate_14", "bos-wf-engine", new Object[0]);
        if (isClear) {
            op = ResManager.loadKDString("清除后加签", "TaskAddSignValidate_15", "bos-wf-engine", new Object[0]);
        }
        WfUtils.addOpLog("wf_task", "addSign", op, desc, args);
    }
}
