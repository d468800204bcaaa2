/*
 * EL resolver for properties read from DynamicObject bases. A name starting with mc_ is computed
 * by the parser class registered under that name in wf_expressionext. A row of a multi-select
 * basedata entry is read through its fbasedataid reference, and any other name is read straight
 * from the object. Each value read is logged to the EL context. Bases that are not DynamicObjects
 * are left unresolved for other resolvers in the chain, and the variable scope given at
 * construction supplies the execution handed to parsers.
 */
package kd.bos.workflow.engine.impl.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.AgentExecutionImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.rule.ext.IExtExpressionParse;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 单据数据上的取值：单据字段、基础资料的属性，以及 mc_ 开头的扩展属性（由配置的解析方法计算）
 */
public class ExtExpressionELResolver extends ELResolver {

	public static final String EXT_PROP_PREFIX = "mc_";
	private static final String EXT_ENTITY = "wf_expressionext";
	private static final String MUL_BASEDATA_KEY = "fbasedataid";

	protected final VariableScope variableScope;

	public ExtExpressionELResolver(VariableScope variableScope) {
		this.variableScope = variableScope;
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		// Returning without marking the property resolved leaves other bases, and null properties,
		// to the next resolver.
		if (!(base instanceof DynamicObject) || property == null) {
			return null;
		}
		String name = String.valueOf(property);
		DynamicObject object = (DynamicObject) base;
		// Marked resolved before reading, so a null result still ends resolution here.
		context.setPropertyResolved(true);
		Object value;
		if (name.startsWith(EXT_PROP_PREFIX)) {
			value = invokeExtPropParseMethod(name, variableScope, object);
		} else if (isMulBasedata(object)) {
			DynamicObject target = object.getDynamicObject(MUL_BASEDATA_KEY);
			value = target == null ? null : target.get(name);
		} else {
			value = object.get(name);
		}
		// Basedata values are logged by primary key rather than as whole objects.
		de.odysseus.el.context.WFElContext.logValue(context, object.getDataEntityType().getName() + "." + name,
				value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		return value;
	}

	/**
	 * 多选基础资料的分录行（行上以 fbasedataid 引用基础资料）
	 */
	public static boolean isMulBasedata(DynamicObject object) {
		// A type counts as a multi-select entry row only by having a fbasedataid property.
		return object != null && object.getDataEntityType().getProperties().get(MUL_BASEDATA_KEY) != null;
	}

	/**
	 * 调用扩展属性配置的解析类（IExtExpressionParse）：以变量域所在的执行实例与当前值解析，返回扩展属性的值；
	 * 变量域为任务（任务中心规则）时，以任务所在的执行实例、该任务为其当前任务
	 */
	public static Object invokeExtPropParseMethod(String extProp, VariableScope variableScope, Object param) {
		// The config is queried on every call, keyed by the full name including the mc_ prefix.
		DynamicObject config = QueryServiceHelper.queryOne(EXT_ENTITY, "number,classname",
				new QFilter[] { new QFilter("number", "=", extProp) });
		if (config == null) {
			throw new WFEngineException("extended property not defined: " + extProp);
		}
		try {
			// A new parser is created on each call; the class needs a no-argument constructor and
			// must implement IExtExpressionParse, or the failure is rethrown as WFEngineException
			// naming the property.
			IExtExpressionParse parser = (IExtExpressionParse) Class.forName(config.getString("classname")).getDeclaredConstructor().newInstance();
			return parser.parseExpression(getExecution(variableScope), param);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new WFEngineException("extended property " + extProp + " failed: " + e.getMessage(), e);
		}
	}

	private static AgentExecution getExecution(VariableScope variableScope) {
		if (variableScope instanceof TaskEntity) {
			TaskEntity task = (TaskEntity) variableScope;
			return new AgentExecutionImpl(task.getExecution(), task);
		}
		// A scope that is neither a task nor an AgentExecution gives the parser a null execution.
		return variableScope instanceof AgentExecution ? (AgentExecution) variableScope : null;
	}

	@Override
	public Class<?> getType(ELContext context, Object base, Object property) {
		return base instanceof DynamicObject ? Object.class : null;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		// Writes go straight to the object by name, with no mc_ or multi-select handling; other
		// bases stay unresolved.
		if (base instanceof DynamicObject) {
			((DynamicObject) base).set(String.valueOf(property), value);
			context.setPropertyResolved(true);
		}
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		// Every property is reported writable.
		return false;
	}

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		return null;
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		// Property names are Strings for DynamicObject bases; other bases get null so another
		// resolver can answer.
		return base instanceof DynamicObject ? String.class : null;
	}
}
