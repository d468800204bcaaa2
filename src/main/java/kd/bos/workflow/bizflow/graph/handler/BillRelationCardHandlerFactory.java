/*
 * Chooses the card handler for one bill relation and returns a new instance on every call; a
 * stacked relation is tested first, then the cross-tenant flag, then whether the entity is the
 * voucher.
 */
package kd.bos.workflow.bizflow.graph.handler;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;

/**
 * 按单据关系的种类（堆叠、跨租户、凭证）选择卡片处理类
 */
public class BillRelationCardHandlerFactory {

    private static final String VOUCHER = "gl_voucher";

    private BillRelationCardHandlerFactory() {
    }

    public static IBillRelationCardHandler getBillRelationCardHandler(BillRelation relation) {
        boolean crossTenant = relation.isCrossTenant();
        if (relation instanceof StackedBillRelation) {
            return crossTenant ? new CrossTenantStackedBillRelationCardHandler() : new StackedBillRelationCardHandler();
        }
        if (crossTenant) {
            // Only cross-tenant, non-stacked relations get the voucher handler; a local voucher
            // relation takes the plain handler.
            return VOUCHER.equals(relation.getEntityNumber()) ? new CrossTenantVoucherCardHandler()
                    : new CrossTenantBillRelationCardHandler();
        }
        return new BillRelationCardHandler();
    }
}
