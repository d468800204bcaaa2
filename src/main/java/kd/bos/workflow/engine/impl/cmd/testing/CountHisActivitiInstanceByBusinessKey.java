/*
 * Counts the historic activity instance rows whose businesskey equals the given key, leaving the
 * count to the historic activity manager.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 单据经过的历史活动数。
 */
public class CountHisActivitiInstanceByBusinessKey implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;

    public CountHisActivitiInstanceByBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // The filter is on businesskey alone, so activities from every process instance of that
        // business key are counted together.
        return commandContext.getHistoricActivityInstanceEntityManager().countByFilter("id",
            new QFilter[] { new QFilter("businesskey", "=", businessKey) }, true);
    }
}
