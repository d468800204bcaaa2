/*
 * Invalidates cached data after a process scheme changes: the parsed scheme and definition models,
 * and the cached lookup from the start bill to its process. Both methods return without action on
 * null input, and only the second one uses commandContext.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

/**
 * 流程方案（动态配置方案）变更后的缓存清理：方案模型缓存，以及单据按操作寻址到流程的缓存。
 */
public class DynamicSchemeUtil {

	private DynamicSchemeUtil() {
	}

	/**
	 * 清除方案的模型缓存（方案与所属流程定义），下次取用时重新解析
	 */
	public static void disposeCache(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
		if (scheme == null) {
			return;
		}
		// Both keys are dropped because getBpmnModelBySchemeId can cache the definition's model
		// under the scheme key.
		ProcessDefinitionUtil.removeCachedModel(scheme.getProcDefId(), scheme.getId());
	}

	/**
	 * 方案模型的启动单据（及其操作）的寻址缓存失效：启动操作可能随方案改变
	 */
	public static void disposeOperationCache(CommandContext commandContext, DynamicConfigSchemeEntity scheme, BpmnModel model) {
		if (scheme == null || model == null || model.getMainProcess() == null) {
			return;
		}
		String entityNumber = model.getMainProcess().getEntraBill();
		// Nothing is done when the main process names no start bill.
		if (WfUtils.isNotEmpty(entityNumber)) {
			WfCacheHelper.updateProcessDefWhenStateChange(commandContext, entityNumber, null);
		}
	}
}
