/*
 * Holds what is needed to choose a startable process definition: id, number, version, start
 * operations, start condition, process type, and either an organization id or a batch number. Each
 * of the two full constructors sets one of the last two and leaves the other null. Setters can
 * fill in either one afterwards.
 */
package kd.bos.workflow.engine.impl.model;

/**
 * 流程定义启动信息：寻址时用来挑选可启动的流程定义（编码、版本、启动操作、启动条件、流程类型、组织、批次号）。
 */
public class ProcessDefinitionStartInfo {

	private Long id;
	private String number;
	private String version;
	private String operations;
	private String startCondition;
	private String processType;
	private Long orgId;
	private String batchNumber;

	public ProcessDefinitionStartInfo() {
	}

	/**
	 * This form sets the organization id and leaves batchNumber null.
	 */
	public ProcessDefinitionStartInfo(Long id, String number, String version, String operations, String startCondition, String processType, Long orgId) {
		this.id = id;
		this.number = number;
		this.version = version;
		this.operations = operations;
		this.startCondition = startCondition;
		this.processType = processType;
		this.orgId = orgId;
	}

	/**
	 * This form sets the batch number and leaves orgId null. Because both forms differ only in a
	 * Long or String last argument, passing a bare null there is ambiguous to the compiler, so the
	 * caller must cast it.
	 */
	public ProcessDefinitionStartInfo(Long id, String number, String version, String operations, String startCondition, String processType, String batchNumber) {
		this.id = id;
		this.number = number;
		this.version = version;
		this.operations = operations;
		this.startCondition = startCondition;
		this.processType = processType;
		this.batchNumber = batchNumber;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getOperations() {
		return operations;
	}

	public void setOperations(String operations) {
		this.operations = operations;
	}

	public String getStartCondition() {
		return startCondition;
	}

	public void setStartCondition(String startCondition) {
		this.startCondition = startCondition;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}
}
