/*
 * Loads the given templates, enables and updates each disabled one, and returns only the ids that
 * changed.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

/**
 * 启用流程模板，返回本次由停用改为启用的模板主键。
 */
public class EnableProcTemplateCmd implements Command<List<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> templateIds;

    public EnableProcTemplateCmd(List<Long> templateIds) {
        this.templateIds = templateIds;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        List<Long> enabled = new ArrayList<>();
        // A null or empty list gives a new empty list with no query.
        if (templateIds == null || templateIds.isEmpty()) {
            return enabled;
        }
        for (ProcTemplateEntity template : commandContext.getProcTemplateEntityManager()
            .getProcTemplatesByIds(templateIds, null)) {
            // Templates that are already enabled are neither updated nor returned. Example: ids
            // [1, 2] with 1 already enabled return [2].
            if (!template.isEnable()) {
                template.setEnable(true);
                commandContext.getProcTemplateEntityManager().update(template);
                enabled.add(template.getId());
            }
        }
        return enabled;
    }
}
