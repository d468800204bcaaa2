/*
 * Holds the string keys, codes and labels that conditional-rule handling shares: the rule form ID
 * and its field keys, data-type names, keys inside condition data, operator codes, keys for
 * changed bill data, and localized names of each rule type. The class has no state and needs no
 * call order; only constants and static getters are defined. Each getter calls
 * ResManager.loadKDString with a default Chinese text, a resource key and the bos-wf-engine
 * project, and does so on every call. Condition keys come in two spellings, lower-case CONDITION_*
 * (leftbracket, logaic) and camel-case KEY_* (leftBracket, logic), which are different strings and
 * cannot be swapped.
 */
package kd.bos.workflow.engine.rule.condition.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 条件规则相关常量
 */
public final class ConditionalRuleConstants {

    /**
     * The private constructor and the final class keep this a static-only holder. Several
     * constants share one string value: DATATYPE_NUMBER and KEY_NUMBER are both number, FIELD_TYPE
     * and KEY_TYPE are both type, CONDITION_ID and CHANGED_ID are both id, and KEY_VALUE,
     * CONDITION_VALUE and CHANGED_VALUE are all value, so a value read back cannot show which
     * constant wrote it. TIP_TIME_SHORT works out to 3 * 1000 = 3000 ms and TIP_TIME to 5 * 1000 =
     * 5000 ms.
     */
    private ConditionalRuleConstants() {}

    // 条件规则设计时表单ID
    public static final String FORMID = "wf_conditionrule_update";
    // 流程编号
    public static final String FIELD_PROCESSNAME = "processname";
    // 流程版本
    public static final String FIELD_PROCESSVERSION = "processversion";
    // 连线id
    public static final String FIELD_SEQUENCEFLOWID = "sequenceflowid";
    // 连线起点名称
    public static final String FIELD_SOURCENODENAME = "sourcenodename";
    // 连线终点名称
    public static final String FIELD_TARGETNODENAME = "targetnodename";
    // 审批节点
    public static final String FIELD_APPROVALNODE = "approvalnode";
    // 节点
    public static final String FIELD_NODE = "node";
    // 类别
    public static final String FIELD_TYPE = "type";
    // 有效性
    public static final String FIELD_VALIDTIME = "validtime";
    // 页面上element的唯一id
    public static final String FIELD_ELEMENTID = "elementid";
    // 条件值为空时表达式的值
    public static final String FIELD_DEFAULT_CONDITION = "defaultcondition";
    // header表头
    public static final String FIELD_HEADER = "header";
    // 陈述句界面标题
    public static final String FIELD_TITLE = "title";
    // 陈述句界面标题副标题
    public static final String FIELD_SUBTITLE = "subtitle";

    // 超时自动关闭时间 单位：毫秒
    public static final int TIP_TIME_SHORT = 3 * 1000;
    // 超时自动关闭时间 单位：毫秒
    public static final int TIP_TIME = 5 * 1000;

    // 字段类型-数值类型
    public static final String DATATYPE_NUMBER = "number";
    // 字段类型-字符类型
    public static final String DATATYPE_STRING = "string";
    // 字段类型-布尔类型
    public static final String DATATYPE_BOOLEAN = "boolean";
    // 字段类型-日期类型
    public static final String DATATYPE_DATE = "date";
    // 字段类型-日期时间类型
    public static final String DATATYPE_DATETIME = "datetime";
    // 字段类型-枚举类型
    public static final String DATATYPE_ENUM = "enum";
    // 字段类型-基础资料类型
    public static final String DATATYPE_BASEDATA = "basedata";
    // 字段类型-基础资料类型-用户
    public static final String DATATYPE_BASEDATA_USER = "user";
    // 字段类型-基础资料类型-组织
    public static final String DATATYPE_BASEDATA_ORG = "org";
    // 数据字段-字段名
    public static final String KEY_FIELDNAME = "fieldName";
    // 数据字段-字段类型
    public static final String KEY_FIELDTYPE = "fieldType";
    // 数据字段-字段标题
    public static final String KEY_FIELDCAPTION = "fieldCaption";
    // 运算符集合
    public static final String KEY_COMPARETYPES = "compareTypes";
    // 运算符组id
    public static final String KEY_COMPAREGROUPID = "compareGroupID";
    // 运算符
    public static final String KEY_COMPARETYPE = "compareType";
    // 值类型
    public static final String KEY_VALUETYPE = "valueType";
    // 值
    public static final String KEY_VALUE = "value";
    // 常规值
    public static final String KEY_COMMVAL = "commVal";
    // 字段值
    public static final String KEY_FIELDVAL = "fieldVal";
    // 计算公式
    public static final String KEY_FUNCVAL = "funcVal";
    // 编码
    public static final String KEY_NUMBER = "number";
    // 名称
    public static final String KEY_NAME = "name";
    // 枚举集合
    public static final String KEY_ITEMS = "items";
    // 枚举类型
    public static final String KEY_TYPE = "type";
    // 实体
    public static final String KEY_ENTITYID = "entityId";

