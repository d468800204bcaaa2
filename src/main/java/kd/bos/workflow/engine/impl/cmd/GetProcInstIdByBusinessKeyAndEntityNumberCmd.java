/*
 * Looks up the latest historic process instance of a bill identified by both business key and
 * entity number. Returns its id, or null when the bill never entered a process.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 单据（主键与实体编码）最近一次进入的流程实例主键。
 */
public class GetProcInstIdByBusinessKeyAndEntityNumberCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;
    private String entityNumber;

    public GetProcInstIdByBusinessKeyAndEntityNumberCmd(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // The entity number narrows the search, unlike GetProcInstIdByBusinessKeyCMD, which
        // matches on business key alone.
        HistoricProcessInstance hi = commandContext.getHistoricProcessInstanceEntityManager()
            .findLatestHiprocinstByBusinessKeyAndEntityNumber(businessKey, entityNumber);
        return hi == null ? null : hi.getId();
    }
}
