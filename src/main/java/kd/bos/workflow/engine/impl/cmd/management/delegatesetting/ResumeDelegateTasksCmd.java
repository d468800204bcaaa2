/*
 * Withdraws a delegated task. The current user must be the delegating owner, unless the scene is a
 * batch transfer. It then removes the delegated participants and coordinators and undoes the
 * records they left behind. execute hands the task id and scene to resumeDelegateTasks, which does
 * all the work inside the caller's CommandContext. That method first checks the historic links for
 * any delegation, then deletes links, comments, handle logs and rule relations, restores the
 * owner's own participant link, writes cancel comments, fires the resume listeners and clears
 * to-dos. The scene string changes three steps: the owner check, the parent-task member refresh,
 * and the update mode of the owner's link.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskUtils;

public class ResumeDelegateTasksCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 2773244749404519177L;

    private static Log logger = LogFactory.getLog(ResumeDelegateTasksCmd.class);

    /**
     * Task whose delegation is withdrawn; every query and delete below is scoped to it.
     */
    private Long taskId;

    /**
     * Stays null unless a constructor sets it; null matches none of the scene literals compared
     * below, so the default path applies.
     */
    private String scene = null;

    /**
     * Taken from the current user when the command is built; only the constructor with userId
     * replaces it.
     */
    private Long currentUserId = WfUtils.getCurrentUser();

    /**
     * Empty unless the three-argument constructor supplies a map; passed as-is to the resume
     * listeners.
     */
    private Map<String, Object> params = new HashMap<>();

    public ResumeDelegateTasksCmd(Long taskId) {
        this.taskId = taskId;
    }

    public ResumeDelegateTasksCmd(Long taskId, String scene) {
        this.taskId = taskId;
        this.scene = scene;
    }

    public ResumeDelegateTasksCmd(Long taskId, String scene, Map<String, Object> params) {
        this.taskId = taskId;
        this.scene = scene;
        this.params = params;
    }

    public ResumeDelegateTasksCmd(Long taskId, String scene, Long userId) {
        this.taskId = taskId;
        this.scene = scene;
        this.currentUserId = userId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The command has no result, so it always returns null.
        this.resumeDelegateTasks(commandContext, taskId, scene);
        return null;
    }

    private void resumeDelegateTasks(CommandContext commandContext, Long taskId, String scene) {
        logger.info("start resumeDelegateTasks");
        //获取原任务的委托人、协办人、加签人
        HistoricIdentityLinkEntityManager hiIdentityLinkManager = commandContext.getHistoricIdentityLinkEntityManager();
        // Every historic participant of the task. This list is also used later to find
        // coordinators that are no longer in the runtime links.
        List<HistoricIdentityLinkEntity> hiIdentitys = hiIdentityLinkManager.findParticipantsByTaskId(taskId,
                hiIdentityLinkManager.getSelectFields(), null);
        Set<Long> hiIdentityIds = new HashSet<>();
        for (HistoricIdentityLinkEntity hiIdentity : hiIdentitys) {
            if (WfUtils.isNotEmpty(hiIdentity.getDelegateId())) {
                hiIdentityIds.add(hiIdentity.getUserId());
            }
        }
        // If no historic link carries a delegate id, the task was never delegated, so nothing is
        // touched.
        if (hiIdentityIds.isEmpty()) {
            logger.info("hiIdentityIds value is null");
            return;
        }
        //获取委托任务的责任人
        Long ownerId = TaskDelegateUtil.getDelegateTaskOwnerId(taskId, currentUserId);
        logger.info(String.format("ownerId value is %s", ownerId));
        // These filters select the runtime links of this task that belong to the owner and still
        // have a delegate id. That set is read here, before any link is deleted, and is reused
        // later to delete handle logs.
        QFilter isExistParticipantForDelegate1 = new QFilter("taskid", "=", taskId);
        QFilter isExistParticipantForDelegate2 = new QFilter("ownerid", "=", ownerId);
        QFilter isExistParticipantForDelegate3 = new QFilter("delegateid", "is not null", null);
        QFilter[] isExistParticipantForDelegates = new QFilter[]{isExistParticipantForDelegate1, isExistParticipantForDelegate2, isExistParticipantForDelegate3};
        List<IdentityLinkEntity> delegatesParticipants = commandContext.getIdentityLinkEntityManager().findByQueryFilters(isExistParticipantForDelegates);
        //只有当前用户为责任人且存在委托参与人时才回收，批量转交场景除外
        if ((!currentUserId.equals(ownerId) || delegatesParticipants.isEmpty()) && !"worksBatchTransfer".equals(scene)) {
            return;
        }
        //处理委托逻辑
        logger.info("Real recovery");

        IdentityLinkEntityManager identityLinkManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> participants = identityLinkManager.findIdentityLinksByTaskId(taskId,
                identityLinkManager.getSelectFields());

        List<Long> delegateUserIds = new ArrayList<>(participants.size());
        List<IdentityLinkEntity> trustees = new ArrayList<IdentityLinkEntity>(participants.size());
        List<Long> trusteeIds = new ArrayList<>(participants.size());
        // Trustees are the owner's participant links with a positive delegate id. Their user ids
        // feed the to-do cleanup, the parent-task refresh and the add-sign cleanup.
        for (IdentityLinkEntity participant : participants) {
            if (ownerId.equals(participant.getOwnerId()) && "participant".equals(participant.getType())
                    && participant.getDelegateId() > 0l) {
                trustees.add(participant);
                trusteeIds.add(participant.getUserId());
                delegateUserIds.add(participant.getUserId());
            }
        }
        List<IdentityLinkEntity> coordinates = new ArrayList<IdentityLinkEntity>(participants.size());
        List<Long> coordinateIds = new ArrayList<>(participants.size());
        List<String> coordinateIdStrList = new ArrayList<>(participants.size());
        // Every runtime coordinator link counts, whoever its owner is; its user id goes into the
        // to-do list and the operation log text.
        for (IdentityLinkEntity participant : participants) {
            if ("coordinate".equals(participant.getType())) {
                coordinates.add(participant);
                coordinateIds.add(participant.getUserId());
                delegateUserIds.add(participant.getUserId());
                coordinateIdStrList.add(String.valueOf(participant.getUserId()));
            }
        }

        List<Long> processedCoordinateIds = new ArrayList<>(hiIdentitys.size());
        // Example: the history holds coordinators 3 and 4, but only 3 is still in the runtime
        // links. Then only 4 is added here, processedCoordinateIds becomes [4], and the log text
        // gets "3,4".
        for (HistoricIdentityLinkEntity hiIdentity : hiIdentitys) {
            if ("coordinate".equals(hiIdentity.getType())
                    && !coordinateIds.contains(hiIdentity.getUserId())) {
                delegateUserIds.add(hiIdentity.getUserId());
                coordinateIdStrList.add(String.valueOf(hiIdentity.getUserId()));
                processedCoordinateIds.add(hiIdentity.getUserId());
            }
        }

        //清除协办批注
        QFilter commentQFilter1 = new QFilter("taskid", "=", taskId);
        // Only coordination comments by coordinators that exist just in history are deleted; the
        // comments of runtime coordinators are kept.
        QFilter commentQFilter2 = new QFilter("userid", "in", processedCoordinateIds);
        QFilter commentQFilter3 = new QFilter("type", "=", "coordinate");
        QFilter[] commentQFilters = new QFilter[]{commentQFilter1, commentQFilter2, commentQFilter3};
        commandContext.getCommentEntityManager().deleteByFilters(commentQFilters);
        // The task is loaded so that its in-memory link list can be pruned alongside the deletions
        // below.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);

        //删除委托标志
        List<IdentityLinkEntity> delegateIdentitys = new ArrayList<IdentityLinkEntity>(trustees.size() + coordinates.size());
        delegateIdentitys.addAll(trustees);
        delegateIdentitys.addAll(coordinates);
        // For each trustee or coordinator, the link is deleted and removed from the task's
        // in-memory list. Without the removal, the parent-task refresh below would still see the
        // deleted users. Each user's delegate rule relation is deleted here as well.
        for (IdentityLinkEntity delegateIdentity : delegateIdentitys) {
            //6.1删除委托标志
            identityLinkManager.deleteIdentityLink(delegateIdentity, true);
            //6.2 任务内存态中也要同步删除
            task.getIdentityLinks().remove(delegateIdentity);
            logger.info(String.format("taskId is %s;userid is %s;", taskId, delegateIdentity.getUserId()));
            TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, delegateIdentity.getUserId(), "delegate");
        }

        // An automatic transfer leaves the parent task's member-name variables unchanged.
        if (!"autoTransfer".equals(scene)) {
            this.updateYzjTaskMemberInfoVariables(task, task.getIdentityLinks(), trusteeIds, commandContext);
        }

        logger.info("delete delegate flag over ");

        // 回收协办时，记录操作日志
        if (coordinateIdStrList != null && !coordinateIdStrList.isEmpty()) {
            WfUtils.addOpLog(
                    "wf_participant",
                    "taskCoordinateRequestWithdraw",
                    new MultiLangEnumBridge("撤回协办请求",
                            "TaskCoordinateRequestWithdrawCmd_0", "bos-wf-engine"),
                    new MultiLangEnumBridge(
                            "收回taskId为%1$s委托任务时，清除协办人id为 %2$s的协办",
                            "ResumeDelegateTasksCmd_0", "bos-wf-engine"),
                    taskId, String.join(",", coordinateIdStrList));
        }

        //清除被委托人的后加签信息
        if (!task.isBizTask() && DynProcessProcessorHelper.isNeedCleanAddSignAfterData(taskId, trusteeIds, commandContext)) {
            DynProcessProcessorHelper.clearAddsignAfterByTaskIdAndOwerId(task.getProcessInstanceId(), taskId, trusteeIds, commandContext);

            //任务取消后加签时记录操作日志
            WfUtils.addOpLog(
                    "wf_dynamicresource",
                    "clearAddSignAfter",
                    new MultiLangEnumBridge("清除后加签",
                            "ResumeDelegateTasksCmd_1", "bos-wf-engine"),
                    new MultiLangEnumBridge(
                            "清除taskId为%1$s的后加签",
                            "ResumeDelegateTasksCmd_2", "bos-wf-engine"),
                    taskId);
        }
        //收回委托时，删除委托的任务的已办
        List<Long> delegatesParticipantIds = new ArrayList<>(10);
        for (IdentityLinkEntity delegatesParticipant : delegatesParticipants) {
            delegatesParticipantIds.add(delegatesParticipant.getUserId());
        }
        QFilter taskHandleLogQFilter1 = new QFilter("taskId", "=", taskId);
        QFilter taskHandleLogQFilter2 = new QFilter("ownerId", "!=", ownerId);
        QFilter taskHandleLogQFilter4 = new QFilter("assigneeid", "in", delegatesParticipantIds);
        QFilter taskHandleLogQFilter3 = new QFilter("type", "=", "transfer");
        QFilter[] taskHandleLogQFilters = new QFilter[]{taskHandleLogQFilter1, taskHandleLogQFilter2, taskHandleLogQFilter4, taskHandleLogQFilter3};
        commandContext.getTaskHandleLogEntityManager().deleteByFilters(taskHandleLogQFilters);
        //删除规则映射表
        QFilter ruleTaskQFilter1 = new QFilter("taskid", "=", taskId);
        QFilter ruleTaskQFilter2 = new QFilter("ruletype", "=", "delegate");
        QFilter ruleTaskQFilter3 = new QFilter("userid", "not in", trusteeIds);
        QFilter[] ruleTaskQFilters = new QFilter[]{ruleTaskQFilter1, ruleTaskQFilter2, ruleTaskQFilter3};
        commandContext.getRuleTaskRelationEntityManager().deleteByFilters(ruleTaskQFilters);
        //6.3对没有真正委托给被委托人的占位参与人，去掉委托相关的信息
        for (IdentityLinkEntity participant : participants) {
            // This matches the owner's own participant link, which has no delegate id. Its trust
            // name and formatted trust name are cleared and it is shown again, so the task appears
            // as the owner's again.
            if (ownerId.equals(participant.getUserId())
                    && "participant".equals(participant.getType())
                    && participant.getDelegateId() == 0l) {
                participant.setTrustName(null);
                //委托的formatter字段一起清除
                participant.setTrustNameFormat(null);
                //恢复显示
                participant.setDisplay(Boolean.TRUE);

                boolean deleted = participant.isDeleted();
                // A completed task or a link already marked deleted is updated with the flag set
                // to false; any other case uses the default update.
                if ("task complete".equals(scene) || deleted) {
                    // 任务完成或参与人已删除时使用不带默认处理的更新
                    identityLinkManager.update(participant, false);
                } else {
                    identityLinkManager.update(participant);
                }

                //同步更新历史记录参与者委托人信息
                HistoricIdentityLinkEntity hiIdentity = hiIdentityLinkManager.findById(participant.getId());
                if (hiIdentity != null) {
                    hiIdentity.setTrustName(null);
                    hiIdentity.setTrustNameFormat(null);
                    //恢复显示
                    hiIdentity.setDisplay(Boolean.TRUE);
                    hiIdentityLinkManager.update(hiIdentity);
                }
            }
        }
        // Cancel comments are written only when the message system parameter asks for unhandled
        // tasks to be recorded and there is at least one trustee. There is one comment per
        // trustee, carrying that trustee's owner and delegate ids, inserted in a single batch.
        if (MessageSystemParamterUtils.recordUnDealTask() && task != null && !trustees.isEmpty()) {
            //产生取消操作批注
            List<CommentEntity> batchInsertComments = new ArrayList<>(trustees.size());
            for (IdentityLinkEntity trustee : trustees) {
                CommentEntity cancelComment = commandContext.getCommentEntityManager().createCancelComment(task, trustee.getUserId(), RequestContext.get().getClient(), 0, true);
                cancelComment.setOwnerId(trustee.getOwnerId());
                cancelComment.setDelegateId(trustee.getDelegateId());
                batchInsertComments.add(cancelComment);
            }
            commandContext.getCommentEntityManager().batchInsertComment(batchInsertComments, task, true);
        }

        // Listeners receive the trustee and coordinator links deleted above, along with the scene
        // and the caller's params.
        TaskDelegateUtil.dispatchTaskDelegateResumeListener(task, delegateIdentitys, scene, params);
        // To-dos are removed for trustees, runtime coordinators and coordinators that exist only
        // in history; a user in more than one group appears more than once in the list.
        if (!delegateUserIds.isEmpty()) {
            //清除待办，委托人，协办，参与均清除待办
            commandContext.getMessageService().deleteToDo(taskId, delegateUserIds, false, true);
        }
    }

    /**
     * Has no effect on a task without a parent. Otherwise it loads the links found by the parent
     * task id and drops those whose user is a trustee. It merges the remaining users' names and
     * formatted names into one locale string each, and stores both as JSON in the parent task's
     * local variables "teamMemberNames" and "teamMemberNamesFormat".
     */
    private void updateYzjTaskMemberInfoVariables(TaskEntity task, List<IdentityLinkEntity> participants, List<Long> trusteeIds, CommandContext commandContext) {
        if (WfUtils.isEmpty(task.getParentTaskId())) {
            return;
        }
        TaskEntity parentTask = task.getParentTaskInstance();
        List<IdentityLinkEntity> identityLinkEntitysForParent = commandContext.getIdentityLinkEntityManager().findIdentityLinksByParentTaskId(task.getParentTaskId());
        List<IdentityLinkEntity> remainingIdentityLinkEntitys = identityLinkEntitysForParent.stream().filter(s ->
                !trusteeIds.contains(s.getUserId())).collect(Collectors.toList());
        List<ILocaleString> names = new ArrayList<>(remainingIdentityLinkEntitys.size());
        List<ILocaleString> nameFormates = new ArrayList<>(remainingIdentityLinkEntitys.size());
        for (IdentityLinkEntity remainingIdentityLinkEntity : remainingIdentityLinkEntitys) {
            names.add(remainingIdentityLinkEntity.getUserName());
            nameFormates.add(remainingIdentityLinkEntity.getUserNameFormatter());
        }
        ILocaleString teamMerberNames = WfMultiLangUtils.getFormatMergeValue(names);
        ILocaleString teamMemberNamesFormat = WfMultiLangUtils.getFormatMergeValue(nameFormates);
        parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(teamMerberNames));
        parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(teamMemberNamesFormat));

    }
}
