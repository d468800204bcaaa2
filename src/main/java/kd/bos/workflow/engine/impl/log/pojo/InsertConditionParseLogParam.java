/*
 * Carries the inputs for writing one condition parse log: the execution where the condition was
 * evaluated, the business key, the condition rule, its result and a marking key. It is built
 * through either the full constructor or the empty constructor and setters, and it has no logic of
 * its own.
 */
package kd.bos.workflow.engine.impl.log.pojo;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 写条件解析日志的参数
 */
public class InsertConditionParseLogParam {

	/**
	 * The execution can supply the process and activity fields of the log record.
	 */
	private ExecutionEntity executionEntity;
	private String businessKey;
	/**
	 * The condition text that was evaluated.
	 */
	private String conditionalRule;
	/**
	 * The evaluation result, kept as text.
	 */
	private String expressResult;
	/**
	 * An extra key passed along with the log; nothing here checks or fills it.
	 */
	private String markKey;

	public InsertConditionParseLogParam() {
	}

	public InsertConditionParseLogParam(ExecutionEntity executionEntity, String businessKey, String conditionalRule, String expressResult, String markKey) {
		this.executionEntity = executionEntity;
		this.businessKey = businessKey;
		this.conditionalRule = conditionalRule;
		this.expressResult = expressResult;
		this.markKey = markKey;
	}

	public ExecutionEntity getExecutionEntity() {
		return executionEntity;
	}

	public void setExecutionEntity(ExecutionEntity executionEntity) {
		this.executionEntity = executionEntity;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getConditionalRule() {
		return conditionalRule;
	}

	public void setConditionalRule(String conditionalRule) {
		this.conditionalRule = conditionalRule;
	}

	public String getExpressResult() {
		return expressResult;
	}

	public void setExpressResult(String expressResult) {
		this.expressResult = expressResult;
	}

	public String getMarkKey() {
		return markKey;
	}

	public void setMarkKey(String markKey) {
		this.markKey = markKey;
	}

}
