/*
 * Collects, for cooperation relation definitions (wf_cooperation_def) chosen by id, the entity
 * objects that their relation type parameters name. Each entity is recorded as a bos_entityobject
 * reference owned by its definition. The overridden getters tell the abstract base how to read a
 * definition's id, name and number and which entity it belongs to.
 */
package kd.bos.workflow.engine.impexp.collector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 协作关系定义ProcBaseDataReferedDataCollector
 */
public class CooperationRelationReferedDataCollector extends AbstractProcBaseDataReferedDataCollector<DynamicObject> {

    /**
     * First loads each definition's id, name and number into a map keyed by id. Then queries the
     * entity-object parameters of those ids and records one reference per returned row, linked to
     * the definition that row belongs to.
     */
    @Override
    protected void collectReferedBaseDatas(CommandContext commandContext, ReferenceData data, List<Object> ids) {
        String fields = "id,name,number";
        QFilter[] filters = new QFilter[] {
                new QFilter("id", "in", ids)
        };

        Map<Long, DynamicObject> entityMap = new HashMap<>();
        DynamicObjectCollection cooperations = QueryServiceHelper.query("wf_cooperation_def", fields, filters);
        for (DynamicObject cooperation: cooperations) {
            Long id = cooperation.getLong("id");
            entityMap.put(id, cooperation);
        }

        // The WHERE condition on param.fparamtype drops rows the LEFT JOIN found no parameter for,
        // so only entity-object parameters come back; the id list is bound to the single
        // placeholder.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT reltype.fid id, param.fentityobject entity ");
        sql.append("FROM t_wf_relationtypedef reltype ");
        sql.append("LEFT JOIN t_wf_reltypeparamsdef param ");
        sql.append("ON reltype.fentryid = param.fentryid ");
        sql.append("WHERE reltype.fid in ? AND param.fparamtype = 'entityobject';");

        // try-with-resources closes the DataSet even when recording a row throws.
        try (DataSet ds = DB.queryDataSet("wf.engine.impext.findCoopRelationReferencedEntity", WfUtils.WFS,
            sql.toString(), new Object[] {
                ids
        })) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long id = row.getLong("id");
                String entity = row.getString("entity");
                DynamicObject cooperation = entityMap.get(id);
                addReferencedBaseData(data, cooperation, entity, "bos_entityobject");
            }
        }
    }

    @Override
    protected Object getProcBaseDataId(DynamicObject cooperation) {
        return cooperation.get("id");
    }

    @Override
    protected String getProcBaseDataName(DynamicObject cooperation) {
        return cooperation.getString("name");
    }

    @Override
    protected String getProcBaseDataNumber(DynamicObject cooperation) {
        return cooperation.getString("number");
    }

    @Override
    protected String getProcBaseDataEntityNumber() {
        return "wf_cooperation_def";
    }
}
