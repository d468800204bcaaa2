/*
 * Saves task handle log entities through their manager in consecutive batches and returns nothing;
 * a null list is ignored.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * 分批更新任务办理记录。
 */
public class BatchUpdateTaskHandleLogDataCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<TaskHandleLogEntity> entities;
    private int batchSize;

    public BatchUpdateTaskHandleLogDataCmd(List<TaskHandleLogEntity> entities, int batchSize) {
        this.entities = entities;
        this.batchSize = batchSize;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (entities == null) {
            return null;
        }
        // Size 0 or below means one batch of all; with an empty list that size is 0 but the loop
        // body never runs. Example: 7 entities with size 3 give saves of 3, 3 and 1.
        int size = batchSize <= 0 ? entities.size() : batchSize;
        for (int i = 0; i < entities.size(); i += size) {
            commandContext.getTaskHandleLogEntityManager()
                .batchUpdate(entities.subList(i, Math.min(entities.size(), i + size)));
        }
        return null;
    }
}
