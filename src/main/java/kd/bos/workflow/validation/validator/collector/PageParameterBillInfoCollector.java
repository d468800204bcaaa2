/*
 * Checks page-parameter values as expressions against the bill's fields, labelling each error with
 * the parameter number. Only parameters with a non-empty value are checked. Operations are not
 * collected.
 */
package kd.bos.workflow.validation.validator.collector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.PageParameter;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 页面参数
 */
public class PageParameterBillInfoCollector implements AbstractBillInfoCollector<List<PageParameter>> {
    @Override
    public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
        // Page-parameter errors are reported under the node-information object type.
        keyMap.put("objType", ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine"));
    }

    @Override
    public void collectField(List<ValidationError> errors, Map<String, Object> keyMap, List<PageParameter> pageParameters, String entityNumber, String entityId, Map<String, Object> params) {
        if (pageParameters == null || pageParameters.isEmpty()) {
            return;
        }
        for (PageParameter pageParameter : pageParameters) {
            String parameterNumber = pageParameter.getParameterNumber();
            String parameterValue = pageParameter.getParameterValue();
            // An empty value has no expression to check. For a parameter numbered "p1", the label
            // reads "页面参数 参数(p1) ".
            if (StringUtils.isNotEmpty(parameterValue)) {
                ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, String.format(ResManager.loadKDString("页面参数 参数(%s) ", "PageParameterBillInfoCollector_1", "bos-wf-engine"), parameterNumber), parameterValue);
            }
        }
    }

    /**
     * Page parameters contribute no operations.
     */
    @Override
    public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap, List<PageParameter> pageParameters, String bizEntityNumber, String entityId, Map<String, Object> params) {
        // 不采集操作
    }
}
