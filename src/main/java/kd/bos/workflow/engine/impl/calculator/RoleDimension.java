package kd.bos.workflow.engine.impl.calculator;

/**
 * 角色的维度：维度所在的实体与序号
 */
public class RoleDimension {

	private String entityNumber;
	private int index;
	private String name;

	public RoleDimension() {
	}

	public RoleDimension(String entityNumber, int index) {
		this.entityNumber = entityNumber;
		this.index = index;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
