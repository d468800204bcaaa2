package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.pojo.StartUpConditionText;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ConditionalRuleEntity records.
 */
public interface ConditionRuleEntityManager extends EntityManager<ConditionalRuleEntity> {

    /** The start conditions of the process definitions, one text for each definition that has one. */
    List<StartUpConditionText> batchFindStartUpCondition(List<Long> processDefinitionIds);
}
