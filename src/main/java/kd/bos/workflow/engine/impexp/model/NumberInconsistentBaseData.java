/*
 * Collects base data in two shapes, plain BaseDataInfo entries and ProcBaseDataRefedDataInfo
 * entries, each held either in a flat list or grouped by scheme id in a map. The three-argument
 * add methods route a record by the isScheme flag: true files it under schemeId in the scheme map,
 * false appends it to the flat list and ignores schemeId. Getters hand out the live collections,
 * so callers that modify them change this holder. Setters replace a collection with the given
 * reference as is.
 */
package kd.bos.workflow.engine.impexp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class NumberInconsistentBaseData implements Serializable {

	private static final long serialVersionUID = 9033378168681300170L;

	private List<BaseDataInfo> baseDatas = new ArrayList<>();
	private List<ProcBaseDataRefedDataInfo> procBaseDataRefedDatas = new ArrayList<>();

	private Map<Long, List<BaseDataInfo>> schemeBaseDatas = new HashMap<>();
	private Map<Long, List<ProcBaseDataRefedDataInfo>> schemeProcBaseDataRefedDatas = new HashMap<>();

	public void addBaseData(BaseDataInfo baseData) {
		this.baseDatas.add(baseData);
	}

	public void addBaseData(BaseDataInfo baseData, long schemeId, boolean isScheme) {
		if (isScheme) {
			addSchemeBaseData(schemeId, baseData);
		} else {
			addBaseData(baseData);
		}
	}

	public void addProcBaseDataRefedData(ProcBaseDataRefedDataInfo data) {
		this.procBaseDataRefedDatas.add(data);
	}

	public void addProcBaseDataRefedData(ProcBaseDataRefedDataInfo data, long schemeId, boolean isScheme) {
		if (isScheme) {
			addSchemeProcBaseDataRefedData(schemeId, data);
		} else {
			addProcBaseDataRefedData(data);
		}
	}

	public void addSchemeBaseData(Long schemeId, BaseDataInfo baseData) {
		// computeIfAbsent creates the list the first time a scheme id is seen, so later records
		// with the same id join that one list.
		schemeBaseDatas.computeIfAbsent(schemeId, k -> new ArrayList<>()).add(baseData);
	}

	public void addSchemeProcBaseDataRefedData(Long schemeId, ProcBaseDataRefedDataInfo data) {
		schemeProcBaseDataRefedDatas.computeIfAbsent(schemeId, k -> new ArrayList<>()).add(data);
	}

	public List<BaseDataInfo> getBaseDatas() {
		return baseDatas;
	}

	/**
	 * Keeps flat-list entries whose type is not in removeTypeSet and drops null entries, returning
	 * a new list; e.g. entries typed a, b, a with removeTypeSet [a] give just the b entry. When
	 * either list is empty the stored list itself is returned, not a copy, so callers must not
	 * assume they may change it freely.
	 */
	public List<BaseDataInfo> getBaseDatasRemoveSpecialType(List<String> removeTypeSet) {
		if (CollectionUtil.isEmpty(removeTypeSet) || CollectionUtil.isEmpty(baseDatas)) {
			return baseDatas;
		}
		List<BaseDataInfo> res = new ArrayList<>();
		for (BaseDataInfo baseData : baseDatas) {
			if (baseData != null && !removeTypeSet.contains(baseData.getType())) {
				res.add(baseData);
			}
		}
		return res;
	}

	public void setBaseDatas(List<BaseDataInfo> baseDatas) {
		this.baseDatas = baseDatas;
	}

	public List<ProcBaseDataRefedDataInfo> getProcBaseDataRefedDatas() {
		return procBaseDataRefedDatas;
	}

	public void setProcBaseDataRefedDatas(List<ProcBaseDataRefedDataInfo> procBaseDataRefedDatas) {
		this.procBaseDataRefedDatas = procBaseDataRefedDatas;
	}

	public Map<Long, List<BaseDataInfo>> getSchemeBaseDatas() {
		return schemeBaseDatas;
	}

	public void setSchemeBaseDatas(Map<Long, List<BaseDataInfo>> schemeBaseDatas) {
		this.schemeBaseDatas = schemeBaseDatas;
	}

	public Map<Long, List<ProcBaseDataRefedDataInfo>> getSchemeProcBaseDataRefedDatas() {
		return schemeProcBaseDataRefedDatas;
	}

	public void setSchemeProcBaseDataRefedDatas(Map<Long, List<ProcBaseDataRefedDataInfo>> schemeProcBaseDataRefedDatas) {
		this.schemeProcBaseDataRefedDatas = schemeProcBaseDataRefedDatas;
	}
}
