/*
 * Maps each reason a workflow node was skipped to a localized display name via the
 * MultiLangEnumBridge held by its constant, with UNKNOW as the generic fallback. Both lookups scan
 * values() in declaration order and compare codes with case-sensitive equals, and because every
 * code is distinct, the first hit is the only one. getName never returns null. getNameNullable
 * returns null unless the code is known or starts with skip-, the form getOperationType produces.
 */
package kd.bos.workflow.engine.history;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 跳过的原因
 */
public enum SkipReasonEnum {

    /**
     * 跳过的原因
     <p>
     * <li>是否是启动: 跳过 <br>
     * <li>是否接收准备处理且配置跳过: 跳过 <br>
     * <li>第一个人工任务: 跳过 <br>
     * <li>满足跳过条件设置: 跳过 <br>
     * <li>无参与人时跳过: 跳过 <br>
     * <li>前序节点相同参与人: 跳过 <br>
     * <li>动态跳转: 跳过 <br>
     * <li>强制终止: 跳过 <br>
     * <li>人工跳转：跳过 <br>
     * <li>父流程跳转：跳过 <br>
     * <li>父流程终止：跳过 <br>
     * <li>父流程整单强制撤回：跳过 <br>
     * <li>时限过期：跳过<br>
     * <li>整单强制撤回：跳过<br>
     * <li>撤回跳转：跳过<br>
     * <li>例外终止：跳过<br>
     * <li>加签跳转: 跳过 <br>
     * <li>自动审批: 跳过 <br>
     * <li>发生异常时直接终止流程：跳过
     * <li>冻结：跳过
     * <li>不支持实体相同：跳过
     */
    BOOTNODE("bootNode", new MultiLangEnumBridge("启动节点(跳过)", "SkipReasonEnum_0", "bos-wf-engine"))
    , NONBOOTNODE("nonBootNode", new MultiLangEnumBridge("已经接收准备处理", "SkipReasonEnum_1", "bos-wf-engine"))
    , FIRSTUSERTASK("FirstUserTask", new MultiLangEnumBridge("第一个人工任务", "SkipReasonEnum_2", "bos-wf-engine"))
    , MEETSKIPCONDITION("MeetSkipCondition", new MultiLangEnumBridge("因“跳过条件设置”跳过", "SkipReasonEnum_3", "bos-wf-engine"))
    , NOPARTICIPANT("NoParticipant", new MultiLangEnumBridge("因“无参与人时跳过本节点”跳过", "SkipReasonEnum_4", "bos-wf-engine"))
    , SAMEPARTICIPANT("SameParticipant", new MultiLangEnumBridge("前序节点相同参与人已审批", "SkipReasonEnum_5", "bos-wf-engine"))
    , DYNAMICJUMP("DynamicJump", new MultiLangEnumBridge("动态跳过", "SkipReasonEnum_6", "bos-wf-engine"))
    , FORCEABORT("ForceAbort", new MultiLangEnumBridge("强制终止", "SkipReasonEnum_7", "bos-wf-engine"))
    , PERSONJUMP("PersonJump", new MultiLangEnumBridge("人工跳转", "SkipReasonEnum_8", "bos-wf-engine"))
    , PARENTPROCESSJUMP("ParentProcessJump", new MultiLangEnumBridge("父流程跳转", "SkipReasonEnum_9", "bos-wf-engine"))
    , PARENTPROCESSABORT("ParentProcessAbort", new MultiLangEnumBridge("父流程终止", "SkipReasonEnum_10", "bos-wf-engine"))
    , PARENTPROCESSWITHDRAW("parentProcessWithdraw", new MultiLangEnumBridge("父流程整单强制撤回", "SkipReasonEnum_11", "bos-wf-engine"))

