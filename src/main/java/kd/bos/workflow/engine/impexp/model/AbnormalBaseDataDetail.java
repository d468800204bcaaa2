/*
 * Describes one abnormal base data reference and builds its localized reason text. One constructor
 * records a reference made by the process definition itself: process, entity, property and the
 * step holding it. The other records data that a base data item used by the process depends on.
 * Both store the referenced data's number and type name and an error code. getReason matches that
 * code against the BaseDataErrorType values to pick a message template, then fills it from these
 * fields.
 */
package kd.bos.workflow.engine.impexp.model;

import kd.bos.dataentity.resource.ResManager;

public class AbnormalBaseDataDetail {
	/**
	 * Set by the constructor chosen: true for the eight-argument form and false for the
	 * six-argument form. This tells callers which group of fields below is filled; the other group
	 * stays null.
	 */
	private boolean procRefered; // 流程定义引用的基础资料

	/**
	 * 流程定义引用的基础资料
	 * 
	 * @param procName          流程名称
	 * @param procNumber        流程编码
	 * @param entityName        实体名称
	 * @param propName          属性名称
	 * @param propLocation      属性所在的步骤
	 * @param refedBaseDataNumber   基础数据编码
	 * @param refedBaseDataTypeName 基础数据类型名称
	 * @param errorType         错误类型
	 */
	public AbnormalBaseDataDetail(String procName, String procNumber, String entityName, String propName,
			String propLocation, String refedBaseDataNumber, String refedBaseDataTypeName, int errorType) {
		this.procRefered = true;
		this.procName = procName;
		this.procNumber = procNumber;
		this.entityName = entityName;
		this.propName = propName;
		this.propLocation = propLocation;
		this.refedBaseDataNumber = refedBaseDataNumber;
		this.refedBaseDataTypeName = refedBaseDataTypeName;
		this.errorType = errorType;
	}

	/**
	 * The process, entity and property fields stay null here. Only the three procBaseData fields
	 * describe the item that depends on the referenced data.
	 */
	public AbnormalBaseDataDetail(String procBaseDataTypeName, String procBaseDataName, String procBaseDataNumber,
			String refedBaseDataNumber, String refedBaseDataTypeName, int errorType) {
		this.procRefered = false;
		this.procBaseDataTypeName = procBaseDataTypeName;
		this.procBaseDataName = procBaseDataName;
		this.procBaseDataNumber = procBaseDataNumber;
		this.refedBaseDataNumber = refedBaseDataNumber;
		this.refedBaseDataTypeName = refedBaseDataTypeName;
		this.errorType = errorType;
	}

	public boolean isProcRefered() {
		return procRefered;
	}

	// 流程定义信息
	private String procName; // 流程名称
	private String procNumber; // 流程编码
	private String entityName; // 实体名称
	private String propName; // 属性名称
	private String propLocation; // 属性所在的步骤

	// 流程定义引用的基础资料
	private String procBaseDataTypeName; // 被流程引用的基础数据类型名称
	private String procBaseDataName; // 被流程引用的基础数据名称
	private String procBaseDataNumber; // 被流程引用的基础数据编码

	// 被引用的基础数据
	private String refedBaseDataNumber; // 基础数据编码
	private String refedBaseDataTypeName; // 基础数据类型名称

	// 错误类型
	private int errorType; // 错误类型

	public String getProcName() {
		return procName;
	}

