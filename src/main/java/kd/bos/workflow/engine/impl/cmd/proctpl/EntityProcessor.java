/*
 * Holds old-to-new entity and role id maps and rewrites model JSON by plain string replacement.
 * The first getReplacedData swaps entity ids, then quoted entity numbers from MetadataDao, then
 * role ids, and last the old main id for the new one. The second maps template ids to process ids.
 * Both relations can be serialized, with entities lacking a new id grouped under "unmapped".
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.engine.WfUtils;

/**
 * 模板与流程互相生成时的实体、角色替换：按实体主键与角色主键的新旧对照，替换模型JSON中的实体主键、实体编码、
 * 角色主键，以及模板与流程的主键。
 */
public class EntityProcessor {

    private final Map<String, String> entityIdRelation;
    private final Map<String, String> roleIdRelation;
    /**
     * Keyed by entity number in insertion order, so it serializes in the order added; adding the
     * same number again keeps the last id.
     */
    private final Map<String, String> nullEntityIdRelation = new LinkedHashMap<>();
    /**
     * Cache of entity id to entity number. computeIfAbsent stores nothing when the lookup returns
     * null, so an unknown entity is looked up again on every use.
     */
    private final Map<String, String> entityNumbers = new HashMap<>();

    public EntityProcessor(Map<String, String> entityIdRelation, Map<String, String> roleIdRelation) {
        // Null relations become empty maps, so later loops need no null checks.
        this.entityIdRelation = entityIdRelation == null ? new HashMap<>() : entityIdRelation;
        this.roleIdRelation = roleIdRelation == null ? new HashMap<>() : roleIdRelation;
    }

    public String getNewEntityId(String entityId) {
        return entityId == null ? null : entityIdRelation.get(entityId);
    }

    public String getEntityNumber(String entityId) {
        return entityNumbers.computeIfAbsent(entityId, MetadataDao::getEntityNumberById);
    }

    /**
     * Records an entity of the template that has no new entity in the relation.
     */
    public void addNullEntityIdRelation(String entityNumber, String entityId) {
        nullEntityIdRelation.put(entityNumber, entityId);
    }

    public String getEntityIdRelationString() {
        // Works on a copy, so adding "unmapped" leaves the field unchanged. Example output:
        // {"e1":"e2","unmapped":{"n1":"e3"}}.
        Map<String, Object> all = new LinkedHashMap<>(entityIdRelation);
        if (!nullEntityIdRelation.isEmpty()) {
            all.put("unmapped", nullEntityIdRelation);
        }
        return SerializationUtils.toJsonString(all);
    }

    public String getRoleIdRelationString() {
        return SerializationUtils.toJsonString(roleIdRelation);
    }

    /**
     * Replaces the entities and roles of the relations, and the old id by the new one.
     */
    public String getReplacedData(String data, Long oldId, Long newId) {
        if (WfUtils.isEmpty(data)) {
            return data;
        }
        String ret = data;
        for (Map.Entry<String, String> entry : entityIdRelation.entrySet()) {
            // Pairs with an empty old or new id are skipped.
            if (WfUtils.isEmpty(entry.getKey()) || WfUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // Entity numbers are looked up from the relation's keys and values, not from the
            // rewritten text, so this earlier replacement does not affect them.
            ret = ret.replace(entry.getKey(), entry.getValue());
            String oldNumber = getEntityNumber(entry.getKey());
            String newNumber = getEntityNumber(entry.getValue());
            if (WfUtils.isNotEmpty(oldNumber) && WfUtils.isNotEmpty(newNumber)) {
                // Numbers are replaced only as whole quoted JSON strings, e.g. "old_bill" to
                // "new_bill", so longer values that contain the number are left alone. Ids are
                // replaced wherever they appear.
                ret = ret.replace("\"" + oldNumber + "\"", "\"" + newNumber + "\"");
            }
        }
        for (Map.Entry<String, String> entry : roleIdRelation.entrySet()) {
            if (WfUtils.isNotEmpty(entry.getKey()) && WfUtils.isNotEmpty(entry.getValue())) {
                ret = ret.replace(entry.getKey(), entry.getValue());
            }
        }
        // The main id is replaced last, after entity and role ids, and only when both ids are
        // given.
        if (oldId != null && newId != null) {
            ret = ret.replace(String.valueOf(oldId), String.valueOf(newId));
        }
        return ret;
    }

    /**
     * Replaces each template id by the id of the process made from it.
     */
    public String getReplacedData(String data, Map<Long, Long> templateModelMap) {
        // Empty data or a null map returns the data unchanged.
        if (WfUtils.isEmpty(data) || templateModelMap == null) {
            return data;
        }
        String ret = data;
        for (Map.Entry<Long, Long> entry : templateModelMap.entrySet()) {
            ret = ret.replace(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        return ret;
    }
}
