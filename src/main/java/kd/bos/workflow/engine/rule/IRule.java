package kd.bos.workflow.engine.rule;

/**
 * 规则接口
 */
public interface IRule {

	/**
	 * 获取规则开关
	 */
	public Boolean getRuleSwitch();

	/**
	 * 失败场景
	 */
	public boolean failureScenario();

	/**
	 * 规则执行实现
	 */
	public void execute();
}