	public String getProcNumber() {
		return procNumber;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getPropName() {
		return propName;
	}

	public String getPropLocation() {
		return propLocation;
	}

	public String getProcBaseDataTypeName() {
		return procBaseDataTypeName;
	}

	public void setProcBaseDataTypeName(String procBaseDataTypeName) {
		this.procBaseDataTypeName = procBaseDataTypeName;
	}

	public String getProcBaseDataName() {
		return procBaseDataName;
	}

	public String getProcBaseDataNumber() {
		return procBaseDataNumber;
	}



	/**
	 * Compares errorType with each BaseDataErrorType value in turn and formats the matching
	 * localized template with positional arguments. For example, errorType 3 with type name "Dept"
	 * and number "D01" selects the MUTISAMENUMBER template. That message says the current
	 * environment holds several records numbered D01 of that type and none with the same ID.
	 */
	public String getReason() {
		String reason = "";
		if (errorType == BaseDataErrorType.NORMALERROR.getValue()) {
			reason = String.format(ResManager.loadKDString("当前环境无相同编码%1$s(%2$s)，请重新设置",
					"AbnormalBaseDataDetail_1", "bos-wf-engine"), refedBaseDataTypeName, refedBaseDataNumber);
		} else if (errorType == BaseDataErrorType.METADATAERROR.getValue()) {
			// This template takes only baseDataType, which neither constructor sets; if
			// setBaseDataType was never called, String.format prints it as null.
			reason = String.format(ResManager.loadKDString("读取编码为%1$s的元数据出现异常，请检查该元数据在当前环境中是否存在",
					"AbnormalBaseDataDetail_2", "bos-wf-engine"), baseDataType);
		} else if (errorType == BaseDataErrorType.BASEDATANOTEXIST.getValue()) {
			
			reason = String.format(ResManager.loadKDString("当前环境不存在%1$s(%2$s)，必须检查流程",
					"AbnormalBaseDataDetail_3", "bos-wf-engine"), refedBaseDataTypeName, refedBaseDataNumber);
		}else if(errorType == BaseDataErrorType.PROCBASEDATAREFERED_BASEDATANOTEXIST.getValue()){
			// Only this template uses a third argument, procBaseDataTypeName, which only the
			// six-argument constructor fills.
			reason = String.format(ResManager.loadKDString("当前环境不存在相同编码%1$s(%2$s)，流程运行时会找不到，请务必检查该%3$s",
					"AbnormalBaseDataDetail_9", "bos-wf-engine"), refedBaseDataTypeName, refedBaseDataNumber,procBaseDataTypeName);
		} else if (errorType == BaseDataErrorType.MUTISAMENUMBER.getValue()) {
			reason = String.format(ResManager.loadKDString("当前环境中存在多个相同编码%1$s(%2$s)，且无ID相同的数据",
					"AbnormalBaseDataDetail_4", "bos-wf-engine"), refedBaseDataTypeName, refedBaseDataNumber);
		} else if (errorType == BaseDataErrorType.PROCREFERED_DIFFNUMBER_SAMEID.getValue()) {
			reason = String.format(ResManager.loadKDString("当前环境无相同编码%1$s(%2$s)，但ID相同，已修改流程使用当前环境的数据",
					"AbnormalBaseDataDetail_5", "bos-wf-engine"), refedBaseDataTypeName, refedBaseDataNumber);
		}else if (errorType == BaseDataErrorType.PROCBASEDATAREFERED_DIFFNUMBER_SAMEID.getValue()) {
			reason = String.format(ResManager.loadKDString("当前环境无相同编码%1$s(%2$s)，但ID相同，请检查流程基础资料",
					"AbnormalBaseDataDetail_6", "bos-wf-engine"), refedBaseDataTypeName, refedBaseDataNumber);
		}else if (errorType == BaseDataErrorType.PROCREFERED_SAMENUMBER_DIFFID.getValue()) {
			reason = String.format(ResManager.loadKDString("当前环境有相同编码%1$s(%2$s)，但ID不同，已修改流程使用当前环境的数据",
					"AbnormalBaseDataDetail_7", "bos-wf-engine"), refedBaseDataTypeName, refedBaseDataNumber);
		}else if (errorType == BaseDataErrorType.PROCBASEDATAREFERED_SAMENUMBER_DIFFID.getValue()) {
			reason = String.format(ResManager.loadKDString("当前环境有相同编码%1$s(%2$s)，但ID不同，请检查流程基础资料",
					"AbnormalBaseDataDetail_8", "bos-wf-engine"), refedBaseDataTypeName, refedBaseDataNumber);
		}
		
		// Stays the empty string when errorType matches none of the listed constants.
		return reason;
	}

	public int getErrorType() {
		return errorType;
	}

	/**
	 * Changing the code after construction changes which template getReason selects.
	 */
	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	/**
	 * Filled only through its setter and read only by the METADATAERROR branch of getReason.
	 */
	private String baseDataType;
	public String getBaseDataType() {
		return baseDataType;
	}

	public void setBaseDataType(String baseDataType) {
		this.baseDataType = baseDataType;
	}

	public void setProcNumber(String procNumber) {
		this.procNumber = procNumber;
	}
}
