/*
 * Wraps PublishModelCmd for a single model. It builds the per-model deployment properties, runs
 * the publish, and looks up the latest process definition of the returned deployment. The outcome
 * fills a ProcPublishResult with a success flag plus either the definition id and version or a
 * message.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 发布流程模型（经许可检查的发布命令），结果带新流程定义与版本；发布失败时带失败信息。
 */
public class PublishProcessCmd implements Command<ProcPublishResult>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Map<String, Object> properties;

    public PublishProcessCmd(Long modelId, Map<String, Object> properties) {
        this.modelId = modelId;
        this.properties = properties;
    }

    @Override
    public ProcPublishResult execute(CommandContext commandContext) {
        ProcPublishResult result = new ProcPublishResult();
        Map<String, Map<String, Object>> deploymentProperties = new HashMap<>(2);
        if (properties != null) {
            // Properties are keyed by the model id as text, so model 100 maps under "100". With
            // null properties the map stays empty.
            deploymentProperties.put(String.valueOf(modelId), properties);
        }
        Long deploymentId = new PublishModelCmd(new Long[] { modelId }, deploymentProperties).execute(commandContext);
        // A null or negative deployment id is treated as no deployment, and the definition lookup
        // is skipped.
        ProcessDefinitionEntity def = deploymentId == null || deploymentId < 0 ? null
            : commandContext.getProcessDefinitionEntityManager().findLatestProcessDefinitionByDeploymentId(deploymentId);
        result.setSuccess(def != null);
        if (def != null) {
            result.setProcDefId(def.getId());
            result.setVersion(def.getVersion());
        } else {
            // The two messages separate a deployment id that WfUtils.isEmpty reports as empty from
            // a deployment that yields no latest definition.
            result.setMessage(WfUtils.isEmpty(deploymentId) ? "no deployment" : "no process definition deployed");
        }
        return result;
    }
}
