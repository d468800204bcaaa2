package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * A text with its expressions (${...}) replaced by their values on the bill and the process
 * variables; with userFormat the user fields show as the user names are set to show.
 */
public class GetContentParserCmd implements Command<String> {
    private final String content;
    private final DynamicObject bill;
    private final VariableScope scope;
    private final boolean userFormat;

    public GetContentParserCmd(String content, DynamicObject bill, VariableScope scope, boolean userFormat) {
        this.content = content;
        this.bill = bill;
        this.scope = scope;
        this.userFormat = userFormat;
    }

    @Override
    public String execute(CommandContext commandContext) {
        return ExpressionCalculatorUtil.contentParser(content, bill, scope, userFormat);
    }
}
