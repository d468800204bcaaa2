/*
 * Counts how many of the given organization types are in the requested enabled state.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 给定组织类型中处于某一启用状态的数量。
 */
public class CountOrgTypesByStateCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> orgTypeIds;
    /**
     * True selects enabled types and false selects disabled ones; the value is written into the
     * enable filter as the text "1" or "0".
     */
    private boolean state;

    public CountOrgTypesByStateCmd(List<Long> orgTypeIds, boolean state) {
        this.orgTypeIds = orgTypeIds;
        this.state = state;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // A null or empty id list returns 0 at once, and no query is sent.
        if (orgTypeIds == null || orgTypeIds.isEmpty()) {
            return 0L;
        }
        return commandContext.getOrgTypeEntityManager().countByFilter("id", new QFilter[] {
            new QFilter("id", "in", orgTypeIds), new QFilter("enable", "=", state ? "1" : "0") }, true);
    }
}
