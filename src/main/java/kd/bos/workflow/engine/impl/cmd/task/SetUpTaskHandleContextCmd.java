/*
 * Builds the TaskHandleContext a user gets when opening a task form. The superclass first fills in
 * the task and agent data. This command then attaches the BPMN model and the current user-task
 * element, and sets the onlyView and billView flags. For composite-task nodes it also collects a
 * map of related task element descriptions keyed by task id. It ends by loading a fixed set of
 * process variables, plus any named in the procVariableNames custom parameter, and copying the
 * main process documentation and start app id. With no task, or in the caption scene, the context
 * is returned straight after the superclass step.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.api.DefaultWorkflowElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Runs inside the engine's command context; the superclass supplies the agent data loading and the
 * caption-scene check that execute relies on.
 */
public class SetUpTaskHandleContextCmd extends SetUpAgentTaskHandleContext
        implements Command<TaskHandleContext> {

    private static final long serialVersionUID = 4301977701081221479L;
    /**
     * Request parameters; they go to the superclass and are read again in loadVariables for the
     * procVariableNames custom entry.
     */
    private TashHandleParam param = null;

    public SetUpTaskHandleContextCmd(TashHandleParam param) {
        this.param = param;
    }

    @Override
    public TaskHandleContext execute(CommandContext commandContext) {
        TaskHandleContext context = new TaskHandleContext();
        // 代办人进入待办提单时，获取数据等处理
        super.getAgentTaskHandleContextData(commandContext, param, context);
        TaskInfo taskInfo = context.getTask();

        // In the caption scene the model, the view flags and the variables are not loaded at all.
        boolean isGetCaption = super.isGetCaptionScene(param);

        // without a task, or when only the caption is needed, return the context as it is
        if (!(taskInfo != null && !isGetCaption)) {
            return context;
        }

        // The model is looked up by both definition id and instance id and may be null; the later
        // uses below check for that before touching it.
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(taskInfo.getProcessDefinitionId(),
                taskInfo.getProcessInstanceId());
        context.setBpmnModel(model);
        // The element comes from the task definition key and is cast to UserTask; a null model
        // leaves it null, which onlyView treats as view-only.
        UserTask elem = model == null ? null : (UserTask)model.getFlowElement(taskInfo.getTaskDefinitionKey());
        context.setFlowElement(elem);

        boolean isOnlyView = onlyView(elem);
        // if task element not audit task,set onlyview is true
        if (isOnlyView) {
            // Only ever sets true here, so an onlyView value the superclass already set to true is
            // kept.
            context.setOnlyView(Boolean.TRUE);
        }
        // if onlyview is true,set the billview is true
        if (context.getOnlyView()) {
            context.setBillView(Boolean.TRUE);
        }
        // if onlyview is false and the participant of
        // the task,set the billview = onlyview
        // if onlyview is false and the not the participant of the task,and if
        // the billsetting is fieldmodified,
        // and if the autocoordinate is also field modified,set the billview is
        // false
        else {

            // 如果当前用户为该任务参与人
            // 那么billView为true表示当前用户可处理任务，false表示当前用户不可处理
            // 如果协办任务，则需要通过协办设置的字段是否改变，来决定是否显示。
            boolean isPartipant = context.getTaskParticipant();
            // On this branch onlyView is false, so a participant gets billView false.
            if (isPartipant)
                context.setBillView(context.getOnlyView());
            else if (model != null && context.getTaskCoordinate()) {
                UserTask userTask = (UserTask)model.getFlowElement(taskInfo.getTaskDefinitionKey());
                if (userTask.getBillSetting() != null && userTask.getBillSetting().isFieldModified()
                        && userTask.getAutoCoordinateModel() != null
                        && userTask.getAutoCoordinateModel().isAutoCoordianteFieldModify()) {
                    context.setBillView(Boolean.FALSE);
                }
            }
        }

        /**
         * 组合任务时表单需要显示当前任务节点和组合任务节点中的任务信息
         */
        if (elem != null && elem.isCompositeTasks()) {
            // Keyed by task id; the current task is put in last, so it replaces any entry with the
            // same id returned by the lookup.
            Map<Long, DefaultWorkflowElement> relateTaskInfos = new HashMap<>();
            List<HistoricTaskInstanceEntity> taskEntities = commandContext.getHistoricTaskInstanceEntityManager()
                    .findCompositeTasksByTaskId(taskInfo.getId(), taskInfo.getProcessInstanceId());
            if (taskEntities != null && !taskEntities.isEmpty()) {
                // Each related historic task is described by its own element in the same model,
                // and counts as finished when it has an end time.
                for (HistoricTaskInstanceEntity task : taskEntities) {
                    if (model != null) {
                        FlowElement flowElement = model.getFlowElement(task.getTaskDefinitionKey());
                        DefaultWorkflowElement defaultWorkflowElement = new DefaultWorkflowElement();
                        defaultWorkflowElement.setId(flowElement.getId());
                        defaultWorkflowElement.setName(flowElement.getName());
                        defaultWorkflowElement.setType(flowElement.getType());
                        defaultWorkflowElement.setNumber(flowElement.getNumber());
                        defaultWorkflowElement.setFinished(task.getEndTime() != null);
                        defaultWorkflowElement.setBizIdentifyKey(flowElement.getBizIdentifyKey());
                        // Form keys are copied only for user-task elements that carry a bill
                        // setting.
                        if (flowElement instanceof UserTask && ((UserTask)flowElement).getBillSetting() != null) {
                            defaultWorkflowElement.setFormKey(((UserTask)flowElement).getBillSetting().getFormKey());
                            defaultWorkflowElement
                                    .setMobileFormKey(((UserTask)flowElement).getBillSetting().getMobilFormKey());
                        }
                        relateTaskInfos.put(task.getId(), defaultWorkflowElement);
                    }
                }
            }

            DefaultWorkflowElement defaultWorkflowElement = new DefaultWorkflowElement();
            defaultWorkflowElement.setId(elem.getId());
            defaultWorkflowElement.setName(elem.getName());
            defaultWorkflowElement.setType(elem.getType());
            defaultWorkflowElement.setNumber(elem.getNumber());
            defaultWorkflowElement.setBizIdentifyKey(elem.getBizIdentifyKey());
            if (elem.getBillSetting() != null) {
                defaultWorkflowElement.setFormKey(elem.getBillSetting().getFormKey());
                defaultWorkflowElement.setMobileFormKey(elem.getBillSetting().getMobilFormKey());
            }
            // Finished is set only when the current task is a historic entity; a runtime task
            // leaves the flag at the element's default.
            if (taskInfo instanceof HistoricTaskInstanceEntity) {
                defaultWorkflowElement.setFinished(((HistoricTaskInstanceEntity)taskInfo).getEndTime() != null);
            }
            relateTaskInfos.put(taskInfo.getId(), defaultWorkflowElement);
            context.setRelateTaskInfos(relateTaskInfos);
        }

        Long procInstanceId = taskInfo.getProcessInstanceId();
        // get the proc,local and busines varviales to context
        loadVariables(commandContext, context, procInstanceId);

        if (null != model) {
            kd.bos.workflow.bpmn.model.Process process = model.getMainProcess();
            if (null != process) {
                context.setDocumentation(process.getDocumentation());
            }
        }
        if (null != taskInfo && WfUtils.isNotEmpty(taskInfo.getProcessInstanceId())) {
            // appnumber is one of the default names loaded above, so the start app id is set
            // whenever that process-level variable exists and is not empty.
            Object startAppIdObj = context.getVaraibleValue("appnumber");
            if (WfUtils.isNotEmptyString(startAppIdObj)) {
                context.setStartAppId(startAppIdObj.toString());
            }
        }
        return context;
    }

    /**
     * 加载工作流引擎变量到TaskhandleContext
     *
     * @param commandContext
     * @param context
     * @param procInstanceId
     */
    private void loadVariables(CommandContext commandContext, TaskHandleContext context, Long procInstanceId) {
        // Default names are always loaded, and a custom list is put in front; e.g.
        // procVariableNames "a,b" gives a, b, appnumber, pageParameter, isCrossTenant,
        // crossTenantInfo.
        String defName = String.format("%s,%s,%s,%s", "appnumber", "pageParameter",
                "isCrossTenant", "crossTenantInfo");
        String procVariableNames = (String)this.param.getCustomParam("procVariableNames");
        if (WfUtils.isNotEmpty(procVariableNames)) {
            defName = procVariableNames + "," + defName;
        }
        // define need load variavles
        String[] names = defName.split(",");
        List<ValueFields> variables = null;

        /**
         * 待办时先取运行时变量，取不到再取历史变量
         */
        if ("toHandle".equals(context.getType())) {
            variables = commandContext.getVariableInstanceEntityManager()
                    .findVariableInstancesByProcessInstanceId(procInstanceId, names);
        }
        if (variables == null || variables.isEmpty()) {
            variables = commandContext.getHistoricVariableInstanceEntityManager()
                    .findHistoricVariableInstancesByProcessInstanceId(procInstanceId, names);
        }
        // Process-level values go in first and the task-local pageParameter second, so a
        // pageParameter set on this task replaces the process-level one.
        Map<String, Object> tmp = new HashMap<>();
        // split the process variable and local variable to the tmp
        splitProcessInstanceVals(tmp, variables, Arrays.asList(names), procInstanceId);
        splitTaskInstanceVals(tmp, variables, Collections.singletonList("pageParameter"),
                context.getTaskId());
        // put the page parameter to the Task handle context
        context.setPageParameter((String)tmp.get("pageParameter"));
        // put the var to the context
        context.setVariables(tmp);
    }

    /**
     * 拆分任务设置的变量
     *
     * @param tmp
     * @param variables
     * @param varName
     * @param taskId
     */
    private void splitTaskInstanceVals(Map<String, Object> tmp, List<ValueFields> variables, Collection<String> varName,
            Long taskId) {
        // A null list adds nothing; only rows bound to the given task id whose name is in varName
        // are copied.
        if (variables != null) {
            for (ValueFields val : variables) {
                if (val.getTaskId() != null && val.getTaskId().equals(taskId) && varName.contains(val.getName_2())) {
                    tmp.put(val.getName_2(), val.getValue());
                }
            }
        }
    }

    /**
     * 拆分流程级变量
     *
     * @param tmp
     * @param variables
     * @param varName
     * @param procInstanceId
     */
    private void splitProcessInstanceVals(Map<String, Object> tmp, List<ValueFields> variables,
            Collection<String> varName, Long procInstanceId) {
        // Copies rows of this process instance that have no task id and a requested name; a later
        // row with the same name replaces an earlier one.
        if (variables != null) {
            for (ValueFields val : variables) {
                if (val.getProcessInstanceId() != null && val.getProcessInstanceId().equals(procInstanceId)
                        && val.getTaskId() == null && varName.contains(val.getName_2())) {
                    tmp.put(val.getName_2(), val.getValue());
                }
            }
        }
    }

    /**
     * 非审批节点只能查看
     *
     * @param elem
     * @return
     */
    private boolean onlyView(UserTask elem) {
        // A missing element or an empty type counts as view-only.
        if (null == elem) {
            return true;
        }
        String elementType = elem.getType();
        if (WfUtils.isEmpty(elementType)) {
            return true;
        }
        // Four element types count as approval nodes; every other type is view-only.
        boolean isAuditFlow = "UserTask".equals(elementType)
                || "AuditTask".equals(elementType)
                || "YunzhijiaTask".equals(elementType)
                || "IDIAutoSmartApprove".equals(elementType);
        return !isAuditFlow;
    }
}
