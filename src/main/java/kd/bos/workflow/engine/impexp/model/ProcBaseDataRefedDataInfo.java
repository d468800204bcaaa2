/*
 * Describes one base data item found while collecting what a process's base data references: its
 * id, number, name, entity type and the type's display name, added to the fields inherited from
 * AbstractBaseDataInfo. The id is kept three ways, an untyped transient field plus Long and String
 * copies that Java serialization keeps, and getBaseDataId reads them in that order.
 * setProcBaseDataInfo fills all five values from a ContextInfo in one call. equals and hashCode
 * compare these fields together with the inherited getters.
 */
package kd.bos.workflow.engine.impexp.model;

import java.util.Objects;

import kd.bos.entity.MainEntityType;
import kd.bos.workflow.engine.impexp.collector.ContextInfo;

public class ProcBaseDataRefedDataInfo extends AbstractBaseDataInfo {

	/**
	 * Marked transient, so Java serialization drops it and only the typed copies below carry the
	 * id across.
	 */
	private transient Object baseDataId;

	private String baseDataNumber;

	private String baseDataName;

	private String baseDataType;

	private String baseDataTypeName;

	private Long baseDataIdLong;

	private String baseDataIdString;

	private static final long serialVersionUID = -5944755876271615223L;

	/**
	 * Returns the raw id when set, else the Long copy, else the String copy, which may itself be
	 * null.
	 */
	public Object getBaseDataId() {
		// the transient id is lost after serialization, so fall back to the typed copies
		if (baseDataId != null) {
			return baseDataId;
		}
		if (baseDataIdLong != null) {
			return baseDataIdLong;
		}
		return baseDataIdString;
	}

	/**
	 * Only a Long or a String id gets a typed copy; an id of any other type lives only in the
	 * transient field and reads back as null after deserialization.
	 */
	public void setBaseDataId(Object baseDataId) {
		this.baseDataId = baseDataId;
		if (baseDataId instanceof Long) {
			this.baseDataIdLong = (Long) baseDataId;
		} else if (baseDataId instanceof String) {
			this.baseDataIdString = (String) baseDataId;
		}
	}

	public String getBaseDataNumber() {
		return baseDataNumber;
	}

	public void setBaseDataNumber(String baseDataNumber) {
		this.baseDataNumber = baseDataNumber;
	}

	public String getBaseDataName() {
		return baseDataName;
	}

	public void setBaseDataName(String baseDataName) {
		this.baseDataName = baseDataName;
	}

	public String getBaseDataType() {
		return baseDataType;
	}

	public void setBaseDataType(String baseDataType) {
		this.baseDataType = baseDataType;
	}

	public String getBaseDataTypeName() {
		return baseDataTypeName;
	}

	public void setBaseDataTypeName(String baseDataTypeName) {
		this.baseDataTypeName = baseDataTypeName;
	}

	public Long getBaseDataIdLong() {
		return baseDataIdLong;
	}

	public void setBaseDataIdLong(Long baseDataIdLong) {
		this.baseDataIdLong = baseDataIdLong;
	}

	public String getBaseDataIdString() {
		return baseDataIdString;
	}

	public void setBaseDataIdString(String baseDataIdString) {
		this.baseDataIdString = baseDataIdString;
	}

	public void setProcBaseDataInfo(ContextInfo context) {
		setBaseDataId(context.getProcBaseDataId());
		setBaseDataName(context.getProcBaseDataName());
		setBaseDataNumber(context.getProcBaseDataNumber());
		String entityNumber = context.getProcBaseDataType();
		setBaseDataType(entityNumber);
		// The type number doubles as the entity key for looking up the entity type whose display
		// name is stored.
		MainEntityType entityType = context.getEntityType(entityNumber);

		// String.valueOf turns a null display name into the text "null" rather than leaving the
		// field null.
		String procBaseDataTypeName = String.valueOf(entityType.getDisplayName());
		setBaseDataTypeName(procBaseDataTypeName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The getClass comparison means an instance never equals an instance of a subclass, even
		// with identical fields.
		if (o == null || getClass() != o.getClass()) return false;
		ProcBaseDataRefedDataInfo that = (ProcBaseDataRefedDataInfo) o;
		return Objects.equals(baseDataId, that.baseDataId) && Objects.equals(baseDataNumber, that.baseDataNumber) && Objects.equals(baseDataName, that.baseDataName) && Objects.equals(baseDataType, that.baseDataType) && Objects.equals(baseDataTypeName, that.baseDataTypeName) && Objects.equals(baseDataIdLong, that.baseDataIdLong) && Objects.equals(baseDataIdString, that.baseDataIdString)
				&& Objects.equals(super.getId(), that.getId()) && Objects.equals(super.getName(), that.getName()) && Objects.equals(super.getNumber(), that.getNumber()) && Objects.equals(super.getType(), that.getType())
				&& Objects.equals(super.getNewId(), that.getNewId()) && Objects.equals(super.getNumber(), that.getNumber())
				&& Objects.equals(super.getIdLong(), that.getIdLong()) && Objects.equals(super.getIdString(), that.getIdString())
				&& Objects.equals(super.getNewIdLong(), that.getNewIdLong()) && Objects.equals(super.getNewIdString(), that.getNewIdString()) && Objects.equals(super.getErrorType(), that.getErrorType())
				&& Objects.equals(super.getProcNumber(), that.getProcNumber());
	}

	/**
	 * Hashes the same values that equals compares, so two equal instances always produce the same
	 * hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(baseDataId, baseDataNumber, baseDataName, baseDataType, baseDataTypeName, baseDataIdLong,
				baseDataIdString, super.getId(), super.getName(), super.getNumber(), super.getType(),
				super.getNewId(), super.getNumber(),
				super.getIdLong(), super.getIdString(), super.getNewIdLong(), super.getNewIdString(), super.getErrorType(), super.getProcNumber());
	}
}
