package kd.bos.workflow.engine.impl.interceptor;

/**
 * 标记接口
 */
public abstract interface NoAgenda {
}
