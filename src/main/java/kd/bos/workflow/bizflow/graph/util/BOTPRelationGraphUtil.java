/*
 * Static entry points that pick a relation provider and return the root nodes of a bill relation
 * tree. Entry-row requests always use the entry provider; whole-bill requests choose one of four
 * providers by entity and by the cross-tenant setting, read on each call.
 */
package kd.bos.workflow.bizflow.graph.util;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationParameter;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;
import kd.bos.workflow.bizflow.graph.provider.BusinessKeyEntryRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.BusinessKeyRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.CrossTenantBusinessKeyRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.CrossTenantVoucherRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.IRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.VoucherRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.voucher.VoucherDataProvider;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * 单据转换（BOTP）关联关系：按单据或选中的分录行取关系树
 */
public class BOTPRelationGraphUtil {

    private BOTPRelationGraphUtil() {
    }

    /**
     * 选中分录行向下关联的单据
     */
    public static List<BillRelation> getBillRelations(String entityNumber, SelectedRowData rowData,
            boolean loadOtherRelations) {
        return new BusinessKeyEntryRelationGraphProvider(entityNumber, rowData).getBillRelations(loadOtherRelations);
    }

    /**
     * 单据的上下游关联单据。凭证只向上追溯；开启跨租户关系图时含其它租户的单据。
     */
    public static List<BillRelation> getBillRelations(BillRelationParameter parameter) {
        // Only entity number, business key and the other-relations flag are read here; direction,
        // app and permission strategy play no part.
        return getProvider(parameter.getEntityNumber(), parameter.getBusinessKey())
                .getBillRelations(parameter.isLoadOtherRelations());
    }

    private static IRelationGraphProvider getProvider(String entityNumber, String businessKey) {
        // Read on every call, so a changed setting applies to the next request.
        boolean crossTenant = WfConfigurationUtil.isBillRelationGraphCrossTenant();
        // E.g. cross tenant on and entity gl_voucher gives
        // CrossTenantVoucherRelationGraphProvider; off gives VoucherRelationGraphProvider.
        if (VoucherDataProvider.VOUCHER.equals(entityNumber)) {
            return crossTenant ? new CrossTenantVoucherRelationGraphProvider(entityNumber, businessKey)
                    : new VoucherRelationGraphProvider(entityNumber, businessKey);
        }
        // Every other entity goes to a business-key provider, cross-tenant or local by the same
        // setting.
        return crossTenant ? new CrossTenantBusinessKeyRelationGraphProvider(entityNumber, businessKey)
                : new BusinessKeyRelationGraphProvider(entityNumber, businessKey);
    }
}
