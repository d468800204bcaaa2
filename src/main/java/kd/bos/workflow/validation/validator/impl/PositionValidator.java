/*
 * Checks that positions referenced by participants exist. Trimmed numeric ids are queried once
 * from bos_position. Any data whose id is null, non-numeric or not found gives a fault. Unlike the
 * org check, there is no disabled warning.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 岗位校验：参与人引用的岗位必须存在
 */
public class PositionValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getPositions();
        if (validationDatas == null || validationDatas.isEmpty()) {
            return;
        }
        Set<Long> positionIds = new HashSet<>(validationDatas.size());
        for (ValidationData validationData : validationDatas) {
            String positionId = validationData.getPositionId();
            // The id is trimmed both here and at lookup, so " 42 " counts as 42.
            if (positionId != null && positionId.trim().matches("^\\d+$")) {
                positionIds.add(Long.parseLong(positionId.trim()));
            }
        }
        // The existing ids are held as strings and compared with the trimmed data id.
        Set<String> existing = new HashSet<>(positionIds.size());
        if (!positionIds.isEmpty()) {
            // With no numeric ids the query is skipped, and every data below is reported.
            for (DynamicObject position : QueryServiceHelper.query("bos_position", "id",
                    new QFilter[] {new QFilter("id", "in", positionIds)})) {
                existing.add(position.getString("id"));
            }
        }
        for (ValidationData validationData : validationDatas) {
            String positionId = validationData.getPositionId();
            // A null id is reported as missing. A non-numeric id never entered the query, so it is
            // reported too.
            if (positionId == null || !existing.contains(positionId.trim())) {
                ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
                error.setInfo(ValidatorUtil.strConcat(error.getInfo(), ResManager.loadKDString("不存在", "PositionValidator_0", "bos-wf-engine")));
                errors.add(error);
            }
        }
    }
}
