/*
 * Finds the folder's navigation entry and, when it has a task centre rule, deletes the
 * wf_ruletaskrelation rows of rule type "folder" for that rule. A missing folder, or one without a
 * rule, changes nothing.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Empties a task centre folder: the links of tasks to the folder's rule are deleted, the tasks stay.
 */
public class ClearFolderDataCmd implements Command<Void> {
    private final String folderId;

    public ClearFolderDataCmd(String folderId) {
        this.folderId = folderId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity folder = commandContext
                .getTaskCenterNavigationEntityManager().findById(Long.valueOf(folderId));
        if (folder != null && folder.getTaskcenterruleid() != null) {
            // Both filters must match, so relations of other rule types with the same rule id are
            // kept.
            DeleteServiceHelper.delete("wf_ruletaskrelation", new QFilter[] {new QFilter("ruletype", "=", "folder"),
                new QFilter("ruleid", "=", folder.getTaskcenterruleid())});
        }
        return null;
    }
}
