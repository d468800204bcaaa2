package kd.bos.workflow.domain.model;

public class NodeLifecycleUtil {
}
