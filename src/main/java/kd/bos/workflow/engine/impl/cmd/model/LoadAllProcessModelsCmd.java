/*
 * Queries models, filtering by type in the database when a type is given, then filters in memory
 * by app or cloud id. Each model that passes becomes a ProcessModel summary without its model
 * JSON.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/**
 * 某类流程的全部模型（不含模型JSON），可限定应用或云。
 */
public class LoadAllProcessModelsCmd implements Command<List<ProcessModel>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String procType;
    private String appOrCloudId;

    public LoadAllProcessModelsCmd(String procType, String appOrCloudId) {
        this.procType = procType;
        this.appOrCloudId = appOrCloudId;
    }

    @Override
    public List<ProcessModel> execute(CommandContext commandContext) {
        List<QFilter> filters = new ArrayList<>(2);
        // An empty procType adds no filter, so the query runs with an empty filter array and
        // covers every type.
        if (WfUtils.isNotEmpty(procType)) {
            filters.add(new QFilter("type", "=", procType));
        }
        List<ProcessModel> ret = new ArrayList<>();
        for (ModelEntity model : commandContext.getModelEntityManager()
            .findByQueryFilters(filters.toArray(new QFilter[0]))) {
            // An empty appOrCloudId keeps every model. Otherwise a model is kept when the value
            // equals either its business app or its application id, so "X" keeps models with
            // bizApp "X" or applicationId "X".
            if (WfUtils.isEmpty(appOrCloudId) || appOrCloudId.equals(model.getBizApp())
                || appOrCloudId.equals(model.getApplicationId())) {
                ret.add(LoadProcessModelCmd.toProcessModel(commandContext, model, false));
            }
        }
        return ret;
    }
}
