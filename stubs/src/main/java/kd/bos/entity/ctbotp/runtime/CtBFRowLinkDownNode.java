/* Stand-in for the host platform's cross-tenant bill-link node with the rows made from it (targets). */
package kd.bos.entity.ctbotp.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CtBFRowLinkDownNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private CtBFRowId rowId;
    private final Map<CtBFRowId, CtBFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public CtBFRowLinkDownNode() {
    }

    public CtBFRowLinkDownNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public CtBFRowId getRowId() {
        return rowId;
    }

    public void setRowId(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public Map<CtBFRowId, CtBFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
