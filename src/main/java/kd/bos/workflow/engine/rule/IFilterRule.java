package kd.bos.workflow.engine.rule;

import java.util.List;

/**
 * 带过滤功能的规则
 */
public interface IFilterRule<T> extends IRule {

	/**
	 * 获取过滤结果
	 */
	List<T> getFilterResult();
}
