/*
 * Wraps ProcessDefinitionUtil.getBpmnModelBySchemeId as a command, so the scheme's model lookup
 * can run through the command executor. Nothing from the command context is used.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 流程方案的模型。
 */
public class GetConfigSchemeBpmnModelCmd implements Command<BpmnModel>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long schemeId;

    public GetConfigSchemeBpmnModelCmd(Long schemeId) {
        this.schemeId = schemeId;
    }

    @Override
    public BpmnModel execute(CommandContext commandContext) {
        return ProcessDefinitionUtil.getBpmnModelBySchemeId(schemeId);
    }
}
