/*
 * Enumerates the external interface kinds. Each kind pairs the lowercase code stored in settings
 * with a multi-language display name that is loaded when asked for. getTypeName turns a stored
 * code into its localized name by scanning the nine constants, and gives the code itself back when
 * none matches.
 */
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 外部接口类型: the kinds of external interface a process setting may name, with their names.
 */
public enum ExternalInterfaceType {

    /**
     * Each bridge holds a default text, a resource key and the resource project, and getName loads
     * the text for the current language.
     */
    CLASS("class", new MultiLangEnumBridge("类", "ExternalInterfaceType_1", "bos-wf-engine")),
    SCRIPT("script", new MultiLangEnumBridge("脚本", "ExternalInterfaceType_2", "bos-wf-engine")),
    OPERATION("operation", new MultiLangEnumBridge("业务流程", "ExternalInterfaceType_3", "bos-wf-engine")),
    SERVICE("service", new MultiLangEnumBridge("服务", "ExternalInterfaceType_4", "bos-wf-engine")),
    REQUEST("request", new MultiLangEnumBridge("RESTFUL服务", "ExternalInterfaceType_5", "bos-wf-engine")),
    FLOWSERVICE("flowservice", new MultiLangEnumBridge("编排服务", "ExternalInterfaceType_6", "bos-wf-engine")),
    SIGNATURE("signature", new MultiLangEnumBridge("签名", "ExternalInterfaceType_7", "bos-wf-engine")),
    MODELENTRY("modelentry", new MultiLangEnumBridge("模型入口", "ExternalInterfaceType_8", "bos-wf-engine")),
    ITEMPERMISSION("itempermission", new MultiLangEnumBridge("字段权限", "ExternalInterfaceType_9", "bos-wf-engine"));

    private final String type;
    private final MultiLangEnumBridge bridge;

    ExternalInterfaceType(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The name of the type (e.g. "script"); an unknown type is given back as it is. */
    public static String getTypeName(String type) {
        // Codes are compared case-sensitively, so "Script" matches no constant and comes back
        // unchanged.
        for (ExternalInterfaceType t : values()) {
            if (t.type.equals(type)) {
                return t.getName();
            }
        }
        // A null type matches nothing, because equals(null) is false, so null is returned.
        return type;
    }
}
