/*
 * Groups the abnormal base data entries found for one process. The process is identified by its
 * name, type, number and entity number. Two lists collect BaseDataInfo and
 * ProcBaseDataRefedDataInfo entries, which are added one at a time or replaced whole through the
 * setters. isEmpty reports whether anything was collected.
 */
package kd.bos.workflow.engine.impexp.model;

import java.util.ArrayList;
import java.util.List;

public class AbnormalBaseData {
	private String procName; // 流程名称
	private String procType; // 流程类型
	private String procNumber; // 流程编码
	private String entityNumber; // 实体编码

	/**
	 * Both lists start empty rather than null, so the add methods and isEmpty work at once.
	 * Passing null to either list setter would make those calls throw NullPointerException.
	 */
	private List<BaseDataInfo> baseDatas = new ArrayList<BaseDataInfo>(); // 流程、节点使用的基础资料信息
	private List<ProcBaseDataRefedDataInfo> procBaseDataRefedDatas = new ArrayList<ProcBaseDataRefedDataInfo>();// 被流程中基础资料依赖的基础数据

	
	public String getProcType() {
		return procType;
	}

	public void setProcType(String procType) {
		this.procType = procType;
	}

	public String getProcName() {
		return procName;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}

	public String getProcNumber() {
		return procNumber;
	}

	public void setProcNumber(String procNumber) {
		this.procNumber = procNumber;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public void addBaseData(BaseDataInfo baseData) {
		this.baseDatas.add(baseData);
	}

	public void addProcBaseDataRefedData(ProcBaseDataRefedDataInfo dataInfo) {
		this.procBaseDataRefedDatas.add(dataInfo);
	}

	public List<BaseDataInfo> getBaseDatas() {
		return baseDatas;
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

	/**
	 * True only when neither list holds an entry, so a process with dependent-data entries alone
	 * still counts as not empty.
	 */
	public boolean isEmpty() {
		return baseDatas.isEmpty() && procBaseDataRefedDatas.isEmpty();
	}

}
