/*
 * Checks that each bill form referenced by the collected validation data exists as form metadata,
 * and adds an error for each reference that does not. validate first drops entries mapped to an
 * enabled dynamic form by removing them from the collator's bill list in place. It then queries
 * bos_formmeta once for all remaining numbers, plus the base numbers of "_mob" variants, and looks
 * each entry up in a map keyed by form number. Errors raised for business-flow entity checks also
 * carry the node id and entity number.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class BillValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getBills();
        // 按动态表单映射配置过滤校验数据
        validateForDynamicFormMapping(validationDatas);
        Set<String> billNumbers = new HashSet<>(2);
        for (ValidationData validationData : validationDatas) {
            String billNumber = validationData.getBillNumber();
            if (billNumber == null) {
                continue;
            }
            billNumbers.add(billNumber);
            // A mobile number such as "expense_mob" also queries its base "expense" (its length
            // minus the four characters of "_mob"), because the lookup below can resolve the
            // mobile form through its base metadata.
            if (billNumber.endsWith("_mob")) {
                billNumbers.add(
                    billNumber.substring(0, billNumber.length() - 4));
            }
        }
        String selectFields = "id,number,name,modeltype";
        QFilter idFilter = new QFilter("number", "in", billNumbers);
        QFilter[] filters = new QFilter[] {idFilter};
        DynamicObjectCollection billObjects =
            QueryServiceHelper.query("bos_formmeta", selectFields, filters);
        Map<String, DynamicObject> billInfos = new HashMap<>();
        if (billObjects.size() > 0) {
            for (DynamicObject userObject : billObjects) {
                // Base and bill models get a second key with the "_mob" suffix. So "expense_mob"
                // passes when only "expense" exists as a BillFormModel, while other model types
                // need their own "_mob" row.
                if ("BaseFormModel".equals(userObject.getString("modeltype"))
                    || "BillFormModel".equals(userObject.getString("modeltype"))) {
                    billInfos.put(userObject.getString("number") + "_mob", userObject);
                }
                billInfos.put(userObject.getString("number"), userObject);
            }
        }
        for (ValidationData validationData : validationDatas) {
            String billNumber = validationData.getBillNumber();
            // This is an exact key match, so a number that the query did not return and that is
            // not a "_mob" alias added above becomes an error.
            DynamicObject billInfo = billInfos.get(billNumber);
            if (billInfo == null) {
                ValidationInfo vInfo = validationData.getValidationInfo();
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                // The "does not exist" text is appended to the entry's own info, so the message
                // names what referenced the form.
                String info = ValidatorUtil.strConcat(vInfo.getInfo(),
                    ResManager.loadKDString("不存在", "BillValidator_0", "bos-wf-engine"));
                validationError.setInfo(info);
                // 业务流实体校验时记录节点和实体信息
                Map<String, Object> map = validationData.getGeneralMap();
                // Business-flow entity checks are recognised by the isBizFlowEntityValid flag in
                // the entry's general map, and only then is the error tagged with the node id, the
                // entity number and the biz-flow flag.
                if (map != null && map.containsKey("isBizFlowEntityValid")
                    && (Boolean)map.get("isBizFlowEntityValid")) {
                    validationError.setActivityId((String)map.get("nodeId"));
                    validationError.setEntityNumber(billNumber);
                    validationError.setBizFlowEntityValidError(Boolean.TRUE);
                }
                errors.add(validationError);
            }
        }
    }

    /**
     * Removes entries in place, so the list must support Iterator.remove. An entry is removed when
     * its bill number starts with the dynamic form number of an enabled mapping for one of the
     * entries' entry bills, so that such forms are not reported as missing.
     */
    private void validateForDynamicFormMapping(List<ValidationData> validationDatas) {
        // 收集所有实体编号
        Set<String> entryBills = new HashSet<>(2);
        for (ValidationData validationData : validationDatas) {
            if (null != validationData && null != validationData.getEntryBill()) {
                entryBills.add(validationData.getEntryBill());
            }
        }
        // With no entry bills there are no mappings to look up, and the list is left unchanged.
        if (entryBills.isEmpty()) {
            return;
        }
        // 过滤数据
        Iterator<ValidationData> ite = validationDatas.iterator();
        ValidationData data = null;
        Object dynamicFormNumber = null;
        DynamicObject dynamicFormNumberObj = null;
        String billNumber = null;
        // 获取所有有效配置
        ManagementService service =
            ServiceFactory.getService(WorkflowService.class).getManagementService();
        List<DynamicFormMappingEntity> entityNumbers =
            service.getEnableDynamicFormMappingEntitiesByEntityNumbers(entryBills);
        for (DynamicFormMappingEntity entity : entityNumbers) {
            if (null != entity && null != (dynamicFormNumberObj = entity.getDynamicFormNumber())) {
                dynamicFormNumber = dynamicFormNumberObj.get("number");
                if (WfUtils.isEmptyString(dynamicFormNumber)) {
                    continue;
                }
                // A fresh iterator for each mapping rescans all entries that are still present.
                ite = validationDatas.iterator();
                while (ite.hasNext()) {
                    data = ite.next();
                    if (null != data && null != (billNumber = data.getBillNumber())) {
                        // 删除映射到该动态表单的数据
                        if (billNumber.contains("&mfm") && billNumber.split("&mfm")[0].equals(dynamicFormNumber)) {
                            ite.remove();
                            continue;
                        }
                        if (billNumber.contains("&dfm") && billNumber.split("&dfm")[0].equals(dynamicFormNumber)) {
                            ite.remove();
                        }
                    }
                }
            }
        }
    }

}
