/*
 * The constant names start in lower case, and valueOf lookups must match that spelling exactly.
 */
package kd.bos.workflow.engine.impl.util;

/**
 * 单据摘要的种类
 */
public enum BillSummaryType {
	mobileSummary, billRelationCardSummary, billRelationStackedCardSummary
}
