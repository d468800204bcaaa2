/*
 * Plain pair of a number and a name, with no behavior.
 */
package kd.bos.workflow.engine.task;

/**
 * 外部系统的业务类型
 */
public class BizType {

	private String number;
	private String name;

	/**
	 * Leaves number and name null, to be filled through the setters.
	 */
	public BizType() {
	}

	public BizType(String number, String name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
