/*
 * Reports the collector's default data, which was already judged while the model was read, through
 * the same report routine as the condition-rule validator.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;

import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;

/**
 * 默认校验：收集时已判定的问题（如角色维度未设置），按其信息逐条报告
 */
public class DefaultValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        ConditionalRuleValidator.report(validationDataCollator.getDefaultValidationData(), errors);
    }
}
