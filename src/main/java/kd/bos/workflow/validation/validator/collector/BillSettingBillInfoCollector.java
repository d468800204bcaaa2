/*
 * Checks a workflow node's bill settings against the bound bill and appends a ValidationError to
 * the shared errors list for each configured field or operation the bill lacks. collectField takes
 * the hide, modify and must-input field lists from the PC and mobile page settings and sends each
 * to validFieldExist. PC keys are checked against entity metadata cached in keyMap. Mobile keys
 * are checked against the controls of the bill's mobile form, descending into card entries for
 * dotted keys. collectOperation checks the save, submit and reject operation numbers through
 * ValidatorUtil. keyMap is the shared context throughout: it holds the objType label, the info
 * prefix and cached metadata.
 */
package kd.bos.workflow.validation.validator.collector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModel;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetail;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetailFieldInfo;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * Description 流程配置单据相关信息收集者
 */
public class BillSettingBillInfoCollector implements AbstractBillInfoCollector<BillSetting> {

    /**
     * Writes the object-type label into keyMap, not params, so it travels with the shared context
     * that later error building reads.
     */
    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        keyMap.put("objType", ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine"));
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, BillSetting billSetting, String entityNumber, String entityId, Map<String, Object> params) {

        // A null setting has nothing to check, so no error is added.
        if (billSetting == null) {
            return;
        }
        BillPageAttributeConfigModel pageAttrConfigModel = billSetting.getPageAttrConfigModel();
        String preInfo = ResManager.loadKDString("pc端单据可修改设置", "BillSettingBillInfoCollector_1", "bos-wf-engine");
        // The PC section passes isPc=true, so its keys are checked against entity metadata; the
        // mobile section below passes false and is checked against mobile form controls.
        if (pageAttrConfigModel != null && pageAttrConfigModel.getField() != null) {
            BillPageAttributeConfigModelDetail field = pageAttrConfigModel.getField();
            validFieldExist(entityId, entityNumber, errors, keyMap, String.format(ResManager.loadKDString("%s 字段隐藏设置 ", "BillSettingBillInfoCollector_2", "bos-wf-engine"), preInfo), field.getHide(), true);
            validFieldExist(entityId, entityNumber, errors, keyMap, String.format(ResManager.loadKDString("%s 字段修改设置 ", "BillSettingBillInfoCollector_3", "bos-wf-engine"), preInfo), field.getModify(), true);
            validFieldExist(entityId, entityNumber, errors, keyMap, String.format(ResManager.loadKDString("%s 字段必录设置 ", "BillSettingBillInfoCollector_4", "bos-wf-engine"), preInfo), field.getMustinput(),true);
        }
        // preInfo is reassigned so the same three message templates name the mobile section
        // instead of the PC one.
        preInfo = ResManager.loadKDString("移动端单据可修改设置", "BillSettingBillInfoCollector_5", "bos-wf-engine");
        BillPageAttributeConfigModel mobilePageAttrConfigModel = billSetting.getMobilePageAttrConfigModel();
        if (mobilePageAttrConfigModel != null && mobilePageAttrConfigModel.getField() != null) {
            BillPageAttributeConfigModelDetail field = mobilePageAttrConfigModel.getField();
            validFieldExist(entityId, entityNumber, errors, keyMap, String.format(ResManager.loadKDString("%s 字段隐藏设置 ", "BillSettingBillInfoCollector_2", "bos-wf-engine"), preInfo), field.getHide(), false);
            validFieldExist(entityId, entityNumber, errors, keyMap, String.format(ResManager.loadKDString("%s 字段修改设置 ", "BillSettingBillInfoCollector_3", "bos-wf-engine"), preInfo), field.getModify(), false);
            validFieldExist(entityId, entityNumber, errors, keyMap, String.format(ResManager.loadKDString("%s 字段必录设置 ", "BillSettingBillInfoCollector_4", "bos-wf-engine"), preInfo), field.getMustinput(), false);
        }

        // The submit and reject operation strings also go to validateBillFieldFromPluginParam with
        // an empty label, so any bill fields they reference are checked in the field pass.
        String operationWhenSubmit = billSetting.getOperationWhenSubmit();
        ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap, "", operationWhenSubmit);
        String operationWhenReject = billSetting.getOperationWhenReject();
        ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap, "", operationWhenReject);
    }

    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, BillSetting billSetting, String entityNumber, String entityId, Map<String, Object> params) {

        if (billSetting == null) {
            return;
        }
        String showInfo = "";
        // Clears the info text in the shared keyMap before the operation checks, so these messages
        // start without a prefix left by earlier work.
        keyMap.put("info", "");

        // Save is checked whatever its value, while submit and reject are checked only when
        // ExternalInterfaceUtil.isValidValue returns false for them.
        String operationWhenSave = billSetting.getOperationWhenSave();
        showInfo = String.format(ResManager.loadKDString("保存单据的修改时调用的操作 配置的操作(%s)在流程单据中不存在", "BillSettingBillInfoCollector_6", "bos-wf-engine"), operationWhenSave);
        ValidatorUtil.validateBillOperation(entityId, entityNumber, errors, keyMap, showInfo, operationWhenSave);

        String operationWhenSubmit = billSetting.getOperationWhenSubmit();
        if (!ExternalInterfaceUtil.isValidValue(operationWhenSubmit)) {
            showInfo = String.format(ResManager.loadKDString("同意提交时校验 配置的操作(%s)在流程单据中不存在", "BillSettingBillInfoCollector_7", "bos-wf-engine"), operationWhenSubmit);
            ValidatorUtil.validateBillOperation(entityId, entityNumber, errors, keyMap, showInfo, operationWhenSubmit);
        }
        String operationWhenReject = billSetting.getOperationWhenReject();

        if (!ExternalInterfaceUtil.isValidValue(operationWhenReject)) {
            showInfo = String.format(ResManager.loadKDString("驳回提交时校验 配置的操作(%s)在流程单据中不存在", "BillSettingBillInfoCollector_8", "bos-wf-engine"), operationWhenReject);
            ValidatorUtil.validateBillOperation(entityId, entityNumber, errors, keyMap, showInfo, operationWhenReject);
        }

    }

    /**
     * Splits the comma-separated keys and checks each one, so "billno,entry.qty" checks "billno"
     * directly and "entry.qty" by a nested lookup. Returns without adding errors when fieldInfo or
     * its key string is empty, when keyMap is null, when no PC metadata is cached, or when no
     * mobile FormMetadata is present.
     */
    private void validFieldExist(String entityId, String entityNumber, List<ValidationError> errors, Map<String, Object> keyMap, String showInfo, BillPageAttributeConfigModelDetailFieldInfo fieldInfo, boolean isPc) {

        if (fieldInfo == null || StringUtils.isEmpty(fieldInfo.getFieldnumber()) || keyMap == null) {
            return;
        }
        String fieldNumbers = fieldInfo.getFieldnumber();
        String[] split = fieldNumbers.split(",");
        if (isPc) {
            EntityMetadata metadata = ValidatorUtil.getEntityMetadataFromKeyMapCache(keyMap, entityId);
            if (metadata == null) {
                return;
            }
            // The prefix is read once before the loop because setInfo overwrites the same
            // ValidationInfo; reading it inside the loop would stack each key's message onto the
            // previous one.
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            String preInfo = validationInfo.getInfo();
            for (String field : split) {
                // Message parts in order: the shared prefix, the section label such as the PC hide
                // setting, then the missing key.
                validationInfo.setInfo(String.format(ResManager.loadKDString("%1$s%2$s配置的字段(%3$s)在流程单据中不存在", "BillSettingBillInfoCollector_9", "bos-wf-engine"), preInfo, showInfo, field));
                if (field.contains(".")) {
                    validateNestedFieldExist(field, metadata, errors, validationInfo, keyMap);
                } else {
                    ValidatorUtil.validateFieldExist(field, metadata, errors, validationInfo, keyMap);
                }
            }
        } else {
            // Mobile checks need the form metadata stored under "billFormEntityMeta"; if it is
            // absent or of another type, mobile keys are not checked at all.
            Object formMetadata = keyMap.get("billFormEntityMeta");
            if (formMetadata instanceof FormMetadata){
                Map<String, ControlAp> items = getItemsFromMobFormMetadata((FormMetadata)formMetadata);
                ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                String preInfo = validationInfo.getInfo();
                for (String field : split) {
                    validationInfo.setInfo(String.format(ResManager.loadKDString("%1$s%2$s配置的字段(%3$s)在流程单据中不存在", "BillSettingBillInfoCollector_9", "bos-wf-engine"), preInfo, showInfo, field));
                    validFieldForMobField(field, items, errors, validationInfo, keyMap);
                }
            }
        }
    }

    /**
     * Builds a map from control key to control for the top-level items of the mobile form. It
     * returns an empty map when the root is not a BillFormAp or there is no mobile metadata. Null
     * items are skipped, and for a duplicate key the later control replaces the earlier one.
     */
    private Map<String, ControlAp> getItemsFromMobFormMetadata(FormMetadata formMetadata) {

        Map<String, ControlAp> items = new HashMap<>(16);
        if (formMetadata == null || formMetadata.getRootAp() == null) {
            return items;
        }
        if (formMetadata.getRootAp() instanceof BillFormAp) {
            BillFormAp billFormAp = (BillFormAp)formMetadata.getRootAp();
            FormMetadata mobFormMeta = billFormAp.getMobMeta();
            if (mobFormMeta == null || mobFormMeta.getItems() == null) {
                return items;
            }
            List<ControlAp<?>> controlAps = mobFormMeta.getItems();
            for (ControlAp<?> item : controlAps) {
                if (item != null) {
                    items.put(item.getKey(), item);
                }
            }
        }
        return items;
    }

    /**
     * Only the last dotted segment is looked up: for "entry.qty" only "qty" is checked against the
     * entity metadata, and "entry" is not looked up.
     */
    private void validateNestedFieldExist(String field, EntityMetadata metadata, List<ValidationError> errors, ValidationInfo vInfo, Map<String, Object> keyMap) {

        String[] segments = field.split("\\.");
        String actualFieldKey = segments[segments.length - 1];
        ValidatorUtil.validateFieldExist(actualFieldKey, metadata, errors, vInfo, keyMap);
    }

    /**
     * An empty key or an empty control map returns at once, so no error is reported in that case.
     */
    private void validFieldForMobField(String field, Map<String, ControlAp> items, List<ValidationError> errors, ValidationInfo vInfo, Map<String, Object> keyMap) {
        if (StringUtils.isEmpty(field) || items == null || items.size() == 0) {
            return;
        }
        // For a dotted key, the first segment must name a CardEntryAp; if it names another control
        // or none, the key produces no error.
        if (field.contains(".")) {
            String firstField = field.split("\\.")[0];
            ControlAp controlAp = items.get(firstField);
            if(controlAp instanceof CardEntryAp){
                Map<String, ControlAp> childItems = new HashMap<>(16);
                CardEntryAp cardEntryAp = (CardEntryAp)controlAp;
                List<ControlAp<?>> entryItems = cardEntryAp.getItems();
                if (entryItems != null) {
                    for (ControlAp<?> item : entryItems) {
                        if (item != null) {
                            childItems.put(item.getKey(), item);
                        }
                    }
                }
                // If the card entry has no child controls, the rest of the key is looked up in the
                // same top-level map.
                Map<String, ControlAp> nextItems = childItems.isEmpty() ? items : childItems;
                // Drops the first segment and its dot: "card.qty" with firstField "card" leaves
                // "qty", and deeper keys such as "a.b.c" recurse once per segment.
                field = field.substring(firstField.length() + 1);
                validFieldForMobField(field, nextItems, errors, vInfo, keyMap);
            }
        } else {
            // A plain key missing from the current control map is reported with the message
            // already set on vInfo by validFieldExist.
            if (!items.containsKey(field)) {
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info = vInfo.getInfo();
                validationError.setInfo(info);
                errors.add(validationError);
            }
        }
    }
}
