package kd.bos.workflow.bizflow.graph.render;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;

/**
 * 单据关联关系图渲染：由单据关系树生成关系图数据
 */
public interface IBillRelationGraphRender {

    /**
     * @deprecated 使用带实体标识的方法
     */
    @Deprecated
    BillRelationGraphData getBillRelationModel(List<BillRelation> relations, String businessKey, String appId);

    /**
     * @param relations 关系树的根节点
     * @param entityNumber 当前单据实体标识
     * @param businessKey 当前单据主键
     * @param appId 应用标识，用于权限校验
     * @return 关系图数据，无关系时为 null
     */
    BillRelationGraphData getBillRelationModel(List<BillRelation> relations, String entityNumber, String businessKey,
            String appId);
}
