/*
 * Publishes one or more saved process models as a single deployment. After a license check on the
 * count of enabled processes, each model id is loaded together with its BPMN resource and added to
 * one DeploymentBuilder. Activation is immediate or on activationDate, and the deployment is named
 * deployName or a generated name. After deploying, the command writes an operation log entry,
 * optionally fires an after-publish event, and registers a close listener that runs node lifecycle
 * publish listeners. The result is the deployment id, -1 when deploy returns null, or null when no
 * model ids are given.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.sql.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WFLicenseUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.engine.repository.DeploymentBuilder;

/**
 * 发布流程模型命令类。
 */
public class PublishModelCmd implements Command<Long> {

	private Long[] modelIds;
	private String deployName;
	/**
	 * A null date means the definitions are activated immediately.
	 */
	private Date activationDate;
	/**
	 * Merged into the builder's properties only when the builder is a DeploymentBuilderImpl.
	 */
	private Map<String, Map<String, Object>> deploymentProperties;

	public PublishModelCmd(Long[] modelIds, String deployName, Date activationDate) {
		this.modelIds = modelIds;
		this.deployName = deployName;
		this.activationDate = activationDate;
	}
	
	public PublishModelCmd(Long[] modelIds) {
		this.modelIds = modelIds;		
	}

   public PublishModelCmd(Long[] modelIds, Map<String, Map<String, Object>> deploymentProperties) {
		this.modelIds = modelIds;
		this.deploymentProperties = deploymentProperties;
	}

	@Override
	public Long execute(CommandContext commandContext) {
	   // 判断发布流程时是否超出许可的限制
		 WFLicenseUtil.checkLicenseAllowCount(commandContext.getProcessDefinitionEntityManager().getEnableProcessCount());

		// The license check above runs even for a null or empty id array, which then returns null
		// without deploying anything.
		if (modelIds == null || modelIds.length == 0) {
			return null;
		}
		
		StringBuilder logInfo = new StringBuilder();
		Long logBizId = null;
		DeploymentBuilder deploymentBuilder = commandContext.getProcessEngineConfiguration()
				.getRepositoryService().createDeployment();
		ModelEntity model = null;
		ResourceEntity resource = null;
		// Distinct model types, used after deploying to choose the application type for the log.
		Set<String> workFlowTypes = new HashSet<String>(2);
		for (Long modelId : modelIds) {
			model = commandContext.getModelEntityManager().findById(modelId);
			// A single unknown id aborts the whole publish with KDBizException before anything is
			// deployed.
			if (model == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("不存在ID为“%s”的流程。",
						"PublishModelCmd_1", "bos-wf-engine", new Object[0]), modelId));
			}
			
			resource = commandContext.getResourceEntityManager()
					.findById(model.getBPMNXMLID());
			// Each resource is registered under the model key plus ".bpmn20.json"; for example,
			// key "leave" gives "leave.bpmn20.json", paired with its model id.
			deploymentBuilder.addString(model.getKey() + "." + "bpmn20.json", modelId, resource);
			logInfo.append(model.getKey()).append('/').append(model.getVersion()).append(' ');
			// After the loop, logBizId and model refer to the last id in the array, so the log
			// entry and event below describe only that model.
			logBizId = model.getId();
			workFlowTypes.add(model.getType());
		}

		if (activationDate == null) {
			deploymentBuilder.activateProcessDefinitions();
		} else {
			deploymentBuilder.activateProcessDefinitionsOn(activationDate);
		}

		if (deployName == null) {
			// The generated name is "publish" followed by the current epoch milliseconds.
			deployName = "publish" + System.currentTimeMillis();
		}
		deploymentBuilder.name(deployName);
		
		if(deploymentBuilder instanceof DeploymentBuilderImpl && deploymentProperties != null) {
			((DeploymentBuilderImpl)deploymentBuilder).getDeploymentProperties().putAll(deploymentProperties);
		}

		final Deployment deployment = deploymentBuilder.deploy();
		String appType = "wf";
		// The type is "bpm" only when some model is BizFlow and none is AuditFlow. For example,
		// {BizFlow} gives "bpm", while {BizFlow, AuditFlow} gives "wf".
		if (workFlowTypes.contains("BizFlow") && !workFlowTypes.contains("AuditFlow")) {
			appType = "bpm";
		}
		WfUtils.addOpLogByAppType(appType, "wf_model", "publishProcess",
				new MultiLangEnumBridge("发布流程", "PublishModelCmd_2", "bos-wf-engine"),
				new MultiLangEnumBridge("流程ID：“%s”。", "PublishModelCmd_3", "bos-wf-engine"), logBizId);
		
		// The event payload carries the last model's id and key, plus the latest definition of the
		// new deployment when it can be found.
		if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
			Map<String, Object> params = new HashMap<String, Object>(5);	
			if (model != null) {
				params.put("modelId", model.getId());		
				params.put("processNumber", model.getKey());
			}
			if(deployment != null) {
				ProcessDefinitionEntity entity = commandContext.getProcessDefinitionEntityManager().
						findLatestProcessDefinitionByDeploymentId(deployment.getId());
				if (entity != null) {
					params.put("processDefinitionId",  entity.getId());
					params.put("processVersion", entity.getVersion());
					// Overwrites the context attribute only when a caller has already set one, so
					// that caller then reads the newly deployed definition id.
					if (commandContext.getAttribute("processDefinitionId") != null) {
						commandContext.addAttribute("processDefinitionId", entity.getId());
					}
				}
			}
			new EventTriggerCmd("wf.AfterPublishModelEvent", SerializationUtils.toJsonString(params)).execute(commandContext);
		}
		
		// Deferred until the command context closes. Failures of the lifecycle listeners are only
		// logged and do not change the returned id.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {
            
            @Override
            public void closed(CommandContext commandContext) {
            	try{
            		NodeLifecycleUtil.executeLifecyclePublishListener(deployment.getId());
            	}
            	catch(Exception e){
            		log.error(WfUtils.getExceptionStacktrace(e));
            	}
            }
        });

		// Falls back to -1 when deploy returned null.
		Long id = -1L;
		if (deployment != null) {
			id = deployment.getId();
		}
		return id;
	}
}
