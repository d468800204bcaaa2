/*
 * Checks that each extended button on a node names an operation that exists on the bound bill,
 * adding a ValidationError for each one that does not. Only operations are checked; collectField
 * is empty.
 */
package kd.bos.workflow.validation.validator.collector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * Description 扩展按钮配置 信息收集者
 */
public class BtnModelBillInfoCollector implements AbstractBillInfoCollector<BtnModel> {
    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        keyMap.put("objType", ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine"));
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, BtnModel btnModel, String entityNumber, String entityId, Map<String, Object> params) {

    }

    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, BtnModel btnModel, String entityNumber, String entityId, Map<String, Object> params) {

        // A null model or a null or empty button list means nothing to check; null buttons inside
        // the list are skipped.
        if (btnModel == null || btnModel.getExtendBtns() == null || btnModel.getExtendBtns().size() == 0) {
            return;
        }

        for (ExtendBtn extendBtn : btnModel.getExtendBtns()) {
            if (extendBtn == null) {
                continue;
            }
            String operationNumber = extendBtn.getOperationNumber();
            String operationName = extendBtn.getOperationName();
            // The message shows the operation name for readability, but the lookup below uses the
            // operation number.
            String showInfo = String.format(ResManager.loadKDString("扩展业务按钮 配置的操作(%s)在流程单据中不存在", "BtnModelBillInfoCollector_1", "bos-wf-engine"), operationName);
            ValidatorUtil.validateBillOperation(entityId, entityNumber, errors, keyMap, showInfo, operationNumber);
        }
    }
}
