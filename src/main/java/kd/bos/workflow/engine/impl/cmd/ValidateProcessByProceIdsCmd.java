/*
 * Validates every dynamic config scheme of each given process definition and returns all errors in
 * one list. For each process id it loads the schemes, builds each scheme's BpmnModel and runs the
 * per-scheme pipeline: fork/join check, process validator, registered element validators, then
 * node-template and HR plugins. ValidationData from all schemes of all processes accumulates in a
 * single list, and the data validator runs once at the end over all of it. An exception anywhere
 * stops the remaining work, keeps the errors gathered so far and adds one error entry.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetDynamicConfigSchemesByProcDefId;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.validation.ExecBaseElementValidator;
import kd.bos.workflow.validation.ExecDataValidator;
import kd.bos.workflow.validation.ExecMainProcessValidator;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.ValidatorRegistCenter;
import kd.bos.workflow.validation.validator.collector.BillInfoCollectorStrategy;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * Runs as a command inside a CommandContext and reuses it for the nested scheme commands it
 * executes.
 */
public class ValidateProcessByProceIdsCmd implements Command<List<ValidationError>> {
    /**
     * The initializer is replaced by the constructor argument; a null list makes the loop throw,
     * which the catch turns into a single error entry.
     */
    private List<Long> processIds = new ArrayList<>();
    protected static Log logger = LogFactory.getLog(ValidateProcessByProceIdsCmd.class);

    public ValidateProcessByProceIdsCmd(List<Long> processIds) {
        this.processIds = processIds;
    }

