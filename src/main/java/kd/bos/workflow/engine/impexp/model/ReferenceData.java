/*
 * Gathers the base data a process references, dropping repeats by a string key and sorting entries
 * into maps keyed by type. addReferencedBaseData splits entries by type prefix: types starting
 * with "wf_" or "bpm_" go to the process base-data map, all others to the non-process map.
 * addProcBaseDataReferencedBaseData records data referenced from process base data, grouped by
 * that base data's type, and skips "wf_" types. Both add methods ignore an entry with neither an
 * id nor a number. The combined getters build fresh maps regrouped by each entry's own type and
 * are excluded from fastjson serialization.
 */
package kd.bos.workflow.engine.impexp.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.WfUtils;

public class ReferenceData implements Serializable {

	private static final long serialVersionUID = -2113196648748494090L;

	private Map<String, List<BaseDataInfo>> baseDataMap = new HashMap<>();

	private Map<String, List<BaseDataInfo>> procBaseDataMap = new HashMap<>();

	private Map<String, List<ProcBaseDataRefedDataInfo>> procBaseDataReferedBaseDataMap = new HashMap<>();

	/**
	 * Keys already accepted by addProcBaseDataReferencedBaseData; setting the map through its
	 * setter does not update this set.
	 */
	private Set<String> procBaseDataReferedBaseDatasUniqueKeys = new HashSet<>();

	/**
	 * Keys already accepted by addReferencedBaseData, used the same way.
	 */
	private Set<String> procReferedBaseDatasUniqueKeys = new HashSet<>();

	public void addProcBaseDataReferencedBaseData(ProcBaseDataRefedDataInfo info) {
		if (isInvalidInfo(info)) {
			return;
		}

		// Only "wf_" types are skipped here; a "bpm_" type still passes, unlike the split in
		// addReferencedBaseData.
		if (info.getType() != null && info.getType().startsWith("wf_")) {
			return;
		}

		// The key pairs the referencing base data (type, id, number) with the referenced entry
		// (type, id); e.g. parts "bd_a", 10, "N1", "bd_b", 5 give "bd_a_10_N1_bd_b_5_".
		String key = getUniqueKey(
				info.getBaseDataType(),
				info.getBaseDataId(),
				info.getBaseDataNumber(),
				info.getType(),
				info.getId()
		);
		// Set.add returns false for a key seen before, so a repeat leaves the map unchanged.
		if (!procBaseDataReferedBaseDatasUniqueKeys.add(key)) {
			return;
		}

		String procBaseDataType = info.getBaseDataType();
		List<ProcBaseDataRefedDataInfo> infos = procBaseDataReferedBaseDataMap.get(procBaseDataType);
		if (infos == null) {
			infos = new ArrayList<>();
			procBaseDataReferedBaseDataMap.put(procBaseDataType, infos);
		}
		infos.add(info);
	}

	// joins the non-null parts with '_' to build a de-duplication key
	private String getUniqueKey(Object... keys) {
		// A null part leaves no placeholder, so parts ("a", null, "b") and (null, "a", "b") both
		// give "a_b_".
		StringBuilder ret = new StringBuilder();
		for (Object key : keys) {
			if (key != null) {
				ret.append(key).append('_');
			}
		}
		return ret.toString();
	}

	public Map<String, List<ProcBaseDataRefedDataInfo>> getProcBaseDataReferencedNonProcBaseData() {
		return procBaseDataReferedBaseDataMap;
	}

	public void setProcBaseDataReferencedNonProcBaseData(Map<String, List<ProcBaseDataRefedDataInfo>> dataInfoMap) {
		this.procBaseDataReferedBaseDataMap = dataInfoMap;
	}

	public void addReferencedBaseData(BaseDataInfo info) {
		if (isInvalidInfo(info)) {
			return;
		}
		// Node id and property are part of the key, so the same base data referenced from
		// different nodes or properties is kept once per node and property.
		String key = getUniqueKey(
				info.getNodeId(),
				info.getProperty(),
				info.getType(),
				info.getId(),
				info.getNumber()
		);
		if (!procReferedBaseDatasUniqueKeys.add(key)) {
			return;
		}

		String type = info.getType();
		if (type.startsWith("wf_") || type.startsWith("bpm_")) {
			addReferencedProcBaseData(info);
		} else {
			addReferencedNonProcBaseData(info);
		}
	}

