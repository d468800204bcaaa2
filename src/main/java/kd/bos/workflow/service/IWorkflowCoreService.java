package kd.bos.workflow.service;

/**
 * 流程核心服务：取流程引擎内部服务
 */
public interface IWorkflowCoreService {

    <T> T getService(Class<T> clazz);
}
