package kd.bos.workflow.devopos;

public class WorkflowDevopsService {
}