    // 条件-左括号
    public static final String CONDITION_LEFTBRACKET = "leftbracket";
    // 条件-条件表达式
    public static final String CONDITION_EXPRESSION = "expression";
    // 条件-条件运算符
    public static final String CONDITION_COMPARETYPE = "comparetype";

    // 条件-值类型
    public static final String CONDITION_VALUETYPE = "valuetype";

    // 条件-值
    public static final String CONDITION_VALUE = "value";

    // 条件-右括号
    public static final String CONDITION_RIGHTBRACKET = "rightbracket";

    // 条件-逻辑符
    public static final String CONDITION_LOGAIC = "logaic";

    // 条件-hasquotes
    public static final String CONDITION_HASQUOTES = "hasquotes";

    // 条件-ID
    public static final String CONDITION_ID = "id";

    // 条件-实体
    public static final String CONDITION_ENTRYPATH = "entryPath";

    // 条件-实体number
    public static final String CONDITION_ENTITYNUMBER = "entitynumber";

    // 条件-非表达式显示
    public static final String CONDITION_ISHIDEEXP = "isHideExp";

    /**
     * 左括号
     */
    public static final String KEY_LEFTBRACKET = "leftBracket";

    /**
     * 右括号
     */
    public static final String KEY_RIGHTBRACKET = "rightBracket";

    /**
     * 逻辑符
     */
    public static final String KEY_LOGIC = "logic";

    // 逻辑运算符--并且
    public static final String LOGIC_ADD = "&&";
    // 运算符--等于
    public static final String OPER_EQUAL = "==";
    // 运算符--不等于
    public static final String OPER_NOTEQUAL = "!=";
    // 运算符--小于
    public static final String OPER_LT = "<";
    // 运算符--大于
    public static final String OPER_GT = ">";
    // 运算符--大于等于
    public static final String OPER_GTEQUAL = ">=";
    // 运算符--小于等于
    public static final String OPER_LTEQUAL = "<=";
    // 运算符--包含
    public static final String OPER_CLK = "CL";
    // 运算符--不包含
    public static final String OPER_CNL = "NC";

    // 运算符--like
    public static final String OPER_LK = "LK";
    // 运算符--not like
    public static final String OPER_NL = "NL";
    // 运算符--startWith
    public static final String OPER_SW = "SW";
    // 运算符--endWith
    public static final String OPER_EW = "EW";

    // 运算符--单据属于
    public static final String OPER_BELONG = "BL";
    // 运算符--单据 不属于
    public static final String OPER_NOTBELONG = "NB";
    // 运算符--单据集合包含
    public static final String OPER_CBELONG = "IN";
    // 运算符--单据集合不包含
    public static final String OPER_CNOTBELONG = "NI";

    // 运算符--为true
    public static final String OPER_ISTRUE = "ISTRUE";
    // 运算符--为false
    public static final String OPER_ISFALSE = "ISFALSE";
    // 运算符--为空
    public static final String OPER_EMPTY = "empty";
    // 运算符--不为空
    public static final String OPER_NOTEMPTY = "notempty";
    // 运算符--大于起始日期
    public static final String OPER_BS = "BS";
    // 运算符--小于起始日期
    public static final String OPER_BO = "BO";

    // 运算符--单据状态
    public static final String OPER_CS = "CS";

    //  编辑包含的构造参与人的表达式
    public static final String OPER_BR = "BXWF";

    //  编辑不包含的构造参与人的表达式
    public static final String OPER_NR = "NBWF";

    // 单据变化的字段
    public static final String ITEM_CHANGEDDATA = "changedData";
    // 单据变化的字段id
    public static final String CHANGED_ID = "id";
    // 单据变化的字段type
    public static final String CHANGED_TYPE = "type";
    // 单据变化的字段新值
    public static final String CHANGED_VALUE = "value";
    // 单据变化的字段旧值
    public static final String CHANGED_OLDVALUE = "oldValue";

    /**
     * 连接符
     */
    public static final String SEPARATOR = ".";

    /**
     * 连线流转条件
     */
    public static String getSequenceFlowText() {
        // Resource key ConditionalRuleType_1; the Chinese literal is only the default text, so
        // renaming the key string cuts this label off from any translation stored under that key.
        return ResManager.loadKDString("连线流转条件", "ConditionalRuleType_1", "bos-wf-engine");
    }

