/*
 * Stand-in for the host platform's bill link tracker: links between bills (and their rows) read from botp_billtracker
 * in H2. A bill-level row id is (main table, bill, main table, bill).
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BFTrackerServiceHelper {
    private static final String LINKS = "botp_billtracker";
    private static final String LINK_FIELDS = "smaintableid,sbillid,stableid,sentryid,tmaintableid,tbillid,ttableid,tentryid";

    private BFTrackerServiceHelper() {
    }

    private static long mainTableId(String entityNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("botp_tabledefine", "id", new QFilter[] {
            new QFilter("entitynumber", "=", entityNumber), new QFilter("entitykey", "=", entityNumber)});
        return row == null ? 0L : row.getLong("id");
    }

    private static String entityOf(long tableId) {
        DynamicObject row = QueryServiceHelper.queryOne("botp_tabledefine", "entitynumber",
                new QFilter[] {new QFilter("id", "=", tableId)});
        return row == null ? String.valueOf(tableId) : row.getString("entitynumber");
    }

    /** The links whose source (down) or target (up) bill is the given one. */
    private static List<DynamicObject> links(boolean down, long mainTableId, long billId) {
        String p = down ? "s" : "t";
        return QueryServiceHelper.query(LINKS, LINK_FIELDS, new QFilter[] {
            new QFilter(p + "maintableid", "=", mainTableId), new QFilter(p + "billid", "=", billId)});
    }

    /** The row at the other end of a link; bill level or row level. */
    private static BFRowId other(DynamicObject link, boolean down, boolean billLevel) {
        String p = down ? "t" : "s";
        long mt = link.getLong(p + "maintableid");
        long bill = link.getLong(p + "billid");
        return billLevel ? new BFRowId(mt, bill, mt, bill)
                : new BFRowId(mt, bill, link.getLong(p + "tableid"), link.getLong(p + "entryid"));
    }

    private static boolean fromRow(DynamicObject link, boolean down, BFRowId row) {
        String p = down ? "s" : "t";
        return link.getLong(p + "tableid") == row.getTableId() && link.getLong(p + "entryid") == row.getEntryId();
    }

    /** The rows linked to the row (all of the bill's links at bill level), without repeats. */
    private static Set<BFRowId> next(BFRowId row, boolean down, boolean billLevel) {
        Set<BFRowId> ret = new LinkedHashSet<>();
        for (DynamicObject link : links(down, row.getMainTableId(), row.getBillId())) {
            if (billLevel || fromRow(link, down, row)) {
                ret.add(other(link, down, billLevel));
            }
        }
        return ret;
    }

    private static BFRowLinkDownNode downTree(BFRowId row, boolean billLevel, Set<BFRowId> path) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(row);
        if (path.add(row)) {
            for (BFRowId t : next(row, true, billLevel)) {
                node.getTNodes().put(t, downTree(t, billLevel, path));
            }
            path.remove(row);
        }
        return node;
    }

    private static BFRowLinkUpNode upTree(BFRowId row, boolean billLevel, Set<BFRowId> path) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(row);
        if (path.add(row)) {
            for (BFRowId s : next(row, false, billLevel)) {
                node.getSNodes().put(s, upTree(s, billLevel, path));
            }
            path.remove(row);
        }
        return node;
    }

    /** bill id -> the tree of the bills made from it, all the way down. */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds,
            boolean onlyDirtTarget) {
        long mt = mainTableId(entityNumber);
        Map<Long, BFRowLinkDownNode> ret = new LinkedHashMap<>();
        for (Long billId : billIds) {
            ret.put(billId, downTree(new BFRowId(mt, billId, mt, billId), true, new HashSet<>()));
        }
        return ret;
    }

    /** bill id -> the tree of the bills it was made from, all the way up. */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds,
            boolean onlyDirtTarget) {
        long mt = mainTableId(entityNumber);
        Map<Long, BFRowLinkUpNode> ret = new LinkedHashMap<>();
        for (Long billId : billIds) {
            ret.put(billId, upTree(new BFRowId(mt, billId, mt, billId), true, new HashSet<>()));
        }
        return ret;
    }

    /** Whether the option asks for bill-level links only ("botp_track_only_bill_link"). */
    private static boolean billLevel(Object option) {
        return option instanceof OperateOption && Boolean.parseBoolean(
                ((OperateOption) option).getVariableValue("botp_track_only_bill_link", "false"));
    }

    /** One tree per linked row of the bills, with the rows made from it (per bill when bill-level). */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, Long[] billIds, Object option) {
        if (billLevel(option)) {
            return new ArrayList<>(loadBillLinkDownNodes(entityNumber, billIds, false).values());
        }
        long mt = mainTableId(entityNumber);
        List<BFRowLinkDownNode> ret = new ArrayList<>();
        for (Long billId : billIds) {
            Set<BFRowId> roots = new LinkedHashSet<>();
            for (DynamicObject link : links(true, mt, billId)) {
                roots.add(new BFRowId(mt, billId, link.getLong("stableid"), link.getLong("sentryid")));
            }
            for (BFRowId root : roots) {
                ret.add(downTree(root, false, new HashSet<>()));
            }
        }
        return ret;
    }

    /** One tree per linked row of the bills, with the rows it was made from (per bill when bill-level). */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, Object option) {
        if (billLevel(option)) {
            return new ArrayList<>(loadBillLinkUpNodes(entityNumber, billIds, false).values());
        }
        long mt = mainTableId(entityNumber);
        List<BFRowLinkUpNode> ret = new ArrayList<>();
        for (Long billId : billIds) {
            Set<BFRowId> roots = new LinkedHashSet<>();
            for (DynamicObject link : links(false, mt, billId)) {
                roots.add(new BFRowId(mt, billId, link.getLong("ttableid"), link.getLong("tentryid")));
            }
            for (BFRowId root : roots) {
                ret.add(upTree(root, false, new HashSet<>()));
            }
        }
        return ret;
    }

    private static Map<String, HashSet<Long>> find(String entityNumber, Long[] billIds, boolean down) {
        long mt = mainTableId(entityNumber);
        Map<String, HashSet<Long>> ret = new LinkedHashMap<>();
        Set<BFRowId> seen = new HashSet<>();
        List<BFRowId> todo = new ArrayList<>();
        for (Long billId : billIds) {
            BFRowId row = new BFRowId(mt, billId, mt, billId);
            seen.add(row);
            todo.add(row);
        }
        while (!todo.isEmpty()) {
            for (BFRowId r : next(todo.remove(todo.size() - 1), down, true)) {
                if (seen.add(r)) {
                    ret.computeIfAbsent(entityOf(r.getMainTableId()), k -> new HashSet<>()).add(r.getBillId());
                    todo.add(r);
                }
            }
        }
        return ret;
    }

    /** entity number -> every bill upstream of the given ones. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return find(entityNumber, billIds, false);
    }

    /** entity number -> every bill downstream of the given ones. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return find(entityNumber, billIds, true);
    }
}
