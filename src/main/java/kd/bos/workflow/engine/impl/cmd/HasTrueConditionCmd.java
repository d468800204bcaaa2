/*
 * Evaluates a condition expression as an engine command by handing the expression and variable
 * scope it was built with to ConditionUtil.hasTrueCondition.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 条件表达式在变量域上是否成立。
 */
public class HasTrueConditionCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    private String expression;
    /**
     * Transient, so a deserialized copy of this command keeps only the expression and has a null
     * scope.
     */
    private transient VariableScope variableScope;

    public HasTrueConditionCmd(String expression, VariableScope variableScope) {
        this.expression = expression;
        this.variableScope = variableScope;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        // Null is passed as the third argument.
        return ConditionUtil.hasTrueCondition(expression, variableScope, null);
    }
}
