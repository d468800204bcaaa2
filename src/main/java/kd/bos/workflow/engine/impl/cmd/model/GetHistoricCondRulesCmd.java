/*
 * Lists the historic conditional rule records whose condruleid equals the given rule id, through
 * the historic condition rule manager. No order is requested, and the id goes into the filter
 * without any check.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntity;

/**
 * 条件规则的历史计算记录。
 */
public class GetHistoricCondRulesCmd implements Command<List<HistoricConditionalRuleEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long condRuleId;

    public GetHistoricCondRulesCmd(Long condRuleId) {
        this.condRuleId = condRuleId;
    }

    @Override
    public List<HistoricConditionalRuleEntity> execute(CommandContext commandContext) {
        return commandContext.getHistoricConditionRuleInstanceEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("condruleid", "=", condRuleId) });
    }
}
