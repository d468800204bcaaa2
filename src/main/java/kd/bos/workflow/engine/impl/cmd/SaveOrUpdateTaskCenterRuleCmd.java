/*
 * Saves a task center rule as an upsert through the task center rule manager.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;

/**
 * 保存任务中心规则：已存在则更新，否则新增。
 */
public class SaveOrUpdateTaskCenterRuleCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private TaskCenterRuleEntity entity;

    public SaveOrUpdateTaskCenterRuleCmd(TaskCenterRuleEntity entity) {
        this.entity = entity;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // An entity with a preset id that is not yet stored is inserted, not updated; a null id
        // always inserts.
        if (entity.getId() != null && commandContext.getTaskCenterRuleEntityManager().exist(entity.getId())) {
            commandContext.getTaskCenterRuleEntityManager().update(entity);
        } else {
            commandContext.getTaskCenterRuleEntityManager().insert(entity);
        }
        // This is a Void command, so null is the only return value.
        return null;
    }
}
