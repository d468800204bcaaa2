/*
 * Declares the cross-tenant operations that a per-ISV implementation provides, obtained through
 * CrossTenantInformationHelper.getCrossTenantProcessHandler. These cover triggering a process,
 * completing a call activity with output parameters, finding next nodes when rejecting to a
 * parent, abandoning a process, checking whether a subprocess has finished, and validating a
 * withdrawal. Every call receives the CrossTenantInfo describing the tenants involved.
 */
package kd.bos.workflow.engine.crosstenant;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 跨租户接口实现处理
 *
 */
public interface CrossTenantProcessHandler {
	
	/**
	 * The business key, operation, entity number and variables correspond to the BODY_ keys in
	 * CrossTenantConstants.
	 */
	void tryTriggerProcess(CrossTenantInfo crossTenantInfo,String businesskey,String operation,String entityNumber,Map<String,Object> variables);
	
	void completeCallActivity(CrossTenantInfo crossTenantInfo, Long subNodeExecutionId, Map<String,Object> outParameters);
	
	List<Map<String, Object>> getNextNodeWhenRejectToParent(CrossTenantInfo crossTenantInfo, Long parentExectionId, String activityId,
                                                            Map<String, Object> invokeParams);
	
	boolean abandonProcess(CrossTenantInfo crossTenantInfo, Long processInstanceId, ILocaleString localeString, String operation,
                           Map<String, Object> params);
	
	boolean isSubprocessFinished(CrossTenantInfo crossTenantInfo, String processId, Long executionId);
	
	String canWithdrawValidate(CrossTenantInfo crossTenantInfo, String processInstanceId, boolean howToKnow);
}
