/*
 * Collects the ids of other process templates that the models of the given templates mention. All
 * template ids are loaded once. Then each given template's resource data is searched as text for
 * the decimal form of every one of those ids.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

/**
 * 给定模板的模型中引用（如子流程节点）的其他模板主键。
 */
public class GetReferencedProcTplIdsCmd implements Command<List<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> templateIds;

    public GetReferencedProcTplIdsCmd(List<Long> templateIds) {
        this.templateIds = templateIds;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        // A linked set drops an id found in several models and keeps the order in which ids were
        // first found.
        Set<Long> referenced = new LinkedHashSet<>();
        // Null or empty input returns an empty list before any query runs.
        if (templateIds == null || templateIds.isEmpty()) {
            return new ArrayList<>();
        }
        // All templates, read with only the id field, are the candidates checked against each
        // model.
        List<ProcTemplateEntity> all = commandContext.getProcTemplateEntityManager()
            .findByQueryFilters(new QFilter[0], "id", null);
        for (ProcTemplateEntity template : commandContext.getProcTemplateEntityManager()
            .getProcTemplatesByIds(templateIds, null)) {
            ResourceEntity resource = template.getResourceId() == null ? null
                : commandContext.getResourceEntityManager().findById(template.getResourceId());
            // A template with no resource, or whose resource has no data, adds nothing.
            if (resource == null || resource.getData() == null) {
                continue;
            }
            for (ProcTemplateEntity other : all) {
                // A template never counts as referencing itself. For example, a model whose text
                // contains "1002" yields 1002 when another template has that id.
                if (!other.getId().equals(template.getId())
                    && resource.getData().contains(String.valueOf(other.getId()))) {
                    referenced.add(other.getId());
                }
            }
        }
        return new ArrayList<>(referenced);
    }
}
