/*
 * Validates sequence flows, the lines that join process elements. validate reports a missing
 * source or target reference. It checks the required fields of a bill-conversion setting whose
 * relation type is botpTargetBills. When the source element supports an entity, it passes the
 * flow's condition rule to the ConditionRule collector with that element's entity number and id.
 * collectValidationDatas gathers data from the condition rule's entries and expression. It also
 * flags lines whose ends are unresolved or point at the process itself, and records a KingScript
 * condition plugin as a warning. Both methods work on a copy of the incoming key map.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class SequenceflowValidator extends BaseElementValidatorImpl {

    /**
     * Used only to log failures while reading the condition rule's plugin setting.
     */
    private static Log logger = LogFactory.getLog(SequenceflowValidator.class);

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);

        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType", "systemError");
        SequenceFlow flow = (SequenceFlow) flowElement;
        // The source and target checks are independent, so a line missing both ends gets two
        // separate errors.
        if (WfUtils.isEmpty(flow.getSourceRef())) {

            String info = ResManager.loadKDString("必须有源节点", "SequenceflowValidator_0", "bos-wf-engine");
            addErrorInfo(errors, keyMap, info);
        }
        if (WfUtils.isEmpty(flow.getTargetRef())) {

            String info = ResManager.loadKDString("必须有目标节点", "SequenceflowValidator_1",
                    "bos-wf-engine");
            addErrorInfo(errors, keyMap, info);
        }
        BillRelationshipModel billConversionInfo = flow.getBillRelationshipModel();
        // A null conversion model, or any relation type other than botpTargetBills, skips every
        // conversion check.
        if (null != billConversionInfo
                && "botpTargetBills".equals(billConversionInfo.getRelationType())) {
            String conversionMode = billConversionInfo.getConversionMode();
            // The rule and the after-push operation are required only in auto mode. An empty mode
            // reports just the empty-mode error here, but type and timing are checked whatever the
            // mode is.
            if (WfUtils.isEmpty(conversionMode)) {
                String info = ResManager.loadKDString("转换方式不能为空", "SequenceflowValidator_5",
                        "bos-wf-engine");
                addErrorInfo(errors, keyMap, info);
            } else if ("auto".equals(billConversionInfo.getConversionMode())) {
                if (WfUtils.isEmpty(billConversionInfo.getConversionMethod())) {
                    String info = ResManager.loadKDString("转换规则不能为空", "SequenceflowValidator_6",
                            "bos-wf-engine");
                    addErrorInfo(errors, keyMap, info);
                }
                if (WfUtils.isEmpty(billConversionInfo.getAfteroperation())) {
                    String info = ResManager.loadKDString("下推后执行目标单的操作不能为空",
                            "SequenceflowValidator_7", "bos-wf-engine");
                    addErrorInfo(errors, keyMap, info);
                }
            }
            if (WfUtils.isEmpty(billConversionInfo.getConversionType())) {
                String info = ResManager.loadKDString("转换类型不能为空", "SequenceflowValidator_8",
                        "bos-wf-engine");
                addErrorInfo(errors, keyMap, info);
            }
            if (WfUtils.isEmpty(billConversionInfo.getConversionTime())) {
                String info = ResManager.loadKDString("转换时机不能为空", "SequenceflowValidator_9",
                        "bos-wf-engine");
                addErrorInfo(errors, keyMap, info);
            }
        }

        // instanceof is false for a null source, so a line without a resolved source skips the
        // condition rule check.
        FlowElement sourceFlowElement = flow.getSourceFlowElement();
        if (sourceFlowElement instanceof IEntitySupport) {
            Map<String, Object> params = new HashMap<>(2);
            // objType goes into keyMap rather than params, so errors built from keyMap after this
            // point carry it. Errors added earlier in this method were built before it was set.
            keyMap.put("objType",
                    ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine"));
            params.put("info",
                    String.format(ResManager.loadKDString("条件规则%s", "SequenceflowValidator_10", "bos-wf-engine"),  " "));
            IEntitySupport entitySupport = (IEntitySupport) sourceFlowElement;
            BillInfoCollectorStrategy.doCollect("ConditionRule", flow.getConditionalRule(), errors, keyMap,
                    entitySupport.getEntityNumber(), entitySupport.getEntityId(), params);
        }
        ValidatorUtil.copyMetadataCache(keyMap, keyMapIn);
    }

    /**
     * Each error is built from keyMap as it is at the moment of the call, so later changes to
     * keyMap do not alter errors already added.
     */
    public void addErrorInfo(List<ValidationError> errors, Map<String, Object> keyMap, String info) {
        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
        validationError.setInfo(info);
        errors.add(validationError);
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
            List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);

        // No infoType is set on this copy; the invalid-line entry below sets systemError on its
        // own info.
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        SequenceFlow flow = (SequenceFlow) flowElement;
        ConditionalRuleEntity conditionalRule = flow.getConditionalRule();
        if (conditionalRule != null) {

            List<ConditionalEntity> rules = conditionalRule.getEntryentity();
            keyMap.put("objType",
                    ResManager.loadKDString("基本信息", "SequenceflowValidator_2", "bos-wf-engine"));
            keyMap.put("info", ResManager.loadKDString("条件规则 ", "SequenceflowValidator_3",
                    "bos-wf-engine"));
            keyMap.put("ruleType", conditionalRule.getType());
            // The business entity number is looked up from the process by this flow's id and is
            // passed to the rule-entry collection.
            String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, flow.getId(), false);
            ValidatorUtil.collectValidationDatasFromConditionRules(process, rules, validationDatas, keyMap,
                    bizEntityNumber);

            ValidatorUtil.validateAfterAuditFromConditionRules(process, conditionalRule.getExpression(), validationDatas,
                    keyMap);
        }
        String procNum = process.getNumber();
        // A line is invalid when either end element is unresolved, or when either ref equals the
        // process number. For example, process number "p1" with sourceRef "p1" is flagged even if
        // both elements resolve.
        if (null == flow.getSourceFlowElement() || null == flow.getTargetFlowElement()
                || procNum.equals(flow.getSourceRef()) || procNum.equals(flow.getTargetRef())) {
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            String info = ResManager.loadKDString("无效的线，需要修复流程", "SequenceflowValidator_4",
                    "bos-wf-engine");
            validationInfo.setInfo(info);
            validationInfo.setInfoType("systemError");
            validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
        }
        
		//获取金蝶脚本信息
		if (conditionalRule != null && StringUtils.isNotEmpty(conditionalRule.getPlugin())) {
			// Any failure while parsing or reading the plugin is only logged, so the data already
			// collected above is kept and the method returns normally.
			try {
				HashMap<String, Object> pluginMap = ExternalInterfaceUtil.castJSONToMap(conditionalRule.getPlugin());
				if (pluginMap != null && ExternalInterfaceUtil.isKingScript(pluginMap)) {
					Object type = pluginMap.get("type");
					Object value = pluginMap.get("value");
					// Only a "script" type with a map value is used. A null number becomes "" and
					// is then skipped, so no entry is made without a script number.
					if ("script".equals(type) && (value instanceof Map<?, ?>)) {
						Object number = ((Map<?,?>)value).get("number");
						String className = number == null ? "": number.toString();
						if (StringUtils.isNotEmpty(className)) {
							// These are the same labels set for the rule entries, set again here
							// because the plugin entry's info is built from keyMap.
							keyMap.put("objType", ResManager.loadKDString("基本信息", "SequenceflowValidator_2","bos-wf-engine"));
							keyMap.put("info", ResManager.loadKDString("条件规则 ","SequenceflowValidator_3", "bos-wf-engine"));
							ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
							String info = String.format(ResManager.loadKDString("条件规则 脚本 %s","SequenceflowValidator_11", "bos-wf-engine"),className);
							validationInfo.setInfo(info);
							// A script plugin is reported as a warning, not an error; the ks data
							// entry carries the script number for later checks.
							validationInfo.setInfoType("warning");
							validationDatas.add(ValidatorUtil.getValidationDataByKSScript("ks", className, validationInfo));
						}
					}
				}
			} catch (Exception e) {
				logger.error("收集插件类型条件规则出错", e);
			}
		}
    }

}
