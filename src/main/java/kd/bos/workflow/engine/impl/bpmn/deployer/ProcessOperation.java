/*
 * Holds a pair of strings, an entity number and an operation code, set either through the
 * two-argument constructor or through the setters; no checks are made on either value.
 */
package kd.bos.workflow.engine.impl.bpmn.deployer;

/**
 * 流程定义的启动操作：单据编码与操作编码
 */
public class ProcessOperation {

	private String entityNumber;
	private String op;

	public ProcessOperation() {
	}

	public ProcessOperation(String entityNumber, String op) {
		this.entityNumber = entityNumber;
		this.op = op;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}
}
