package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A condition set on an element of a process model: the expression with the entries it was
 * built from, the text shown for it, or a plug-in that decides instead.
 */
public interface BaseConditionalRuleEntity extends Entity, Cloneable {

    String getElementid();

    String getType();

    String getExpression();

    void setExpression(String expression);

    String getPlugin();

    ILocaleString getShowtext();

    List<ConditionalEntity> getEntryentity();

    /** A copy whose changes leave this rule untouched. */
    Object clone();
}
