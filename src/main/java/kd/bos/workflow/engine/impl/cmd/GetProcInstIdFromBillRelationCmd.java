/*
 * Finds the process instance a bill belongs to. The bill's own latest instance is tried first;
 * failing that, the instance recorded on a conversion record whose target business key matches the
 * bill is used.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;

/**
 * 单据由业务流转换生成时，所在业务流程实例的主键；单据自身进入的流程优先。
 */
public class GetProcInstIdFromBillRelationCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;

    public GetProcInstIdFromBillRelationCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // The other command runs directly in this context rather than through the command
        // executor, so both lookups share one context.
        Long procInstId = new GetProcInstIdByBusinessKeyCMD(businessKey).execute(commandContext);
        if (procInstId != null) {
            return procInstId;
        }
        List<ExeConversionEntity> conversions = commandContext.getExeConversionEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("tagbusinesskey", "=", businessKey) });
        // With several matching conversions the first one returned is taken, and the query
        // requests no order.
        return conversions.isEmpty() ? null : conversions.get(0).getProcessInstanceId();
    }
}
