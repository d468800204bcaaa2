/*
 * Evaluates a list of audit points against a variable scope and returns, in list order, the shown
 * names of those whose rule holds. The static matches check is shared with
 * GetAuditPointResultsByTaskCmd, so both commands decide a point the same way.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * The audit points a bill meets: each point whose rule holds on the bill and the process variables
 * gives its shown name (its name when none is shown).
 */
public class GetAuditPointValueCmd implements Command<List<String>> {
    private final List<AuditPoint> auditPoints;
    private final String processDefinitionId;
    private final String businessKey;
    private final VariableScope scope;

    public GetAuditPointValueCmd(List<AuditPoint> auditPoints, String processDefinitionId, String businessKey,
            VariableScope scope) {
        this.auditPoints = auditPoints;
        this.processDefinitionId = processDefinitionId;
        this.businessKey = businessKey;
        this.scope = scope;
    }

    @Override
    public List<String> execute(CommandContext commandContext) {
        List<String> values = new ArrayList<>();
        // A null point list gives an empty result, not an error.
        if (auditPoints == null) {
            return values;
        }
        for (AuditPoint point : auditPoints) {
            if (matches(point, scope, processDefinitionId + "_" + businessKey)) {
                values.add(point.getDisplayname() != null ? point.getDisplayname() : point.getName());
            }
        }
        return values;
    }

    /**
     * Returns false for a point with no rule, or with a rule that ConditionUtil reports as
     * unavailable. Otherwise it evaluates the rule under the key keyPrefix_pointId_auditPoint;
     * prefix def_bill and point a1 give def_bill_a1_auditPoint.
     */
    static boolean matches(AuditPoint point, VariableScope scope, String keyPrefix) {
        if (point.getRule() == null || !ConditionUtil.isConditionAvailable(point.getRule())) {
            return false;
        }
        return ConditionUtil.hasTrueCondition(point.getRule(), scope, keyPrefix + "_" + point.getId() + "_auditPoint");
    }
}
