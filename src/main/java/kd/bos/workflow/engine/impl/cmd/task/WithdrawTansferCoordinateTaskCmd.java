package kd.bos.workflow.engine.impl.cmd.task;

/**
 * Takes back the latest transfer a user made of a coordinate request on an open task.
 */
public class WithdrawTansferCoordinateTaskCmd extends WithdrawTansferTaskCmd {

    public WithdrawTansferCoordinateTaskCmd(Long taskId, Long userId) {
        super(taskId, userId);
    }

    @Override
    protected String linkType() {
        return "coordinate";
    }
}
