/*
 * Error codes for the process model API, 38001 to 38023. Each code is bound to a
 * MultiLangEnumBridge with default Chinese text, a resource key and the resource group. Unlike the
 * engine API enum it has no lookup by code; callers use a constant directly and read getCode and
 * getDesc. The code numbers follow declaration order, and each bridge key ends with the matching
 * sequence number, so a new constant should continue both sequences.
 */
package kd.bos.workflow.exception;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 流程模型接口异常编码
 */
public enum ModelErrorCodeEnum {

    /**
     * The code string is what callers report. Keep each code unique, since nothing here checks for
     * duplicates.
     */
    PARAMS_CHECK_ERROR("38001", new MultiLangEnumBridge("参数校验失败，请检查参数。", "ModelErrorCodeEnum_1", "bos-wf-engine")),
    GETPROCESSINFOBYENTITYNUMBER_FAIL("38002", new MultiLangEnumBridge("根据单据获取流程信息失败。", "ModelErrorCodeEnum_2", "bos-wf-engine")),
    GETPROCDEFINFOBYID_FAIL("38003", new MultiLangEnumBridge("根据流程定义ID获取流程信息失败。", "ModelErrorCodeEnum_3", "bos-wf-engine")),
    GETPROCDEFINFOBYNUMBERANDVERSON_FAIL("38004", new MultiLangEnumBridge("根据流程编码和版本获取流程信息失败。", "ModelErrorCodeEnum_4", "bos-wf-engine")),
    GETPROCDEFINFOBYSCHEMEID_FAIL("38005", new MultiLangEnumBridge("根据方案ID获取流程信息失败。", "ModelErrorCodeEnum_5", "bos-wf-engine")),
    GETPROCDEFBYSCHEMENUMBER_FAIL("38006", new MultiLangEnumBridge("根据方案编码获取流程信息失败。", "ModelErrorCodeEnum_6", "bos-wf-engine")),
    GETPROCELEMENTSBYPROCDEFID_FAIL("38007", new MultiLangEnumBridge("根据流程定义ID获取流程节点失败。", "ModelErrorCodeEnum_7", "bos-wf-engine")),
    GETPROCELEMENTSBYSCHEMEID_FAIL("38008", new MultiLangEnumBridge("根据方案ID获取流程节点失败。", "ModelErrorCodeEnum_8", "bos-wf-engine")),
    GETPROCELEMENTSBYSCHEMENUMBER_FAIL("38009", new MultiLangEnumBridge("根据方案编码获取流程节点失败。", "ModelErrorCodeEnum_9", "bos-wf-engine")),
    GETDYNCONFSCHEMESBYPROCDEFID_FAIL("38010", new MultiLangEnumBridge("根据流程定义ID获取动态配置方案失败。", "ModelErrorCodeEnum_10", "bos-wf-engine")),
    GETVARIABLESBYPROCINSTID_FAIL("38011", new MultiLangEnumBridge("获取流程实例变量失败。", "ModelErrorCodeEnum_11", "bos-wf-engine")),
    ENABLEPROCESS_FAIL("38012", new MultiLangEnumBridge("启用流程失败。", "ModelErrorCodeEnum_12", "bos-wf-engine")),
    /**
     * The text holds a %s placeholder for the underlying error detail. getDesc here applies no
     * formatting, so callers must fill the placeholder themselves.
     */
    ENABLEPROCESS_FAIL_WITHERROR("38013", new MultiLangEnumBridge("启用流程失败：%s", "ModelErrorCodeEnum_13", "bos-wf-engine")),
    DISABLEPROCESS_FAIL("38014", new MultiLangEnumBridge("禁用流程失败。", "ModelErrorCodeEnum_14", "bos-wf-engine")),
    /**
     * Uses the same placeholder pattern as the enable-with-error constant, this time for
     * disabling.
     */
    DISABLEPROCESS_FAIL_WITHERROR("38015", new MultiLangEnumBridge("禁用流程失败：%s", "ModelErrorCodeEnum_15", "bos-wf-engine")),
    GETPROCESSCATEGORYDATAERROR("38016", new MultiLangEnumBridge("获取流程分类数据失败。", "ModelErrorCodeEnum_16", "bos-wf-engine")),
    GETPROCESSTEMPLATECATEGORYDATAERROR("38017", new MultiLangEnumBridge("获取流程模板分类数据失败。", "ModelErrorCodeEnum_17", "bos-wf-engine")),
    GETWORKFLOWRESOURCEIDSBYCATEGORYIDERROR("38018", new MultiLangEnumBridge("根据分类获取流程资源失败。", "ModelErrorCodeEnum_18", "bos-wf-engine")),
    GETWORKFLOWMODELRESOURCEIDSBYCATEGORYIDERROR("38019", new MultiLangEnumBridge("根据分类获取流程模型资源失败。", "ModelErrorCodeEnum_19", "bos-wf-engine")),
    GETWORKFLOWMODELMULTILANGUAGEIDSERROR("38020", new MultiLangEnumBridge("获取流程模型多语言资源失败。", "ModelErrorCodeEnum_20", "bos-wf-engine")),
    GETWORKFLOWTEMPLATEMULTILANGUAGEIDSERROR("38021", new MultiLangEnumBridge("获取流程模板多语言资源失败。", "ModelErrorCodeEnum_21", "bos-wf-engine")),
    MAKEWORKFLOWMULTILANGUAGEPACKAGE4MODELANDTPLERROR("38022", new MultiLangEnumBridge("生成流程多语言词条包失败。", "ModelErrorCodeEnum_22", "bos-wf-engine")),
    APPLYWORKFLOWMULTILANGUAGEWORDS4MODELANDTPLERROR("38023", new MultiLangEnumBridge("应用流程多语言词条失败。", "ModelErrorCodeEnum_23", "bos-wf-engine"));

    private final String code;
    private final MultiLangEnumBridge bridge;

    /**
     * Only stores the code and the bridge. The text is not loaded until getDesc is called.
     */
    ModelErrorCodeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the text through the bridge on every call, and nothing is cached in the enum.
     */
    public String getDesc() {
        return bridge.loadKDString();
    }
}
