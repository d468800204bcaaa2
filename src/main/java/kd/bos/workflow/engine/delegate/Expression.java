/*
 * An expression that is evaluated against a variable scope, with its source text kept for display.
 */
package kd.bos.workflow.engine.delegate;

import java.io.Serializable;

/**
 * 表达式：在一个变量作用域（执行实例、任务）上求值
 */
public interface Expression extends Serializable {

	Object getValue(VariableScope variableScope);

	String getExpressionText();
}
