package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_conditionalrule.
 */
public interface ConditionalRuleEntity extends Entity {

    Long getElementid();

    List<ConditionalEntity> getEntryentity();

    String getExpression();

    String getPlugin();

    ILocaleString getShowtext();

    String getType();

    void setExpression(String expression);
}
