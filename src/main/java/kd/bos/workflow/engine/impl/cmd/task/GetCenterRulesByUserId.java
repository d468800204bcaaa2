/*
 * Loads a user's task centre rules through the task centre rule entity manager. It copies into a
 * new list every rule whose type is not exactly "folder", keeping the manager's order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;

/**
 * The task centre rules of a user that are not folder rules.
 */
public class GetCenterRulesByUserId implements Command<List<TaskCenterRuleEntity>> {
    private final Long userId;

    public GetCenterRulesByUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public List<TaskCenterRuleEntity> execute(CommandContext commandContext) {
        List<TaskCenterRuleEntity> result = new ArrayList<>();
        List<TaskCenterRuleEntity> rules = commandContext.getTaskCenterRuleEntityManager().getTaskCenterRulesByUserId(userId);
        // A null list from the manager yields an empty result. A rule with a null type is kept,
        // because the comparison starts from the literal.
        if (rules != null) {
            for (TaskCenterRuleEntity rule : rules) {
                if (!"folder".equals(rule.getType())) {
                    result.add(rule);
                }
            }
        }
        return result;
    }
}
