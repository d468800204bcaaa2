/*
 * Loads the process category records from wf_processcagetory, ordered by the number field. The
 * filter array is empty, so no condition restricts which rows come back.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 全部流程分类。
 */
public class GetAllProcessCategoryCmd implements Command<DynamicObject[]>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public DynamicObject[] execute(CommandContext commandContext) {
        return BusinessDataServiceHelper.load("wf_processcagetory", null, new QFilter[0], "number");
    }
}
