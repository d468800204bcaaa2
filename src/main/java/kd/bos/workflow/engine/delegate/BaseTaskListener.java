package kd.bos.workflow.engine.delegate;

import java.io.Serializable;

/**
 * 任务监听的公共父接口
 */
public interface BaseTaskListener extends Serializable {
}
