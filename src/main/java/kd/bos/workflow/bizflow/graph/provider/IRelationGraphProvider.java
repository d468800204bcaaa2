package kd.bos.workflow.bizflow.graph.provider;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;

/**
 * 单据关联关系数据提供者
 */
public interface IRelationGraphProvider {

    /**
     * 单据关联关系树的根节点
     *
     * @param loadOtherRelations 是否同时加载其它关系（凭证、自定义关系标记）
     */
    List<BillRelation> getBillRelations(boolean loadOtherRelations);
}
