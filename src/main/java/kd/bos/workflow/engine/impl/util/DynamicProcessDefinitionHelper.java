/*
 * Drops every cached copy of a process instance's model after one of its dynamic sequence flows is
 * deleted, so the next lookup rebuilds the model from the dynamic resources that remain.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

/**
 * 流程实例上的动态模型（运行中动态加入的节点与连线）
 */
public class DynamicProcessDefinitionHelper {

	private static final Log logger = LogFactory.getLog(DynamicProcessDefinitionHelper.class);

	/**
	 * 动态资源（动态连线）删除后，丢弃该实例缓存的动态模型，下次使用时按剩余的动态资源重建
	 */
	public void deleteSequenceFlow(Long processDefinitionId, Long processInstanceId, DynamicResourceEntity dynamicResource, String reason) {
		logger.debug(String.format("delete dynamic sequence flow of activity instance %s, process instance %s: %s",
				dynamicResource.getActivityInstanceId(), processInstanceId, reason));
		// The scheme id is read from the cache so that the scheme-level model can be evicted
		// together with the definition's model and the merged model held by the current command;
		// dynamicResource and reason are used only for the log line.
		Long schemeId = WfCacheHelper.getCachedSchemeId(processInstanceId);
		WfCacheHelper.removeCachedDynamicProcessInstance(processInstanceId);
		ProcessDefinitionUtil.removeCachedModel(processDefinitionId, schemeId);
		ProcessDefinitionUtil.removeInstanceModel(processInstanceId);
	}
}
