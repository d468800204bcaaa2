package kd.bos.workflow.engine.impl.calculator;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

/**
 * 获取参与者用户id 实现类
 */
public interface ParticipantCalculator {

	/**
	 * 通过用户ids 获取用户openids
	 *
	 * @param userIds
	 * @return
	 */
	List<String> getOpenIds(List<Long> userIds);

	/**
	 * 获取流程实例处理人
	 *
	 * @param pmeId
	 * @param type
	 * @param ownerId
	 * @param variableScope
	 * @param isCompensation
	 * @return
	 */
	List<Long> getUserIds(Long pmeId, String type, String ownerId, VariableScope variableScope, boolean isCompensation);

	/**
	 * 工作流自定义参与人为插件场景使用接口
	 *
	 * @param type
	 * @param variableScope
	 * @param participantModelEntityList
	 * @param params
	 * @return
	 */
	List<Long> getUserIds(String type, VariableScope variableScope, List<? extends ParticipantModelEntity> participantModelEntityList, Map<String, Object> params);

	/**
	 * 获取流程实例处理人
	 *
	 * @param type
	 * @param variableScope
	 * @param participantModelEntityList
	 * @return
	 */
	List<Long> getUserIds(String type, VariableScope variableScope, List<? extends ParticipantModelEntity> participantModelEntityList);

	/**
	 * 获取流程实例处理人(自定义参与人为插件场景使用接口)
	 *
	 * @param type
	 * @param variableScope
	 * @param userTask
	 * @param bpmnModel
	 * @param participantModelEntityList
	 * @return
	 */
	List<Long> getUserIdsWithPlugin(String type,VariableScope variableScope,UserTask userTask, BpmnModel bpmnModel,List<? extends ParticipantModelEntity> participantModelEntityList);
	/**
	 * 自定义参与人为插件场景使用接口，参数中增加context参数
	 *
	 * @param type
	 * @param variableScope
	 * @param userTask
	 * @param bpmnModel
	 * @param participantModelEntityList
	 * @param context
	 * @return
	 */
	List<Long> getUserIdsWithPluginNew(String type,VariableScope variableScope,UserTask userTask, BpmnModel bpmnModel,List<? extends ParticipantModelEntity> participantModelEntityList,Map<String, Object> context);


	/**
	 * 通过流程实例id 以及节点排它网关结束之后的节点计算openid
	 *
	 * @param pmeId
	 * @param type
	 * @param ownerId
	 * @param variableScope
	 * @return
	 */
	List<String> getOpenIds(Long pmeId, String type, String ownerId, VariableScope variableScope);

	/**
	 * 获取任务中的下一任务信息
	 * 
	 * @param actInstId
	 *            当前活动实例id
	 * @param processInstanceId
	 *            流程实例id
	 * @return
	 */
	List<Long> getNextTaskUsers(Long actInstId, Long processInstanceId, String nextNodeId, String nextArgType, VariableScope variableScope, Map<String, String> actinstInfo,
			Map<String, String> parmMap, String isJoinCal, Map<String, String> variables);

	/**
	 * 验证用户的有效性
	 * 
	 * @param variableScope
	 * @param userIds
	 * @return
	 */
	List<Long> validateUserIds(VariableScope variableScope, List<Long> userIds);

	/**
	 * 检查云之家审批节点是否同意操作
	 * 
	 * @param execution
	 * @return 同意时返回true
	 */
	boolean isYunzhjiaTaskAgree(DelegateExecution execution);
}
