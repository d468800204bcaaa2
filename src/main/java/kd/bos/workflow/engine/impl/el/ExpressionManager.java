/*
 * Creates JUEL value expressions and the contexts they are evaluated in. Each context gets a new
 * composite resolver bound to one variable scope. The resolvers are asked in order: scope
 * variables, document data, then arrays, lists, maps and beans. The first resolver that marks the
 * property resolved supplies the value.
 */
package kd.bos.workflow.engine.impl.el;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ValueExpression;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.context.WFElContext;
import de.odysseus.el.util.SimpleContext;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * 表达式管理：解析 JUEL 表达式，并为变量域建出求值上下文
 */
public class ExpressionManager {

	protected final ExpressionFactory expressionFactory = new ExpressionFactoryImpl();

	public Expression createExpression(String expression) {
		// Null becomes empty text, and surrounding whitespace is trimmed before parsing; the
		// JuelExpression keeps the trimmed text.
		String text = expression == null ? "" : expression.trim();
		// Parsed against a new SimpleContext with Object as the expected type, so the value is not
		// coerced to any narrower type.
		ValueExpression valueExpression = expressionFactory.createValueExpression(new SimpleContext(), text, Object.class);
		return new JuelExpression(valueExpression, this, text);
	}

	/**
	 * 变量域上的求值上下文：变量、单据数据、集合与对象属性
	 */
	public WFElContext getElContext(VariableScope variableScope) {
		return new WFElContext(createElResolver(variableScope));
	}

	protected ELResolver createElResolver(VariableScope variableScope) {
		CompositeELResolver resolver = new CompositeELResolver();
		resolver.add(new VariableScopeElResolver(variableScope));
		resolver.add(new ExtExpressionELResolver(variableScope));
		resolver.add(new ArrayELResolver());
		resolver.add(new ListELResolver());
		resolver.add(new MapELResolver());
		resolver.add(new BeanELResolver());
		return resolver;
	}
}
