/*
 * Validates one BPMN model, optionally with a scheme condition rule, and returns the validation
 * errors it collects. execute places an expression property cache in the command context for the
 * length of the run. executeValidate builds a shared keyMap of process-level context that it hands
 * to most validators, then checks the fork/join structure and resolves the bound bill's metadata.
 * It then runs the process validator, the registered validator of each flow element, and the
 * node-template and HR plugins. A data validator runs last over the ValidationData collected along
 * the way, and errors are appended in that stage order.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.rule.expression.property.ExpressionPropCache;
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
 * Runs as a command inside a CommandContext; the model and the optional rule are fixed at
 * construction and never replaced.
 */
public class ValidateProcessByBpmnModelCmd implements Command<List<ValidationError>> {
    protected static Log logger = LogFactory.getLog(ValidateProcessByBpmnModelCmd.class);
    private BpmnModel bpmnModel;
    /**
     * May be null, in which case scheme condition collection is skipped entirely.
     */
    private ConditionalRuleEntity condRule;

    public ValidateProcessByBpmnModelCmd(BpmnModel bpmnModel, ConditionalRuleEntity condRule) {
        this.bpmnModel = bpmnModel;
        this.condRule = condRule;
    }

    /**
     * Any exception is logged and returned as an error, so a failed validation never reads as a
     * valid model with an empty result.
     */
    @Override
    public List<ValidationError> execute(CommandContext commandContext) {
        // If executeValidate throws, ret is never reassigned, so errors found before the exception
        // are dropped and only the single catch entry is returned.
        List<ValidationError> ret = new ArrayList<>();
        try {
            // Registered under "propsCache" only for this run; the finally block removes it on
            // success and failure alike, so the cache does not outlive the command.
            commandContext.addAttribute("propsCache", new ExpressionPropCache());
            ret = this.executeValidate(commandContext);
        } catch (Exception e) {
            // The exception message is appended to this prefix; a null message comes out as the
            // text "null".
            String error = "流程校验错误:";
            logger.error(error, e);
            HashMap<String, Object> tMap = new HashMap<>();
            tMap.put("info", error + e.getMessage());
            tMap.put("infoType", "error");
            ret.add(ValidatorUtil.getValidationError(tMap));
        } finally {
            commandContext.removeAttribute("propsCache");
        }
        return ret;
    }

