/*
 * Overrides how GetProcessElementsCmd obtains its BpmnModel, so the request's param map can name a
 * configuration scheme either by id or by number. The rest of the element handling stays in the
 * parent class.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 流程方案（schemeId，或方案编码 schemeNumber）的节点及各节点的下一节点；未给方案时同 GetProcessElementsCmd。
 */
public class GetSchemeProcessElementsCmd extends GetProcessElementsCmd {
    private static final long serialVersionUID = 1L;

    public GetSchemeProcessElementsCmd(Map<String, Object> param) {
        super(param);
    }

    @Override
    protected BpmnModel getModel(CommandContext commandContext) {
        // schemeId is checked first and wins over schemeNumber. Its toString must parse as a long,
        // so a value such as "12a" throws NumberFormatException.
        Object schemeId = param.get("schemeId");
        if (schemeId != null) {
            return ProcessDefinitionUtil.getBpmnModelBySchemeId(Long.valueOf(schemeId.toString()));
        }
        Object schemeNumber = param.get("schemeNumber");
        if (schemeNumber != null) {
            // 同编码的方案取最新的一个
            DynamicConfigSchemeEntityManager manager = commandContext.getDynamicConfigSchemeEntityManager();
            // Ordering by id descending with a limit of 1 keeps only the highest-id scheme that
            // has this number.
            List<DynamicConfigSchemeEntity> schemes = manager.findByQueryBuilder(
                manager.createQueryBuilder().addFilter("number", schemeNumber).orderBy("id desc").setLimit(1));
            // An unknown scheme number returns null rather than falling back to the parent's
            // model.
            return schemes.isEmpty() ? null : ProcessDefinitionUtil.getBpmnModelBySchemeId(schemes.get(0).getId());
        }
        // This line is reached only when neither scheme key is present in param.
        return super.getModel(commandContext);
    }
}
