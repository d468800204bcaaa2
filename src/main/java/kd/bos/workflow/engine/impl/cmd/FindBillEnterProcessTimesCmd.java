/*
 * Counts the historic process instance rows recorded for one bill.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 单据进入流程的次数（历史流程实例数）。
 */
public class FindBillEnterProcessTimesCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;

    public FindBillEnterProcessTimesCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    /**
     * Counts the id column over historic process instance rows whose businesskey equals the given
     * key. A null key goes into the filter unchanged.
     */
    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getHistoricProcessInstanceEntityManager().countByFilter("id",
            new QFilter[] { new QFilter("businesskey", "=", businessKey) }, true);
    }
}
