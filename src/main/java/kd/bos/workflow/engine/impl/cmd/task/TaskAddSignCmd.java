/*
 * Adds extra approvers ("add sign") to a running workflow, either before or after a user's own
 * task, or at a process node on an administrator's behalf. execute first calls validate, which
 * checks the add-sign type against the constructor used, the target task or instance, the
 * explanation text, and mode-specific data via validateForPerson or validateForNode. It then
 * rejects the request if the start-user filter rule drops any requested approver, and resumes
 * delegated tasks. Finally it dispatches to the matching before/after command, whose result string
 * is returned; a non-empty string from any earlier step is returned instead as the error message.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCallActivity;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;

/**
 * The constructor chosen fixes the mode: the task constructor sets taskId and isAdmin false, the
 * admin constructor sets procinstId, activityId and isAdmin true; the other identifiers stay null.
 */
public class TaskAddSignCmd implements Command<String>, Serializable {

    
    private static final long serialVersionUID = 1L;

    /**
     * Null when built with the admin constructor.
     */
    private Long taskId;

    /**
     * Replaced by the argument in both constructors, so the default instance is only seen before
     * construction finishes.
     */
    private AddSignInfo addSignInfo = new AddSignInfo();

    /**
     * Set only by the admin constructor and passed on to the admin before/after commands.
     */
    private String activityId;
    
    private Long procinstId;

    /**
     * Passed as the action key to ResumeDelegateTasksCmd so it knows delegated tasks are being
     * resumed for an add-sign.
     */
    public static final String ADDSIGNTASK = "addsignTask";

    /**
     * Map key under which addSignInfo is handed to ResumeDelegateTasksCmd.
     */
    public static final String ADDSIGNINFO = "addSignInfo";
    
    /**
     * validate uses this to allow only the admin add-sign types for the admin constructor and only
     * the plain types for the task constructor.
     */
    private final Boolean isAdmin;

    public TaskAddSignCmd(Long taskId, AddSignInfo addSignInfo) {
        this.taskId = taskId;
        this.addSignInfo = addSignInfo;
        this.isAdmin = Boolean.FALSE;
    }

    public TaskAddSignCmd(Long procInsId, String activityId, AddSignInfo addSignInfo) {
        this.procinstId = procInsId;
        this.addSignInfo = addSignInfo;
        this.activityId = activityId;
        this.isAdmin = Boolean.TRUE;
    }

