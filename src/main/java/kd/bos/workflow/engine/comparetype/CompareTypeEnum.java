/*
 * Maps short comparison codes used in workflow conditions to enum constants that each carry a
 * display name object. Lookup goes from a code string to a constant through
 * getCompareTypeByNumber, which scans the constants in declaration order. Because the fields are
 * mutable and enum constants are single shared instances, any setter call changes what every later
 * lookup and caller sees.
 */
package kd.bos.workflow.engine.comparetype;

import java.util.stream.Stream;

import kd.bos.workflow.engine.MultiLangEnumBridge;

public enum CompareTypeEnum {
	EQUALS("==",
			new MultiLangEnumBridge("等于", "CompareTypesUtils_1", "bos-wf-engine")),
	NOTEQUAL("!=",
			new MultiLangEnumBridge("不等于", "CompareTypesUtils_2", "bos-wf-engine")),
	LT("<",
			new MultiLangEnumBridge("小于", "CompareTypesUtils_3", "bos-wf-engine")),
	GT(">",
			new MultiLangEnumBridge("大于", "CompareTypesUtils_4", "bos-wf-engine")),
	GTEQUAL(">=",
			new MultiLangEnumBridge("大于等于", "CompareTypesUtils_5", "bos-wf-engine")),
	LTEQUAL("<=",
			new MultiLangEnumBridge("小于等于", "CompareTypesUtils_6", "bos-wf-engine")),
	LK("LK",
			new MultiLangEnumBridge("包含", "CompareTypesUtils_7", "bos-wf-engine")),
	NL("NL",
			new MultiLangEnumBridge("不包含", "CompareTypesUtils_8",
					"bos-wf-engine")),
	BELONG("BL",
			new MultiLangEnumBridge("属于", "CompareTypesUtils_9", "bos-wf-engine")),
	NOTBELONG("NB",
			new MultiLangEnumBridge("任一不属于", "CompareTypesUtils_10", "bos-wf-engine")),
	/**
	 * CLK and CNL reuse LK's and NL's display name arguments but have their own codes, "CL" and
	 * "NC", so a lookup by code still tells each pair apart.
	 */
	CLK("CL",
			new MultiLangEnumBridge("包含", "CompareTypesUtils_7", "bos-wf-engine")),
	CNL("NC",
			new MultiLangEnumBridge("不包含", "CompareTypesUtils_8",
					"bos-wf-engine")),
	CBELONG("IN",
			new MultiLangEnumBridge("属于集合", "CompareTypesUtils_11", "bos-wf-engine")),
	CNOTBELONG("NI",
			new MultiLangEnumBridge("不属于集合", "CompareTypesUtils_12", "bos-wf-engine")),
	EMPTY("empty",
			new MultiLangEnumBridge("为空", "CompareTypesUtils_13", "bos-wf-engine")),
	NOTEMPTY("notempty",
			new MultiLangEnumBridge("不为空", "CompareTypesUtils_14", "bos-wf-engine")),
	BO("BO",
			new MultiLangEnumBridge("属于组织", "CompareTypesUtils_15", "bos-wf-engine")),
	/**
	 * BR and BXWF share the code "BXWF", so getCompareTypeByNumber("BXWF") returns BR, the one
	 * declared first; BXWF can be reached only by its constant name.
	 */
	BR("BXWF",
			new MultiLangEnumBridge("属于工作流角色", "CompareTypesUtils_16", "bos-wf-engine")),
	BXWF("BXWF",
			new MultiLangEnumBridge("属于工作流角色", "CompareTypesUtils_16", "bos-wf-engine")),
	/**
	 * NR and NBWF share the code "NBWF", so a lookup by that code returns NR, the one declared
	 * first, never NBWF.
	 */
	NR("NBWF",
			new MultiLangEnumBridge("不属于工作流角色", "CompareTypesUtils_21", "bos-wf-engine")),
	NBWF("NBWF",
			new MultiLangEnumBridge("不属于工作流角色", "CompareTypesUtils_21", "bos-wf-engine")),
	BS("BS",new MultiLangEnumBridge("属于上级", "CompareTypesUtils_17", "bos-wf-engine")),
	CS("CS",new MultiLangEnumBridge("包含下级", "CompareTypesUtils_18", "bos-wf-engine")),
	SW("SW",new MultiLangEnumBridge("以...开始", "CompareTypesUtils_19", "bos-wf-engine")),
	EW("EW",new MultiLangEnumBridge("以...结束", "CompareTypesUtils_20", "bos-wf-engine")),
	ORG_BT("BT",new MultiLangEnumBridge("属于组织分类", "WfCompareTypeRegister_2", "bos-wf-engine")),
	ORG_NOTBT("NBT",new MultiLangEnumBridge("不属于组织分类", "WfCompareTypeRegister_3", "bos-wf-engine")),
	MULTI_CAL("CAL",new MultiLangEnumBridge("包含全部", "WfCompareTypeRegister_4", "bos-wf-engine")),
	MULTI_CAY("CAY",new MultiLangEnumBridge("包含任一", "WfCompareTypeRegister_5", "bos-wf-engine")),
	MULTI_NOTC("NOTC",new MultiLangEnumBridge("不包含", "WfCompareTypeRegister_6", "bos-wf-engine")),
	MULTI_ANI("ANI",new MultiLangEnumBridge("任一属于", "WfCompareTypeRegister_7", "bos-wf-engine")),
	MULTI_ALEQ("ALEQ",new MultiLangEnumBridge("全部等于", "WfCompareTypeRegister_8", "bos-wf-engine")),
	MULTI_ANEQ("ANEQ",new MultiLangEnumBridge("任一等于", "WfCompareTypeRegister_9", "bos-wf-engine")),
	MULTI_ALGT("ALGT",new MultiLangEnumBridge("全部大于", "WfCompareTypeRegister_10", "bos-wf-engine")),
	MULTI_ANGT("ANGT",new MultiLangEnumBridge("任一大于", "WfCompareTypeRegister_11", "bos-wf-engine")),
	MULTI_ALLT("ALLT",new MultiLangEnumBridge("全部小于", "WfCompareTypeRegister_12", "bos-wf-engine")),
	MULTI_ANLT("ANLT",new MultiLangEnumBridge("任一小于", "WfCompareTypeRegister_13", "bos-wf-engine")),
	;

	/**
	 * The short code that getCompareTypeByNumber matches against; it is not unique across
	 * constants.
	 */
	private String number;
	private MultiLangEnumBridge name;

	private CompareTypeEnum(String number, MultiLangEnumBridge name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Changing a code here changes lookups for the whole JVM; for example, setting LT's code to
	 * "==" still leaves EQUALS found first for "==".
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	public MultiLangEnumBridge getName() {
		return name;
	}

	public void setName(MultiLangEnumBridge name) {
		this.name = name;
	}

	/**
	 * Returns the first constant in declaration order whose code equals the argument exactly and
	 * case-sensitively, or null if none matches; a null argument also yields null because
	 * equals(null) is false.
	 */
	public static CompareTypeEnum getCompareTypeByNumber(String number) {
		return Stream.of(values()).filter(each -> each.getNumber().equals(number)).findFirst().orElse(null);
	}
}
