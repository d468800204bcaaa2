/*
 * Names a service to call: an entity number with an operation for a document operation, or a
 * service name.
 */
package kd.bos.workflow.engine.impl.model;

/**
 * 服务（单据操作、微服务）信息
 */
public class ServiceInfo {

	/**
	 * Empty until set, since there is no constructor with arguments.
	 */
	private String entityNumber;
	private String operation;
	private String serviceName;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

}
