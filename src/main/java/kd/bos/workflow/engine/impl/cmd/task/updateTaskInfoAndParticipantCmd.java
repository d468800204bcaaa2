/*
 * Replaces the participants of an existing task with a new list of user ids. execute checks its
 * input and saves the task. It deletes the task's runtime and historic identity links and adds
 * "participant" links for the new users. For a YunzhijiaTask element it also updates the
 * team-member variables on the parent task. It then deletes to-dos for removed users and creates
 * them for added ones. It fires "approverModify" task listeners and may publish a
 * participant-update event. Last, it refreshes the historic task's present assignee. The
 * participant set read before the links are replaced serves every later step as the old list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Description: 流程管理员动态调整审批人命令
 */
public class updateTaskInfoAndParticipantCmd implements Command<Object>, Serializable {
    private static final long serialVersionUID = -7483627450637339858L;
    /**
     * Must be a TaskEntity at runtime, since execute casts it; its id and parent task id are read.
     */
    private TaskInfo taskinfo;
    /**
     * New participant ids that replace the task's current participants; must not be null or empty.
     */
    private List<Long> userIds;

    public updateTaskInfoAndParticipantCmd(TaskInfo taskinfo, List<Long> userIds) {
        this.taskinfo = taskinfo;
        this.userIds = userIds;
    }

    /**
     * Always returns null; the work is done through side effects on the command context's
     * managers.
     */
    @Override
    public Object execute(CommandContext commandContext) {
        // Rejects a null task or one without an id before anything is written.
        if (WfUtils.isNullObject(taskinfo) || WfUtils.isEmpty(taskinfo.getId())) {
            throw new KDException(WFErrorCode.illegAlargumentException(), ResManager
                    .loadKDString("传入参数错误，TaskInfo为空或没有ID，请检查参数。", "updateTaskInfoAndParticipantCmd_1", "bos-wf-engine"));
        }

        if (CollectionUtil.isEmpty(userIds)) {
            throw new KDException(WFErrorCode.illegAlargumentException(), ResManager
                    .loadKDString("传入参数错误，userIDs不能为空，请检查参数。", "updateTaskInfoAndParticipantCmd_2", "bos-wf-engine"));
        }

        // A TaskInfo that is not a TaskEntity fails here with a ClassCastException.
        TaskEntity task = (TaskEntity)taskinfo;

        Long taskId = task.getId();

        // Read before the identity links are deleted, so it holds the old participants used by the
        // Yunzhijia sync, the to-do diff and the event payload.
        Set<Long> participants = task.getParticipants();

        commandContext.getTaskEntityManager().update(task);

        IdentityLinkEntityManager imgr = commandContext.getIdentityLinkEntityManager();
        // Runtime and historic links are both removed so only the new users remain linked, then
        // each new id gets a "participant" link.
        imgr.deleteIdentityLinksByTask(task);
        commandContext.getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByTaskId(taskId);
        task.addUserIdentityLinks(userIds, "participant");

        FlowElement elem;
        // The element is resolved from the definition and instance ids plus the task key, and is
        // reused by the listener calls below.
        elem = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
        String elementType = elem.getType();
        if ("YunzhijiaTask".equals(elementType)) {
            // 云之家
            updateYZJVariableInstance(commandContext, participants);
        }
        // 待办处理
        dealWithToDoInfo(task, new ArrayList<>(participants), userIds, commandContext);
        // 执行审批人变更监听
        if (JobUtil.isInJobThread()) {

            // Inside a job thread the listeners run at once; otherwise they are deferred to a
            // close listener, so they run only when the command context closes.
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners((UserTask)elem, task,
                "approverModify", TaskListenerInvocationType.NOTWITHDRAW);

        } else {
            // 加入close事件
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("updateTaskInfoAndParticipant") {

                @Override
                public void closed(CommandContext commandContext) {

                    commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners((UserTask)elem, task,
                        "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
                }

            });

        }
        // The event is published only when the dispatcher is enabled; the payload map is
        // serialized to JSON, carrying both the old participants and the new userIds.
        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            // 需要发布事件
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("taskId", task.getId());
            eventMap.put("busKey", task.getBusinessKey());
            eventMap.put("entityNum", task.getEntityNumber());
            eventMap.put("billNo", task.getBillNo());
            eventMap.put("oldParticipants", participants);
            eventMap.put("userIds", userIds);
            EventTriggerCmd etc = new EventTriggerCmd(TaskEventTypeEnum.UPDATE_TASK_PARTICIPANT_EVENT.getCode(), SerializationUtils.toJsonString(eventMap));
            etc.execute(commandContext);
        }

