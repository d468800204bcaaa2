/*
 * Finds the models of one application: those whose bizapp is the application id, plus those in any
 * process category that belongs to the application. The category ids are gathered first, then one
 * combined filter loads the wf_model rows, ordered by key.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

/**
 * 应用下（应用的流程分类中）的流程模型。
 */
public class GetModelByAppIdCmd implements Command<DynamicObject[]>, Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;

    public GetModelByAppIdCmd(String appId) {
        this.appId = appId;
    }

    @Override
    public DynamicObject[] execute(CommandContext commandContext) {
        List<Long> categoryIds = new ArrayList<>();
        for (ProcessCategoryEntity category : commandContext.getProcessCategoryEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("applicationid", "=", appId) })) {
            categoryIds.add(category.getId());
        }
        QFilter filter = new QFilter("bizapp", "=", appId);
        // The category clause is added only when the application has categories, which avoids an
        // in-filter on an empty list. For categories 10 and 11 the filter becomes bizapp = appId
        // or categoryid in (10, 11).
        if (!categoryIds.isEmpty()) {
            filter = filter.or(new QFilter("categoryid", "in", categoryIds));
        }
        return BusinessDataServiceHelper.load("wf_model", null, new QFilter[] { filter }, "key");
    }
}
