/*
 * Creates or updates the node template whose number is in nodeInformation. It copies every map
 * entry onto that template, then sets developmentType, saves it and returns the number.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;

/**
 * 按开发类型（developmentType）新增或更新节点模板，返回模板编码。
 */
public class AddNodeTemplateByStrategyCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private String developmentType;
    private Map<String, Object> nodeInformation;

    public AddNodeTemplateByStrategyCmd(String developmentType, Map<String, Object> nodeInformation) {
        this.developmentType = developmentType;
        this.nodeInformation = nodeInformation;
    }

    /**
     * Builds the map from an existing entity's fields and drops id, so that id is not written onto
     * the template looked up by number.
     */
    public AddNodeTemplateByStrategyCmd(String developmentType, NodeTemplateEntity entity) {
        this.developmentType = developmentType;
        this.nodeInformation = new HashMap<>(NodeTemplates.toMap(entity.getDynamicObject()));
        this.nodeInformation.remove("id");
    }

    @Override
    public String execute(CommandContext commandContext) {
        // A map without a number entry yields a null number, which is passed on as is.
        String number = (String) nodeInformation.get(NodeTemplates.NUMBER);
        DynamicObject obj = NodeTemplates.findOrNew(number);
        // Every key is copied, number included. The development type is set after the copy, so it
        // overrides any development-type entry in the map.
        nodeInformation.forEach((k, v) -> NodeTemplates.set(obj, k, v));
        NodeTemplates.set(obj, NodeTemplates.DEVELOPMENT_TYPE, developmentType);
        NodeTemplates.save(obj);
        return number;
    }
}
