package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds TaskCenterRuleEntity records.
 */
public interface TaskCenterRuleEntityManager extends EntityManager<TaskCenterRuleEntity> {

    List<TaskCenterRuleEntity> getTaskCenterRulesByUserId(Long userId);

    /** For each user, whether one of the user's enabled transfer rules takes the task. */
    Map<Long, Boolean> matchAutoTransferRule(TaskEntity task, List<Long> userIds);
}
