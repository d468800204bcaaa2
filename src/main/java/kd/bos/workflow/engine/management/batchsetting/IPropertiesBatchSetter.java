package kd.bos.workflow.engine.management.batchsetting;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;

/**
 * 批量设置属性处理接口
 */
public interface IPropertiesBatchSetter {

	/**
	 * 获取模型数据json字符串
	 * 
	 * @param data 数据
	 * @return JSONObject 模型数据
	 */
	public JSONObject getModelDataJSON(String data);

	/**
	 * 批量设置流程级别的属性
	 * 
	 * @param model 模型
	 * @param info 流程信息
	 * @param batchSetting 批量设置对象
	 */
	public void updateProcessProperties(CommandContext commandContext, JSONObject model, ProcessInfoEntity info, IBatchSettingProperties batchSetting);

	/**
	 * 批量设置子节点的属性
	 * 
	 * @param model 模型
	 * @param info 流程信息
	 * @param batchSetting 批量设置对象
	 */
	public void updateChildrenProperties(JSONObject model, ProcessInfoEntity info, IBatchSettingProperties batchSetting);

	/**
	 * 记录批量设置属性的日志
	 * 
	 * @param commandContext 命令容器
	 * @param info 流程信息
	 * @param before 设置前数据
	 * @param after 设置后数据
	 */
	@Deprecated
	public void recordBatchSettingLogs(CommandContext commandContext, ProcessInfoEntity info, String before, String after);
	
	/**
	 * 记录批量设置属性的日志
	 * 
	 * @param commandContext 命令容器
	 * @param info 流程信息
	 * @param before 设置前数据
	 * @param after 设置后数据
	 * @param lang 语言标识
	 */
	public void recordBatchSettingLogs(CommandContext commandContext, ProcessInfoEntity info, String before, String after, String lang);
}
