/*
 * Filters a map of bill entities keyed by business key, keeping those not driven solely by a
 * business flow. In handleResult, rows from t_wf_execution fill onlyBizFlow per key.
 * afterHandlerRet then combines those marks with the bizflow-starting cache and with pending timer
 * or dead-letter addressing and start jobs to decide which entities go into the result.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

public class RemoveOnlyInBizFlowPkCmd extends AbstractBatchQueryCmd<Collection<ExtendedDataEntity>> {
	private Map<String, ExtendedDataEntity> inCacheEntitys;
	/**
	 * Per-key mark: 1 once any audit-flow execution is seen, 2 when only business-flow executions
	 * have been seen; afterHandlerRet reads it, so it is meaningful only after every row has gone
	 * through handleResult.
	 */
	private Map<String, String> onlyBizFlow = null;
	public RemoveOnlyInBizFlowPkCmd(Map<String, ExtendedDataEntity> notInCacheEntitys) {
		inCacheEntitys = notInCacheEntitys;
		this.onlyBizFlow = new HashMap<String, String>();
	}

	@Override
	protected void handleResult(Collection<ExtendedDataEntity> ret, Row r) {
		String pk = r.getString("pk");
		String pType = r.getString("pType");
		// Audit flow wins regardless of row order: rows BizFlow then AuditFlow give 2 then 1, and
		// AuditFlow then BizFlow keep 1 because the null check blocks the overwrite.
		if(ModelType.AuditFlow.name().equalsIgnoreCase(pType)){
			onlyBizFlow.put(pk, "1");
		}else if(ModelType.BizFlow.name().equalsIgnoreCase(pType) && onlyBizFlow.get(pk) == null){
			onlyBizFlow.put(pk, "2");
		}
	}

	@Override
	protected void afterHandlerRet(Collection<ExtendedDataEntity> ret) {
		//未完成的寻址事件的businesskey
		Set<String> notFinishedAddressingPks = getNotFinishedAddressingPks();
		Iterator<Map.Entry<String, ExtendedDataEntity>> iter = inCacheEntitys.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, ExtendedDataEntity> entry = iter.next();
			String pk = entry.getKey();
			// A key with no execution rows has no mark and is therefore kept; a key is dropped
			// only when marked 2, not starting in the cache and without pending addressing jobs.
			if(!"2".equalsIgnoreCase(onlyBizFlow.get(pk)) || !WfUtils.isEmpty(WfCacheHelper.getBizFlowStarting(pk)) || notFinishedAddressingPks.contains(pk)){
				//非仅业务流、业务流正在启动或存在未完成的寻址事件时保留
				ret.add(inCacheEntitys.get(pk));
			}
		}		
	}

	@Override
	protected Object[] createParameter(List<String> subList) {
		Object[] params = new Object[subList.size()];
		int i = 0;
		for (String t : subList) {
			params[i] = t;
			i++;
		}
		return params;
	}

	@Override
	protected String createSQL(List<String> subList) {
		StringBuilder sb = new StringBuilder();
		sb.append(" select FBUSINESSKEY pk,FPROCESSTYPE pType from t_wf_execution")
			.append(" where  FBUSINESSKEY in (");
		int length = subList.size();
		for(int i = 0; i < length; i++){
			sb.append(" ?");
			if(i != length-1){
			sb.append(',');
			}
		}
		sb.append(')');
		return sb.toString();
	}

	@Override
	protected Collection<String> getTotal() {
		return inCacheEntitys.keySet();
	}

	@Override
	protected Collection<ExtendedDataEntity> createRet() {
		return new ArrayList<ExtendedDataEntity>();
	}
	
	//获取未完成的寻址事件的businesskey
	private Set<String> getNotFinishedAddressingPks(){
		Set<String> ret = new HashSet<String>();
		Set<String> input = inCacheEntitys.keySet();
		//获取未完成的启动寻址事件的pk
		List<String> handlerType = new ArrayList<String>(2);
		handlerType.add("address-process-event");
		handlerType.add("start-process-event");
		// Uses the whole key set in one in filter, not the batched sub-lists used for the SQL
		// query.
		QFilter qf1 = new QFilter("businesskey","in",input);
		QFilter qf3 = new QFilter("jobhandlertype","in",handlerType);
		DynamicObjectCollection ret2 = QueryServiceHelper.query("wf_timerjob", "id,businesskey", new QFilter[]{qf1,qf3});
		if(WfUtils.isNotEmptyForCollection(ret2)){
			for(DynamicObject job : ret2){
				ret.add(job.getString("businesskey"));
			}
		}
		// Dead-letter jobs with these handler types count as unfinished too, under the same
		// filters.
		DynamicObjectCollection ret3 = QueryServiceHelper.query("wf_deadletterjob", "id,businesskey", new QFilter[]{qf1,qf3});
		if(WfUtils.isNotEmptyForCollection(ret3)){
			for(DynamicObject job : ret3){
				ret.add(job.getString("businesskey"));
			}
		}
		return ret;
	}

	

}
