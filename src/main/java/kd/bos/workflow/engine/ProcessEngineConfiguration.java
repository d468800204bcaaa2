package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;

/**
 * 流程引擎配置: what every engine configuration offers; the engine's own is
 * ProcessEngineConfigurationImpl.
 */
public abstract class ProcessEngineConfiguration {

    public abstract AsyncExecutor getAsyncExecutor();
}
