/*
 * Returns the id of the latest historic process instance for a business key. Other commands call
 * execute on it directly within their own command context.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 单据最近一次进入的流程实例主键，没有时为null。
 */
public class GetProcInstIdByBusinessKeyCMD implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;

    public GetProcInstIdByBusinessKeyCMD(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        HistoricProcessInstance hi = commandContext.getHistoricProcessInstanceEntityManager()
            .findLatestHistoricProcessInstanceByBusinessKey(businessKey);
        // A bill without any process history gives null, which the calling commands check before
        // going further.
        return hi == null ? null : hi.getId();
    }
}
