/*
 * Asks the task entity manager for a user's task rows meant for messages and flattens each row
 * into a map from property name to value, keeping the order in which the manager returns the rows.
 * The command does no filtering or sorting of its own.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The newest open tasks of a user (at most topCount), each as a map of its columns.
 */
public class GetToHandleTasksMessageCmd implements Command<List<Map<String, Object>>> {
    private final Long userId;
    private final Integer topCount;

    public GetToHandleTasksMessageCmd(Long userId, Integer topCount) {
        this.userId = userId;
        this.topCount = topCount;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> result = new ArrayList<>();
        // A null topCount means a default of 10 rows; any other value is passed to the manager as
        // given.
        for (DynamicObject row : commandContext.getTaskEntityManager().getTasksForMsgByUid(userId,
                topCount == null ? 10 : topCount)) {
            Map<String, Object> item = new HashMap<>();
            // Every property the row's entity type declares becomes one key, so the map keys
            // follow the queried columns. A property without a value is still put, with null.
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                item.put(p.getName(), row.get(p.getName()));
            }
            result.add(item);
        }
        return result;
    }
}
