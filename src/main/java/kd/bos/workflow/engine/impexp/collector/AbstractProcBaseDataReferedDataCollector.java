/*
 * Base for collectors that record which base data a process-level base data object of type T
 * refers to. Subclasses implement collectReferedBaseDatas and supply the id, name, number and
 * entity number of T. addReferencedBaseData combines those answers with the referenced id, entity
 * number and scope into a ProcBaseDataRefedDataInfo and adds it to the ReferenceData.
 */
package kd.bos.workflow.engine.impexp.collector;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.workflow.engine.impexp.model.ProcBaseDataRefedDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public abstract class AbstractProcBaseDataReferedDataCollector<T> {

	/**
	 * Overload without a scope, so the record's number stays null.
	 */
	protected void addReferencedBaseData(ReferenceData referenceData, T procBaseData, Object id, String entityNumber) {
		addReferencedBaseData(referenceData, procBaseData, id, entityNumber, null);
	}

	protected void addReferencedBaseData(ReferenceData referenceData, T procBaseData, Object id, String entityNumber,
			String scope) {
		ProcBaseDataRefedDataInfo procBaseDataRefedDataInfo = initProcBaseDataRefedDataInfo(procBaseData, id,
				entityNumber, scope);
		referenceData.addProcBaseDataReferencedBaseData(procBaseDataRefedDataInfo);
	}

	protected ProcBaseDataRefedDataInfo initProcBaseDataRefedDataInfo(T procBaseData, Object id, String entityNumber,
			String scope) {
		ProcBaseDataRefedDataInfo procBaseDataRefedDataInfo = new ProcBaseDataRefedDataInfo();
		procBaseDataRefedDataInfo.setId(id);
		procBaseDataRefedDataInfo.setType(entityNumber);
		// The scope argument is what ends up in the record's number.
		procBaseDataRefedDataInfo.setNumber(scope);
		procBaseDataRefedDataInfo.setBaseDataId(getProcBaseDataId(procBaseData));
		procBaseDataRefedDataInfo.setBaseDataName(getProcBaseDataName(procBaseData));
		procBaseDataRefedDataInfo.setBaseDataNumber(getProcBaseDataNumber(procBaseData));
		String procBaseDataNumber = getProcBaseDataEntityNumber();
		procBaseDataRefedDataInfo.setBaseDataType(procBaseDataNumber);
		// Metadata of the owning base data entity is fetched only for its display name;
		// String.valueOf turns a null display name into the text "null" instead of failing.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(procBaseDataNumber);
		String procBaseDataTypeName = String.valueOf(entityType.getDisplayName());
		procBaseDataRefedDataInfo.setBaseDataTypeName(procBaseDataTypeName);
		return procBaseDataRefedDataInfo;
	}

	protected abstract void collectReferedBaseDatas(CommandContext commandContext, ReferenceData data,
			List<Object> context);

	protected abstract Object getProcBaseDataId(T procBaseData);

	protected abstract String getProcBaseDataName(T procBaseData);

	protected abstract String getProcBaseDataNumber(T procBaseData);

	protected abstract String getProcBaseDataEntityNumber();

}
