/*
 * Turns the node template records of one stencil type into NodeTemplate objects, ordered by
 * template number and skipping disabled ones. Only the number, name, stencil type and property
 * definition are copied.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 节点类型（stencilType）的已启用扩展节点模板。
 */
public class GetNodeTemplateExpendDatasCmd implements Command<List<NodeTemplate>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String stencilType;

    public GetNodeTemplateExpendDatasCmd(String stencilType) {
        this.stencilType = stencilType;
    }

    @Override
    public List<NodeTemplate> execute(CommandContext commandContext) {
        List<NodeTemplate> ret = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(EntityNumberConstant.NODETEMPLATE, null,
            new QFilter[] { new QFilter(NodeTemplates.STENCIL_TYPE, "=", stencilType) }, NodeTemplates.NUMBER)) {
            // The enable flag is read only when the record's entity type has that property; if the
            // entity has no such field, every template of the type is kept. A template whose field
            // is false is left out.
            if (obj.getDataEntityType().getProperties().containsKey(NodeTemplates.ENABLE)
                && !obj.getBoolean(NodeTemplates.ENABLE)) {
                continue;
            }
            NodeTemplate t = new NodeTemplate();
            t.setNumber(obj.getString(NodeTemplates.NUMBER));
            t.setName(obj.getString(NodeTemplates.NAME));
            t.setStencilType(obj.getString(NodeTemplates.STENCIL_TYPE));
            t.setPropsDefinition(obj.getString(NodeTemplates.PROPS_DEFINITION));
            ret.add(t);
        }
        return ret;
    }
}
