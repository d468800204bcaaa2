/*
 * Carries what is needed to start a process instance for a bill: its entity number, key, the
 * triggering operation and the variables, with setters storing values as given.
 */
package kd.bos.workflow.engine.process;

import java.util.HashMap;
import java.util.Map;

/**
 * 造数（为单据发起流程实例）的参数：单据编码、单据主键、触发操作与流程变量。
 */
public class ProcessInstData {

	private String entityNumber;
	private String businessKey;
	private String operation;
	/**
	 * Starts as an empty HashMap, so variables can be put through the getter; setVariables
	 * replaces the map itself.
	 */
	private Map<String, Object> variables = new HashMap<>();

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}