	public Map<String, List<BaseDataInfo>> getReferencedNonProcBaseDatas() {
		return baseDataMap;
	}

	public void setReferencedNonProcBaseDatas(Map<String, List<BaseDataInfo>> infoMap) {
		this.baseDataMap = infoMap;
	}

	public Map<String, List<BaseDataInfo>> getReferencedProcBaseDatas() {
		return procBaseDataMap;
	}

	public void setReferencedProcBaseDatas(Map<String, List<BaseDataInfo>> infoMap) {
		this.procBaseDataMap = infoMap;
	}

	/**
	 * Non-process lists are put last, so when a type key appears in both maps the non-process list
	 * replaces the process one.
	 */
	@JSONField(serialize = false)
	public Map<String, List<? extends AbstractBaseDataInfo>> getReferencedAllBaseDatas() {
		Map<String, List<? extends AbstractBaseDataInfo>> allNonProcBaseDatas = getReferencedAllNonProcBaseDatas();
		int size = procBaseDataMap.size() + allNonProcBaseDatas.size();
		Map<String, List<? extends AbstractBaseDataInfo>> baseDatas = new HashMap<>(size);
		baseDatas.putAll(procBaseDataMap);
		baseDatas.putAll(allNonProcBaseDatas);
		return baseDatas;
	}

	@JSONField(serialize = false)
	public Map<String, List<? extends AbstractBaseDataInfo>> getReferencedAllNonProcBaseDatas() {
		// The extra 16 only sets the starting capacity; the map still grows if more types appear.
		int size = baseDataMap.size() + 16;
		Map<String, List<? extends AbstractBaseDataInfo>> baseDatas = new HashMap<>(size);
		String number;
		List<AbstractBaseDataInfo> dataInfos = null;
		for (List<BaseDataInfo> infos : baseDataMap.values()) {
			for (BaseDataInfo info : infos) {
				number = info.getType();
				// The unchecked cast holds because every list stored in this map is created in
				// this method as a list of AbstractBaseDataInfo.
				dataInfos = (List<AbstractBaseDataInfo>) baseDatas.get(number);
				if (dataInfos == null) {
					dataInfos = new ArrayList<>();
					baseDatas.put(number, dataInfos);
				}
				dataInfos.add(info);
			}
		}
		// Entries are regrouped by their own type, not by the referencing base-data type that keys
		// the stored map, so they can merge into lists built by the first loop.
		for (List<ProcBaseDataRefedDataInfo> infos : procBaseDataReferedBaseDataMap.values()) {
			for (AbstractBaseDataInfo info : infos) {
				number = info.getType();
				dataInfos = (List<AbstractBaseDataInfo>) baseDatas.get(number);
				if (dataInfos == null) {
					dataInfos = new ArrayList<>();
					baseDatas.put(number, dataInfos);
				}
				dataInfos.add(info);
			}
		}
		return baseDatas;
	}

	private void addReferencedProcBaseData(BaseDataInfo info) {
		String type = info.getType();
		List<BaseDataInfo> baseDataInfos = procBaseDataMap.get(type);
		if (baseDataInfos == null) {
			baseDataInfos = new ArrayList<>();
			procBaseDataMap.put(type, baseDataInfos);
		}
		baseDataInfos.add(info);
	}

	private void addReferencedNonProcBaseData(BaseDataInfo info) {
		String type = info.getType();
		List<BaseDataInfo> baseDataInfos = baseDataMap.get(type);
		if (baseDataInfos == null) {
			baseDataInfos = new ArrayList<>();
			baseDataMap.put(type, baseDataInfos);
		}
		baseDataInfos.add(info);
	}

	/**
	 * An entry counts as invalid only when its id is empty (null, or a Long or String that WfUtils
	 * reports empty) and its number is empty too; an id of any other type always counts as
	 * present.
	 */
	private boolean isInvalidInfo(AbstractBaseDataInfo info) {
		Object id = info.getId();
		String number = info.getNumber();
		boolean isIdEmpty = id == null ||
				(id instanceof Long && WfUtils.isEmpty((Long) id)) ||
				(id instanceof String && WfUtils.isEmpty((String) id));
		return isIdEmpty && WfUtils.isEmpty(number);
	}
}
