/*
 * Checks that every given process definition has enable set to disable, reusing the base class
 * query with a different target value.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

/**
 * 给定流程定义是否全部已停用。
 */
public class IsAllProcessDefinitionDisableCmd extends IsAllProcessDefinitionEnableCmd {
    private static final long serialVersionUID = 1L;

    public IsAllProcessDefinitionDisableCmd(List<Long> procdefIds) {
        super(procdefIds);
    }

    @Override
    protected String getEnable() {
        return "disable";
    }
}