    , EXPIRESKIP("ExpireSkip", new MultiLangEnumBridge("过期跳过", "SkipReasonEnum_12", "bos-wf-engine"))
    , BILLABORT("BillAbort", new MultiLangEnumBridge("整单强制撤回", "SkipReasonEnum_13", "bos-wf-engine"))
    , BILLWITHDRAWJUMP("BillWithdrawJump", new MultiLangEnumBridge("整单撤回强制跳转至人工", "SkipReasonEnum_14", "bos-wf-engine"))
    , BILLEXCEPABORT("BillExcepAbort", new MultiLangEnumBridge("例外终止", "SkipReasonEnum_15", "bos-wf-engine"))
    , ADDSIGN("AddSignBeforeJump", new MultiLangEnumBridge("加签跳转", "SkipReasonEnum_16", "bos-wf-engine"))
    , AUTOAUDIT("AUTOAUDIT", new MultiLangEnumBridge("自动审批", "SkipReasonEnum_17", "bos-wf-engine"))

    , TERMINATEPROCWHENEXCEPTIONOCCURS("TerminateProcWhenExceptionOccurs", new MultiLangEnumBridge("发生异常时直接终止流程", "SkipReasonEnum_18", "bos-wf-engine"))
    , FROZEN("FROZEN", new MultiLangEnumBridge("冻结", "SkipReasonEnum_19", "bos-wf-engine"))
    , NOSAMEBILL("NonSameBill", new MultiLangEnumBridge("实体不一致", "SkipReasonEnum_20", "bos-wf-engine"))
    , REJECTTOBACKNOTSKIP("RejectToBackNotSkip", new MultiLangEnumBridge("驳回提交直接回来不跳过当前节点", "SkipReasonEnum_21", "bos-wf-engine"))

    , UNKNOW("UNKNOW", new MultiLangEnumBridge("跳过", "SkipReasonEnum_22", "bos-wf-engine"));

    /**
     * Codes mix casing, such as bootNode, FirstUserTask and FROZEN, so callers must pass them
     * exactly; "firstUserTask" matches nothing.
     */
    private String number;
    /**
     * Supplies the localized name; each constant sets it in the constructor and nothing in this
     * enum reassigns it.
     */
    private MultiLangEnumBridge bridge = null;

    /** 跳过的原因存入到operationType需要有前缀 */
    public static final String PREFIX_SKIP = "skip-";

    private SkipReasonEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Resolves a code for display: getName("NoParticipant") returns NOPARTICIPANT's name, while
     * null or an unknown code returns UNKNOW's generic name.
     */
    public static LocaleString getName(String number) {
        if (number == null) {
            return UNKNOW.bridge.toLocaleString();
        }
        // The scan includes UNKNOW itself, so the code "UNKNOW" resolves to the same name as the
        // fallback.
        for (SkipReasonEnum skipReason : SkipReasonEnum.values()) {
            if (number.equals(skipReason.getNumber())) {
                return skipReason.bridge.toLocaleString();
            }
        }
        return UNKNOW.bridge.toLocaleString();
    }

    /**
     * Differs from getName only in its fallbacks: blank input, and codes that are neither known
     * nor prefixed, give null.
     */
    public static LocaleString getNameNullable(String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        for (SkipReasonEnum skipReason : SkipReasonEnum.values()) {
            if (number.equals(skipReason.getNumber())) {
                return skipReason.bridge.toLocaleString();
            }
        }
        // The loop does not strip the prefix, so "skip-FROZEN" misses FROZEN and returns UNKNOW's
        // name; only an unprefixed code yields its specific name.
        if (number.startsWith(PREFIX_SKIP)) {
            return UNKNOW.bridge.toLocaleString();
        }
        // Any other unmatched text, such as an audit- prefixed value, ends here as null.
        return null;
    }

    /**
     * The code is appended unchecked: getOperationType("ExpireSkip") gives "skip-ExpireSkip",
     * which getNameNullable maps to UNKNOW's name, not EXPIRESKIP's.
     */
    public static String getOperationType(String number) {
        return String.format("%s%s", PREFIX_SKIP, number);
    }
}