    /**
     * 自动审批条件
     */
    public static String getAutoApprovalText() {
        // Resource key ConditionalRuleType_2 in bos-wf-engine; the lookup runs again on each call
        // instead of once.
        return ResManager.loadKDString("自动审批条件", "ConditionalRuleType_2", "bos-wf-engine");
    }

    /**
     * 参与人条件
     */
    public static String getParticipantText() {
        // Resource key ConditionalRuleType_3.
        return ResManager.loadKDString("参与人条件", "ConditionalRuleType_3", "bos-wf-engine");
    }

    /**
     * 流程启动条件
     */
    public static String getProcessStartUpText() {
        // Resource key ConditionalRuleType_4.
        return ResManager.loadKDString("流程启动条件", "ConditionalRuleType_4", "bos-wf-engine");
    }

    /**
     * 事件启动条件
     */
    public static String getEventStartUpText() {
        // Uses ConditionalRuleType_15 rather than the next number after _4; keys are matched as
        // exact strings, so their numbers carry no order.
        return ResManager.loadKDString("事件启动条件", "ConditionalRuleType_15", "bos-wf-engine");
    }

    /**
     * 跳过条件
     */
    public static String getSkipText() {
        // Resource key ConditionalRuleType_5.
        return ResManager.loadKDString("跳过条件", "ConditionalRuleType_5", "bos-wf-engine");
    }

    /**
     * 关闭流程条件
     */
    public static String getCloseProcessText() {
        // Uses ConditionalRuleType_20, the highest key number in this class.
        return ResManager.loadKDString("关闭流程条件", "ConditionalRuleType_20", "bos-wf-engine");
    }

    /**
     * 任务中心条件
     */
    public static String getTaskCenterText() {
        // Resource key ConditionalRuleType_6.
        return ResManager.loadKDString("任务中心条件", "ConditionalRuleType_6", "bos-wf-engine");
    }

    /**
     * 方案适用条件
     */
    public static String getConfigSchemeText() {
        // Resource key ConditionalRuleType_7.
        return ResManager.loadKDString("方案适用条件", "ConditionalRuleType_7", "bos-wf-engine");
    }

    /**
     * 消息发送规则
     */
    public static String getMsgSendRuleText() {
        // Resource key ConditionalRuleType_8; this label names a rule rather than a condition.
        return ResManager.loadKDString("消息发送规则", "ConditionalRuleType_8", "bos-wf-engine");
    }

    /**
     * 审批要点条件
     */
    public static String getAuditPointsRuleText() {
        // Resource key ConditionalRuleType_18.
        return ResManager.loadKDString("审批要点条件", "ConditionalRuleType_18", "bos-wf-engine");
    }

    /**
     * 自动检查项业务规则
     */
    public static String getAuditPointsBizRuleText() {
        // Resource key ConditionalRuleType_9.
        return ResManager.loadKDString("自动检查项业务规则", "ConditionalRuleType_9", "bos-wf-engine");
    }

    /**
     * 任务主题条件
     */
    public static String getTaskSubjectRuleText() {
        // Resource key ConditionalRuleType_10.
        return ResManager.loadKDString("任务主题条件", "ConditionalRuleType_10", "bos-wf-engine");
    }

    /**
     * 单据主题条件
     */
    public static String getBillSubjectRuleText() {
        // Resource key ConditionalRuleType_11.
        return ResManager.loadKDString("单据主题条件", "ConditionalRuleType_11", "bos-wf-engine");
    }

    /**
     * 定时跳出条件
     */
    public static String getTimingWaitText() {
        // Resource key ConditionalRuleType_12.
        return ResManager.loadKDString("跳出条件", "ConditionalRuleType_12", "bos-wf-engine");
    }

    /**
     * 任务关闭条件
     */
    public static String getTaskCloseRuleText() {
        // Resource key ConditionalRuleType_13; the one-line getters after it use keys _14, _16,
        // _17 and _19 in the same way.
        return ResManager.loadKDString("任务关闭条件", "ConditionalRuleType_13", "bos-wf-engine");
    }

    /**
     * 数据聚合条件
     */
    public static String getDataConvergenceRuleText() { return ResManager.loadKDString("数据聚合条件", "ConditionalRuleType_14", "bos-wf-engine"); }

    /**
     * 执行条件
     */
    public static String getExeConditionRuleText() { return ResManager.loadKDString("执行条件", "ConditionalRuleType_16", "bos-wf-engine"); }

    /**
     * 批量处理条件
     */
    public static String getBatchOpRuleText() { return ResManager.loadKDString("批量处理条件", "ConditionalRuleType_17", "bos-wf-engine"); }

    /**
     * 委托条件
     */
    public static String getDelegateSettingRuleText() { return ResManager.loadKDString("委托条件", "ConditionalRuleType_19", "bos-wf-engine"); }
}
