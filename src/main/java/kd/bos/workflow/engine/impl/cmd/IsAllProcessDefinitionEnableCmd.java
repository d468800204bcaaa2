/*
 * Checks that all given process definitions share one enable value by asking whether any of them
 * has a different value. Subclasses change the target value through getEnable.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 给定流程定义是否全部处于某一启用状态。
 */
public class IsAllProcessDefinitionEnableCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    protected List<Long> procdefIds;

    public IsAllProcessDefinitionEnableCmd(List<Long> procdefIds) {
        this.procdefIds = procdefIds;
    }

    protected String getEnable() {
        return "enable";
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        if (procdefIds == null || procdefIds.isEmpty()) {
            // A null or empty list is vacuously true.
            return true;
        }
        // True when no row matches; e.g. ids [1, 2] with 2 set to disable gives false for target
        // enable, while an id with no definition row does not make the answer false.
        return !commandContext.getProcessDefinitionEntityManager().exist(new QFilter[] {
            new QFilter("id", "in", procdefIds), new QFilter("enable", "!=", getEnable()) });
    }
}
