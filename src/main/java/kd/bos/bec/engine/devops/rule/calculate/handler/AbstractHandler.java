package kd.bos.bec.engine.devops.rule.calculate.handler;

import java.util.Collections;
import java.util.List;

import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Marking and relieving shared by the rule handlers; each handler names its deal option and
 * clears the cache its option feeds.
 */
public abstract class AbstractHandler implements IRuleHandler {

    /** The deal option the handler writes on its marks. */
    abstract String getDealOption();

    /**
     * Drops what the cache holds for the option after subscriptions were marked (isForward) or
     * relieved.
     */
    abstract void cleanCache(CommandContext commandContext, List<Long> subscriptionIds, boolean isForward);

    @Override
    public EvtAbnormalSubEntity persistentMark(CommandContext commandContext, Long subscriptionId, EvtRuleEntity markedRule,
            String dealOption, LocaleString explain) {
        EvtAbnormalSubEntityManager manager = commandContext.getEvtAbnormalSubEntityManager();
        EvtAbnormalSubEntity entity = manager.create();
        entity.setSubscriptionId(subscriptionId);
        entity.setRuleId(markedRule == null ? null : markedRule.getId());
        entity.setDealOption(WfUtils.isNotEmpty(dealOption) ? dealOption : getDealOption());
        entity.setExplain(explain);
        entity.setSubState("1");
        entity.setMarkDate(WfUtils.now());
        manager.insert(entity);
        cleanCache(commandContext, Collections.singletonList(subscriptionId), true);
        return entity;
    }

    @Override
    public void relieve(CommandContext commandContext, EvtAbnormalSubEntity evtAbnormalSubEntity, String relieveType) {
        persistentRelieve(commandContext, evtAbnormalSubEntity, relieveType);
        if (evtAbnormalSubEntity != null) {
            cleanCache(commandContext, Collections.singletonList(evtAbnormalSubEntity.getSubscriptionId()), false);
        }
    }

    /**
     * Relieves the mark at once and moves it to the history; a manual relief records the current
     * user.
     */
    protected void persistentRelieve(CommandContext commandContext, EvtAbnormalSubEntity evtAbnormalSubEntity,
            String relieveType) {
        if (evtAbnormalSubEntity == null || WfUtils.isEmpty(relieveType)) {
            return;
        }
        evtAbnormalSubEntity.setRelieveType(relieveType);
        evtAbnormalSubEntity.setRelieveDate(WfUtils.now());
        evtAbnormalSubEntity.setSubState("0");
        if ("manual".equals(relieveType)) {
            evtAbnormalSubEntity.setRelieverId(RequestContext.get().getCurrUserId());
            evtAbnormalSubEntity.setRelieverName(WfUtils.findUserName(RequestContext.get().getCurrUserId()));
        }
        commandContext.getEvtAbnormalSubEntityManager().moveToHistory(evtAbnormalSubEntity);
    }
}
