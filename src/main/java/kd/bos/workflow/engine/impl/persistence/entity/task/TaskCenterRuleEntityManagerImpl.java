/*
 * Reads task center rules for users from the store and decides, per user, whether an enabled
 * transfer rule's condition holds for a task. The bill that the conditions read is loaded at most
 * once per call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds TaskCenterRuleEntity records.
 */
public class TaskCenterRuleEntityManagerImpl extends AbstractEntityManager<TaskCenterRuleEntity> implements TaskCenterRuleEntityManager {

    public TaskCenterRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskCenterRuleEntity> getManagedEntityClass() {
        return TaskCenterRuleEntityImpl.class;
    }

    @Override
    public List<TaskCenterRuleEntity> getTaskCenterRulesByUserId(Long userId) {
        return findByQueryFilters(new QFilter[] {new QFilter("userid", "=", userId)});
    }

    @Override
    public Map<Long, Boolean> matchAutoTransferRule(TaskEntity task, List<Long> userIds) {
        Map<Long, Boolean> result = new HashMap<>();
        DynamicObject bill = null;
        // One query fetches the enabled transfer rules of all the given users. A user with no such
        // rule gets no entry in the map, not a false one.
        for (TaskCenterRuleEntity rule : findByQueryFilters(new QFilter[] {new QFilter("userid", "in", userIds),
            new QFilter("type", "=", "transfer"), new QFilter("activitstate", "=", "enable")})) {
            // A true result sticks, but a false one can still be replaced. For example, user 7
            // with rule A giving false and then rule B giving true ends at true.
            if (Boolean.TRUE.equals(result.get(rule.getUserid()))) {
                continue;
            }
            String expression = rule.getExpression();
            // A rule without an expression matches at once, so no bill is loaded for it.
            boolean matched = WfUtils.isEmpty(expression);
            if (!matched) {
                if (bill == null) {
                    bill = WfUtils.findBusinessObject(task.getBusinessKey(), task.getEntityNumber());
                }
                // Only a Boolean true counts as a match. Null or any other result is false.
                matched = Boolean.TRUE.equals(
                    ExpressionCalculatorUtil.parseValue(bill, task, expression, new HashMap<>()));
            }
            result.put(rule.getUserid(), matched);
        }
        return result;
    }
}
