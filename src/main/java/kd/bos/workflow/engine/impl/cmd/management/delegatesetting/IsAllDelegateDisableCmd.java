/*
 * Reuses the parent's query with status "0": true when no given setting has any other status, and
 * also for a null or empty id list.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.util.List;

/**
 * 给定委托设置是否全部已停用（状态“0”）。
 */
public class IsAllDelegateDisableCmd extends IsAllDelegateEnableCmd {
    private static final long serialVersionUID = 1L;

    public IsAllDelegateDisableCmd(List<Long> ids) {
        super(ids);
    }

    @Override
    protected String getStatus() {
        return "0";
    }
}
