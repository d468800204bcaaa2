/*
 * Plain mutable holder for one role dimension's entity number, index and name; all three start as
 * null and are set only through the setters.
 */
package kd.bos.workflow.engine.impl.calculator;

/**
 * 角色的维度：维度的实体与维度标识（如 dimension1，末位为序号）
 */
public class RoleDimension {

	private String entityNumber;
	private String index;
	private String name;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
