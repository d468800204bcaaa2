/*
 * Lists the process templates whose business app equals the given app id and turns each one into a
 * ProcessTemplate. Each carries the template's id, number, name, process type and app, plus the
 * model data read from the template's resource. Templates come in the order the manager returns
 * them, with one resource lookup per template.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.model.ProcessTemplate;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

/**
 * 应用下的流程模板（含模型JSON）。
 */
public class GetProcessTemplatesCmd implements Command<List<ProcessTemplate>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;

    public GetProcessTemplatesCmd(String appId) {
        this.appId = appId;
    }

    @Override
    public List<ProcessTemplate> execute(CommandContext commandContext) {
        // The list is empty, not null, when the app has no templates.
        List<ProcessTemplate> ret = new ArrayList<>();
        for (ProcTemplateEntity template : commandContext.getProcTemplateEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("bizapp", "=", appId) })) {
            ProcessTemplate pt = new ProcessTemplate();
            pt.setId(template.getId());
            pt.setNumber(template.getNumber());
            pt.setName(template.getName());
            pt.setProcessType(template.getProcessType());
            pt.setAppId(template.getBizApp());
            // A template with no resource id, or whose resource is not found, still appears, with
            // null data.
            ResourceEntity resource = template.getResourceId() == null ? null
                : commandContext.getResourceEntityManager().findById(template.getResourceId());
            pt.setData(resource == null ? null : resource.getData());
            ret.add(pt);
        }
        return ret;
    }
}
