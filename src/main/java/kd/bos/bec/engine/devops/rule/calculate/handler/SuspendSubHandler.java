/*
 * Handles the suspend-subscription deal option for abnormal-subscription rules. Marking a
 * subscription first closes every abnormal record already stored for it. It then stores the new
 * mark through the parent class and queues a task of type "1". Relieving sets the record's state
 * to "2", saves it and queues a task of type "2". Closing a suspend record that is still in state
 * "2" deletes that pending type-"2" task.
 */
package kd.bos.bec.engine.devops.rule.calculate.handler;

import java.util.List;

import kd.bos.bec.engine.EvtEngineUtils;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * <p>
 * 挂起订阅
 * </p>
 */
public class SuspendSubHandler extends AbstractHandler implements IRuleHandler{

	/**
	 * <p>
	 * 规则处理策略
	 * </p>
	 */
	@Override
	String getDealOption() {
		return EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB;
	}

	@Override
	void cleanCache(CommandContext commandContext,List<Long> subscriptionIds,boolean isForward) {
		// The whole suspended-subscription cache is dropped, whatever subscription ids or
		// direction are passed.
		EvtCacheHelper.removeSuspendSubs();
	}
	
	@Override
	public EvtAbnormalSubEntity persistentMark(CommandContext commandContext, Long subscriptionId,
			EvtRuleEntity markedRule, String dealOption,LocaleString explain) {
		// Old records are closed before the new mark is saved, so the lookup by subscription id
		// cannot pick up and close the record that is just being created.
		forceCompleteRelievingSub(commandContext,subscriptionId);
		EvtAbnormalSubEntity entity = super.persistentMark(commandContext, subscriptionId, markedRule, dealOption,explain);
		EvtEngineUtils.insertOneTask(commandContext, subscriptionId,"1");
		return entity;
	}
	
	private void forceCompleteRelievingSub(CommandContext commandContext,Long subscriptionId) {
		// This loads every abnormal record for the subscription, whatever its deal option or
		// state.
		List<EvtAbnormalSubEntity> relievingSubs = commandContext.getEvtAbnormalSubEntityManager()
				.findByQueryFilters(new QFilter[] {new QFilter(EventRuleConstants.SUBSCRIPTIONID, "=", subscriptionId)});
		if(WfUtils.isEmptyForCollection(relievingSubs)) {
			return ;
		}
		boolean hasRelieving = false;
		for(EvtAbnormalSubEntity e:relievingSubs) {
			// Records from other deal options go to the inherited relieve with type "auto".
			// Suspend records are closed here directly instead.
			if(!EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB.equals(e.getDealOption())) {
				relieve(commandContext, e, "auto");
			}else {
				// State "2" is set by persistentRelieve below, which also queues a type-"2" task.
				// That task must be removed once the record is closed.
				if("2".equals(e.getSubState())){
					hasRelieving = true;
				}
				
				e.setSubState("0");
				e.setRelieveType("auto");
				e.setRelieveDate(WfUtils.now());
				commandContext.getEvtAbnormalSubEntityManager().moveToHistory(e);
			}
		}
		// The task is deleted once after the loop, even if several suspend records were in state
		// "2".
		if(hasRelieving) {
			EvtEngineUtils.deleteTask(commandContext, subscriptionId, "2");
		}

	}

	@Override
	protected void persistentRelieve(CommandContext commandContext, EvtAbnormalSubEntity evtAbnormalSubEntity,
			String relieveType) {
		// A null record, an empty deal option or an empty relieve type returns with nothing
		// updated and no task queued.
		if(evtAbnormalSubEntity==null||WfUtils.isEmpty(evtAbnormalSubEntity.getDealOption())||WfUtils.isEmpty(relieveType))
			return ;
		EvtAbnormalSubEntityManager manager = commandContext.getEvtAbnormalSubEntityManager();
		evtAbnormalSubEntity.setRelieveType(relieveType);
		evtAbnormalSubEntity.setRelieveDate(WfUtils.now());
		evtAbnormalSubEntity.setSubState("2");
		if("manual".equals(relieveType)) {//执行人取当前操作人
			evtAbnormalSubEntity.setRelieverId( RequestContext.get().getCurrUserId());
			evtAbnormalSubEntity.setRelieverName(WfUtils.findUserName(RequestContext.get().getCurrUserId()));
		}
		// The record is saved with state "2" before its type-"2" task is queued.
		manager.update(evtAbnormalSubEntity);
		//增加待解除异常的任务
		EvtEngineUtils.insertOneTask(commandContext, evtAbnormalSubEntity.getSubscriptionId(), "2");
	}


	

}
