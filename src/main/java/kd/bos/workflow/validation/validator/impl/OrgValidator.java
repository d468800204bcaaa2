/*
 * Checks referenced organisations. Numeric ids are gathered and queried once from bos_org. Each
 * data is then matched by its id string. An org that is not found gives a fault, and a disabled
 * one gives a warning.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
 * 组织校验：引用的组织必须存在，已禁用的组织给出警告
 */
public class OrgValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getOrgs();
        if (validationDatas == null || validationDatas.isEmpty()) {
            return;
        }
        // Ids are parsed to Long for the filter. A string of digits too long for a long throws
        // NumberFormatException here.
        Set<Long> orgIds = new HashSet<>(validationDatas.size());
        for (ValidationData validationData : validationDatas) {
            // Only all-digit ids can name an org; any other id is reported as missing.
            if (validationData.getOrg() != null && validationData.getOrg().matches("^\\d+$")) {
                orgIds.add(Long.parseLong(validationData.getOrg()));
            }
        }
        // The map is keyed by the id as a string, so the data's own org string can be used for the
        // lookup.
        Map<String, DynamicObject> orgs = new HashMap<>(orgIds.size());
        if (!orgIds.isEmpty()) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,enable",
                    new QFilter[] {new QFilter("id", "in", orgIds)})) {
                orgs.put(org.getString("id"), org);
            }
        }
        for (ValidationData validationData : validationDatas) {
            // A null org looks up null and finds nothing, so it is reported as missing.
            DynamicObject org = orgs.get(validationData.getOrg());
            ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
            if (org == null) {
                error.setInfo(ValidatorUtil.strConcat(error.getInfo(), ResManager.loadKDString("不存在", "OrgValidator_0", "bos-wf-engine")));
                errors.add(error);
            } else if (!org.getBoolean("enable")) {
                error.setInfo(ValidatorUtil.strConcat(error.getInfo(), ResManager.loadKDString("已禁用", "OrgValidator_1", "bos-wf-engine")));
                error.setInfoType("warning");
                errors.add(error);
            }
        }
    }
}
