package kd.bos.workflow.engine.impl.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.DelegateTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;

/**
 * 顶层名称取自变量域：execution/task 为变量域本身，其余为同名变量；业务事件变量域上没有的变量取事件 JSON 的同名属性
 */
public class VariableScopeElResolver extends ELResolver {

	public static final String EXECUTION_KEY = "execution";
	public static final String TASK_KEY = "task";

	protected final VariableScope variableScope;

	public VariableScopeElResolver(VariableScope variableScope) {
		this.variableScope = variableScope;
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (base != null || variableScope == null) {
			return null;
		}
		String name = String.valueOf(property);
		if ((EXECUTION_KEY.equals(name) && variableScope instanceof DelegateExecution)
				|| (TASK_KEY.equals(name) && variableScope instanceof DelegateTask)) {
			context.setPropertyResolved(true);
			return variableScope;
		}
		if (variableScope.hasVariable(name)) {
			context.setPropertyResolved(true);
			Object value = variableScope.getVariable(name);
			de.odysseus.el.context.WFElContext.logValue(context, name, value);
			return value;
		}
		if (variableScope instanceof EventModelVariableScope) {
			JsonNode json = ((EventModelVariableScope) variableScope).getJsonNode();
			if (json != null && json.has(name)) {
				context.setPropertyResolved(true);
				Object value = ExpressionCalculatorUtil.getJsonValue((EventModelVariableScope) variableScope, name);
				de.odysseus.el.context.WFElContext.logValue(context, name, value);
				return value;
			}
		}
		return null;
	}

	@Override
	public Class<?> getType(ELContext context, Object base, Object property) {
		return null;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (base == null && variableScope != null && variableScope.hasVariable(String.valueOf(property))) {
			variableScope.setVariable(String.valueOf(property), value);
			context.setPropertyResolved(true);
		}
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		return base == null && !(variableScope != null && variableScope.hasVariable(String.valueOf(property)));
	}

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		return null;
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		return base == null ? Object.class : null;
	}
}
