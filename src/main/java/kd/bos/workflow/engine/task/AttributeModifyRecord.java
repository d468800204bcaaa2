/*
 * One change record, filled in at construction. Only the new value can change afterwards.
 */
package kd.bos.workflow.engine.task;

/**
 * 实体一个属性的修改记录：属性名、旧值、新值
 */
public class AttributeModifyRecord {

	private final String attributeName;
	private final Object oldValue;
	/**
	 * This field is not final. A later change to the same attribute can update the record in
	 * place, while oldValue stays as first given.
	 */
	private Object newValue;

	public AttributeModifyRecord(String attributeName, Object oldValue, Object newValue) {
		this.attributeName = attributeName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public void setNewValue(Object newValue) {
		this.newValue = newValue;
	}
}
