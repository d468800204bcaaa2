/*
 * Resolves a macro by reading the execution variable with the macro's name. For assignee names, it
 * turns that value into comma-separated ids for a multilingual name lookup.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.Collection;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 宏的默认解析：宏的值取执行实例上同名的变量，名称为这些人员的名称
 */
public class DefaultMacroParserImpl implements MacroParser {

	protected final String macro;

	public DefaultMacroParserImpl(String macro) {
		this.macro = macro;
	}

	@Override
	public Object parseMacro(ExecutionEntity execution) {
		return execution.getVariable(macro);
	}

	@Override
	public ILocaleString getAssigneeNames(ExecutionEntity execution) {
		// A null variable yields an empty LocaleString; a collection such as [1001, 1002] becomes
		// "1001,1002", and any other value uses String.valueOf.
		Object value = parseMacro(execution);
		if (value == null) {
			return new LocaleString();
		}
		String ids = value instanceof Collection ? String.join(",", ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new))
				: String.valueOf(value);
		return TaskBehaviorUtil.getMultiNameById(ids);
	}
}
