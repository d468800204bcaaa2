/*
 * Picks the dynamic configuration scheme for a bill under a process definition. execute wraps the
 * bill in a BusinessModelVariableScope and passes it to selectSchemeId. selectSchemeId is static
 * and package-visible, so it also accepts a scope built elsewhere.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 单据适用的流程方案：第一个条件成立的启用方案，都不成立时取默认方案，没有方案时为null。
 */
public class GetSchemeIdByProcDefIdAndDymCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processDefinitionId;
    /**
     * The bill is transient, so a deserialized copy of the command has none; only the default
     * scheme can then be chosen.
     */
    private transient DynamicObject bill;

    public GetSchemeIdByProcDefIdAndDymCmd(Long processDefinitionId, DynamicObject bill) {
        this.processDefinitionId = processDefinitionId;
        this.bill = bill;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return selectSchemeId(commandContext, processDefinitionId, bill == null ? null : new BusinessModelVariableScope(bill));
    }

    static Long selectSchemeId(CommandContext commandContext, Long processDefinitionId, VariableScope scope) {
        Long defaultScheme = null;
        for (DynamicConfigSchemeEntity scheme : commandContext.getDynamicConfigSchemeEntityManager()
            .getActiveSchemesByProcDefId(processDefinitionId)) {
            // The default scheme is remembered but not returned yet, so a matching conditional
            // scheme later in the list still wins. If several schemes are marked default, the last
            // one read is kept.
            if (scheme.isAcquiescence()) {
                defaultScheme = scheme.getId();
            } else if (scope != null && WfUtils.isNotEmpty(scheme.getConditionExpression())
                && ConditionUtil.hasTrueCondition(scheme.getConditionExpression(), scope, null)) {
                return scheme.getId();
            }
        }
        return defaultScheme;
    }
}
