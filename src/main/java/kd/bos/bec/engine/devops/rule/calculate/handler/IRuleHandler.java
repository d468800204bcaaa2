package kd.bos.bec.engine.devops.rule.calculate.handler;

import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * What a devops rule does to a subscription it matched: mark it with the rule's deal option, and
 * relieve it again.
 */
public interface IRuleHandler {

    EvtAbnormalSubEntity persistentMark(CommandContext commandContext, Long subscriptionId, EvtRuleEntity markedRule,
            String dealOption, LocaleString explain);

    /**
     * @param relieveType "auto" or "manual"
     */
    void relieve(CommandContext commandContext, EvtAbnormalSubEntity evtAbnormalSubEntity, String relieveType);
}
