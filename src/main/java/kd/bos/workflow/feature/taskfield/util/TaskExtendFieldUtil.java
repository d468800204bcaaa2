package kd.bos.workflow.feature.taskfield.util;

public class TaskExtendFieldUtil {
}
