/*
 * Wraps a parsed JUEL value expression together with the manager that builds its evaluation
 * context, so one workflow expression can be evaluated against any variable scope. Evaluation
 * errors become engine exceptions that carry the source text.
 */
package kd.bos.workflow.engine.impl.el;

import javax.el.ELException;
import javax.el.ValueExpression;

import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.exception.WFEngineException;

/**
 * JUEL 表达式：在变量域上求值
 */
public class JuelExpression implements Expression {

	private static final long serialVersionUID = 1L;

	/**
	 * These two fields are transient, so after deserialization they are null and only the
	 * expression text is kept.
	 */
	private final transient ValueExpression valueExpression;
	private final transient ExpressionManager expressionManager;
	private final String expressionText;

	public JuelExpression(ValueExpression valueExpression, ExpressionManager expressionManager, String expressionText) {
		this.valueExpression = valueExpression;
		this.expressionManager = expressionManager;
		this.expressionText = expressionText;
	}

	@Override
	public Object getValue(VariableScope variableScope) {
		try {
			// The context comes from the manager for the given scope, so the same parsed
			// expression can be evaluated on any execution or task.
			return valueExpression.getValue(expressionManager.getElContext(variableScope));
		} catch (ELException e) {
			// Only ELException is wrapped here; the expression text is added so the failing
			// expression can be identified.
			throw new WFEngineException("Error while evaluating expression: " + expressionText, e);
		}
	}

	@Override
	public String getExpressionText() {
		return expressionText;
	}

	@Override
	public String toString() {
		return expressionText;
	}
}
