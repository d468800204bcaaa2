/*
 * Loads rows of a given activity instance entity by id and groups them by activityid as
 * field-to-value maps. Ids arrive as strings and are parsed to longs. The field list is either a
 * fixed short set or every non-collection property from the entity's metadata. The same list
 * drives the query and names the map keys.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 给定活动实例（按 id，取自给定的历史活动实体，如 wf_hiactinst）的信息，按节点分组；allInfo 为真时给出活动实例的全部属性，
 * 否则只给出 id、节点与流程实例。
 */
public class GetActInstInfoCmd implements Command<Map<String, List<Map<String, Object>>>>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Default field list used when allInfo is false; activityid has to be selected because the
     * results are grouped by it.
     */
    private static final String MAIN_FIELDS = "id,activityid,activityname,processinstanceid";

    private String entityName;
    private List<String> actInstIds;
    private boolean allInfo;

    public GetActInstInfoCmd(String entityName, List<String> actInstIds, boolean allInfo) {
        this.entityName = entityName;
        this.actInstIds = actInstIds;
        this.allInfo = allInfo;
    }

    @Override
    public Map<String, List<Map<String, Object>>> execute(CommandContext commandContext) {
        Map<String, List<Map<String, Object>>> ret = new HashMap<>();
        if (actInstIds == null || actInstIds.isEmpty()) {
            return ret;
        }
        // Long.valueOf throws NumberFormatException for any non-numeric id, which fails the whole
        // command.
        List<Long> ids = new ArrayList<>(actInstIds.size());
        for (String id : actInstIds) {
            ids.add(Long.valueOf(id));
        }
        String fields = MAIN_FIELDS;
        if (allInfo) {
            List<String> names = new ArrayList<>();
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
                // Collection properties are skipped, so only scalar fields end up in the select
                // list.
                if (!(property instanceof ICollectionProperty)) {
                    names.add(property.getName());
                }
            }
            fields = String.join(",", names);
        }
        // Rows come back ordered by createdate, so each node's list keeps creation order.
        for (DynamicObject act : QueryServiceHelper.query(entityName, fields,
            new QFilter[] {new QFilter("id", "in", ids)}, "createdate")) {
            Map<String, Object> info = new HashMap<>();
            // Splitting the same string that was queried keeps the map keys identical to the
            // selected fields; for example, the default list gives four keys: id, activityid,
            // activityname and processinstanceid.
            for (String field : fields.split(",")) {
                info.put(field, act.get(field));
            }
            // Rows with the same activityid share one list; a null activityid becomes a null key,
            // which HashMap accepts.
            ret.computeIfAbsent(act.getString("activityid"), k -> new ArrayList<>()).add(info);
        }
        return ret;
    }
}
