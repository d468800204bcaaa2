/*
 * Computes the text of an audit point expression for a bill by delegating to
 * GetMsgTemplateValuesCmd.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 审批要点中单据表达式的取值文本。
 */
public class GetAuditPointInstanceValuesCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The delegate is built in the constructor, so the choice between an in-memory bill and a bill
     * named by business key and entity number is fixed when the command is created.
     */
    private GetMsgTemplateValuesCmd valuesCmd;

    /**
     * The bill-first argument order is rearranged to the delegate's expression, bill, scope order,
     * and no choose map is passed.
     */
    public GetAuditPointInstanceValuesCmd(DynamicObject bill, String expression, VariableScope variableScope) {
        valuesCmd = new GetMsgTemplateValuesCmd(expression, bill, variableScope, null);
    }

    public GetAuditPointInstanceValuesCmd(String businessKey, String entityNumber, String expression,
        VariableScope variableScope) {
        valuesCmd = new GetMsgTemplateValuesCmd(businessKey, entityNumber, expression, variableScope);
    }

    @Override
    public String execute(CommandContext commandContext) {
        return valuesCmd.execute(commandContext);
    }
}
