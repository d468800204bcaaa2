/*
 * Returns the entity list for one user's process assistant view, chosen by type: pending tasks,
 * historic tasks, processes the user is running, or processes the user has finished. The running
 * and finished views read InitiateProcessEntityManager with a toApplyNew or applyedNew key when
 * the task menu configuration has an entry of that number (ignoring case), and otherwise fall back
 * to the execution or historic process instance manager.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.InitiateProcessEntityManager;

public class ProcessAssisantGetEntityNumbers implements Command<List<Map<String, Object>>>, Serializable {
    private static final long serialVersionUID = -5826685368073765843L;
    private Long userId;
    private String type;
    /**
     * Type values for the pending and historic task branches; mydoing and mydone are matched as
     * literals in execute.
     */
    public static final String TODO = "todo";
    public static final String DONE = "done";

    public ProcessAssisantGetEntityNumbers(Long userId, String type) {
        this.userId = userId;
        this.type = type;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        if (TODO.equals(type)) {
            return commandContext.getTaskEntityManager().getEntityByUser(userId);
        } else if (DONE.equals(type)) {
            return commandContext.getHistoricTaskInstanceEntityManager().getEntityByUser(userId);
        } else if ("mydoing".equals(type)) {
            List<MessageMenuConfigObject> taskMenuConfig = MenuConfigUtil.getTaskMenuConfig();
            List<MessageMenuConfigObject> toApplyNew = taskMenuConfig.stream().filter(item -> "toApplyNew".equalsIgnoreCase(item.getNumber())).collect(Collectors.toList());
            // An empty list means the menu has no toApplyNew entry, so the execution manager
            // answers instead.
            if (!toApplyNew.isEmpty()) {
                InitiateProcessEntityManager entityManager = commandContext.getEntityManager(InitiateProcessEntityManager.class);
                return entityManager.getEntityByUser(userId, "toApplyNew");
            }
            return commandContext.getExecutionEntityManager().getEntityByUser(userId);
        } else if ("mydone".equals(type)) {
            List<MessageMenuConfigObject> taskMenuConfig = MenuConfigUtil.getTaskMenuConfig();
            List<MessageMenuConfigObject> applyedNew = taskMenuConfig.stream().filter(item -> "applyedNew".equalsIgnoreCase(item.getNumber())).collect(Collectors.toList());
            if (!applyedNew.isEmpty()) {
                InitiateProcessEntityManager entityManager = commandContext.getEntityManager(InitiateProcessEntityManager.class);
                return entityManager.getEntityByUser(userId, "applyedNew");
            }
            return commandContext.getHistoricProcessInstanceEntityManager().getEntityByUser(userId);
        }
        return null;
    }
}
