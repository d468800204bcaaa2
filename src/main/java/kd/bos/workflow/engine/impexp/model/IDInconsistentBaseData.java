/*
 * Collects BaseDataInfo and ProcBaseDataRefedDataInfo entries in two shapes: flat lists, and maps
 * keyed by scheme ID. The overloads that take schemeId and isInnerScheme route each entry either
 * to its scheme's bucket or to the flat list, creating a bucket on first use.
 * getBaseDatasRemoveSpecialType filters the flat BaseDataInfo list by type, and the setters
 * replace any list or map wholesale.
 */
package kd.bos.workflow.engine.impexp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class IDInconsistentBaseData implements Serializable {
	private static final long serialVersionUID = -171072055596068948L;
	private List<BaseDataInfo> baseDatas = new ArrayList<BaseDataInfo>(); // 流程、节点使用的基础资料信息
	private List<ProcBaseDataRefedDataInfo> procBaseDataRefedDatas = new ArrayList<ProcBaseDataRefedDataInfo>();// 被流程中基础资料依赖的基础数据

	// 按方案ID分组的基础资料及流程中被依赖的基础资料
	private Map<Long, List<BaseDataInfo>> schemeBaseDatas = new HashMap<>();
	private Map<Long, List<ProcBaseDataRefedDataInfo>> schemeProcBaseDataRefedDatas = new HashMap<>();

	public void addBaseData(BaseDataInfo baseData) {
		this.baseDatas.add(baseData);
	}

	/**
	 * When isInnerScheme is false, schemeId is ignored. Otherwise the primitive long is boxed to a
	 * Long key, so entries added under the same scheme ID share one list.
	 */
	public void addBaseData(BaseDataInfo baseData, long schemeId, boolean isInnerScheme) {
		if (isInnerScheme) {
			// 是方案ID
			addSchemeBaseData(schemeId, baseData);
		} else {
			addBaseData(baseData);
		}
	}

	/**
	 * computeIfAbsent creates the list on the first entry for a scheme ID and reuses it
	 * afterwards, so each scheme keeps its entries in insertion order.
	 */
	public void addSchemeBaseData(Long schemeId, BaseDataInfo baseData) {
		List<BaseDataInfo> baseDataInfos = schemeBaseDatas.computeIfAbsent(schemeId, k -> new ArrayList<>());
		baseDataInfos.add(baseData);
	}

	public void addProcBaseDataRefedData(ProcBaseDataRefedDataInfo dataInfo, long schemeId, boolean isInnerScheme) {
		if (isInnerScheme) {
			addSchemeProcBaseDataRefedData(schemeId, dataInfo);
		} else {
			this.procBaseDataRefedDatas.add(dataInfo);
		}
	}

	public void addProcBaseDataRefedData(ProcBaseDataRefedDataInfo dataInfo) {
		this.procBaseDataRefedDatas.add(dataInfo);
	}

	public void addSchemeProcBaseDataRefedData(Long schemeId, ProcBaseDataRefedDataInfo dataInfo) {
		List<ProcBaseDataRefedDataInfo> refeddataInfos = schemeProcBaseDataRefedDatas.computeIfAbsent(schemeId,
				k -> new ArrayList<>());
		refeddataInfos.add(dataInfo);
	}

	public List<BaseDataInfo> getBaseDatas() {
		return baseDatas;
	}
	
	// 去除特殊类型的基础资料
	public List<BaseDataInfo> getBaseDatasRemoveSpecialType(List<String> removeTypeSet) {
		// Returns the stored list itself, not a copy, when either argument counts as empty by
		// CollectionUtil.isEmpty. In that case null entries are kept, and changes to the returned
		// list alter this object.
		if (CollectionUtil.isEmpty(removeTypeSet) || CollectionUtil.isEmpty(baseDatas)) {
			return baseDatas;
		}
		// Builds a new list that skips null entries and any type found in removeTypeSet. For
		// example, entries typed A, B and A with removeTypeSet [B] yield the two A entries.
		List<BaseDataInfo> res = new ArrayList<BaseDataInfo>();
		for (BaseDataInfo baseData : baseDatas) {
			if (baseData == null) {
				continue;
			}
			if (!removeTypeSet.contains(baseData.getType())) {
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
