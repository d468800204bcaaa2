/*
 * Imports node templates one by one through NodeTemplates. A model is written when no template
 * with its number exists, or when the strategy map gives "cover" for that number; otherwise it is
 * left alone. A written template takes its name, node type, process type and data from the model
 * and is saved on its own.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.deploy.NodeTemplateModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 导入节点模板：模板不存在时新增；已存在时按处理策略（cover 覆盖，其余跳过）。
 */
public class AddNodeTemplateByImportCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    public static final String COVER = "cover";

    private Map<String, String> treatmentStrategyMap;
    private List<NodeTemplateModel> nodeTemplateModels;

    public AddNodeTemplateByImportCmd(Map<String, String> treatmentStrategyMap,
        List<NodeTemplateModel> nodeTemplateModels) {
        this.treatmentStrategyMap = treatmentStrategyMap;
        this.nodeTemplateModels = nodeTemplateModels;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null list imports nothing.
        if (nodeTemplateModels == null) {
            return null;
        }
        for (NodeTemplateModel model : nodeTemplateModels) {
            boolean exists = NodeTemplates.find(model.getNumber()) != null;
            // A null map, or a number missing from it, means no strategy; for an existing template
            // that means skip.
            String strategy = treatmentStrategyMap == null ? null : treatmentStrategyMap.get(model.getNumber());
            // Example: an existing number with strategy "skip" is skipped, an existing number with
            // "cover" is overwritten, and a new number is created whatever the strategy.
            if (exists && !COVER.equals(strategy)) {
                continue;
            }
            DynamicObject obj = NodeTemplates.findOrNew(model.getNumber());
            NodeTemplates.set(obj, NodeTemplates.NAME, model.getName());
            NodeTemplates.set(obj, NodeTemplates.STENCIL_TYPE, model.getNodeType());
            NodeTemplates.set(obj, "processtype", model.getProcessType());
            NodeTemplates.set(obj, NodeTemplates.PROPS_DEFINITION, model.getData());
            NodeTemplates.save(obj);
        }
        return null;
    }
}
