/*
 * Gathers the category and all its descendants, then the ids of templates in any of them. Unless
 * confirm is set, it returns a localized warning with the count and deletes nothing. Otherwise it
 * removes the templates through DeleteProcTemplatesCmd and then each category.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

/**
 * 删除模板分类（含下级分类）。分类下有模板时，未确认（confirm 为假）则不删除并返回提示；确认后连同模板一起删除。
 * An empty result means the category was deleted.
 */
public class DeleteProcTemplateCategoryCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long categoryId;
    private boolean confirm;

    public DeleteProcTemplateCategoryCmd(Long categoryId, boolean confirm) {
        this.categoryId = categoryId;
        this.confirm = confirm;
    }

    @Override
    public String execute(CommandContext commandContext) {
        List<Long> categoryIds = new ArrayList<>();
        collect(commandContext, categoryId, categoryIds);
        List<Long> templateIds = new ArrayList<>();
        for (Long id : categoryIds) {
            for (ProcTemplateEntity template : commandContext.getProcTemplateEntityManager()
                .getProcTemplatesByCategoryId(id, "id")) {
                templateIds.add(template.getId());
            }
        }
        // Example: three templates and confirm false give the message with 3. With no templates,
        // the categories are deleted even without confirm.
        if (!templateIds.isEmpty() && !confirm) {
            return String.format(ResManager.loadKDString("分类下有%s个流程模板，确认后将一并删除。",
                "DeleteProcTemplateCategoryCmd_1", "bos-wf-engine"), templateIds.size());
        }
        // Templates are removed first, so categories are deleted only once their templates are
        // gone. An empty list does nothing inside DeleteProcTemplatesCmd.
        new DeleteProcTemplatesCmd(templateIds).execute(commandContext);
        for (Long id : categoryIds) {
            // Categories are deleted in the order collected, parents before their children.
            commandContext.getProcTemplateCategoryEntityManager().delete(id);
        }
        return "";
    }

    /**
     * Pre-order recursion: each id is added before its children's, so the list starts with the
     * given id, which is added even if no category has it.
     */
    private void collect(CommandContext commandContext, Long id, List<Long> ids) {
        ids.add(id);
        for (ProcTemplateCategoryEntity child : commandContext.getProcTemplateCategoryEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("parentid", "=", id) })) {
            collect(commandContext, child.getId(), ids);
        }
    }
}
