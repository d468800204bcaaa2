/*
 * Reports condition-rule problems that were already judged while the model was read. Each
 * collected data carrying validation info becomes one fault built from that info.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;

import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 条件规则校验：收集时已判定的条件规则问题，按其信息逐条报告
 */
public class ConditionalRuleValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        report(validationDataCollator.getRules(), errors);
    }

    /**
     * Reports each data as the fault its validation info already describes.
     */
    protected static void report(List<ValidationData> validationDatas, List<ValidationError> errors) {
        // A null list is treated as empty.
        if (validationDatas == null) {
            return;
        }
        for (ValidationData validationData : validationDatas) {
            // Data without info has nothing to report and is skipped.
            if (validationData.getValidationInfo() != null) {
                errors.add(ValidatorUtil.getValidationError(validationData.getValidationInfo()));
            }
        }
    }
}
