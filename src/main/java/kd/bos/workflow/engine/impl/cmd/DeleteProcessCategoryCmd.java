/*
 * Deletes one process category by handing its id to the batch delete command.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Collections;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

/**
 * 删除流程分类（连同下级分类）。
 */
public class DeleteProcessCategoryCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private ProcessCategoryEntity processCategory;

    public DeleteProcessCategoryCmd(ProcessCategoryEntity processCategory) {
        this.processCategory = processCategory;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null category, or one without an id, is ignored silently. Otherwise the id is wrapped
        // in a one-element list, so DeleteProcessCategoriesByIdsCmd does all the work, including
        // any handling of sub-categories.
        if (processCategory != null && processCategory.getId() != null) {
            new DeleteProcessCategoriesByIdsCmd(Collections.singletonList(processCategory.getId())).execute(commandContext);
        }
        // Void commands must still return a value, and null is the only value of Void.
        return null;
    }
}
