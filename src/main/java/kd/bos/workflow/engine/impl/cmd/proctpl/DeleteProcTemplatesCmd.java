/*
 * Loads the given templates and deletes each one, then its model resource if that still exists.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

/**
 * 删除流程模板及其模型资源。
 */
public class DeleteProcTemplatesCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> templateIds;

    public DeleteProcTemplatesCmd(List<Long> templateIds) {
        this.templateIds = templateIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null or empty list returns at once without a query.
        if (templateIds == null || templateIds.isEmpty()) {
            return null;
        }
        for (ProcTemplateEntity template : commandContext.getProcTemplateEntityManager()
            .getProcTemplatesByIds(templateIds, null)) {
            // The resource id is read before the template is deleted, because it is needed
            // afterwards.
            Long resourceId = template.getResourceId();
            commandContext.getProcTemplateEntityManager().delete(template);
            // Templates whose resource id is null or 0, or whose resource no longer exists, skip
            // the resource delete without error.
            if (resourceId != null && resourceId != 0L && commandContext.getResourceEntityManager().exist(resourceId)) {
                commandContext.getResourceEntityManager().delete(resourceId);
            }
        }
        return null;
    }
}
