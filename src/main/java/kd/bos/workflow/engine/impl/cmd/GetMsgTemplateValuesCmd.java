/*
 * Wraps GetMsgTemplateParseValuesCmd so callers get only the parsed text of a message template.
 * Each constructor builds the inner command from its own arguments. execute runs that command in
 * the same command context and unwraps its result.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 解析消息模板，只返回解析后的文本。
 */
public class GetMsgTemplateValuesCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private GetMsgTemplateParseValuesCmd parseCmd;

    public GetMsgTemplateValuesCmd(String message, DynamicObject bill, VariableScope variableScope,
        Map<String, Object> choose) {
        parseCmd = new GetMsgTemplateParseValuesCmd(message, bill, variableScope, choose);
    }

    public GetMsgTemplateValuesCmd(String businessKey, String entityNumber, String message,
        VariableScope variableScope) {
        parseCmd = new GetMsgTemplateParseValuesCmd(businessKey, entityNumber, message, variableScope);
    }

    @Override
    public String execute(CommandContext commandContext) {
        ExpressionParseResult result = parseCmd.execute(commandContext);
        // A null parse result gives null, not an exception, so callers must handle a null message.
        return result == null ? null : result.getParsedContent();
    }
}
