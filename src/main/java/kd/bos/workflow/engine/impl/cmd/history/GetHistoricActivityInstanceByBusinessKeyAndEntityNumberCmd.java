/*
 * Lists the historic activity instances of a bill by its business key, optionally narrowed to one
 * entity number, oldest first.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * 单据（主键与实体编码）的历史活动，按时间排序。
 */
public class GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd
    implements Command<List<HistoricActivityInstanceEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;
    private String entityNumber;

    public GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("businesskey", "=", businessKey));
        // Only null skips the entity number filter; an empty string is still used as a value to
        // match.
        if (entityNumber != null) {
            filters.add(new QFilter("entitynumber", "=", entityNumber));
        }
        // Without an entity number, activities of every entity sharing this business key come back
        // together in one createdate-ordered list.
        return commandContext.getHistoricActivityInstanceEntityManager()
            .findByQueryFilters(filters.toArray(new QFilter[0]), null, "createdate");
    }
}
