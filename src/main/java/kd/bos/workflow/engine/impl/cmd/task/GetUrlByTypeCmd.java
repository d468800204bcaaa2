package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The address of a task's processing page for a list type (toHandle, handled, ...), as the user
 * opens it from that list.
 */
public class GetUrlByTypeCmd extends GetWebPageUrlByTaskIdCmd {
    private final Long userId;
    private final String type;

    public GetUrlByTypeCmd(Long taskId, Long userId, String type) {
        super(taskId, null);
        this.userId = userId;
        this.type = type;
    }

    @Override
    public String execute(CommandContext commandContext) {
        String url = buildUrl(commandContext, type);
        return url == null || userId == null ? url : url + "&userId=" + userId;
    }
}
