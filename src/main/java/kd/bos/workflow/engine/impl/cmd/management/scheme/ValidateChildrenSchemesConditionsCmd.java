/*
 * Checks each child of a default scheme against the default's condition. Children with an empty
 * condition are skipped. A child whose condition text equals the default's expression gets a
 * same-condition message. Every other child condition is parsed by the engine's expression
 * manager, and a parse failure records the exception message. Messages are localized and keyed by
 * child number in query order.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

/**
 * 校验默认方案的下级方案条件：默认方案条件（condRule 的 expression）与下级方案条件相同，或下级方案条件无法解析时，
 * 以下级方案编码记一条说明；都没有问题时结果为空。
 */
public class ValidateChildrenSchemesConditionsCmd implements Command<Map<String, String>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long defSchemeId;
    private Map<String, Object> condRule;

    public ValidateChildrenSchemesConditionsCmd(Long defSchemeId, Map<String, Object> condRule) {
        this.defSchemeId = defSchemeId;
        this.condRule = condRule;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        Map<String, String> ret = new LinkedHashMap<>();
        // A null condRule or missing expression only turns off the equality check; every non-empty
        // child condition is still parsed.
        Object expr = condRule == null ? null : condRule.get("expression");
        for (DynamicConfigSchemeEntity child : commandContext.getDynamicConfigSchemeEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("parentscheme", "=", defSchemeId) })) {
            String childExpr = child.getConditionExpression();
            if (WfUtils.isEmpty(childExpr)) {
                continue;
            }
            // Compared as plain text, so conditions that differ only in spacing count as
            // different. A child that matches is not parsed.
            if (expr != null && childExpr.equals(expr.toString())) {
                ret.put(child.getNumber(), ResManager.loadKDString("下级方案的条件与默认方案相同。",
                    "ValidateChildrenSchemesConditionsCmd_1", "bos-wf-engine"));
                continue;
            }
            // Parsing serves only as validation, and the created expression is discarded. Only
            // RuntimeException is caught; its message fills the %s in the stored text.
            try {
                commandContext.getProcessEngineConfiguration().getExpressionManager().createExpression(childExpr);
            } catch (RuntimeException e) {
                ret.put(child.getNumber(), String.format(ResManager.loadKDString("下级方案条件无法解析：%s",
                    "ValidateChildrenSchemesConditionsCmd_2", "bos-wf-engine"), e.getMessage()));
            }
        }
        return ret;
    }
}
