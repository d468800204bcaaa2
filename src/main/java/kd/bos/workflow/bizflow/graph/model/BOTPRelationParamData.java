/*
 * Bundles four maps shared while a bill relation graph is assembled; they start empty, are final
 * and are never replaced, so every participant works on the same instances returned by the
 * getters.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 构建单据关联关系时共用的中间数据
 */
public class BOTPRelationParamData {

    /**
     * 实体标识与实体名称的缓存
     */
    private final Map<String, String> entityMap = new HashMap<>(16);

    /**
     * 唯一标识与单据关系节点
     */
    private final Map<String, BillRelation> relationMap = new LinkedHashMap<>(16);

    /**
     * 实体标识与图中的单据主键
     */
    private final Map<String, Set<String>> entityBillMap = new LinkedHashMap<>(16);

    /**
     * 唯一标识与其向上追溯的最大层级
     */
    private final Map<String, Integer> leafNodeLevelMap = new HashMap<>(16);

    public Map<String, String> getEntityMap() {
        return entityMap;
    }

    /**
     * relationMap and entityBillMap are LinkedHashMaps and iterate in insertion order; the other
     * two are HashMaps with no defined order.
     */
    public Map<String, BillRelation> getRelationMap() {
        return relationMap;
    }

    public Map<String, Set<String>> getEntityBillMap() {
        return entityBillMap;
    }

    public Map<String, Integer> getLeafNodeLevelMap() {
        return leafNodeLevelMap;
    }
}
