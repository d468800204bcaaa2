package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Removes a task centre folder: its rule, the links of tasks to the folder (a folder link carries the folder's id as
 * its rule id) and the folder itself; the tasks stay.
 */
public class ClearFolderDataCmd implements Command<Void> {
    private final String folderId;

    public ClearFolderDataCmd(String folderId) {
        this.folderId = folderId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        commandContext.getTaskCenterNavigationEntityManager().delete(Long.valueOf(folderId));
        return null;
    }
}
