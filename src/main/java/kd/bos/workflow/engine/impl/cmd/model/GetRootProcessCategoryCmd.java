/*
 * Returns a process category whose parentid is 0, which this code treats as the root.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

/**
 * 流程分类的根：没有上级的分类。
 */
public class GetRootProcessCategoryCmd implements Command<ProcessCategoryEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ProcessCategoryEntity execute(CommandContext commandContext) {
        // If several categories have parentid 0, only one is returned.
        return commandContext.getProcessCategoryEntityManager()
            .findOneByCondition(new QFilter[] { new QFilter("parentid", "=", 0L) }, null, "id");
    }
}
