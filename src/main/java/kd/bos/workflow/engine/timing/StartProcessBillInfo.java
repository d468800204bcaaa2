/*
 * Identifies one bill for a timed process start by its entity number and business key. The
 * initiator is held as a String.
 */
package kd.bos.workflow.engine.timing;

/**
 * 定时启动流程的一张单据
 */
public class StartProcessBillInfo {

	private String entityNumber;
	private String businessKey;
	private String initiator;

	public StartProcessBillInfo() {
	}

	/**
	 * Stores the arguments as given. The no-argument constructor leaves all three null, to be
	 * filled through setters.
	 */
	public StartProcessBillInfo(String entityNumber, String businessKey, String initiator) {
		this.entityNumber = entityNumber;
		this.businessKey = businessKey;
		this.initiator = initiator;
	}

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

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

}
