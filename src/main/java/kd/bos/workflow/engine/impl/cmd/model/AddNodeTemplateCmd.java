/*
 * Writes a NodeTemplate's name, stencil type and property definition onto the template with its
 * number, and saves it through NodeTemplates.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 新增节点模板；同编码的模板已存在时更新。
 */
public class AddNodeTemplateCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private NodeTemplate nodeTemplate;

    public AddNodeTemplateCmd(NodeTemplate nodeTemplate) {
        this.nodeTemplate = nodeTemplate;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Only these three fields are set; any other field of an existing template keeps its
        // stored value.
        DynamicObject obj = NodeTemplates.findOrNew(nodeTemplate.getNumber());
        NodeTemplates.set(obj, NodeTemplates.NAME, nodeTemplate.getName());
        NodeTemplates.set(obj, NodeTemplates.STENCIL_TYPE, nodeTemplate.getStencilType());
        NodeTemplates.set(obj, NodeTemplates.PROPS_DEFINITION, nodeTemplate.getPropsDefinition());
        NodeTemplates.save(obj);
        return null;
    }
}
