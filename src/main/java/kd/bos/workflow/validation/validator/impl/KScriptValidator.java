/*
 * Checks that referenced plugin scripts exist. It collects the distinct script numbers, queries
 * ide_pluginscript once with an in filter, and reports each data whose number is not among the
 * results. Data without a script number is never reported.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashSet;
import java.util.List;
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
 * 脚本校验：引用的插件脚本必须存在
 */
public class KScriptValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getKs();
        if (validationDatas == null || validationDatas.isEmpty()) {
            return;
        }
        // The set removes duplicates, so a script used by many nodes appears once in the filter.
        Set<String> numbers = new HashSet<>(validationDatas.size());
        for (ValidationData validationData : validationDatas) {
            if (StringUtils.isNotEmpty(validationData.getKsScript())) {
                numbers.add(validationData.getKsScript());
            }
        }
        Set<String> existing = new HashSet<>(numbers.size());
        // With no numbers the query is skipped and every check below passes.
        if (!numbers.isEmpty()) {
            for (DynamicObject script : QueryServiceHelper.query("ide_pluginscript", "number",
                    new QFilter[] {new QFilter("number", "in", numbers)})) {
                // Only the numbers are needed, because existence is the only rule.
                existing.add(script.getString("number"));
            }
        }
        for (ValidationData validationData : validationDatas) {
            // One fault is added per referring data, so a missing script used by three nodes gives
            // three faults.
            if (StringUtils.isNotEmpty(validationData.getKsScript()) && !existing.contains(validationData.getKsScript())) {
                ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
                // The message is the collected info with a not-found text appended.
                error.setInfo(ValidatorUtil.strConcat(error.getInfo(), ResManager.loadKDString("不存在", "KScriptValidator_0", "bos-wf-engine")));
                errors.add(error);
            }
        }
    }
}
