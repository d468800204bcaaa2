package kd.bos.workflow.engine.task;

/**
 * 运行中的任务
 */
public interface Task extends TaskInfo {


}
