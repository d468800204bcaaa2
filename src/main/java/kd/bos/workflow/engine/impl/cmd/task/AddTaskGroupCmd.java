package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;

/**
 * Adds a to-do group (wf_tohandlegroup) of the given rule and name; returns its group number,
 * which is its id (tasks keep it as their groupnumber).
 */
public class AddTaskGroupCmd implements Command<Long> {
    private final String groupRule;
    private final ILocaleString groupName;

    public AddTaskGroupCmd(String groupRule, ILocaleString groupName) {
        this.groupRule = groupRule;
        this.groupName = groupName;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        TaskToDoGroupEntityManager manager = commandContext.getTaskToDoGroupEntityManager();
        TaskToDoGroupEntity group = manager.create();
        Long id = ORM.create().genLongId("wf_tohandlegroup");
        group.setId(id);
        group.setGroupNumber(id);
        group.setRule(groupRule);
        group.setName(groupName);
        manager.insert(group);
        return id;
    }
}