    @Override
    public List<ValidationError> execute(CommandContext commandContext) {
        // Declared outside the try so that errors found before an exception survive into the
        // result.
        List<ValidationError> validationErrors = new ArrayList<>();
        try {
            // Shared across every process and scheme so the final data validation can compare data
            // collected from all of them.
            List<ValidationData> validationDatas = new ArrayList<>();
            for (Long processId : processIds) {
                // When no schemes come back, the process adds nothing to the result.
                List<DynamicConfigSchemeEntity> dynamicConfigSchemeEntitys = new GetDynamicConfigSchemesByProcDefId(processId, false).execute(commandContext);
                if (CollectionUtils.isNotEmpty(dynamicConfigSchemeEntitys)) {
                    for (DynamicConfigSchemeEntity dynamicConfigSchemeEntity : dynamicConfigSchemeEntitys) {

                        DynamicObject dynamicObject = dynamicConfigSchemeEntity.getDynamicObject();
                        // The scheme's own id selects which scheme BpmnModel is built; each scheme
                        // is validated as its own model.
                        Long schemeId = dynamicObject.getLong("id");
                        BpmnModel bpmnModel = new GetConfigSchemeBpmnModelCmd(schemeId).execute(commandContext);
                        kd.bos.workflow.bpmn.model.Process mainProcess = bpmnModel.getMainProcess();
                        // Rebuilt for each scheme so context from one scheme never carries into
                        // the next.
                        HashMap<String, Object> keyMap = new HashMap<>();
                        keyMap.put("title", mainProcess.getName());
                        // The scheme's localized name serves as the subtitle, telling apart errors
                        // from different schemes of the same process.
                        keyMap.put("secondTitle", dynamicObject.getLocaleString("name").getLocaleValue());
                        keyMap.put("defaultDescription", mainProcess.getNumber());
                        keyMap.put("entityNumber", mainProcess.getEntraBill());
                        keyMap.put("bpmnModel", bpmnModel);
                        keyMap.put("elementType", "Process");

                        // The flag is read and the cooperation-definition query repeated for each
                        // scheme; only the exact value "true" enables it, and the set keeps
                        // distinct non-empty numbers.
                        if ("true".equals(WfConfigurationUtil.getConfigCenterVal("useNewParticipantPage"))) {
                            keyMap.put("useNewParticipantPage", "true");
                            Set<String> preSetCooperationDefNumbers = new HashSet<>(16);
                            DynamicObjectCollection cooperationDefs = QueryServiceHelper.query("wf_cooperation_def", "number", new QFilter[]{new QFilter("ispreinsdata", "=", "1")});
                            if (cooperationDefs != null && !cooperationDefs.isEmpty()) {
                                for (DynamicObject cooperationDef : cooperationDefs) {
                                    if (cooperationDef != null && StringUtils.isNotEmpty(cooperationDef.getString("number"))) {
                                        preSetCooperationDefNumbers.add(cooperationDef.getString("number"));
                                    }
                                }
                            }
                            keyMap.put("preSetCooperationDefNumbers", preSetCooperationDefNumbers);
                        }

                        // All three calls share one try, so a failure yields one warning for this
                        // scheme and validation continues.
                        try {
                            mainProcess.checkForkJoinModels();
                            mainProcess.getNodeAffectJoinNodeComeFlow();
                            List<ValidationError> validationErrorList = ValidatorUtil.checkForkJoinModelPath(mainProcess.getForkJoinModels(), mainProcess);
                            validationErrors.addAll(validationErrorList);
                        } catch (Exception e) {
                            String info = ResManager.loadKDString("流程拆分汇聚模型解析错误，请检查是否有拆分直连汇聚的线。", "ValidateProcessByProceIdsCmd_2", "bos-wf-engine", new Object[0]);
                            HashMap<String, Object> tMap = new HashMap<>();
                            tMap.putAll(keyMap);
                            tMap.put("info", info);
                            tMap.put("infoType", "warning");
                            validationErrors.add(ValidatorUtil.getValidationError(tMap));
                        }
                        keyMap.put("procMacro", ExpressionPropUtils.getProcMacroProp(mainProcess, ConditionalRuleType.skip.toString(), null));
                        // No separate check for a missing bill here; any exception from these
                        // reads goes to the outer catch and ends the whole run, remaining schemes
                        // included.
                        keyMap.put("billEntityMeta", (EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(mainProcess.getEntraBill(), MetaCategory.Entity), MetaCategory.Entity));
                        keyMap.put("billFormEntityMeta", (FormMetadata) MetadataDao.readMeta(mainProcess.getEntraBillId(), MetaCategory.Form));
                        // 获取统一配置条件
                        ConditionalRuleEntity condRule = commandContext.getConditionRuleEntityManager().findById(dynamicConfigSchemeEntity.getConditionId());
                        // The rule is looked up by the scheme's condition id; when none is found,
                        // condition collection is skipped for this scheme.
                        if (null != condRule) {
                            List<ConditionalEntity> conditionRules = condRule.getEntryentity();
                            HashMap<String, Object> tMap = new HashMap<>();
                            tMap.putAll(keyMap);
                            tMap.put("objName", ResManager.loadKDString("方案设置", "ValidateProcessByProceIdsCmd_3", "bos-wf-engine", new Object[0]));
                            tMap.put("objType", "");
                            tMap.put("info", ResManager.loadKDString("方案适用条件 ", "ValidateProcessByProceIdsCmd_4", "bos-wf-engine", new Object[0]));
                            tMap.put("ruleType", condRule.getType());
                            tMap.put("infoType", "error");
                            ValidatorUtil.collectValidationDatasFromConditionRules(mainProcess, conditionRules, validationDatas, tMap, null);

                            Map<String, Object> params = new HashMap<>(3);
                            params.put("objName", ResManager.loadKDString("方案设置", "ValidateProcessByProceIdsCmd_3", "bos-wf-engine", new Object[0]));
                            params.put("objType", "");
                            params.put("info", ResManager.loadKDString("方案适用条件 ", "ValidateProcessByProceIdsCmd_4", "bos-wf-engine", new Object[0]));
                            params.put("isDynSchemeCondition", "true");
                            // Receives tMap, so the collected entries carry the scheme labels and
                            // the rule type alongside the process context.
                            BillInfoCollectorStrategy.doCollect("ConditionRule", condRule, validationErrors, tMap, mainProcess.getEntraBill(), mainProcess.getEntraBillId(), params);
                        }

                        // Reset for each scheme, so plugins and SSCApprove nodes of one scheme are
                        // validated only with that scheme.
                        List<JSONObject> validatePlugins = new ArrayList<>();
                        List<FlowElement> sscApproves = new ArrayList<>();
                        ExecMainProcessValidator processValidator = (ExecMainProcessValidator) ValidatorRegistCenter.getValidatorByType("process");
                        // Its ValidationData joins the cross-scheme list rather than being checked
                        // here.
                        List<ValidationError> processValidatorErrors = processValidator.validate(mainProcess, validationDatas, keyMap);
                        if (CollectionUtils.isNotEmpty(processValidatorErrors)) {
                            validationErrors.addAll(processValidatorErrors);
                        }
                        List<JSONObject> processValidatePlugins = NodeTemplateUtil.getExtPluginsByProcess(mainProcess, "validateListeners");
                        if (CollectionUtil.isNotEmpty(processValidatePlugins)) {
                            validatePlugins.addAll(processValidatePlugins);
                        }

                        List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
                        // Elements with no registered validator are skipped before any plugin
                        // collection.
                        for (FlowElement flowElement : flowElementList) {
                            ExecBaseElementValidator flowElementValidator = (ExecBaseElementValidator) ValidatorRegistCenter.getValidatorByType(flowElement.getType());
                            if (flowElementValidator == null) {
                                continue;
                            }
                            // Overwritten for each element, so each validator sees the id of the
                            // element it is checking; after the loop it still holds the last one.
                            keyMap.put("activityId", flowElement.getId());

                            List<ValidationError> flowElementValidatorErrors = flowElementValidator.validate(mainProcess, flowElement, validationDatas, keyMap);
                            if (CollectionUtils.isNotEmpty(flowElementValidatorErrors)) {
                                validationErrors.addAll(flowElementValidatorErrors);
                            }
                            String stencilType = flowElement.getType();
                            // Only scalable node types contribute plugins, and an SSCApprove node
                            // is recorded only when its type passes this check.
                            if (!NodeTemplateUtil.isScalableNodesByStencilType(stencilType)) {
                                continue;
                            }
                            List<JSONObject> validatePlugin = NodeTemplateUtil.getExtPluginsByType(flowElement, flowElement.getType(), "validateListeners");
                            if (CollectionUtil.isNotEmpty(validatePlugin)) {
                                validatePlugins.addAll(validatePlugin);
                            }

                            if ("SSCApprove".equals(stencilType)) {
                                sscApproves.add(flowElement);
                            }
                        }

                        // Context for the node-template and HR plugins, built after the loop so it
                        // holds the complete lists for this scheme.
                        Map<String, Object> map = new HashMap<>();
                        map.put("sscApprovals", sscApproves);
                        map.put("entityNumber", mainProcess.getEntraBill());
                        map.put("processNumber", mainProcess.getNumber());
                        map.put("flowElements", flowElementList);
                        // Runs once per scheme with all of its plugins and SSCApprove nodes
                        // together.
                        NodeTemplateUtil.executeNTValidator(validationErrors, validatePlugins, sscApproves, map);

                        ValidatorUtil.executeHRNodeValidatePlugin(validationErrors, flowElementList, keyMap, map);
                    }
                }
            }
            // Runs once, after every process and scheme, over data collated from all of them; it
            // is skipped whenever an earlier exception reaches the catch.
            ValidationDataCollator validationDataCollator = ValidatorUtil.collatValidationDatas(validationDatas);
            ExecDataValidator dataValidator = (ExecDataValidator) ValidatorRegistCenter.getValidatorByType("data");
            List<ValidationError> dataValidatorErrors = dataValidator.validate(validationDataCollator);
            if (CollectionUtils.isNotEmpty(dataValidatorErrors)) {
                validationErrors.addAll(dataValidatorErrors);
            }
        } catch (Exception e) {
            // The entry has no title or process keys, because the failure may come from any
            // scheme.
            String error = "流程校验错误:";
            logger.error(error, e);
            HashMap<String, Object> tMap = new HashMap<>();
            tMap.put("info", error + e.getMessage());
            tMap.put("infoType", "error");
            validationErrors.add(ValidatorUtil.getValidationError(tMap));
        }

        return validationErrors;
    }

}
