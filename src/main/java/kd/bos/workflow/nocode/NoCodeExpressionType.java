package kd.bos.workflow.nocode;

/**
 * 无代码流程表达式类型
 */
public enum NoCodeExpressionType {
    /** 普通表达式 */
    COMMONEXPRESSION,
    /** 内容（文本模板）表达式 */
    CONTENTEXPRESSION,
    /** 条件表达式 */
    CONDITIONEXPRESSION
}
