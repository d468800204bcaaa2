/* Stand-in for the host platform's cross-tenant bill-link node with the rows it was made from (sources). */
package kd.bos.entity.ctbotp.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CtBFRowLinkUpNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private CtBFRowId rowId;
    private final Map<CtBFRowId, CtBFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public CtBFRowLinkUpNode() {
    }

    public CtBFRowLinkUpNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public CtBFRowId getRowId() {
        return rowId;
    }

    public void setRowId(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public Map<CtBFRowId, CtBFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
