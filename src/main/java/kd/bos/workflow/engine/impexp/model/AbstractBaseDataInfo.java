/*
 * Holds the common fields of a base data record tracked during process import: name, number, type,
 * error code, owning process number, and its original and migrated IDs. Each ID is kept in a
 * transient Object field plus typed Long and String copies. The Object setters fill the copy that
 * matches the runtime type, and the getters fall back to those copies. This way an ID survives
 * Java serialization even though the Object field is dropped.
 */
package kd.bos.workflow.engine.impexp.model;

import java.io.Serializable;

public class AbstractBaseDataInfo implements Serializable {
	private transient Object id;
	private String name; // 名称
	private String number; // 编码
	private String type; // 类型
	private transient Object newId; // 迁移过来的id
	private String newNumber;// 迁移过来的编码

	private Long idLong; // id数值类型
	private String idString; // id字符串类型

	private Long newIdLong; // 迁移过来的id数值类型
	private String newIdString;// 迁移过来的id字符串类型
	private static final long serialVersionUID = -1583236230613358149L;
	private int errorType;

	private String procNumber;// 流程编码

	/**
	 * Returns the transient id when present. After deserialization that field is null, so idLong
	 * is used next, then idString, which may also be null.
	 */
	public Object getId() {
		if (id != null) {
			return id;
		} else {
			if (idLong != null) {
				return idLong;
			}
			return idString;
		}
	}

	/**
	 * Only a Long or String updates a typed copy, and the other copy is left as it was. An ID of
	 * any other type lives only in the transient field and is lost on serialization.
	 */
	public void setId(Object id) {
		this.id = id;
		if (id instanceof Long) {
			this.idLong = (Long) id;
		} else if (id instanceof String) {
			this.idString = (String) id;
		}
	}

	/**
	 * Same fallback order as getId: the transient value, then newIdLong, then newIdString.
	 */
	public Object getNewId() {
		if (newId != null) {
			return newId;
		} else {
			if (newIdLong != null) {
				return newIdLong;
			}
			return newIdString;
		}
	}

	public void setNewId(Object newId) {
		this.newId = newId;
		if (newId instanceof Long) {
			this.newIdLong = (Long) newId;
		} else if (newId instanceof String) {
			this.newIdString = (String) newId;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getIdLong() {
		return idLong;
	}

	/**
	 * Writing a typed copy directly does not touch the transient id, so getId still returns any
	 * value set earlier through setId.
	 */
	public void setIdLong(Long idLong) {
		this.idLong = idLong;
	}

	public String getIdString() {
		return idString;
	}

	public void setIdString(String idString) {
		this.idString = idString;
	}

	public Long getNewIdLong() {
		return newIdLong;
	}

	public void setNewIdLong(Long newIdLong) {
		this.newIdLong = newIdLong;
	}

	public String getNewIdString() {
		return newIdString;
	}

	public void setNewIdString(String newIdString) {
		this.newIdString = newIdString;
	}

	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	public String getNewNumber() {
		return newNumber;
	}

	public void setNewNumber(String newNumber) {
		this.newNumber = newNumber;
	}

	public String getProcNumber() {
		return procNumber;
	}

	public void setProcNumber(String procNumber) {
		this.procNumber = procNumber;
	}

}
