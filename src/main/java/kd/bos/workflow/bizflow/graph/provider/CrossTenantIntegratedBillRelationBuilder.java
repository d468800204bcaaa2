/*
 * Specialises the integrated builder for cross-tenant row ids and link nodes, wrapping an inner
 * business-key builder given to the parent, and changes only how voucher nodes are made.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.workflow.bizflow.graph.model.BillRelation;

/**
 * 跨租户关系图的集成构建器。凭证只为本租户的单据查询，所以凭证节点记为当前租户与账套。
 */
public class CrossTenantIntegratedBillRelationBuilder
        extends IntegratedBillRelationBuilder<CtBFRowId, CtBFRowLinkUpNode, CtBFRowLinkDownNode> {

    public CrossTenantIntegratedBillRelationBuilder(
            BusinessKeyBillRelationBuilder<?, CtBFRowId, CtBFRowLinkUpNode, CtBFRowLinkDownNode> innerBuilder) {
        super(innerBuilder);
    }

    @Override
    protected BillRelation createVoucherBillRelation(String voucherId, Map<String, String> entityMap) {
        // The parent builds the node first; tenant and account are overwritten only when a request
        // context exists, otherwise the parent's values stay.
        BillRelation voucher = super.createVoucherBillRelation(voucherId, entityMap);
        RequestContext context = RequestContext.get();
        if (context != null) {
            voucher.setTenantId(context.getTenantId());
            voucher.setAccountId(context.getAccountId());
        }
        return voucher;
    }
}