    @Override
    public String execute(CommandContext commandContext) {
        /**
         * 加签之前的参数验证
         */
        String result = validate(commandContext);
        // validate returns null when every check passes, so any non-empty text stops the command
        // here.
        if (WfUtils.isNotEmpty(result)) {
            return result;
        }

        /** 检测加签人中是否有被剔除的流程发起人 */
        Map<String, Object> paramMap = new HashMap<>();
        String businessKey = null;
        // The task path reads the instance id and business key from the task; the admin path reads
        // the business key from the historic process instance and uses procinstId directly.
        if (taskId != null) {
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
            paramMap.put("processInstanceId", taskEntity.getProcessInstanceId());
            businessKey = taskEntity.getBusinessKey();
        } else {
            HistoricProcessInstanceEntity processInstEntity =
                commandContext.getHistoricProcessInstanceEntityManager().findById(procinstId);
            paramMap.put("processInstanceId", procinstId);
            businessKey = processInstEntity.getBusinessKey();
        }

        // A copy of the requested users is kept so it can be compared with the filtered list and
        // the removed users can be named.
        List<Long> initUserList = new ArrayList<>(addSignInfo.getUserIds());
        List<Long> filterUserList =
            ProcInstStrartUserFilterRuleService.filterProcessInstStartUser(paramMap, null, businessKey, addSignInfo.getUserIds());
        // Example: three users are requested and the filter returns two, so the sizes differ and
        // the request fails naming the removed user; an empty filtered list also fails.
        if (WfUtils.isEmptyForCollection(filterUserList) || filterUserList.size() != initUserList.size()) {
            ILocaleString filterUserName = ProcInstStrartUserFilterRuleService.getFilterUserName(initUserList, filterUserList);
            String taskAddSignCmd40 = ResManager.loadKDString(
                "加签失败。原因：流程属性“审批人和业务发起人相同时处理方式控制”设置为“将发起人从审批人中剔除”，"
                    + "接收人【%s】为发起人，不可设置为审批人。", "TaskAddSignCmd_40", "bos-wf-engine",
                new Object[0]);
            // The localized template contains one %s, filled with the names of the users the
            // filter removed.
            result = String.format(taskAddSignCmd40, filterUserName);
            return result;
        }

        /**
         * 恢复已委托任务
         */
        Map<String, Object> params = new HashMap<>();
        params.put(TaskAddSignCmd.ADDSIGNINFO, addSignInfo);
        // Runs in the same command context before any approvers are added, receiving the add-sign
        // info through the params map.
        new ResumeDelegateTasksCmd(taskId, TaskAddSignCmd.ADDSIGNTASK, params).execute(commandContext);

        String addSignType = addSignInfo.getAddSignType();

        // Task-level types reload the task by taskId to get the process instance the before/after
        // command works on.
        if ("addsignafter".equals(addSignType)
            || "addsignbefore".equals(addSignType)) {
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            Long processInstanceId = task.getProcessInstanceId();
            if ("addsignafter".equals(addSignType)) {
                result = new TaskAddSignAfterCmd(processInstanceId, taskId, addSignInfo).execute(commandContext);
            } else if ("addsignbefore".equals(addSignType)) {
                // Only the before-add path gathers async compensation data for the task, after the
                // sub-command has run.
                result = new TaskAddSignBeforeCmd(processInstanceId, taskId, addSignInfo).execute(commandContext);
                /**
                 * 前加签提交补偿信息
                 */
                gatherAsyncCompensationData(commandContext, task);
            }
            // Applied after either the before or the after branch, so the historic record's
            // present assignee is refreshed from the task's execution.
            BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);
        } else if ("addsignafterbyadmin".equals(addSignType)) {
            // The admin type is rewritten to the plain type on the shared addSignInfo before the
            // admin command receives it.
            addSignInfo.setAddSignType("addsignafter");
            result = new TaskAddSignAfterByAdminCmd(procinstId, activityId, addSignInfo).execute(commandContext);
        } else if ("addsignbeforebyadmin".equals(addSignType)) {
            addSignInfo.setAddSignType("addsignbefore");
            result = new TaskAddSignBeforeByAdminCmd(procinstId, activityId, addSignInfo).execute(commandContext);
        }
        // validate guarantees the type is one of the four handled values, so one branch has set
        // result by this point.
        return result;
    }

    /**
     * 按人加签的验证
     */
    private String validateForPerson() {
        // Returns null when the person-mode data is acceptable, otherwise the first localized
        // error found.
        List<Long> userIds = addSignInfo.getUserIds();
        if (userIds == null || userIds.isEmpty()) {
            return ResManager.loadKDString("“加签人”不能为空。", "TaskAddSignCmd_4", "bos-wf-engine", new Object[0]);
        }

        String addSignDealType = addSignInfo.getAddSignDealType();
        // validateAddSignDealType returns true for an unknown value, so this rejects any deal type
        // other than one, anyone, seq or yzj.
        if (WfUtils.isEmpty(addSignDealType) || validateAddSignDealType(addSignDealType)) {
            return ResManager.loadKDString("加签审批方式不正确。", "TaskAddSignCmd_5", "bos-wf-engine", new Object[0]);
        }

        String yzjType = addSignInfo.getYzjType();
        // A yzj deal type additionally requires the countersign mode to be passByOne or
        // oneVoteVeto.
        if ("yzj".equals(addSignDealType) && (WfUtils.isEmpty(yzjType)
            || !("passByOne".equals(yzjType) || "oneVoteVeto".equals(yzjType)))) {
            return ResManager.loadKDString("请验证会审模式是否正确。", "TaskAddSignCmd_6", "bos-wf-engine", new Object[0]);
        }
        return null;

    }

    /**
     * 按照流程节点加签的验证
     */
    private String validateForNode(CommandContext commandContext) {
        // Node mode can only add a sub-process call activity that binds an existing definition to
        // the same bill entity as the current task.
        WFCallActivity wfFlowNode = addSignInfo.getWfFlowNode();
        // Because the declared type is already WFCallActivity, this test fails only for a null
        // node.
        if (!(wfFlowNode instanceof WFCallActivity)) {
            return ResManager.loadKDString("节点类型加签只能加签子流程节点。", "TaskAddSignCmd_9", "bos-wf-engine",
                new Object[0]);
        }
        WFCallActivity wfCallActivity = wfFlowNode;
        String entityNumber = wfCallActivity.getEntityNumber();
        String calledWay = wfCallActivity.getCalledWay();
        Long callProcessId = wfCallActivity.getCallProcessId();
        // Without a referenced process id no other node checks are run.
        if (!WfUtils.isNotEmpty(callProcessId)) {
            return ResManager.loadKDString("引用流程为空。", "TaskAddSignCmd_10", "bos-wf-engine", new Object[0]);
        } else {
            TaskEntity task = null;
            
            // An admin after-add without a task id uses the first task of the instance; an admin
            // before-add without a task id leaves task null and gets the "already processed"
            // message below.
            if (WfUtils.isEmpty(taskId) && "addsignafterbyadmin".equals(addSignInfo.getAddSignType())) {
                List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(procinstId);
                if (tasks != null && !tasks.isEmpty()) {
                    task = tasks.get(0);
                }
            } else if (WfUtils.isNotEmpty(taskId)) {
                // Only the entity number and process definition id columns are loaded, which is
                // all the following checks read.
                task = commandContext.getTaskEntityManager().findById(taskId, "entitynumber,processdefinitionid");
            }
            if (task == null) {
                return ResManager.loadKDString("任务已被处理，请检查。", "TaskAddSignCmd_20", "bos-wf-engine", new Object[0]);
            }
            // The sub-process must be bound to the same bill entity as the task, e.g. both must
            // carry the same entity number.
            if (WfUtils.isEmpty(entityNumber) || !entityNumber.equals(task.getEntityNumber())) {
                return ResManager.loadKDString("子流程的单据必须和主流程一致。", "TaskAddSignCmd_12", "bos-wf-engine",
                    new Object[0]);
            } else if (!"bindByProdefId".equals(calledWay)) {
                return ResManager.loadKDString("子流程引用方式应该为：子流程绑定。", "TaskAddSignCmd_13", "bos-wf-engine",
                    new Object[0]);
            } else {
                // The id and the key are checked with separate existence queries, so both must
                // match some process definition.
                QFilter[] callProcessIdQFilters = new QFilter[] {new QFilter("id", "=", callProcessId)};
                QFilter[] callProcessNumberQFilters =
                    new QFilter[] {new QFilter("key", "=",
                        wfCallActivity.getCallProcessNumber())};
                if (!(commandContext.getProcessDefinitionEntityManager().exist(callProcessIdQFilters)
                    && commandContext.getProcessDefinitionEntityManager().exist(callProcessNumberQFilters))) {
                    return ResManager.loadKDString("引用的子流程不存在。", "TaskAddSignCmd_14", "bos-wf-engine",
                        new Object[0]);
                }
            }

        }
        return null;
    }

    /**
     * 提交异步补偿信息
     */
    private void gatherAsyncCompensationData(CommandContext commandContext, TaskEntity task) {
        // Delegates to the engine configuration's TaskHelper for the given task.
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        taskHelper.gatherAsyncCompensationData(task);
    }

    /**
     * 加签参数验证
     */
    private String validate(CommandContext commandContext) {
        String addSignType = addSignInfo.getAddSignType();
        boolean isTypeEmpty = WfUtils.isEmpty(addSignType);
        boolean adminScope = "addsignafterbyadmin".equals(addSignType) 
                || "addsignbeforebyadmin".equals(addSignType);
        boolean generalScope = "addsignafter".equals(addSignType) 
                || "addsignbefore".equals(addSignType);
        // Example: the task constructor with type addsignafterbyadmin fails the first test because
        // isAdmin is false, then fails the second because the type is not a plain type.
        if (isTypeEmpty || (isAdmin && !adminScope)) {
            return ResManager.loadKDString("addSignType不能为空且是下面中的（“addsignafterbyadmin”）一种。", "TaskAddSignCmd_22", "bos-wf-engine",
                new Object[0]);
        } else if (isTypeEmpty || (!isAdmin && !generalScope)) {
            return ResManager.loadKDString("addSignType不能为空且是下面（“addsignbefore”、“addsignafter”）中的一种。", "TaskAddSignCmd_3",
                "bos-wf-engine", new Object[0]);
        } else {
            // Admin types need an instance id and a node id; plain types need a task that exists
            // and passes the state and node checks.
            if (adminScope) {
                if (WfUtils.isEmpty(procinstId)) {
                    return ResManager.loadKDString("“流程实例”不能为空。", "TaskAddSignCmd_7", "bos-wf-engine", new Object[0]);
                }
                if (WfUtils.isEmpty(activityId)) {
                    return ResManager.loadKDString("该节点ID不能为空，请验证。", "TaskAddSignCmd_8", "bos-wf-engine", new Object[0]);
                }
            } else {
                if (WfUtils.isEmpty(taskId)) {
                    return ResManager.loadKDString("“任务ID”不能为空。", "TaskAddSignCmd_0", "bos-wf-engine", new Object[0]);
                } else {
                    TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
                    if (task == null) {
                        return ResManager.loadKDString("任务不存在，请检查。", "TaskAddSignCmd_21", "bos-wf-engine",
                            new Object[0]);
                    }
                    // Tasks whose process instance is in the suspended state cannot receive added
                    // approvers.
                    if (ManagementConstants.SUSPENDED.getStateCode().equals(commandContext.getExecutionEntityManager()
                        .findProcessInstanceById(task.getProcessInstanceId()).getSuspensionState())) {
                        return ResManager.loadKDString("已挂起的任务不允许加签。", "TaskAddSignCmd_16", "bos-wf-engine",
                            new Object[0]);
                    }

                    // The model is resolved for both the definition and the instance, and
                    // business-flow processes are refused.
                    BpmnModel model = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
                    if (BpmnModelUtil.isBizFlow(model.getMainProcess().getProcessType())) {
                        return ResManager.loadKDString("业务流不允许加签。", "TaskAddSignCmd_15", "bos-wf-engine",
                            new Object[0]);
                    }
                    FlowElement flowElement = model.getFlowElement(task.getTaskDefinitionKey());
                    // Categories identified as plain user tasks are refused outright.
                    if (BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
                        return ResManager.loadKDString("当前节点不允许加签。", "TaskAddSignCmd_17", "bos-wf-engine",
                                new Object[0]);
                    }
                    // Categories listed in the configured map skip the check; an audit task
                    // otherwise must have countersigning enabled, and its flow element is cast to
                    // AuditTask to read that flag.
                    Map<String, String> noNeedMap = WfConfigurationUtil.noNeedCheckAddSignNodeTypes();
                    if (!noNeedMap.containsKey(task.getCategory())) {
                        if (BpmnModelUtil.instanceofAuditTask(task.getCategory())
                            && !((AuditTask)flowElement).isCountersigned()) {
                            return ResManager.loadKDString("当前节点未打开加签设置。", "TaskAddSignCmd_18", "bos-wf-engine",
                                    new Object[0]);
                        }
                    } 

                }
            }
            // The explanation must include text for the current request's language, not just any
            // language.
            Map<String, String> addSingMsg = addSignInfo.getAddSingMsg();
            if (addSingMsg == null || addSingMsg.isEmpty()
                || addSingMsg.get(RequestContext.get().getLang().toString()) == null) {
                return ResManager.loadKDString("“加签说明”不能为空。", "TaskAddSignCmd_2", "bos-wf-engine", new Object[0]);
            }

            // Modes other than person or node pass validation with no further checks.
            String addSignMod = addSignInfo.getAddSignMod();
            // 按人加签，需要验证的信息
            if ("person".equals(addSignMod)) {
                return validateForPerson();
            } else if ("node".equals(addSignMod)) {
                return validateForNode(commandContext);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns true when the value is invalid and false when it is one of the four accepted deal
     * types.
     */
    private boolean validateAddSignDealType(String addSignDealType) {
        if (!"one".equals(addSignDealType)
            && !"anyone".equals(addSignDealType)
                && !"seq".equals(addSignDealType)
                    && !"yzj".equals(addSignDealType)) {
            return true;
        }
        return false;
    }

}
