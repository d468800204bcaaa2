/*
 * Flags bills used by bill subprocess nodes that already have an enabled audit flow. The distinct
 * bill numbers from all such nodes go into a single query on process definitions, filtered by
 * entry bill, enable status and audit-flow type. Each node whose bill appears among the returned
 * entry bills gets an error telling the user to configure it in the subprocess settings.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 单据子流程校验规则
 */
public class BillCallActivityValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getBillCallActivity();
        // A null or empty list returns before any query is made.
        if (null == validationDatas || validationDatas.size() <= 0) {
            return;
        }
        // Duplicates collapse here only for the query; the loop below still visits every item, so
        // two nodes using the same bill each get an error.
        Set<String> billNumbers = new HashSet<>(validationDatas.size());
        for (ValidationData data : validationDatas) {
            billNumbers.add(data.getBillNumber());
        }
        // query entryBill exist
        QFilter keyFilter = new QFilter("entrabill", "in", billNumbers);
        QFilter enableFilter = new QFilter("enable", "=", "enable");
        QFilter typeFilter = new QFilter("type", "=", ProcessType.AuditFlow.name());
        DynamicObjectCollection loads = QueryServiceHelper.query(
                "wf_processdefinition", "id,entrabill", new QFilter[]{keyFilter, enableFilter, typeFilter});
        Set<String> billExist = new HashSet<>(validationDatas.size());
        // With no matching definitions the set stays empty and no error is added.
        if (loads != null && loads.size() > 0) {
            for (DynamicObject load : loads) {
                billExist.add(load.getString("entrabill"));
            }
        }

        for (ValidationData validationData : validationDatas) {
            if (billExist.contains(validationData.getBillNumber())) {
                String showInfo = String.format(ResManager.loadKDString("存在%s审批流，请在子流程配置中进行配置", "BillCallActivityValidator_0", "bos-wf-engine"), validationData.getBillName());
                ValidationInfo vInfo = validationData.getValidationInfo();
                // The error is built from the node's ValidationInfo, with the new message appended
                // to its existing info.
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info = ValidatorUtil.strConcat(vInfo.getInfo(), showInfo);
                validationError.setInfo(info);
                errors.add(validationError);
            }
        }
    }
}
