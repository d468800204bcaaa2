/*
 * For each scheme whose parentscheme is the given scheme, loads that child's BPMN model, finds the
 * element itemId and collects the numbers of its decision options. Results are keyed by child
 * number and keep the order in which the scheme manager returns the children.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 方案的各下级方案中，节点 itemId 的决策项编码（按下级方案编码）。
 */
public class GetChildrenSchemesDecisionsCmd implements Command<Map<String, List<String>>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long schemeId;
    private String itemId;

    public GetChildrenSchemesDecisionsCmd(Long schemeId, String itemId) {
        this.schemeId = schemeId;
        this.itemId = itemId;
    }

    @Override
    public Map<String, List<String>> execute(CommandContext commandContext) {
        // LinkedHashMap keeps the children in query order. Two children with the same number leave
        // only the later one's list.
        Map<String, List<String>> ret = new LinkedHashMap<>();
        for (DynamicConfigSchemeEntity child : commandContext.getDynamicConfigSchemeEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("parentscheme", "=", schemeId) })) {
            BpmnModel model = ProcessDefinitionUtil.getBpmnModelBySchemeId(child.getId());
            // A missing model or element gives an empty list rather than skipping the child, so
            // every child still appears in the result.
            FlowElement element = model == null ? null : model.getFlowElement(itemId);
            List<String> decisions = new ArrayList<>();
            // Only a UserTask is read for decision options; any other element type yields an empty
            // list.
            if (element instanceof UserTask) {
                for (DecisionOption option : ((UserTask) element).getDecisionOptions()) {
                    decisions.add(option.getNumber());
                }
            }
            ret.put(child.getNumber(), decisions);
        }
        return ret;
    }
}
