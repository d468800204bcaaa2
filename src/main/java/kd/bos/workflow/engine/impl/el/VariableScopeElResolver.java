/*
 * Resolves top-level identifiers of workflow EL expressions against one variable scope, and also
 * the properties of the proc marker. getValue tries these in order: execution or task naming the
 * scope itself, a variable of that name, an attribute of the event JSON, and then the model and
 * proc keywords. The first match sets propertyResolved. Otherwise null is returned with the name
 * unresolved, so later resolvers in the chain can try it. setValue and isReadOnly allow writes
 * only to variables that already exist.
 */
package kd.bos.workflow.engine.impl.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.DelegateTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 顶层名称取自变量域：execution/task 为变量域本身，其余为同名变量；业务事件变量域上没有的变量取事件 JSON 的同名属性。
 * 没有同名变量时，model 为变量域所处理的单据（字段由 ExtExpressionELResolver 取），proc.名称 为流程变量或宏（如上一处理人）
 */
public class VariableScopeElResolver extends ELResolver {

	public static final String EXECUTION_KEY = "execution";
	public static final String TASK_KEY = "task";
	public static final String MODEL_KEY = "model";
	public static final String PROC_KEY = "proc";

	/**
	 * May be null; every top-level lookup then returns null and leaves the name unresolved.
	 */
	protected final VariableScope variableScope;

	public VariableScopeElResolver(VariableScope variableScope) {
		this.variableScope = variableScope;
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		// This is the second step of proc.name: the base is the marker returned for proc, and the
		// property is read through ExpressionCalculatorUtil rather than straight from the scope.
		if (base instanceof ProcessVariables) {
			context.setPropertyResolved(true);
			Object value = ExpressionCalculatorUtil.getVariableValue(variableScope, String.valueOf(property));
			de.odysseus.el.context.WFElContext.logValue(context, PROC_KEY + "." + property, value);
			return value;
		}
		// Any other non-null base belongs to bean, map or other resolvers, and leaving
		// propertyResolved false lets them handle it.
		if (base != null || variableScope == null) {
			return null;
		}
		String name = String.valueOf(property);
		// execution matches only when the scope is an execution, and task only when it is a task,
		// so a variable named task on an execution scope is still found below.
		if ((EXECUTION_KEY.equals(name) && variableScope instanceof DelegateExecution)
				|| (TASK_KEY.equals(name) && variableScope instanceof DelegateTask)) {
			context.setPropertyResolved(true);
			return variableScope;
		}
		// Real variables take precedence over the model and proc keywords, so a variable named
		// model hides the bill.
		if (variableScope.hasVariable(name)) {
			context.setPropertyResolved(true);
			Object value = variableScope.getVariable(name);
			de.odysseus.el.context.WFElContext.logValue(context, name, value);
			return value;
		}
		if (variableScope instanceof EventModelVariableScope) {
			JsonNode json = ((EventModelVariableScope) variableScope).getJsonNode();
			// Because hasVariable was checked first, a JSON attribute is used only when no
			// variable of that name exists.
			if (json != null && json.has(name)) {
				context.setPropertyResolved(true);
				Object value = ExpressionCalculatorUtil.getJsonValue((EventModelVariableScope) variableScope, name);
				de.odysseus.el.context.WFElContext.logValue(context, name, value);
				return value;
			}
		}
		if (MODEL_KEY.equals(name)) {
			context.setPropertyResolved(true);
			return getBusinessModel();
		}
		if (PROC_KEY.equals(name)) {
			context.setPropertyResolved(true);
			return ProcessVariables.INSTANCE;
		}
		// Unresolved, so the next resolver in the chain gets the name.
		return null;
	}

	/**
	 * 变量域所处理的单据：当前命令正在解析的就是这张单据时取它，否则按单据编码与主键读取
	 */
	protected DynamicObject getBusinessModel() {
		// A startup scope already carries the bill object, so no lookup is needed.
		if (variableScope instanceof BusinessModelVariableScope) {
			return ((BusinessModelVariableScope) variableScope).getModel();
		}
		String businessKey;
		String entityNumber;
		if (variableScope instanceof AgentExecution) {
			businessKey = ((AgentExecution) variableScope).getBusinessKey();
			entityNumber = ((AgentExecution) variableScope).getEntityNumber();
		} else if (variableScope instanceof AgentTask) {
			businessKey = ((AgentTask) variableScope).getBusinessKey();
			entityNumber = ((AgentTask) variableScope).getEntityNumber();
		} else {
			// Any other kind of scope has no bill, and model then evaluates to null.
			return null;
		}
		CommandContext commandContext = Context.getCommandContext();
		// The object the current command has already parsed is reused when
		// ExpressionCalculatorUtil matches it to this entity number and key; otherwise the bill is
		// loaded.
		if (ExpressionCalculatorUtil.fromContext(entityNumber, businessKey, commandContext)) {
			return commandContext.getParsedBusinessObject();
		}
		return WfUtils.findBusinessObject(businessKey, entityNumber);
	}

	/**
	 * proc 的值：其属性（proc.名称）按流程变量取值
	 */
	private enum ProcessVariables {
		/**
		 * A single marker value; getValue recognises it by type and routes proc.x back into this
		 * resolver.
		 */
		INSTANCE
	}

	@Override
	public Class<?> getType(ELContext context, Object base, Object property) {
		return null;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		// Only existing variables can be assigned. Names that are not variables fall through
		// unresolved, so expressions never create new variables.
		if (base == null && variableScope != null && variableScope.hasVariable(String.valueOf(property))) {
			variableScope.setVariable(String.valueOf(property), value);
			context.setPropertyResolved(true);
		}
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		// Top-level names are read-only unless they are existing variables. For a non-null base
		// this returns false without resolving anything.
		return base == null && !(variableScope != null && variableScope.hasVariable(String.valueOf(property)));
	}

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		return null;
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		// Top-level identifiers may hold any type.
		return base == null ? Object.class : null;
	}
}