        // 处理【我已处理】的人员
        TaskEntity taskObject = commandContext.getTaskEntityManager().findById(taskId);
        // The task is reloaded by id and its execution is passed to BPMNUtil to update the
        // historic task's present assignee, with null as the second argument.
        BPMNUtil.updateHitaskInstPresentAssignee(taskObject.getExecution(), null);

        return null;
    }

    private void updateYZJVariableInstance(CommandContext commandContext, Set<Long> participants) {
        // 参与人变动时同步更新父任务上的参与人变量
        // 通过父任务id ，找到父任务
        Long parentTaskId = taskinfo.getParentTaskId();
        // Looks up the parent task by the parent id taken from taskinfo, since the team-member
        // variables live on the parent.
        TaskEntity parentTask = commandContext.getTaskEntityManager().findById(parentTaskId);
        Set<Long> updateParticipantIds = parentTask.getParticipants();
        // 更新teamMembers 信息，包括origin teamMembers，teamMemberNamesFormat,
        // teamMemberNames
        if (updateParticipantIds != null && updateParticipantIds.size() > 0) {
            if (participants != null) {
                // Compares order-free: old {1,2} and new [2,1] count as equal and leave the parent
                // untouched.
                boolean isEqual = participants.size() == userIds.size() && participants.containsAll(userIds) && userIds.containsAll(participants);
                if (!isEqual) {
                    // Removes old participants, then adds new ones. For example, parent {1,2,3},
                    // old {2} and new [4] give {1,3,4}. A user in both old and new survives
                    // because adds run after removes.
                    for (Long userId : participants) {
                        updateParticipantIds.remove(userId);
                    }
                    for (Long userId : userIds) {
                        updateParticipantIds.add(userId);
                    }
                    // 1. teamMembers
                    parentTask.setVariableLocal("teamMembers", WfUtils.listToString(updateParticipantIds, ","));

                    // 2. teamMemberNamesFormat
                    ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(parentTask, updateParticipantIds);
                    // The formatted names are stored as a JSON string of the locale value.
                    parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(participantNameFormater));

                    // 3. teamMemberNames
                    List<Long> updateParticipantNameList = new ArrayList<>(updateParticipantIds);
                    // Names are recomputed for the whole merged set, not only for the changed
                    // users.
                    ILocaleString updateParticipantName = commandContext.getProcessEngineConfiguration().getTaskHelper()
                        .getParticipantName(updateParticipantNameList);
                    parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(updateParticipantName));

                }
            }
        }
    }

    // 工作流消息待办处理：删除被移除审批人的待办，并为新增审批人创建待办
    private void dealWithToDoInfo(TaskEntity task, List<Long> originUsers, List<Long> newUsers, CommandContext commandContext) {
        // For example, origin [1,2] and new [2,3] delete the to-do for 1 here and create one for 3
        // below; users in both lists keep theirs.
        List<Long> originUsersToDelete = new ArrayList<>();
        for (Long originUser : originUsers) {
            if (!newUsers.contains(originUser)) {
                originUsersToDelete.add(originUser);
            }
        }
        if (!originUsersToDelete.isEmpty()) {
            commandContext.getMessageService().deleteToDo(task.getId(), originUsersToDelete);
        }
        // 创建 转办待办
        FlowElement flowElement;
        // Prefers the execution's current element; without an execution, the element is looked up
        // in the BPMN model by task definition key.
        if (task.getExecution() != null) {
            flowElement = task.getExecution().getCurrentFlowElement();
        } else {
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
            flowElement = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
        }
        // Only a UserTask with allowSendTodo set gets new to-dos, but deletions above happen
        // whatever the element type.
        if (flowElement instanceof UserTask) {
            UserTask userTask = (UserTask)flowElement;
            boolean isAllowSendToDo = userTask.isAllowSendTodo();
            if (isAllowSendToDo) {
                List<Long> transferIdsToCreate = new ArrayList<>();
                for (Long transferId : newUsers) {
                    if (!originUsers.contains(transferId)) {
                        transferIdsToCreate.add(transferId);
                    }
                }
                if (!transferIdsToCreate.isEmpty()) {
                    // 创建转签待办
                    commandContext.getMessageService().createTransferToDo(task.getId(), transferIdsToCreate);
                }
            }
        }
    }

}
