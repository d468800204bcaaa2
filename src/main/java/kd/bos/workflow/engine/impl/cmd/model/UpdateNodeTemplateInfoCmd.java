/*
 * Loads a node template by number, applies each entry of the info map as a property write, and
 * saves the template.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 修改节点模板的信息（属性名→值）。
 */
public class UpdateNodeTemplateInfoCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private Map<String, Object> info;

    public UpdateNodeTemplateInfoCmd(String number, Map<String, Object> info) {
        this.number = number;
        this.info = info;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        DynamicObject obj = NodeTemplates.find(number);
        if (obj == null) {
            // An unknown number is an error here, whereas SwitchNodeTemplateEnableCmd simply skips
            // it.
            throw new WFObjectNotFoundException(String.format("node template %s not found", number), DynamicObject.class);
        }
        if (info != null) {
            // Writes go through NodeTemplates.set, so keys the entity type lacks are ignored. A
            // null info still saves the template, changing at most modifydate.
            info.forEach((k, v) -> NodeTemplates.set(obj, k, v));
        }
        NodeTemplates.save(obj);
        return null;
    }
}
