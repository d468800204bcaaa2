package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 流程方案（schemeId）的节点及各节点的下一节点；未给方案时同 GetProcessElementsCmd。
 */
public class GetSchemeProcessElementsCmd extends GetProcessElementsCmd {
    private static final long serialVersionUID = 1L;

    public GetSchemeProcessElementsCmd(Map<String, Object> param) {
        super(param);
    }

    @Override
    protected BpmnModel getModel(CommandContext commandContext) {
        Object schemeId = param.get("schemeId");
        if (schemeId != null) {
            return ProcessDefinitionUtil.getBpmnModelBySchemeId(Long.valueOf(schemeId.toString()));
        }
        return super.getModel(commandContext);
    }
}
