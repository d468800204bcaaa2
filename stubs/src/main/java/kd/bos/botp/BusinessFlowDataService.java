/* Stand-in for the host platform's business flow data: the downstream rows of bill entries, from the link tracker. */
package kd.bos.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class BusinessFlowDataService {
    /** The link-down trees of the bills, kept only for the given entries when entries are named. */
    public List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryEntityKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes(entityNumber, billIds, option);
        if (entryIds == null || entryIds.length == 0 || nodes == null) {
            return nodes;
        }
        Set<Long> wanted = new HashSet<>(Arrays.asList(entryIds));
        List<BFRowLinkDownNode> res = new ArrayList<>();
        for (BFRowLinkDownNode n : nodes) {
            if (n.getRowId() != null && wanted.contains(n.getRowId().getEntryId())) {
                res.add(n);
            }
        }
        return res;
    }
}
