/*
 * Checks a workflow node's sensitive-field settings against the metadata of the entity it is bound
 * to. collectField parses the JSON list in sensitiveFieldData and loads the entity metadata
 * through the keyMap cache for entityId. It then adds one error for each configured entry whose
 * fieldkey is not among the entity's items. setValidationObjType writes the error object-type
 * label into keyMap, and collectOperation adds nothing.
 */
package kd.bos.workflow.validation.validator.collector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 隐私保护信息收集器
 */
public class SensitiveFieldBillInfoCollector implements AbstractBillInfoCollector<SensitiveField> {

    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        // Stores the localized label under objType in the shared keyMap, replacing any earlier
        // value.
        keyMap.put("objType", ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine", new Object[0]));
    }

    @Override
    public void collectField(List<ValidationError> validationErrors, Map<String, Object> keyMap, SensitiveField sensitiveField,
                             String entityNumber, String entityId, Map<String, Object> params) {
        // With no config or empty data there is nothing to check, so no errors are added.
        if (sensitiveField == null) {
            return;
        }
        String sensitiveFieldData = sensitiveField.getSensitiveFieldData();
        if (StringUtils.isEmpty(sensitiveFieldData)) {
            return;
        }
        //校验sensitiveFieldData的属性信息
        List<Map<String,Object>> sensitiveFieldList = SerializationUtils.fromJsonString(sensitiveFieldData, List.class);
        EntityMetadata entityMetadata = ValidatorUtil.getEntityMetadataFromKeyMapCache(keyMap,entityId);
        Map<String, EntityItem> itemsSet = ValidatorUtil.getItems(entityMetadata);
        for (Map<String,Object> sensitiveFieldMap : sensitiveFieldList) {
            // Duplicate missing entries each produce their own error.
            if(!itemsSet.containsKey(sensitiveFieldMap.get("fieldkey"))){
                // fieldname maps language names to display names, and the message shows the name
                // for the current request's language.
                Map<String,String> fieldnameMap = (HashMap)sensitiveFieldMap.get("fieldname");
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                // 关键字段 配置的字段(%s)在流程单据中不存在
                String info = String.format(ResManager.loadKDString("关键字段 配置的字段(%s)在流程单据中不存在",
                        "SensitiveFieldBillInfoCollector_1", "bos-wf-engine", new Object[0]), fieldnameMap.get(RequestContext.get().getLang().name()));
                validationError.setInfo(info);
                validationError.setInfoType("error");
                // Ties the error to the sensitiveFieldData attribute of the node.
                validationError.setProperty("sensitiveFieldData");
                validationErrors.add(validationError);
            }
        }
    }

    /**
     * Sensitive fields carry no operations, so nothing is checked here.
     */
    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, SensitiveField sensitiveField, String entityNumber, String entityId, Map<String, Object> params) {

    }

}
