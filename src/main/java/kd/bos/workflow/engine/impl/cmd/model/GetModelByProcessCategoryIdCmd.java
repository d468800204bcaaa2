/*
 * Loads the wf_model rows whose categoryid equals one category id, ordered by key.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程分类下的流程模型。
 */
public class GetModelByProcessCategoryIdCmd implements Command<DynamicObject[]>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Held as a primitive long, so the filter never receives null, unlike the Long ids taken by
     * the neighbouring commands.
     */
    private long categoryId;

    public GetModelByProcessCategoryIdCmd(long categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public DynamicObject[] execute(CommandContext commandContext) {
        return BusinessDataServiceHelper.load("wf_model", null,
            new QFilter[] { new QFilter("categoryid", "=", categoryId) }, "key");
    }
}
