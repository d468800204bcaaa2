/*
 * Checks that every referenced bill operation exists among the root entity's operations of its
 * bill. Operation keys are loaded once per bill number through getOperationKeys and kept in a map
 * for the call. A missing operation gives a fault whose message is the collected info followed by
 * a not-found text. Data whose bill has no metadata is not reported here.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 单据操作校验：引用的操作必须存在于单据上。单据本身是否存在由单据校验负责
 */
public class BillOperationValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getOperations();
        if (validationDatas == null || validationDatas.isEmpty()) {
            return;
        }
        // Keyed by bill number. A null value means the bill has no metadata.
        Map<String, Set<String>> billOperations = new HashMap<>(4);
        for (ValidationData validationData : validationDatas) {
            String billNumber = validationData.getBillNumber();
            String operation = validationData.getBillOperation();
            // The operation must hold more than whitespace, while the bill number only has to be
            // non-empty.
            if (StringUtils.isEmpty(billNumber) || StringUtils.isBlank(operation)) {
                continue;
            }
            // computeIfAbsent records nothing for a null result, so an unknown bill is read again
            // for each of its operations.
            Set<String> operations = billOperations.computeIfAbsent(billNumber, BillOperationValidator::getOperationKeys);
            // The operation is trimmed before lookup, so " submit " matches the key "submit".
            if (operations != null && !operations.contains(operation.trim())) {
                ValidationError error = ValidatorUtil.getValidationError(validationData.getValidationInfo());
                error.setInfo(ValidatorUtil.strConcat(error.getInfo(), ResManager.loadKDString("不存在", "BillOperationValidator_0", "bos-wf-engine")));
                errors.add(error);
            }
        }
    }

    /**
     * The operation keys of a bill, or null when the bill has no metadata.
     */
    private static Set<String> getOperationKeys(String billNumber) {
        // Two reads are needed: the number is first turned into an entity id, and then the runtime
        // metadata is loaded by that id.
        String entityId = MetadataDao.getIdByNumber(billNumber, MetaCategory.Entity);
        EntityMetadata metadata = entityId == null ? null : (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        if (metadata == null || metadata.getRootEntity() == null) {
            return null;
        }
        Set<String> keys = new HashSet<>();
        // Only operations of the root entity are collected. An operation is known only if its key
        // appears here.
        for (Operation operation : metadata.getRootEntity().getOperations()) {
            keys.add(operation.getKey());
        }
        return keys;
    }
}
