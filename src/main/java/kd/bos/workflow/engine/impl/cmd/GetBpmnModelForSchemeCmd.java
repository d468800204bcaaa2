/*
 * Resolves which scheme applies to a variable scope and returns that scheme's model.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 变量域适用的流程方案的模型；没有适用方案时为流程定义的模型。
 */
public class GetBpmnModelForSchemeCmd implements Command<BpmnModel>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processDefinitionId;
    /**
     * The scope is transient, so a deserialized copy of the command carries a null scope into the
     * scheme choice.
     */
    private transient VariableScope variableScope;

    public GetBpmnModelForSchemeCmd(Long processDefinitionId, VariableScope variableScope) {
        this.processDefinitionId = processDefinitionId;
        this.variableScope = variableScope;
    }

    /**
     * The scheme id chosen by GetSchemeIdByProcDefIdAndDymCmd.selectSchemeId, possibly null, goes
     * to getBpmnModel with no instance id. The model therefore depends only on the definition and
     * the scope.
     */
    @Override
    public BpmnModel execute(CommandContext commandContext) {
        Long schemeId = GetSchemeIdByProcDefIdAndDymCmd.selectSchemeId(commandContext, processDefinitionId, variableScope);
        return ProcessDefinitionUtil.getBpmnModel(processDefinitionId, schemeId, null);
    }
}
