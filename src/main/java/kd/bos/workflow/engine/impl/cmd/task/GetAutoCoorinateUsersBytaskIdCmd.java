/*
 * Runs the same filter over the current and then the history participant entities: rows of the
 * task with type coordinate whose owner is WfConstanst.ADMIN. The user ids are collected in the
 * order first seen, each once.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The users the system asked to coordinate on a task automatically (coordinate records owned by
 * the system user 1), open or done, each once.
 */
public class GetAutoCoorinateUsersBytaskIdCmd implements Command<List<Long>> {
    private final long taskId;

    public GetAutoCoorinateUsersBytaskIdCmd(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        List<Long> users = new ArrayList<>();
        // The same filters apply to both entities.
        QFilter[] filters = {new QFilter("taskid", "=", taskId), new QFilter("type", "=", "coordinate"),
            new QFilter("ownerid", "=", WfConstanst.ADMIN)};
        // Current participants are read before history ones, so a user present in both keeps the
        // position of the current row.
        for (String entity : new String[] {"wf_participant", "wf_hiparticipant"}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "userid", filters)) {
                Long userId = row.getLong("userid");
                // Linear check on the list keeps the first occurrence and the query order.
                if (!users.contains(userId)) {
                    users.add(userId);
                }
            }
        }
        return users;
    }
}
