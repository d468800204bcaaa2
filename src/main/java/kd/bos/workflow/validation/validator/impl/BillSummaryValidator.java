/*
 * Checks the bill summaries a process refers to. It collects the distinct summary numbers from the
 * collator's summary entries, loads them in one query of wf_mbillsummary_cfg, and then walks the
 * entries again in their order. An entry whose summary is not found adds an error. A summary that
 * is found with enable "0" adds an error marked as a warning. Entries with no number, or with an
 * enabled summary, add nothing.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 单据摘要校验：引用的移动端单据摘要必须存在，已禁用的给出警告
 */
public class BillSummaryValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getSummarys();
        if (validationDatas == null || validationDatas.isEmpty()) {
            return;
        }
        // The set drops duplicates so each number is queried once, and blank numbers are skipped
        // because they name no summary.
        Set<String> numbers = new HashSet<>(validationDatas.size());
        for (ValidationData validationData : validationDatas) {
            String number = getSummaryNumber(validationData.getBillSummary());
            if (StringUtils.isNotEmpty(number)) {
                numbers.add(number);
            }
        }
        Map<String, DynamicObject> summarys = new HashMap<>(numbers.size());
        // The query is skipped when no entry names a summary, so no "in" filter is built over an
        // empty set.
        if (!numbers.isEmpty()) {
            for (DynamicObject summary : QueryServiceHelper.query("wf_mbillsummary_cfg", "number,enable",
                    new QFilter[] {new QFilter("number", "in", numbers)})) {
                summarys.put(summary.getString("number"), summary);
            }
        }
        for (ValidationData validationData : validationDatas) {
            if (StringUtils.isEmpty(getSummaryNumber(validationData.getBillSummary()))) {
                continue;
            }
            DynamicObject summary = summarys.get(getSummaryNumber(validationData.getBillSummary()));
            // Each error starts from the entry's own validation info, and the message is joined to
            // that info through ValidatorUtil.strConcat.
            ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
            if (summary == null) {
                error.setInfo(ValidatorUtil.strConcat(error.getInfo(), String.format(ResManager.loadKDString("单据摘要(%s)不存在",
                        "BillSummaryValidator_0", "bos-wf-engine"), getSummaryNumber(validationData.getBillSummary()))));
                errors.add(error);
            } else if ("0".equals(summary.getString("enable"))) {
                error.setInfo(ValidatorUtil.strConcat(error.getInfo(), String.format(ResManager.loadKDString("单据摘要(%s)已禁用",
                        "BillSummaryValidator_1", "bos-wf-engine"), summary.getString("number"))));
                error.setInfoType("warning");
                errors.add(error);
            }
        }
    }

    /**
     * A summary is referred to by its number with "$" appended: "abc$" names summary "abc".
     */
    private static String getSummaryNumber(String billSummary) {
        // Only one trailing "$" is removed, so "abc$$" gives "abc$". Null, or a number without
        // "$", comes back unchanged.
        if (billSummary != null && billSummary.endsWith("$")) {
            return billSummary.substring(0, billSummary.length() - 1);
        }
        return billSummary;
    }
}
