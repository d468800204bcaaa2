/*
 * Pages through process definitions for the management center using the ORM. The caller's filters
 * and ordering go into one dataset query over wf_processdefinition with a fixed field list. The
 * rows are copied into a plain collection before the dataset closes.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 管理中心：分页查询流程定义。
 */
public class GetProcessDefinitionDataCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Package-visible column list read for every definition row.
     */
    static final String FIELDS = "id,key,name,version,enable,type,entrabill,entrabillid,modelid,categoryid,orgunitid,"
        + "operation,versionstate,createdate,modifydate";

    private int offset;
    private int limit;
    private List<QFilter> filters;
    private String orderBy;

    public GetProcessDefinitionDataCmd(int offset, int limit, List<QFilter> filters, String orderBy) {
        this.offset = offset;
        this.limit = limit;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet("wf.GetProcessDefinitionData", "wf_processdefinition", FIELDS,
            filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]), orderBy, offset, limit)) {
            // Conversion happens inside try-with-resources, because the DataSet is closed on exit
            // and cannot be read afterwards.
            return orm.toPlainDynamicObjectCollection(ds);
        }
    }
}
