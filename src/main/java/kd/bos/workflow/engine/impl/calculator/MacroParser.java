/*
 * Resolves a macro for an execution to its value and to the localized names of its assignees.
 */
package kd.bos.workflow.engine.impl.calculator;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 宏（如上一处理人）的解析：宏的值与对应人员的名称
 */
public interface MacroParser {

	Object parseMacro(ExecutionEntity execution);

	ILocaleString getAssigneeNames(ExecutionEntity execution);
}
