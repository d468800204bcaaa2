/*
 * Confirms that every base-data record referenced by the collected validation data still exists.
 * References are first grouped by base-data type, with their ids in a set; each type is then
 * queried once with an id in filter, and the ids found are kept as strings. A final pass over the
 * original list adds a warning for each reference whose id was not found, naming the type by its
 * metadata display name.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class BaseDataValidator extends DataValidatorImpl {
    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        // Null collator or error list ends validation silently.
        if (validationDataCollator == null || errors == null) {
            return;
        }
        List<ValidationData> baseDatas = validationDataCollator.getBaseDatas();
        if (baseDatas == null || baseDatas.isEmpty()) {
            return;
        }
        // 基础资料集合
        Map<String, Set<Object>> baseDataTypeIdMap = new HashMap<>(baseDatas.size());
        for (ValidationData baseData : baseDatas) {
            String baseDataType = baseData.getBaseDataType();
            String baseDataId = baseData.getBaseDataId();
            // The set drops duplicate ids, so each id is queried once per type even when several
            // nodes reference it.
            baseDataTypeIdMap.computeIfAbsent(baseDataType, k -> new HashSet<>()).add(baseDataId);
        }
        Map<String, Set<Object>> dbBaseDataTypeIdMap = new HashMap<>(baseDatas.size());
        Map<String, String> baseDataTypeNameMap = new HashMap<>(baseDatas.size());
        for (Map.Entry<String, Set<Object>> baseDataEntry : baseDataTypeIdMap.entrySet()) {
            String type = baseDataEntry.getKey();
            Set<Object> value = baseDataEntry.getValue();
            // Types that are empty or have no metadata get no entry in either map, so every
            // reference of that type is later reported missing, with null printed as the type
            // name.
            if (StringUtils.isEmpty(type) || value == null) {
                continue;
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(type);
            if (dataEntityType == null) {
                continue;
            }
            LocaleString displayName = dataEntityType.getDisplayName();
            // Falls back to the type key when the metadata has no display name.
            String name = displayName == null ? type : displayName.getLocaleValue();
            baseDataTypeNameMap.put(type, name);

            int dbType = dataEntityType.getPrimaryKey().getDbType();
            Set<Object> ids = new HashSet<>();
            for (Object id : value) {
                // For db type -5 ids are converted to Long and non-numeric ids are dropped, e.g.
                // "123" becomes 123L and "abc" is left out; other db types keep the id unchanged.
                if (dbType == -5) {
                    if (StringUtils.isNumeric(id.toString())) {
                        ids.add(Long.valueOf(id.toString()));
                    }
                    continue;
                }
                ids.add(id);
            }
            DynamicObjectCollection queryResult = QueryServiceHelper.query(type, "id",
                    new QFilter[]{new QFilter("id", "in", ids)});
            if (queryResult == null) {
                continue;
            }
            for (DynamicObject dynamicObject : queryResult) {
                Object id = dynamicObject.get("id");
                if (id != null) {
                    // Found ids are stored as strings so they compare with the string ids in
                    // ValidationData, e.g. Long 123 matches "123".
                    dbBaseDataTypeIdMap.computeIfAbsent(type, k -> new HashSet<>()).add(id.toString());
                }
            }
        }
        for (ValidationData baseData : baseDatas) {
            String baseDataId = baseData.getBaseDataId();
            String baseDataType = baseData.getBaseDataType();
            if (dbBaseDataTypeIdMap == null || dbBaseDataTypeIdMap.get(baseDataType) == null
                    || !dbBaseDataTypeIdMap.get(baseDataType).contains(baseDataId)) {
                // The error starts from the reference's own ValidationInfo, with the not-found
                // text appended to its info and its type set to warning.
                ValidationError error = ValidatorUtil.getValidationError(baseData.getValidationInfo());
                error.setInfo(ValidatorUtil.strConcat(error.getInfo(), String.format(
                        ResManager.loadKDString("%s(%s)不存在", "", ""), baseDataTypeNameMap.get(baseDataType),
                        baseData.getBaseDataNumber())));
                error.setInfoType("warning");
                errors.add(error);
            }
        }
    }
}