    /**
     * Returns early only when the bound bill entity cannot be found; otherwise every stage runs
     * and the method returns after the data validator.
     */
    private List<ValidationError> executeValidate(CommandContext commandContext) {
        List<ValidationError> validationErrors = new ArrayList<>();

        List<ValidationData> validationDatas = new ArrayList<>();
        kd.bos.workflow.bpmn.model.Process mainProcess = this.bpmnModel.getMainProcess();
        // Shared, mutable context; later steps add procMacro, metadata, the participant-page flag
        // and activityId, while per-message keys go into tMap copies so they never leak back into
        // keyMap.
        HashMap<String, Object> keyMap = new HashMap<>();
        keyMap.put("title", mainProcess.getName());
        keyMap.put("processType", mainProcess.getProcessType());
        // Empty because a bare model has no scheme name to show as a subtitle.
        keyMap.put("secondTitle", "");
        keyMap.put("defaultDescription", mainProcess.getNumber());
        keyMap.put("entityNumber", mainProcess.getEntraBill());
        keyMap.put("bpmnModel", this.bpmnModel);
        keyMap.put("elementType", "Process");
        // All three calls sit in one try, so a failure in any of them yields a single warning
        // entry instead of aborting the whole validation.
        try {
            mainProcess.checkForkJoinModels();
            mainProcess.getNodeAffectJoinNodeComeFlow();
            List<ValidationError> validationErrorList = ValidatorUtil.checkForkJoinModelPath(mainProcess.getForkJoinModels(), mainProcess);
            validationErrors.addAll(validationErrorList);
        } catch (Exception e) {
            String info = ResManager.loadKDString("流程拆分汇聚模型解析错误，请检查是否有拆分直连汇聚的线。", "ValidateProcessByBpmnModelCmd_1", "bos-wf-engine", new Object[0]);
            HashMap<String, Object> tMap = new HashMap<>();
            tMap.putAll(keyMap);
            tMap.put("info", info);
            tMap.put("infoType", "warning");
            validationErrors.add(ValidatorUtil.getValidationError(tMap));
        }

        // Computed with the skip rule type and stored for the validators that read keyMap.
        keyMap.put("procMacro", ExpressionPropUtils.getProcMacroProp(mainProcess, ConditionalRuleType.skip.toString(), null));

        // A null id means the bill number resolves to no entity; the systemError entry is returned
        // at once, so no element, plugin or data validation runs for such a process.
        String idByNumber = MetadataDao.getIdByNumber(mainProcess.getEntraBill(), MetaCategory.Entity);
        if (idByNumber == null) {
            String msg = ResManager.loadKDString("该流程绑定的单据“%1$s”不存在，请检查。", "ValidateProcessByProceIdsCmd_5", "bos-wf-engine", new Object[]{mainProcess.getEntraBill()});

            HashMap<String, Object> tMap = new HashMap<>();
            tMap.putAll(keyMap);
            tMap.put("info", msg);
            tMap.put("infoType", "systemError");
            validationErrors.add(ValidatorUtil.getValidationError(tMap));
            return validationErrors;
        }
        keyMap.put("billEntityMeta", (EntityMetadata) MetadataDao.readMeta(idByNumber, MetaCategory.Entity));
        // Form metadata is read by the bill id held on the process, not by the id resolved above.
        keyMap.put("billFormEntityMeta", (FormMetadata) MetadataDao.readMeta(mainProcess.getEntraBillId(), MetaCategory.Form));

        // Only the exact config value "true" enables this; the set then holds the distinct,
        // non-empty numbers of cooperation definitions whose ispreinsdata is "1".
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

        // 获取统一配置条件
        if (null != this.condRule) {
            // The tMap copy carries scheme-level labels and the rule type with infoType "error"
            // into the ValidationData gathered from the conditions, whereas doCollect below
            // receives keyMap plus params flagged isDynSchemeCondition.
            List<ConditionalEntity> conditionRules = this.condRule.getEntryentity();
            HashMap<String, Object> tMap = new HashMap<>();
            tMap.putAll(keyMap);
            tMap.put("objName", ResManager.loadKDString("方案设置", "ValidateProcessByBpmnModelCmd_2", "bos-wf-engine", new Object[0]));
            tMap.put("objType", "");
            tMap.put("info", ResManager.loadKDString("方案适用条件 ", "ValidateProcessByBpmnModelCmd_3", "bos-wf-engine", new Object[0]));
            tMap.put("ruleType", this.condRule.getType());
            tMap.put("infoType", "error");
            ValidatorUtil.collectValidationDatasFromConditionRules(mainProcess, conditionRules, validationDatas, tMap, null);

            Map<String, Object> params = new HashMap<>(3);
            params.put("objName", ResManager.loadKDString("方案设置", "ValidateProcessByBpmnModelCmd_2", "bos-wf-engine", new Object[0]));
            params.put("objType", "");
            params.put("info", ResManager.loadKDString("方案适用条件 ", "ValidateProcessByBpmnModelCmd_3", "bos-wf-engine", new Object[0]));
            params.put("isDynSchemeCondition", "true");
            BillInfoCollectorStrategy.doCollect("ConditionRule", this.condRule, validationErrors, keyMap, mainProcess.getEntraBill(), mainProcess.getEntraBillId(), params);
        }
        // Both lists fill up during the element loop and are consumed only once it ends.
        List<JSONObject> validatePlugins = new ArrayList<>();
        List<FlowElement> sscApproves = new ArrayList<>();
        ExecMainProcessValidator processValidator = (ExecMainProcessValidator)ValidatorRegistCenter.getValidatorByType("process");
        // Receives the shared validationDatas list, which is collated and checked by the data
        // validator after the loop.
        List<ValidationError> processValidatorErrors = processValidator.validate(mainProcess, validationDatas, keyMap);
        if (!processValidatorErrors.isEmpty()) {
            validationErrors.addAll(processValidatorErrors);
        }

        List<JSONObject> processValidatePlugins = NodeTemplateUtil.getExtPluginsByProcess(mainProcess, "validateListeners");
        if (CollectionUtil.isNotEmpty(processValidatePlugins)) {
            validatePlugins.addAll(processValidatePlugins);
        }

        // The while(true) loop ends only when the iterator is exhausted; the inner do-while skips
        // elements whose type has no registered validator. With elements [StartEvent, X, UserTask]
        // and no validator for X, X is skipped entirely, plugin collection included.
        List<FlowElement> flowElementList = this.bpmnModel.getMainProcess().getFlowElementList();
        Iterator flowElementIterator = flowElementList.iterator();
        while(true) {
            FlowElement flowElement;
            ExecBaseElementValidator flowElementValidator;
            do {
                if (!flowElementIterator.hasNext()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("sscApprovals", sscApproves);
                    map.put("entityNumber", mainProcess.getEntraBill());
                    map.put("processNumber", mainProcess.getNumber());
                    map.put("flowElements", flowElementList);
                    // Node-template validators run only after every element has been visited, so
                    // they see all collected plugins and SSCApprove nodes together.
                    NodeTemplateUtil.executeNTValidator(validationErrors, validatePlugins, sscApproves, map);
                    // keyMap still holds activityId of the last validated element at this point.
                    ValidatorUtil.executeHRNodeValidatePlugin(validationErrors, flowElementList, keyMap, map);

                    // Data validation comes last so it covers ValidationData added by the
                    // condition rules, the process validator and every element validator.
                    ValidationDataCollator validationDataCollator = ValidatorUtil.collatValidationDatas(validationDatas);
                    ExecDataValidator dataValidator = (ExecDataValidator)ValidatorRegistCenter.getValidatorByType("data");
                    List<ValidationError> dataValidatorErrors = dataValidator.validate(validationDataCollator);
                    if (!dataValidatorErrors.isEmpty()) {
                        validationErrors.addAll(dataValidatorErrors);
                    }

                    return validationErrors;
                }

                flowElement = (FlowElement) flowElementIterator.next();
                flowElementValidator = (ExecBaseElementValidator)ValidatorRegistCenter.getValidatorByType(flowElement.getType());
            } while (flowElementValidator == null);
            // Overwritten for each element, so each validator sees the id of the element it is
            // checking.
            keyMap.put("activityId", flowElement.getId());

            List<ValidationError> flowElementValidatorErrors = flowElementValidator.validate(mainProcess, flowElement, validationDatas, keyMap);
            if (!flowElementValidatorErrors.isEmpty()) {
                validationErrors.addAll(flowElementValidatorErrors);
            }

            String stencilType = flowElement.getType();
            // Plugins are gathered only for scalable node types; an SSCApprove element is recorded
            // only when its type also passes this check.
            if (NodeTemplateUtil.isScalableNodesByStencilType(stencilType)) {
                List<JSONObject> validatePlugin = NodeTemplateUtil.getExtPluginsByType(flowElement, flowElement.getType(), "validateListeners");
                if (CollectionUtil.isNotEmpty(validatePlugin)) {
                    validatePlugins.addAll(validatePlugin);
                }

                if ("SSCApprove".equals(stencilType)) {
                    sscApproves.add(flowElement);
                }
            }
        }
    }
}
