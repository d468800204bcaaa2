/*
 * Maps each automatic-approval reason code to a localized display name through the
 * MultiLangEnumBridge stored in its constant. Lookups scan values() and compare codes with
 * case-sensitive equals. getName always yields a name and falls back to UNKNOW, while
 * getNameNullable yields null for blank or unrecognized codes, except those carrying the audit-
 * prefix. getOperationType builds that prefixed form, and parseByName maps a display name back to
 * a constant.
 */
package kd.bos.workflow.engine.history;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 自动审批的原因
 */
public enum AutoAuditReasonEnum {

    /**
     * 审批源
     <p>
     * <li>0 任务处理<br>
     * <li>1 因申请人和审批人相同自动审批<br>
     * <li>2 因重复审批人控制自动审批<br>
     * <li>3 因满足审批条件自动审批<br>
     * <li>4 因任务时限控制自动审批<br>
     * <li>5 已会签人员无需再次会签自动审批
     */
    SAMEPERSON("samePerson", new MultiLangEnumBridge("因“业务发起人和审批人相同”自动审批", "AutoAuditReasonEnum_1", "bos-wf-engine"))
    , REPEATER("repeater", new MultiLangEnumBridge("因“重复审批人控制”自动审批", "AutoAuditReasonEnum_2", "bos-wf-engine"))
    , MATCHCONDITION("matchCondition", new MultiLangEnumBridge("因“满足条件自动审批”自动审批", "AutoAuditReasonEnum_3", "bos-wf-engine"))
    , EXPIRE("expire", new MultiLangEnumBridge("因“任务时限控制”自动审批", "AutoAuditReasonEnum_4", "bos-wf-engine"))
    , NONEEDCOUNTERSIGN("noNeedCountersign", new MultiLangEnumBridge("因“已会签人员无需再次会签”自动审批", "AutoAuditReasonEnum_5", "bos-wf-engine"))
    , UNKNOW("UNKNOW", new MultiLangEnumBridge("任务处理", "AutoAuditReasonEnum_0", "bos-wf-engine"));

    /**
     * Code matched exactly by the lookups below and appended after PREFIX_AUDIT by
     * getOperationType.
     */
    private String number;
    private MultiLangEnumBridge bridge = null;

    /** 自动审批的原因存入到operationType需要有前缀 */
    public static final String PREFIX_AUDIT = "audit-";

    private AutoAuditReasonEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * A null or unmatched code gets UNKNOW's name, and passing "UNKNOW" matches that constant
     * directly in the loop.
     */
    public static LocaleString getName(String number) {
        if (number == null) {
            return UNKNOW.bridge.toLocaleString();
        }
        for (AutoAuditReasonEnum skipReason : AutoAuditReasonEnum.values()) {
            if (number.equals(skipReason.getNumber())) {
                return skipReason.bridge.toLocaleString();
            }
        }
        return UNKNOW.bridge.toLocaleString();
    }

    public static LocaleString getNameNullable(String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        for (AutoAuditReasonEnum skipReason : AutoAuditReasonEnum.values()) {
            if (number.equals(skipReason.getNumber())) {
                return skipReason.bridge.toLocaleString();
            }
        }
        // The prefix is not stripped before the loop, so "audit-expire" misses every code and
        // lands here, returning UNKNOW's name rather than EXPIRE's.
        if (number.startsWith(PREFIX_AUDIT)) {
            return UNKNOW.bridge.toLocaleString();
        }
        return null;
    }
    
    /**
     * 通过多语言名称解析成枚举
     * @param name 多语言名称
     * @return
     */
    public static AutoAuditReasonEnum parseByName(ILocaleString name) {
        for (AutoAuditReasonEnum autoAuditReason : AutoAuditReasonEnum.values()) {
            // Compares string forms ignoring case, and name must be non-null because its toString
            // is called; a name matching no constant yields UNKNOW.
            if (autoAuditReason.bridge.toLocaleString().toString().equalsIgnoreCase(name.toString())) {
                return autoAuditReason;
            }
        }
        return UNKNOW;
    }

    /**
     * The code is not validated, so getOperationType("expire") gives "audit-expire" and any other
     * text is prefixed the same way.
     */
    public static String getOperationType(String number) {
        return String.format("%s%s", PREFIX_AUDIT, number);
    }
}
