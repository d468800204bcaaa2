/*
 * Keeps one user's task-center relations up to date for a list of tasks. Missing priority
 * relations are created from participant identity links, and folder relations are rebuilt from the
 * enabled folder rules. Both loops catch and log failures per task, so one failing task does not
 * stop the rest. A missing user id or an empty task list does nothing, and the folder pass is
 * skipped when no enabled folder rule exists.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.SetTaskLevelOperation;

/**
 * 对指定任务列表按 userId 同步文件夹规则（folder 类型）。
 * <p>
 * 先为每个任务补齐优先级关联，然后在存在启用的 folder 规则时，对每个 taskId：
 * <ol>
 *   <li>删除该用户下该任务的旧 folder 规则关联</li>
 *   <li>重新执行所有启用的 folder 规则匹配</li>
 * </ol>
 *
 * @see VerifyConditionUtils#verifyOneRuleAndExecute 逐条规则匹配
 */
public class SyncFolderRulesForTasksCmd implements Command<Object> {

    private static final Log logger = LogFactory.getLog(SyncFolderRulesForTasksCmd.class);
    private static final String FOLDER_TYPE = "folder";
    private static final String ENABLE_STATE = "enable";
    private static final String PRIORITY_TYPE = "priority";

    private final Long userId;
    private final List<Long> taskIds;

    public SyncFolderRulesForTasksCmd(Long userId, List<Long> taskIds) {
        this.userId = userId;
        this.taskIds = taskIds;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(userId) || taskIds == null || taskIds.isEmpty()) {
            return null;
        }

        // Runs before the rule lookup, so priority relations are ensured even for a user with no
        // folder rules.
        for (Long taskId : taskIds) {
            try {
                ensurePriorityRtRelation(commandContext, taskId);
            } catch (Exception e) {
                logger.warn(String.format("确保优先级记录失败, userId=%s, taskId=%s, 异常: %s",
                        userId, taskId, e.getMessage()));
            }
        }

        List<TaskCenterRuleEntity> centerRules = commandContext.getTaskCenterRuleEntityManager()
                .getTaskCenterRulesByUserId(userId);
        if (centerRules == null || centerRules.isEmpty()) {
            return null;
        }

        List<TaskCenterRuleEntity> folderRules = new ArrayList<>();
        for (TaskCenterRuleEntity rule : centerRules) {
            // Only rules of type folder in enable state take part; relations of other rule types
            // are left alone.
            if (FOLDER_TYPE.equals(rule.getType()) && ENABLE_STATE.equals(rule.getActivitstate())) {
                folderRules.add(rule);
            }
        }
        if (folderRules.isEmpty()) {
            return null;
        }

        // 先删旧关联再重新匹配,规则变更后不再匹配的旧关联会被清理。
        for (Long taskId : taskIds) {
            try {
                // Deletion comes before the task lookup, so a task that is no longer found still
                // loses its old folder relations.
                TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, FOLDER_TYPE);
                TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
                if (task == null) {
                    continue;
                }
                for (TaskCenterRuleEntity folderRule : folderRules) {
                    VerifyConditionUtils.verifyOneRuleAndExecute(userId, taskId, commandContext, folderRule, task);
                }
            } catch (Exception e) {
                logger.warn(String.format("同步文件夹规则失败, userId=%s, taskId=%s, 异常: %s",
                        userId, taskId, e.getMessage()));
            }
        }
        return null;
    }

    /**
     * Reads the priority of the first participant link for this task and user; zero or below adds
     * nothing, and an existing priority relation is never changed.
     */
    private void ensurePriorityRtRelation(CommandContext commandContext, Long taskId) {
        List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, "participant");
        if (participants == null || participants.isEmpty()) {
            return;
        }

        int priority = participants.get(0).getPriority_2();
        if (priority <= 0) {
            return;
        }

        RuleTaskRelationEntityManager rtManager = commandContext.getRuleTaskRelationEntityManager();
        RuleTaskRelationEntity existingRelation = rtManager
                .getRelationEntityByTaskIdAndType(taskId, PRIORITY_TYPE, userId);
        if (existingRelation != null) {
            return;
        }

        // Priority 100 maps to the URGENCY mark and any other positive value to IMPORTANT; e.g. 50
        // gives IMPORTANT.
        Long markId = (priority == 100) ? SetTaskLevelOperation.URGENCY : SetTaskLevelOperation.IMPORTANT;
        RuleTaskRelationEntity newRelation = new RuleTaskRelationEntityImpl();
        newRelation.setTaskid(taskId);
        newRelation.setMarkid(markId);
        newRelation.setRuletype(PRIORITY_TYPE);
        newRelation.setUserid(userId);
        newRelation.setPriority(priority);
        rtManager.insert(newRelation);
    }
}
