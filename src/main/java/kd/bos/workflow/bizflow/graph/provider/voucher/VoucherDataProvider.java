/*
 * Answers voucher questions from the bill tracker table, whose rows link a source bill and main
 * table to a target bill and main table. A voucher is a target whose main table is the gl_voucher
 * table. getDAPSupportedEntityNumbers lists the entities of source tables that link to that table,
 * getBillVouchers maps given bills to their vouchers, and getVoucherUpNodes loads one voucher's
 * upstream tree through the tracker service. The tracker-table lookups first resolve table ids and
 * return an empty result when an id is empty.
 */
package kd.bos.workflow.bizflow.graph.provider.voucher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.workflow.bizflow.graph.util.RelaExtInnerHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 凭证关系：业务单据生成的凭证（gl_voucher）及凭证的来源单据，取自平台的单据关联记录
 */
public class VoucherDataProvider {

    public static final String VOUCHER = "gl_voucher";

    private static final String TRACKER = "botp_billtracker";

    /**
     * Not static and built from getClass(), so a subclass logs under its own class name.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * The entities whose bills have vouchers made from them.
     */
    public Set<String> getDAPSupportedEntityNumbers() {
        Set<String> entityNumbers = new HashSet<>(16);
        Long voucherTableId = RelaExtInnerHelper.getTableId(VOUCHER, VOUCHER);
        // Without a voucher table id there is nothing to filter on, so the empty set is returned
        // without querying.
        if (WfUtils.isEmpty(voucherTableId)) {
            return entityNumbers;
        }
        DynamicObjectCollection links = QueryServiceHelper.query(TRACKER, "smaintableid",
                new QFilter[] {new QFilter("tmaintableid", "=", voucherTableId)});
        // Collected into a set first so each source table's definition is loaded once, however
        // many tracker rows come from it.
        Set<Long> tableIds = new HashSet<>(16);
        for (DynamicObject link : links) {
            tableIds.add(link.getLong("smaintableid"));
        }
        for (Long tableId : tableIds) {
            // A table whose definition fails to load is logged and skipped; the other entities are
            // still returned.
            try {
                entityNumbers.add(ConvertMetaServiceHelper.loadTableDefine(tableId).getEntityNumber());
            } catch (Exception e) {
                log.warn(String.format("no table define %s: %s", tableId, e.getMessage()));
            }
        }
        return entityNumbers;
    }

    /**
     * Bill id to the ids of the vouchers made from that bill; bills without vouchers are left out.
     */
    public Map<Long, Set<Long>> getBillVouchers(String entityNumber, Set<Long> billIds) {
        Map<Long, Set<Long>> ret = new HashMap<>(16);
        Long voucherTableId = RelaExtInnerHelper.getTableId(VOUCHER, VOUCHER);
        Long billTableId = RelaExtInnerHelper.getTableId(entityNumber, entityNumber);
        // Null or empty bill ids, or an empty id for either table, give an empty map without
        // querying.
        if (billIds == null || billIds.isEmpty() || WfUtils.isEmpty(voucherTableId) || WfUtils.isEmpty(billTableId)) {
            return ret;
        }
        // All three filters must hold. E.g. bill 10 with tracker rows to vouchers 7 and 8 gives
        // {10=[7, 8]}; bills with no such row get no key.
        QFilter[] filters = {new QFilter("smaintableid", "=", billTableId), new QFilter("sbillid", "in", billIds),
            new QFilter("tmaintableid", "=", voucherTableId)};
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, "sbillid,tbillid", filters)) {
            // A set per bill, so repeated tracker rows for the same bill and voucher collapse into
            // one entry.
            ret.computeIfAbsent(link.getLong("sbillid"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return ret;
    }

    /**
     * The voucher with the bills it was made from, all the way up; null when it has none.
     */
    public BFRowLinkUpNode getVoucherUpNodes(Long voucherId) {
        Map<Long, BFRowLinkUpNode> nodes = BFTrackerServiceHelper.loadBillLinkUpNodes(VOUCHER, new Long[] {voucherId},
                false);
        BFRowLinkUpNode node = nodes == null ? null : nodes.get(voucherId);
        // An existing node without source nodes is also reported as null.
        return node == null || node.getSNodes().isEmpty() ? null : node;
    }
}
