/*
 * Re-runs dynamic-part processing for the configuration schemes and process models tied to process
 * definitions that still have work in progress. A run that starts with no ids looks up the
 * in-process definition ids itself and then records completion in the wf_confcenter entry. A run
 * given ids is treated as a repair and leaves that entry alone. Each scheme or model is handled in
 * its own try block, so one failure does not stop the rest. Failures are added as localized
 * messages to a shared StringBuilder, which becomes the result, and are also logged.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class RenovateWorkTransferRelatedDataCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = -4479864053067018320L;

    private static Log logger = LogFactory.getLog(RenovateWorkTransferRelatedDataCmd.class);

    private static final String VALUE = "value";

    /**
     * execute calls isEmpty on this set, so the constructor argument must not be null; the
     * no-argument constructor keeps the empty set and so selects a full run.
     */
    private Set<Long> inProcessProcDefIds = new HashSet<>();

    public RenovateWorkTransferRelatedDataCmd(Set<Long> inProcessProcDefIds) {
        this.inProcessProcDefIds = inProcessProcDefIds;
    }

    public RenovateWorkTransferRelatedDataCmd() {

    }

    @Override
    public String execute(CommandContext commandContext) {

        StringBuilder resultInfos = new StringBuilder();

        // The choice is captured before the field is replaced below, so a full run still writes
        // the completion flag even though the set is no longer empty by then.
        Boolean isNotRepair = inProcessProcDefIds.isEmpty();
        if (isNotRepair){
            inProcessProcDefIds = new GetInProcessProcDefIdsCmd().execute(commandContext);

            // When no definition is in progress, null is returned and no completion flag is
            // written, so a later full run will try again.
            if (inProcessProcDefIds == null || inProcessProcDefIds.isEmpty()){
                return null;
            }
        }

        // 处理配置方案的动态生成部分
        disposeSchemeDynamicPartial(commandContext, inProcessProcDefIds, resultInfos);

        // 处理模型的动态生成部分
        disposeModelDynamicPartial(commandContext, inProcessProcDefIds, resultInfos);

        // 记录完成状态
        if (isNotRepair){
            // Only full runs store "true"; repair runs given explicit ids never touch the
            // configuration entry.
            saveWfConfCenter("true");
        }

        return resultInfos.toString();
    }

    /**
     * 处理配置方案的动态生成部分
     *
     * @param commandContext
     * @param inProcessProcDefIds
     */
    private void disposeSchemeDynamicPartial(CommandContext commandContext, Set<Long> inProcessProcDefIds, StringBuilder resultInfos){
        // Selects the dynamic configuration schemes whose processDefinitionId is one of the
        // in-process ids.
        QFilter[] qFilters = {
                new QFilter("processDefinitionId", "in", inProcessProcDefIds)
        };
        List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
                .findByQueryFilters(qFilters);
        for (DynamicConfigSchemeEntity scheme : schemes){
            try {
                // The BPMN JSON is built from both the scheme id and its state, and the result is
                // passed with the scheme entity to the shared dynamic-part handler.
                String modelJson = new GetConfigSchemeBpmnJsonStringCmd(scheme.getId(), scheme.getState()).execute(
                        commandContext);
                BpmnModelUtil.disposeDynamicPartial(modelJson, scheme);
            } catch (Exception e) {
                // The message takes the scheme id as %1$s and the exception message as %2$s; the
                // loop then continues with the next scheme.
                resultInfos.append(
                        String.format(ResManager.loadKDString("schemeID为“%1$s”的动态配置方案修复失败，原因：%2$s。",
                                        "RenovateWorkTransferRelatedDataCmd_0", "bos-wf-engine",
                                        new Object[0]),
                                scheme.getId(),
                                e.getMessage())
                );
                logger.info("修复配置方案出错，原因：" + WfUtils.getExceptionStacktrace(e));
            }
        }
    }


    /**
     * 处理模型的动态生成部分
     *
     * @param commandContext
     * @param inProcessProcDefIds
     */
    private void disposeModelDynamicPartial(CommandContext commandContext, Set<Long> inProcessProcDefIds, StringBuilder resultInfos){
        // Model ids are resolved from the process definition ids; an empty result adds nothing to
        // the returned text.
        Set<Long> modelIds = new GetModelIdsByProcDefIdsCmd(inProcessProcDefIds).execute(commandContext);
        if (modelIds == null || modelIds.isEmpty()){
            return;
        }

        QFilter[] filters = {
                new QFilter("id", "in", modelIds)
        };
        List<ModelEntity> models = commandContext.getModelEntityManager().findByQueryFilters(filters);
        for (ModelEntity model : models) {
            try {
                Long modelId = model.getId();
                Long resourceId = model.getBPMNXMLID();
                // Models without an id or without a BPMN resource id are skipped without any
                // message.
                if (WfUtils.isEmpty(modelId) || WfUtils.isEmpty(resourceId)){
                    continue;
                }
                ResourceEntity resource = commandContext.getResourceEntityManager().findById(resourceId);
                // A resource id that finds no resource is also skipped silently, so only
                // exceptions are reported.
                if (resource != null) {
                    String modelJson = resource.getData();
                    BpmnModelUtil.disposeDynamicPartial(modelJson, modelId);
                }
            } catch (Exception e) {
                resultInfos.append(
                        String.format(ResManager.loadKDString("modelID为“%1$s”的流程模型修复失败，原因：%2$s。",
                                        "RenovateWorkTransferRelatedDataCmd_1", "bos-wf-engine",
                                        new Object[0]),
                                model.getId(),
                                e.getMessage())
                );
                logger.info("修复流程模型出错，原因：" + WfUtils.getExceptionStacktrace(e));
            }
        }
    }


    /**
     * Upserts the global configuration entry with key renovateWorkTransferRelatedData; save is
     * called on every path, even when the stored value already matches.
     */
    public static void saveWfConfCenter(String value) {
        QFilter[] qFilters = {
                new QFilter("key", "=", "renovateWorkTransferRelatedData")
        };
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter",
                "type,key,value,description",
                qFilters
        );
        // When no entry exists yet, a new one is built with type global, the given value and a
        // localized description.
        if (dynamicObject == null){
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("wf_confcenter");
            dynamicObject = new DynamicObject(dataEntityType);
            dynamicObject.set("type", "global");
            dynamicObject.set("key", "renovateWorkTransferRelatedData");
            dynamicObject.set("value", value);
            dynamicObject.set("description", ResManager.loadKDString("修复工作移交相关数据",
                                    "RenovateWorkTransferRelatedDataCmd_2", "bos-wf-engine",
                                    new Object[0]));
        }else if (!value.equals(dynamicObject.getString(VALUE))){
            // For example, a stored "false" with value "true" is overwritten here, while a stored
            // "true" is left as it is.
            dynamicObject.set("value", value);
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
