/*
 * Checks that every referenced bill field exists on its bill. It reads each bill's runtime
 * metadata once and resolves the field path as "model." plus the field, for example
 * "model.entry.material". A field that does not resolve gives a fault whose message ends with the
 * field name.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 单据字段校验：引用的字段（如 entry.material）必须存在于单据上
 */
public class BillFieldValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getBillField();
        // No collected field references means nothing to check and no query is made.
        if (validationDatas == null || validationDatas.isEmpty()) {
            return;
        }
        // The metadata cache is keyed by bill number and lives for one call.
        Map<String, EntityMetadata> metadatas = new HashMap<>(4);
        for (ValidationData validationData : validationDatas) {
            String billNumber = validationData.getBillNumber();
            String billField = validationData.getBillField();
            // Data with no bill number or no field is skipped silently.
            if (StringUtils.isEmpty(billNumber) || StringUtils.isEmpty(billField)) {
                continue;
            }
            // HashMap.computeIfAbsent stores nothing when the function returns null, so a bill
            // with no metadata is looked up again for each of its fields.
            EntityMetadata metadata = metadatas.computeIfAbsent(billNumber, number -> {
                String entityId = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
                return entityId == null ? null : (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            });
            // When the bill has no metadata no fault is raised here. Only a field missing from a
            // bill that exists is reported.
            if (metadata != null && ExpressionPropUtils.getPropByExpression("model." + billField, metadata, null, null) == null) {
                ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
                error.setInfo(ValidatorUtil.strConcat(error.getInfo(), String.format(
                        ResManager.loadKDString("字段(%s)不存在", "BillFieldValidator_0", "bos-wf-engine"), billField)));
                errors.add(error);
            }
        }
    }
}
