/*
 * Answers whether every listed delegate setting has the status returned by getStatus, by asking
 * the store whether any listed id has a different status. Subclasses override getStatus to test
 * another value.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 给定委托设置是否全部处于某一状态（启用为“1”）。
 */
public class IsAllDelegateEnableCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    protected List<Long> ids;

    public IsAllDelegateEnableCmd(List<Long> ids) {
        this.ids = ids;
    }

    /**
     * The status value that execute compares against; subclasses override it.
     */
    protected String getStatus() {
        return "1";
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        // A null or empty list counts as all matching, and no query is made.
        if (ids == null || ids.isEmpty()) {
            return true;
        }
        // True exactly when no row is both in ids and of another status; ids that match no row do
        // not affect the result.
        return !commandContext.getDelegateSettingEntityManager().exist(
            new QFilter[] { new QFilter("id", "in", ids), new QFilter("status", "!=", getStatus()) });
    }
}
