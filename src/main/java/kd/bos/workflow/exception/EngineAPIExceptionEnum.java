/*
 * Error codes for the engine API, 36001 to 36015. Each code is tied to a MultiLangEnumBridge that
 * holds the default Chinese text, a resource key and the resource group. getDesc loads the text
 * through the bridge on every call rather than caching it. The two static lookups scan values() in
 * declaration order and compare codes with equals.
 */
package kd.bos.workflow.exception;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 引擎接口异常编码
 */
public enum EngineAPIExceptionEnum {

    /**
     * Codes are strings that callers match on, and nothing here checks them for duplicates. If two
     * constants shared a code, both lookups would return the first one declared.
     */
    CHECKERRORCODE("36001", new MultiLangEnumBridge("参数校验失败，请检查参数。", "EngineAPIExceptionEnum_1", "bos-wf-engine")),
    SYSTEMERRORCODE("36002", new MultiLangEnumBridge("流程引擎异常。", "EngineAPIExceptionEnum_2", "bos-wf-engine")),
    USER_DONT_HAVE_PERMISSION("36003", new MultiLangEnumBridge("当前用户没有该操作的权限。", "EngineAPIExceptionEnum_3", "bos-wf-engine")),
    GETIDRRORCODE("36004", new MultiLangEnumBridge("获取流程实例ID失败。", "EngineAPIExceptionEnum_4", "bos-wf-engine")),
    STRRTPROCESSERROR("36005", new MultiLangEnumBridge("启动流程失败。", "EngineAPIExceptionEnum_5", "bos-wf-engine")),
    REVOKEERRORCODE("36006", new MultiLangEnumBridge("撤销流程失败。", "EngineAPIExceptionEnum_6", "bos-wf-engine")),
    SUSPENDERRORCODE("36007", new MultiLangEnumBridge("挂起流程失败。", "EngineAPIExceptionEnum_7", "bos-wf-engine")),
    SKIPERRORCODE("36008", new MultiLangEnumBridge("跳过节点失败。", "EngineAPIExceptionEnum_8", "bos-wf-engine")),
    ABORTERRORCODE("36009", new MultiLangEnumBridge("终止流程失败。", "EngineAPIExceptionEnum_9", "bos-wf-engine")),
    ABANDONPROCESSERROR("36010", new MultiLangEnumBridge("废弃流程失败。", "EngineAPIExceptionEnum_10", "bos-wf-engine")),
    ADDBEFOREERRORCODE("36011", new MultiLangEnumBridge("前加签失败。", "EngineAPIExceptionEnum_11", "bos-wf-engine")),
    ADDAFTERERRORCODE("36012", new MultiLangEnumBridge("后加签失败。", "EngineAPIExceptionEnum_12", "bos-wf-engine")),
    NEXTERRORCODE("36013", new MultiLangEnumBridge("获取下一节点失败。", "EngineAPIExceptionEnum_13", "bos-wf-engine")),
    GETNEXTNODEWHENREJECT("36014", new MultiLangEnumBridge("获取可驳回节点失败。", "EngineAPIExceptionEnum_14", "bos-wf-engine")),
    ARCHIVEQUERYERROR("36015", new MultiLangEnumBridge("查询归档数据失败。", "EngineAPIExceptionEnum_15", "bos-wf-engine"));

    private final String code;
    private final MultiLangEnumBridge bridge;

    EngineAPIExceptionEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return bridge.loadKDString();
    }

    /**
     * 编码是否属于本枚举
     */
    public static boolean isExistCode(String code) {
        // A null code matches nothing and gives false, because the constant's own code is the
        // receiver of equals.
        for (EngineAPIExceptionEnum e : values()) {
            if (e.code.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 编码对应的描述，未知编码取系统异常的描述
     */
    public static String getDescByCode(String code) {
        // Returns the description of the first constant whose code equals the argument.
        for (EngineAPIExceptionEnum e : values()) {
            if (e.code.equals(code)) {
                return e.getDesc();
            }
        }
        // Any unknown or null code, such as "99999", falls back to the 36002 engine error
        // description instead of returning null.
        return SYSTEMERRORCODE.getDesc();
    }
}
