/*
 * Maps a process type to its model type and then to its domain definition. The domain's element
 * types become ProcessNode entries holding an id and a display name, with sequence flows and the
 * diagram canvas left out.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 某类流程可用的节点类型（连线与画布除外）。
 */
public class GetProcessNodesCmd implements Command<List<ProcessNode>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String procType;

    public GetProcessNodesCmd(String procType) {
        this.procType = procType;
    }

    @Override
    public List<ProcessNode> execute(CommandContext commandContext) {
        List<ProcessNode> nodes = new ArrayList<>();
        DomainModelType domain = GraphCodecUtils.getDomainType(GraphCodecUtils.getModelTypeByProcessType(procType));
        // A process type with no matching domain returns an empty list, not null.
        if (domain == null) {
            return nodes;
        }
        // The list order follows the order of the domain's element-type map values.
        for (ElementType type : domain.getElementTypes().values()) {
            if ("SequenceFlow".equals(type.getId()) || "Diagram".equals(type.getId())) {
                continue;
            }
            ProcessNode node = new ProcessNode();
            node.setType(type.getId());
            // When the element type has no localized name, its id is used as the name instead.
            node.setName(type.getName() == null ? type.getId() : type.getName().getLocaleValue());
            nodes.add(node);
        }
        return nodes;
    }
}
