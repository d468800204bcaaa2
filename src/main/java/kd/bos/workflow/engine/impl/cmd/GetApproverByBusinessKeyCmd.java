/*
 * Collects the users linked to the tasks of one bill.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 单据当前待办任务的处理人。
 */
public class GetApproverByBusinessKeyCmd implements Command<List<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;

    public GetApproverByBusinessKeyCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    /**
     * Tasks are fetched by business key, and then each task's identity links are queried one task
     * at a time; links without a user id are skipped. The LinkedHashSet drops repeats and keeps
     * first-seen order, so task T1 linked to users 7 and 9 plus task T2 linked to user 9 gives [7,
     * 9]. No tasks gives an empty list.
     */
    @Override
    public List<Long> execute(CommandContext commandContext) {
        Set<Long> users = new LinkedHashSet<>();
        List<TaskEntity> tasks = commandContext.getTaskEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("businesskey", "=", businessKey) });
        for (TaskEntity task : tasks) {
            for (IdentityLinkEntity link : commandContext.getIdentityLinkEntityManager()
                .findIdentityLinksByTaskId(task.getId())) {
                if (link.getUserId() != null) {
                    users.add(link.getUserId());
                }
            }
        }
        return new ArrayList<>(users);
    }
}
