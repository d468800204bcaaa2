/*
 * Applies task center rules to a newly created task. The task is loaded by the id in the payload,
 * and its identity links of type participant give the users. For each user, every enabled rule is
 * handed to VerifyConditionUtils, which checks and executes it. A missing payload, id or task ends
 * the job with no action.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;

/**
 * 新任务的规则分析：任务的每个参与人启用中的任务中心规则，满足条件的记下规则关系
 */
public class TaskRuleAnalysisJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-taskRuleAnalysis";

    /**
     * Value of the rule's activitstate field that marks a rule as enabled.
     */
    private static final String ENABLE_STATE = "enable";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = restoreContext(configuration);
        Object taskId = payload == null ? null : payload.get("taskId");
        TaskEntity task = taskId == null ? null : commandContext.getTaskEntityManager().findById(Long.valueOf(taskId.toString()));
        if (task == null) {
            return;
        }
        // A LinkedHashSet keeps link order and removes duplicates, so a user linked twice is
        // processed once. Links without a user id are skipped.
        Set<Long> userIds = new LinkedHashSet<>();
        for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(task.getId())) {
            if ("participant".equals(link.getType()) && link.getUserId() != null) {
                userIds.add(link.getUserId());
            }
        }
        for (Long userId : userIds) {
            // Rules are queried once per user, filtered to that user's id and to the enabled
            // state.
            QFilter[] filters = { new QFilter("userid", "=", userId), new QFilter("activitstate", "=", ENABLE_STATE) };
            for (TaskCenterRuleEntity rule : commandContext.getTaskCenterRuleEntityManager().findByQueryFilters(filters)) {
                // Each rule is passed with the user and the loaded task; the condition check and
                // the recording happen inside verifyOneRuleAndExecute.
                VerifyConditionUtils.verifyOneRuleAndExecute(userId, task.getId(), commandContext, rule, task);
            }
        }
    }
}
